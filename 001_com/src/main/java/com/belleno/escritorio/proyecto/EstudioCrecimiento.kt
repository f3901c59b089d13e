/*
 * Holds a growth study's inputs (permanent plots, tree remeasurements, class and age parameters, a
 * volume-equation string and optional thinnings) as an immutable data class, and converts it to
 * and from org.json objects. toJson writes the scalars, then nests plots, measurements and
 * thinnings as arrays of small objects and leaves out null values. fromJson reads the same keys
 * back and fills missing or invalid scalars with fallbacks that match the constructor defaults
 * where it has them. Any key renamed in one function must be renamed in the other, or saved
 * studies stop loading.
 */
package com.belleno.escritorio.proyecto

import com.talbetec.calc.Remedicion
import com.talbetec.calc.Rendimiento
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Estudio de crecimiento (y, con [raleos], rendimiento): el conjunto
 * parcelas de crecimiento permanente + mediciones en el tiempo con los
 * parámetros del estudio.
 *
 * Esta clase solo guarda las entradas y persiste el modelo de la app.
 */
data class EstudioCrecimiento(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val actualizadoMillis: Long = System.currentTimeMillis(),
    val parcelas: List<ParcelaDeCrecimiento> = emptyList(),
    val mediciones: List<Remedicion.Medicion> = emptyList(),
    val dapMinimoCm: Double = 10.0,
    val amplitudClaseCm: Double = 10.0,
    val edadBase: Double = 20.0,
    val periodoAnios: Double? = null,
    /** Número de periodos a proyectar. */
    val periodosProyectados: Int = 4,
    /** Ecuación de volumen en función de D y H. */
    val ecuacionVolumen: String = ECUACION_POR_DEFECTO,
    /** Raleos opcionales. */
    val raleos: List<Rendimiento.Raleo> = emptyList()
) {
    /** Serializa el estudio a JSON. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("nombre", nombre); put("actualizadoMillis", actualizadoMillis)
        put("dapMinimoCm", dapMinimoCm); put("amplitudClaseCm", amplitudClaseCm)
        put("edadBase", edadBase)
        // A null period is left out rather than written. On reading, num returns null for the
        // missing key, so null comes back as null instead of turning into 0.
        periodoAnios?.let { put("periodoAnios", it) }
        put("periodosProyectados", periodosProyectados)
        put("ecuacionVolumen", ecuacionVolumen)
        put("parcelas", JSONArray().apply {
            parcelas.forEach {
                // The planting year is written only when present. fromJson reads it with a NaN
                // default, so an absent year comes back as null.
                put(JSONObject().put("id", it.id).put("superficieHa", it.superficieHa).apply {
                    it.anioPlantacion?.let { a -> put("anioPlantacion", a) }
                })
            }
        })
        put("mediciones", JSONArray().apply {
            mediciones.forEach {
                // dapCm and alturaM are stored under the shorter keys "dap" and "altura", and
                // estado is stored by its enum name. fromJson depends on these exact keys.
                put(JSONObject()
                    .put("parcela", it.parcela).put("arbol", it.arbol)
                    .put("especie", it.especie).put("anio", it.anio)
                    .put("estado", it.estado.name).apply {
                        it.dapCm?.let { d -> put("dap", d) }
                        it.alturaM?.let { h -> put("altura", h) }
                    })
            }
        })
        put("raleos", JSONArray().apply {
            raleos.forEach {
                // fraccionAreaBasal is stored under "fraccion" and the type by enum name, matching
                // the keys fromJson reads.
                put(JSONObject().put("edad", it.edad)
                    .put("fraccion", it.fraccionAreaBasal).put("tipo", it.tipo.name))
            }
        })
    }

    /**
     * In the default equation, PI/40000*D^2 equals π/4·(D/100)². For example, D=20 and H=15 give
     * 0.45·π/100·15 ≈ 0.212.
     */
    companion object {
        /** Ecuación por defecto (fórmula + factor de forma 0.45). */
        const val ECUACION_POR_DEFECTO = "0.45*PI/40000*D^2*H"

        /**
         * optDouble yields NaN when a key is missing or not numeric, so a missing edadBase becomes
         * NaN, then null, then 20.0. Keys read with getString or getDouble throw JSONException
         * when missing, so one malformed plot, measurement or thinning aborts the whole load.
         */
        fun fromJson(o: JSONObject): EstudioCrecimiento {
            // Número finito de la clave, o null si falta o no es válido
            fun num(clave: String): Double? =
                o.optDouble(clave, Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() }

            // A missing array is read as empty and gives an empty list rather than an error.
            val pj = o.optJSONArray("parcelas") ?: JSONArray()
            val mj = o.optJSONArray("mediciones") ?: JSONArray()
            val rj = o.optJSONArray("raleos") ?: JSONArray()
            // A blank or missing id gets a fresh UUID, so the same id-less JSON loaded twice
            // yields studies with different ids.
            return EstudioCrecimiento(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                nombre = o.optString("nombre").ifBlank { "Estudio sin nombre" },
                actualizadoMillis = o.optLong("actualizadoMillis", System.currentTimeMillis()),
                parcelas = (0 until pj.length()).map { i ->
                    val p = pj.getJSONObject(i)
                    ParcelaDeCrecimiento(
                        p.getString("id"),
                        p.optDouble("superficieHa", 0.0),
                        p.optDouble("anioPlantacion", Double.NaN)
                            .takeIf { !it.isNaN() && !it.isInfinite() })
                },
                mediciones = (0 until mj.length()).map { i ->
                    val m = mj.getJSONObject(i)
                    // The arguments are positional and must follow Medicion's constructor order. A
                    // missing or unknown estado falls back to VIVO.
                    Remedicion.Medicion(
                        m.getString("parcela"), m.getString("arbol"),
                        m.optString("especie"), m.getDouble("anio"),
                        m.optDouble("dap", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() },
                        m.optDouble("altura", Double.NaN).takeIf { !it.isNaN() && !it.isInfinite() },
                        runCatching { Remedicion.Estado.valueOf(m.optString("estado")) }
                            .getOrDefault(Remedicion.Estado.VIVO))
                },
                dapMinimoCm = num("dapMinimoCm") ?: 10.0,
                amplitudClaseCm = num("amplitudClaseCm") ?: 10.0,
                edadBase = num("edadBase") ?: 20.0,
                periodoAnios = num("periodoAnios"),
                periodosProyectados = o.optInt("periodosProyectados", 4),
                ecuacionVolumen = o.optString("ecuacionVolumen")
                    .ifBlank { ECUACION_POR_DEFECTO },
                raleos = (0 until rj.length()).map { i ->
                    val r = rj.getJSONObject(i)
                    Rendimiento.Raleo(
                        r.getDouble("edad"), r.getDouble("fraccion"),
                        runCatching {
                            // A missing or unrecognised type name falls back to POR_LO_BAJO
                            // instead of failing.
                            Rendimiento.TipoRaleo.valueOf(r.optString("tipo"))
                        }.getOrDefault(Rendimiento.TipoRaleo.POR_LO_BAJO))
                })
        }
    }
}
