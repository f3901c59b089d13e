package com.belleno.escritorio.proyecto

import com.talbetec.calc.CensoEngine
import com.talbetec.calc.CensoInventarioEngine

object InventariosCenso {

    enum class Origen {
        MEDIDA,
        CURVA,
        FALTA
    }

    private fun netoDelConjunto(calculados: List<ArbolCalculado>, defectoGeneral: Double): Double {
        // Trees with no total volume add nothing to the net.
        val conVolumen = calculados.filter { it.volumenTotalM3 != null }
        // Fuera de la clase III se suma el neto de cada arbol.
        val fueraDeClaseIII = conVolumen.filter { it.clase != 3 }
            .sumOf { it.volumenNetoM3 ?: 0.0 }
        // En la clase III cada grupo aplica su propio factor: defecto
        // promedio de sus arboles mas el general, acotado a 0-100.
        val claseIII = conVolumen.filter { it.clase == 3 }
        // Class III trees are keyed by floor(dap/2), so 30.0 and 31.9 cm share key 15.
        val claseIIINeto = if (claseIII.isEmpty()) 0.0 else {
            // Agrupa por clase diametrica de 2 cm.
            claseIII.groupBy { java.lang.Math.floor(it.arbol.dapCm / 2.0).toInt() }
                .values.sumOf { grupo ->
                    val vol = CensoEngine.r4(grupo.sumOf { it.volumenTotalM3 ?: 0.0 })
                    // Each tree's defect is clamped to 0-100 before averaging. groupBy never
                    // yields an empty group, so the division is safe from zero.
                    val def = grupo.sumOf { defectoDeArbol(it) } / grupo.size
                    // The combined defect is clamped after adding the general one. Example: group
                    // volume 2.0, average 20, general 10 gives 2.0 × 0.7 = 1.4; average 30 with
                    // general 80 clamps to 100 and gives 0.
                    CensoEngine.r4(vol * (1.0 - (def + defectoGeneral)
                        .coerceIn(0.0, 100.0) / 100.0))
                }
        }
        return CensoEngine.r4(fueraDeClaseIII + claseIIINeto)
    }

    private fun defectoDeArbol(c: ArbolCalculado): Double = (c.arbol.defectoPct ?: 0.0).coerceIn(0.0, 100.0)

    /** Totales de una seleccion de filas ya calculadas. */
    fun totalesDe(calculados: List<ArbolCalculado>, areaHa: Double, defectoGeneral: Double): Totales {
        // Mean, min and max DAP use only DAP > 0 and fall back to 0.0 when none remain.
        val conDap = calculados.filter { it.arbol.dapCm > 0 }
        val alturas = calculados.filter { it.volumenTotalM3 != null }.mapNotNull { it.alturaM }
        return Totales(
            calculados.size,
            // Especies distintas (sin espacios, en mayusculas).
            calculados.map { it.arbol.especie.trim().uppercase() }
                .filter { it.isNotBlank() }.distinct().size,
            calculados.count { it.origenAltura == Origen.MEDIDA },
            calculados.count { it.origenAltura == Origen.CURVA },
            calculados.count { it.exclusion == CensoInventarioEngine.Exclusion.SIN_DIAMETRO },
            calculados.count { it.exclusion == CensoInventarioEngine.Exclusion.SIN_ALTURA },
            calculados.count { it.exclusion == CensoInventarioEngine.Exclusion.VOLUMEN_NO_POSITIVO },
            if (conDap.isEmpty()) 0.0 else conDap.sumOf { it.arbol.dapCm } / conDap.size,
            conDap.minOfOrNull { it.arbol.dapCm } ?: 0.0,
            conDap.maxOfOrNull { it.arbol.dapCm } ?: 0.0,
            if (alturas.isEmpty()) 0.0 else alturas.average(),
            calculados.sumOf { it.areaBasalM2 },
            CensoEngine.r4(calculados.sumOf { it.volumenTotalM3 ?: 0.0 }),
            netoDelConjunto(calculados, defectoGeneral),
            areaHa,
        )
    }
}
