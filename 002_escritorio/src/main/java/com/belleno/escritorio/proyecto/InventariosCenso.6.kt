package com.belleno.escritorio.proyecto

import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.registrarError
import java.util.Locale

object InventariosCenso {

    /** Volumen total y neto por clase comercial (1 a 3). */
    fun porClase(calculados: List<ArbolCalculado>, defectoGeneral: Double): List<FilaClase> {
        // The total sums every tree, including any with a class outside 1 to 3, so the three
        // percentages can add up to less than 100. A null volume counts as 0.
        val total = calculados.sumOf { it.volumenTotalM3 ?: 0.0 }
        // There are always three rows, even for a class with no trees.
        return listOf(1, 2, 3).map { clase ->
            val suyos = calculados.filter { it.clase == clase }
            val volumen = suyos.sumOf { it.volumenTotalM3 ?: 0.0 }
            FilaClase(
                clase,
                suyos.size,
                CensoEngine.r4(volumen),
                netoDelConjunto(suyos, defectoGeneral),
                if (total > 0.0) volumen / total * 100.0 else 0.0
            )
        }
    }

    /** Volumen total y neto por banda de DAP, en el orden de las bandas. */
    fun porBandaDap(
        calculados: List<ArbolCalculado>,
        r1: Double,
        r4: Double,
        defectoGeneral: Double
    ): List<FilaBandaDap> {
        val bandas = CensoInventarioEngine.bandasDeDap(r1, r4)
        // A group whose index matches no entry in bandas is never read, so those trees appear in
        // no row.
        val porIndice = calculados.groupBy { CensoInventarioEngine.bandaDeDap(it.arbol.dapCm, r1, r4) }
        return bandas.map { b ->
            val suyos = porIndice[b.indice] ?: emptyList()
            FilaBandaDap(
                b.indice,
                b.etiqueta,
                suyos.size,
                CensoEngine.r4(suyos.sumOf { it.volumenTotalM3 ?: 0.0 }),
                netoDelConjunto(suyos, defectoGeneral)
            )
        }
    }

    /** Resumen por especie (codigo en mayusculas), ordenado de mayor a menor. */
    fun porEspecie(calculados: List<ArbolCalculado>, defectoGeneral: Double): List<FilaEspecie> {
        val total = calculados.sumOf { it.volumenTotalM3 ?: 0.0 }
        return calculados
            .groupBy { it.arbol.especie.trim().uppercase(Locale.ROOT).ifBlank { "(sin especie)" } }
            .map { (codigo, suyos) ->
                val volumen = suyos.sumOf { it.volumenTotalM3 ?: 0.0 }
                val detalle = CommercialSpeciesCatalog.detailOf(codigo)
                FilaEspecie(
                    codigo,
                    detalle?.scientificName ?: "",
                    suyos.size,
                    suyos.sumOf { it.areaBasalM2 },
                    CensoEngine.r4(volumen),
                    netoDelConjunto(suyos, defectoGeneral),
                    if (total > 0.0) volumen / total * 100.0 else 0.0
                )
            }
            .sortedByDescending { it.volumenM3 }
    }

    /** Tabla de rodal de la unidad; solo entran arboles con volumen y DAP
     *  no menor que el minimo. Los de clase 3 no aportan volumen neto. */
    fun tablaRodal(
        inv: CensoInventario,
        calculados: List<ArbolCalculado>,
        areaHa: Double
    ): List<CensoEngine.ClaseRodal> {
        val entradas = calculados.mapNotNull { c ->
            val vt = c.volumenTotalM3 ?: return@mapNotNull null
            if (c.arbol.dapCm < inv.dapMinimoCm) return@mapNotNull null
            // A class 3 tree always has a net volume of 0. Otherwise a null net volume falls back
            // to the total volume.
            CensoEngine.ArbolRodalGeneral(
                c.arbol.dapCm,
                vt,
                if (c.clase == 3) 0.0 else c.volumenNetoM3 ?: vt,
                defectoDeArbol(c),
                c.clase
            )
        }
        // This returns before any curve lookup when nothing qualifies.
        if (entradas.isEmpty()) return emptyList()
        val m = curvaCenso(inv)
        // Without a curve, the unit carries the number 0 and zero coefficients.
        val unidad = CensoEngine.Unidad(
            nombreDe(inv),
            "-",
            m?.numero ?: 0,
            m?.a ?: 0.0,
            m?.b ?: 0.0,
            m?.c ?: 0.0,
            areaHa
        )
        val curva = curvaAplicada(inv)
        return CensoEngine.tablaRodalGeneral(entradas, unidad, inv.defectoGeneralPct, curva)
    }

    /** Calculo completo del inventario; null si falla (el error se registra). */
    fun calcular(inv: CensoInventario): Resultado? = runCatching {
        val calculados = calcularArboles(inv)
        val totales = totalesDe(calculados, inv.areaTotalHa, inv.defectoGeneralPct)
        Resultado(
            inv,
            calculados,
            totales,
            inv.rodales.map { r ->
                r to totalesDe(
                    calculados.filter { it.arbol.rodalId == r.id },
                    r.areaHa,
                    inv.defectoGeneralPct
                )
            },
            porEspecie(calculados, inv.defectoGeneralPct),
            porClase(calculados, inv.defectoGeneralPct),
            porBandaDap(calculados, inv.r1Cm, inv.r4Cm, inv.defectoGeneralPct),
            tablaRodal(inv, calculados, inv.areaTotalHa),
            curvaDe(inv),
            curvaCenso(inv),
            if (inv.curvaEnsamble) emptyMap() else curvasPorRodal(inv),
            bandaDelVolumen(inv),
            ecuacionesDe(inv)
        )
    }.onFailure {
        // Any failing step discards the whole result.
        registrarError("No se pudo calcular el inventario por censo", it)
    }.getOrNull()

    /** Motivos por los que el inventario aun no se puede calcular; vacio si nada falta. */
    fun faltaParaCalcular(inv: CensoInventario): List<String> {
        val faltan = mutableListOf<String>()
        if (inv.arboles.isEmpty()) {
            faltan += "El inventario \"${nombreDe(inv)}\" no tiene arboles todavia. Importa un archivo de campo o anadelos a mano."
            // An empty list stops here, so no other messages are added.
            return faltan
        }
        // A zero or negative DAP counts as missing.
        if (inv.arboles.none { it.dapCm > 0.0 }) {
            faltan += "Ningun arbol tiene diametro. Sin DAP no hay area basal ni volumen."
        }
        // The formula is checked only when it is entered by hand and there is no single species.
        if (!inv.ecuacionAutomatica && inv.especieUnica.isBlank()) {
            CensoEngine.validarFormulaVolumen(inv.ecuacion)?.let {
                faltan += "La ecuacion de volumen no se puede evaluar: $it Se cambia en Datos del inventario."
            }
        }
        if (inv.dapMinimoCm < 0.0) {
            faltan += "El DAP minimo de la tabla de la unidad no puede ser negativo."
        }
        return faltan
    }
}
