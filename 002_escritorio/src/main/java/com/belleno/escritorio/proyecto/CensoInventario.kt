package com.belleno.escritorio.proyecto

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inventario forestal de censo por árboles. Un lote contiene RODALES (con su superficie) y
 * árboles. La cabecera se guarda por lote en [metadata].
 */
data class CensoInventario(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val metadata: CensoCabecera = CensoCabecera(),
    val dapMinimoCm: Double = 18.0,
    /** Radios r1 y r4 (cm). */
    val r1Cm: Double = 23.9,
    val r4Cm: Double = 30.0,
    /** Defecto fuste general (%). */
    val defectoGeneralPct: Double = 0.0,
    /// true = la ecuación es automática. false = el usuario la fijó a mano en [ecuacion].
    val ecuacionAutomatica: Boolean = true,
    /// Especie única del censo; vacío si no se determinó una sola.
    val especieUnica: String = "",
    /** Ecuación volumétrica GENERAL del censo. */
    val ecuacion: String = ECUACION_POR_DEFECTO,
    /// true = usar la curva hipsométrica de ENSAMBLE para las alturas faltantes.
    val curvaEnsamble: Boolean = false,
    val rodales: List<CensoRodal> = emptyList(),
    val arboles: List<CensoArbol> = emptyList(),
    /** Texto de origen del inventario; vacío por defecto. */
    val origen: String = "",
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = createdAtMillis,
) {
    fun arbolesDe(rodal: CensoRodal): List<CensoArbol> =
        arboles.filter { it.rodalId == rodal.id }

    @Suppress("unused")
    fun rodalDe(arbol: CensoArbol): CensoRodal? =
        rodales.firstOrNull { it.id == arbol.rodalId }

    /**
     * 0.0 when there are no rodales.
     */
    val areaTotalHa: Double get() = rodales.sumOf { it.areaHa }

    fun toJson(): JSONObject = JSONObject().apply {
        // fromJson does not read this field.
        put("version", VERSION_FORMATO)
        put("id", id)
        put("nombre", nombre)
        put("metadata", metadata.toJson())
        put("dapMinimoCm", dapMinimoCm)
        put("r1Cm", r1Cm)
        put("r4Cm", r4Cm)
        put("defectoGeneralPct", defectoGeneralPct)
        put("ecuacionAutomatica", ecuacionAutomatica)
        put("especieUnica", especieUnica)
        put("ecuacion", ecuacion)
        put("curvaEnsamble", curvaEnsamble)
        put("origen", origen)
        put("rodales", JSONArray().apply { rodales.forEach { put(it.toJson()) } })
        put("arboles", JSONArray().apply { arboles.forEach { put(it.toJson()) } })
        put("createdAtMillis", createdAtMillis)
        put("updatedAtMillis", updatedAtMillis)
    }

    companion object {
        const val VERSION_FORMATO = 1
        /**
         * With D = 30 and H = 20: 0.7854 * 0.09 * 20 * 0.5 ≈ 0.707.
         */
        const val ECUACION_POR_DEFECTO = "0.7854*(D/100)^2*H*0.5"
        const val CONIFERAS_DE_MUESTREO = "-0.006275+2.8469E-5*D^2*H-2.522E-5*D^2"

        fun fromJson(j: JSONObject): CensoInventario {
            val rodales = mutableListOf<CensoRodal>()
            val arrR = j.optJSONArray("rodales") ?: JSONArray()
            for (i in 0 until arrR.length()) rodales.add(CensoRodal.fromJson(arrR.getJSONObject(i)))
            // An empty or missing list gets one "Unidad 1" rodal, so first() below cannot throw
            // and every tree has a rodal to fall back to.
            if (rodales.isEmpty()) rodales.add(CensoRodal(nombre = "Unidad 1"))
            val porDefecto = rodales.first().id
            val conocidos = rodales.map { it.id }.toSet()

            // Los árboles de rodales desconocidos pasan al primer rodal
            val arboles = mutableListOf<CensoArbol>()
            val arrA = j.optJSONArray("arboles") ?: JSONArray()
            for (i in 0 until arrA.length()) {
                val a = CensoArbol.fromJson(arrA.getJSONObject(i), porDefecto)
                // Keeps the rule that each loaded tree's rodalId names a rodal of this inventory;
                // unknown ids move to the first rodal.
                arboles.add(if (a.rodalId in conocidos) a else a.copy(rodalId = porDefecto))
            }

            // A blank or absent equation falls back to the default, so ecuacion is never blank
            // after loading.
            val escrita = j.optString("ecuacion").ifBlank { ECUACION_POR_DEFECTO }
            // Inferred only when the stored value is blank and the trimmed equation equals
            // CONIFERAS_DE_MUESTREO exactly.
            val especieUnica = j.optString("especieUnica").ifBlank {
                if (escrita.trim() == CONIFERAS_DE_MUESTREO) "PINUOO" else ""
            }
            // Without a creation time the current time is used, and updatedAtMillis then copies
            // it, as the constructor does.
            val creado = j.optLong("createdAtMillis", System.currentTimeMillis())
            return CensoInventario(
                id = j.optString("id").ifBlank { UUID.randomUUID().toString() },
                nombre = j.optString("nombre").ifBlank { "Inventario sin nombre" },
                metadata = CensoCabecera.fromJson(j.optJSONObject("metadata")),
                dapMinimoCm = j.optDouble("dapMinimoCm", 18.0),
                r1Cm = j.optDouble("r1Cm", 23.9),
                r4Cm = j.optDouble("r4Cm", 30.0),
                defectoGeneralPct = j.optDouble("defectoGeneralPct", 0.0),
                ecuacionAutomatica = j.optBoolean("ecuacionAutomatica", false),
                especieUnica = especieUnica,
                ecuacion = escrita,
                curvaEnsamble = j.optBoolean("curvaEnsamble", false),
                rodales = rodales,
                arboles = arboles,
                origen = j.optString("origen"),
                createdAtMillis = creado,
                updatedAtMillis = j.optLong("updatedAtMillis", creado),
            )
        }
    }
}
