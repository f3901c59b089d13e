package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.data.CommercialSpeciesCatalog
import kotlin.math.pow

object InventariosCenso {


    /** De dónde salió la altura que se usó. */
    enum class Origen { MEDIDA, CURVA, FALTA }

    /** La referencia de una especie, lista para mostrar en pantalla. */
    data class EcuacionAplicada(
        val codigo: String,
        val nombre: String,
        val formula: String,
        val procedencia: CensoInventarioEngine.Origen,
        val advertencia: String?,
        val comoSeResolvio: String,
        /** Cuántos árboles de este inventario usan esta especie. */
        val arboles: Int = 0,
    ) {
        /** Verdadero cuando la especie no se reconoció. */
        val esRespaldoDudoso: Boolean
            get() = procedencia == CensoInventarioEngine.Origen.NO_RECONOCIDA
    }

    /**
     * Qué ecuación se le aplicó a una especie concreta
     *
     * Resuelta con el mismo motor que calcula el volumen.
     */
    fun ecuacionDe(codigo: String): EcuacionAplicada {
        // Asegura que el dataset de especies propias esté cargado, para que la
        // procedencia (y la fórmula coeficiente por coeficiente) salgan.
        runCatching { Anfitrion.cargarCatalogoDeEspecies() }
        // If loading the catalog failed, the failure is ignored and resolution still runs.
        val resuelta = CensoInventarioEngine.resolver(codigo)
        // A blank code is shown as "(sin especie)". The catalog lookup still uses the raw code.
        val codigoVisible = codigo.trim().uppercase().ifBlank { "(sin especie)" }
        // El nombre científico del catálogo o, si no está, el que da el motor.
        val nombreComun = CommercialSpeciesCatalog.detailOf(codigo)?.scientificName
            ?: resuelta.especie.nombre
        return EcuacionAplicada(
            codigo = codigoVisible,
            nombre = nombreComun,
            formula = CensoInventarioEngine.formulaVisible(resuelta.especie),
            procedencia = resuelta.origen,
            advertencia = resuelta.advertencia,
            comoSeResolvio = resuelta.comoSeResolvio,
        )
    }

    /** Una referencia por cada especie del inventario. Una sola cuando la
     *  ecuacion es unica. */
    fun ecuacionesDe(inv: CensoInventario): List<EcuacionAplicada> {
        if (inv.ecuacionAutomatica) {
            // Cada especie con la suya: y cuantos arboles usan cada una.
            val arbolesPorEspecie = inv.arboles
                .groupingBy { it.especie.trim().uppercase() }
                .eachCount()
            // Counts are keyed by the trimmed, uppercased code, so "cedro " and "CEDRO" add up
            // together. A species with no match counts 0.
            return especiesDe(inv).map { codigo ->
                ecuacionDe(codigo).copy(
                    arboles = arbolesPorEspecie[codigo.trim().uppercase()] ?: 0,
                )
            }
        }
        val unica = inv.especieUnica.trim()
        // With a fixed species every tree is calculated with it, so a single entry counts all
        // trees.
        if (unica.isNotEmpty()) {
            return listOf(
                ecuacionDe(unica).copy(
                    codigo = "Todas (${unica.uppercase()})",
                    arboles = inv.arboles.size,
                ),
            )
        }
        // A hand-written formula is reported as ESPECIE_PROPIA, so esRespaldoDudoso stays false.
        return listOf(
            EcuacionAplicada(
                codigo = "Todas",
                nombre = "Ecuacion unica del inventario",
                formula = inv.ecuacion,
                procedencia = CensoInventarioEngine.Origen.ESPECIE_PROPIA,
                advertencia = null,
                comoSeResolvio = "la escribio el tecnico",
                arboles = inv.arboles.size,
            )
        )
    }

    /** Etiqueta con la ecuación que usa el inventario. */
    fun ecuacionVisible(inv: CensoInventario): String = when {
        inv.ecuacionAutomatica -> {
            val n = especiesDe(inv).size
            "Cada especie con la suya  ·  $n especie(s) en este inventario"
        }
        inv.especieUnica.isNotBlank() ->
            CensoInventarioEngine.formulaVisible(
                CensoInventarioEngine.especieDe(inv.especieUnica),
            )
        else -> inv.ecuacion
    }

    /**
     * Cómo obtiene el motor la especie de cada árbol.
     *
     * En automático cada árbol trae la suya. En modo manual con una especie
     * fijada en el inventario, esa manda sobre la que traiga el árbol.
     */
    internal fun especieDeCalculo(inv: CensoInventario): (String) -> String {
        val unica = inv.especieUnica.trim()
        // In automatic mode, or with no fixed species, each tree keeps its own code. Otherwise the
        // fixed species replaces every tree's code, blank ones included.
        if (inv.ecuacionAutomatica || unica.isEmpty()) return { it }
        return { unica }
    }

    // =================================================================
    //  LAS ALTURAS QUE FALTAN
    // =================================================================

    /** La altura que se usó para un árbol y de dónde salió. */
    data class AlturaUsada(
        val metros: Double?,
        val origen: Origen,
    )

    /** El defecto del árbol en porcentaje; 0 si no lo tiene. */
    fun defectoDe(a: CensoArbol): Double = (a.defectoPct ?: 0.0)

    /** Calcula con el motor la altura, el área basal y los volúmenes de cada
     *  árbol del inventario. */
    fun calcularArboles(inv: CensoInventario): List<ArbolCalculado> {
        // La curva común del inventario.
        val curva = curvaAplicada(inv)
        // Con curvaEnsamble no hay curvas por rodal; si no, cada rodal puede
        // traer la suya.
        val unica = if (inv.curvaEnsamble) emptyMap<String, CensoInventarioEngine.CurvaDeRodal>()
                    else curvasPorRodal(inv)
        val especieDelArbol = especieDeCalculo(inv)
        // Fórmula escrita a mano: solo en modo manual y sin especie fijada.
        val claseUnica = if (!inv.ecuacionAutomatica && inv.especieUnica.isBlank()) inv.ecuacion else null
        /**
         * The engine takes a non-null curve. This one gives no height for any diameter.
         */
        val sinCurva: (Double) -> Double? = { null }
        return inv.arboles.map { a ->
            // El rodal con curva propia la usa; los demás, la común. Sin curva
            // el motor recibe sinCurva.
            val curvaDelRodal = unica[a.rodalId]
            // A stand's own curve wins over the common one. With curvaEnsamble the map is empty,
            // so every tree gets the common curve, which may be null.
            val curvaArbol = if (curvaDelRodal != null) { dap: Double -> curvaDelRodal.altura(dap) } else curva
            val h = alturaDe(a, curvaArbol, inv.r1Cm, inv.r4Cm)
            // Basal area in square metres, from the diameter in centimetres: π/4 · (dap/100)². A
            // dap of 40 cm gives 0.7854 · 0.16 ≈ 0.126 m². A zero or negative dap gives 0.
            val g = if (a.dapCm > 0) Math.PI * 0.25 * (a.dapCm / 100.0).pow(2) else 0.0
            var razon: CensoInventarioEngine.Exclusion? = null
            // When the engine excludes a tree it returns null, and the callback leaves the reason
            // in razon. The volumes then stay null.
            val vol = CensoInventarioEngine.calcular(
                CensoInventarioEngine.Arbol(a.dapCm, a.alturaM ?: 0.0, especieDelArbol(a.especie), a.clase, a.defectoPct),
                curvaArbol ?: sinCurva, inv.r1Cm, inv.r4Cm, claseUnica,
            ) { razon = it }
            // The height prefers the engine's value and falls back to alturaDe. The origin always
            // comes from alturaDe, even when the engine's height is the one shown.
            ArbolCalculado(
                arbol = a,
                alturaM = vol?.alturaM ?: h.metros,
                origen = h.origen,
                clase = if (vol != null) vol.clase else claseDe(inv, a),
                areaBasalM2 = g,
                volTotalM3 = vol?.volumenTotalM3,
                volNetoM3 = vol?.volumenNetoM3,
                exclusion = razon,
            )
        }
    }

}
