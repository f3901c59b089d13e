/*
 * Chooses how to cut a stem into priced logs for the highest total value, using dynamic
 * programming over a fixed height grid. The stem from stump to total height is split into steps of
 * pasoM. Diameters at each grid point come from the Ahusamiento curve, and each product's allowed
 * lengths become Opcion entries counted in steps. A backward pass from the tip fills in the best
 * value, volume and choice for every step. A forward walk from the stump then rebuilds the chosen
 * logs into a TroceoDelArbol.
 */
package com.talbetec.calc

import kotlin.math.abs
import kotlin.math.floor

object OptimizacionDeTrozas {
    const val PASO_POR_OMISION_M: Double = 0.05

    fun optimizar(
        curva: Ahusamiento,
        dapCm: Double,
        alturaTotalM: Double,
        productos: List<ProductoDeMadera>,
        alturaToconM: Double = 0.30,
        anchoDeCorteM: Double = 0.0,
        pasoM: Double = PASO_POR_OMISION_M,
    ): TroceoDelArbol {
        require(dapCm > 0 && dapCm.isFinite()) { "El DAP tiene que ser mayor que cero." }
        require(alturaTotalM > METROS_MINIMOS && alturaTotalM.isFinite()) { "La altura total tiene que pasar de 1,30 m." }
        require(alturaToconM >= 0 && alturaToconM < alturaTotalM) { "El tocon tiene que estar entre 0 y la altura total." }
        require(pasoM > 0 && pasoM.isFinite()) { "El paso de la rejilla tiene que ser positivo." }
        require(productos.isNotEmpty()) {
            "Hace falta al menos un producto: sin lista de precios no hay nada que optimizar."
        }
        // Every product length and trim must be a whole multiple of pasoM, so the later rounding
        // in enPasos only removes floating-point error.
        productos.forEach { comprobar(it, pasoM) }

        val volumenTotal = curva.volumenTotalM3(dapCm, alturaTotalM, alturaToconM)
        // EPSILON stops an exact multiple from losing its last step to division error, e.g. (10.30
        // - 0.30) / 0.05 gives 200 steps.
        val pasosDelFuste = floor((alturaTotalM - alturaToconM) / pasoM + EPSILON).toInt()
        // A stem shorter than one step yields no logs and zero value but still reports the total
        // volume.
        if (pasosDelFuste <= 0) {
            return TroceoDelArbol(
                emptyList(),
                0.0,
                0.0,
                volumenTotal,
                alturaToconM,
            )
        }
        // Index 0 is the stump and index pasosDelFuste is the top of the usable stem.
        val diametro = DoubleArray(pasosDelFuste + 1) { paso ->
            curva.diametroCm(dapCm, alturaTotalM, alturaEnPaso(alturaToconM, pasoM, paso))
        }
        // For 4.00 m, 0.10 m trim and 0.05 m kerf on a 0.05 m grid, this gives 80 steps of length,
        // 83 consumed and the small end at step 82. The kerf is rounded to the nearest step.
        val opciones = productos.flatMap { producto ->
            val sobremedida = enPasos(producto.sobremedidaM, pasoM)
            val anchoDeCorte = enPasos(anchoDeCorteM, pasoM)
            largosDe(producto, pasoM).map { largo ->
                Opcion(producto, largo, largo + sobremedida + anchoDeCorte, largo + sobremedida)
            }
        }

        // mejor[p] is the best value from step p to the tip and volumenDe[p] is its volume. The
        // last index is the zero-value base case.
        val mejor = DoubleArray(pasosDelFuste + 1)
        val volumenDe = DoubleArray(pasosDelFuste + 1)
        val elegida = arrayOfNulls<Opcion>(pasosDelFuste + 1)
        // elegida[p] is the log starting at p, or null to leave that step uncut, and siguiente[p]
        // is the next step visited.
        val siguiente = IntArray(pasosDelFuste + 1) { -1 }

        // Recorrido desde la punta hacia el tocon: mejor valor alcanzable a partir de cada paso.
        for (paso in pasosDelFuste - 1 downTo 0) {
            // The default is to leave this step uncut and inherit the next step's plan.
            mejor[paso] = mejor[paso + 1]
            volumenDe[paso] = volumenDe[paso + 1]
            elegida[paso] = null
            siguiente[paso] = paso + 1

            for (opcion in opciones) {
                val final = paso + opcion.pasosOcupados
                if (final > pasosDelFuste) continue
                // The small end is read at length plus trim and must meet the product's minimum
                // and any maximum. The large end must respect any maximum base diameter.
                if (diametro[paso + opcion.pasosHastaLaPunta] < opcion.producto.diametroMinimoPuntaCm) continue
                val maximoPunta = opcion.producto.diametroMaximoPuntaCm
                if (maximoPunta != null && diametro[paso + opcion.pasosHastaLaPunta] > maximoPunta) continue
                val maximoBase = opcion.producto.diametroMaximoBaseCm
                if (maximoBase != null && diametro[paso] > maximoBase) continue
                val largoM = opcion.pasosLargo * pasoM
                // Only the nominal length is priced, not the trim or kerf.
                val volumen = curva.volumenM3(dapCm, alturaTotalM, alturaEnPaso(alturaToconM, pasoM, paso), alturaEnPaso(alturaToconM, pasoM, paso) + largoM)
                if (volumen <= 0.0) continue

                // For example, 0.2 m3 at 100 per m3 plus 5 per piece plus 30 from the rest of the
                // stem gives 55.
                val valor = volumen * opcion.producto.precioPorM3 + opcion.producto.precioPorPieza + mejor[final]
                val volumenDelPlan = volumen + volumenDe[final]
                // A igual valor, gana la opcion que aprovecha mas volumen.
                val gana = valor > mejor[paso] + EPSILON || abs(valor - mejor[paso]) <= EPSILON && volumenDelPlan > volumenDe[paso] + EPSILON
                if (gana) {
                    mejor[paso] = valor
                    volumenDe[paso] = volumenDelPlan
                    elegida[paso] = opcion
                    siguiente[paso] = final
                }
            }
        }

        // Follows siguiente from the stump, adding one numbered TrozaValorada per chosen option
        // and stepping over uncut steps.
        val trozas = buildList {
            var paso = 0
            while (paso < pasosDelFuste) {
                val opcion = elegida[paso]
                if (opcion == null) {
                    paso = siguiente[paso]
                    continue
                }
                val largoM = opcion.pasosLargo * pasoM
                // Uses the same volume and price formula as the backward pass, so the values of
                // the logs add up to mejor[0].
                val volumen = curva.volumenM3(dapCm, alturaTotalM, alturaEnPaso(alturaToconM, pasoM, paso), alturaEnPaso(alturaToconM, pasoM, paso) + largoM)
                add(
                    TrozaValorada(
                        size + 1,
                        opcion.producto.nombre,
                        alturaEnPaso(alturaToconM, pasoM, paso),
                        alturaEnPaso(alturaToconM, pasoM, paso + opcion.pasosHastaLaPunta),
                        largoM,
                        diametro[paso],
                        diametro[paso + opcion.pasosHastaLaPunta],
                        volumen,
                        volumen * opcion.producto.precioPorM3 + opcion.producto.precioPorPieza,
                    )
                )
                paso = siguiente[paso]
            }
        }

        return TroceoDelArbol(
            trozas,
            mejor[0],
            trozas.sumOf { it.volumenM3 },
            volumenTotal,
            trozas.lastOrNull()?.hastaM ?: alturaToconM,
        )
    }

    /**
     * Throws IllegalArgumentException naming the product at the first rule it breaks.
     */
    private fun comprobar(producto: ProductoDeMadera, pasoM: Double) {
        require(producto.nombre.isNotBlank()) { "Cada producto necesita un nombre." }
        require(producto.diametroMinimoPuntaCm > 0 && producto.diametroMinimoPuntaCm.isFinite()) {
            "${producto.nombre}: el diametro minimo en punta tiene que ser mayor que cero."
        }
        producto.diametroMaximoPuntaCm?.let {
            require(it >= producto.diametroMinimoPuntaCm) {
                "${producto.nombre}: el diametro maximo en punta no puede ser menor que el minimo."
            }
        }
        require(producto.largoMinimoM > 0.0 && producto.largoMaximoM >= producto.largoMinimoM) {
            "${producto.nombre}: el largo minimo tiene que ser positivo y no pasar del maximo."
        }
        require(producto.pasoLargoM > 0.0) { "${producto.nombre}: el paso de largos tiene que ser positivo." }
        require(producto.sobremedidaM >= 0.0) { "${producto.nombre}: la sobremedida no puede ser negativa." }
        require(producto.precioPorM3 >= 0.0 && producto.precioPorPieza >= 0.0) {
            "${producto.nombre}: los precios no pueden ser negativos."
        }

        // Rejecting off-grid lengths means a length is never silently altered, e.g. 4.02 m on a
        // 0.05 m grid fails instead of becoming 4.00.
        listOf(
            "largo minimo" to producto.largoMinimoM,
            "largo maximo" to producto.largoMaximoM,
            "paso de largos" to producto.pasoLargoM,
            "sobremedida" to producto.sobremedidaM,
        ).forEach { (que, metros) ->
            require(esMultiplo(metros, pasoM)) {
                "${producto.nombre}: el $que ($metros m) no cae en la rejilla de corte de $pasoM m. " +
                    "Cambia la medida o afina la rejilla; redondearla a escondidas daria una troza que " +
                    "el aserradero rechaza."
            }
        }
    }

    private class Opcion(
        val producto: ProductoDeMadera,
        val pasosLargo: Int,
        val pasosOcupados: Int,
        val pasosHastaLaPunta: Int,
    )

    /**
     * Steps from the minimum to the maximum length by pasoLargoM. EPSILON keeps the maximum
     * despite accumulated addition error, and distinct drops repeated step counts.
     */
    private fun largosDe(producto: ProductoDeMadera, pasoM: Double): List<Int> {
        val salida = mutableListOf<Int>()
        var largo = producto.largoMinimoM
        while (largo <= producto.largoMaximoM + EPSILON) {
            salida += enPasos(largo, pasoM)
            largo += producto.pasoLargoM
        }
        return salida.distinct()
    }

    /**
     * Rounds to the nearest whole step. Math.round on a Double returns Long, hence toInt.
     */
    private fun enPasos(metros: Double, pasoM: Double): Int = Math.round(metros / pasoM).toInt()

    /**
     * The 1e-6 tolerance absorbs division error, e.g. 0.15 / 0.05 gives 2.9999999999999996.
     */
    private fun esMultiplo(valor: Double, pasoM: Double): Boolean {
        if (valor == 0.0) return true
        val pasos = valor / pasoM
        return kotlin.math.abs(pasos - kotlin.math.round(pasos)) < 1e-6
    }

    private fun alturaEnPaso(alturaToconM: Double, pasoM: Double, paso: Int): Double = alturaToconM + paso * pasoM

    private const val METROS_MINIMOS = 1.30

    private const val EPSILON = 1e-9
}
