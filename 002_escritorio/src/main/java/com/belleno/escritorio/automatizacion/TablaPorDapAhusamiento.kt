/*
 * Tabulates, for each DAP over the range seen in the study, the tree volume, merchantable height,
 * usable volume and log count. DAP values come from pasosDeDap and heights from the function that
 * alturaTipica returns, and every curve call uses the stump height, minimum diameter and log
 * length from the study data.
 */
package com.belleno.escritorio.automatizacion

/**
 * Volumen, altura y aprovechamiento para un rango de DAP usando la altura
 * tipica del estudio para cada DAP.
 */
internal object TablaPorDapAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val c = ContextoAhusamiento.curva(e)
        val d = e.datos
        // With no trees, both bounds fall back to 0.0 and are passed to pasosDeDap unchanged.
        val dapMin = e.arboles.minOfOrNull { it.dapCm } ?: 0.0
        val dapMax = e.arboles.maxOfOrNull { it.dapCm } ?: 0.0
        val htDe = alturaTipica(e)
        val cols = arrayOf(
            "dap_cm", "altura_total_m", "altura_comercial_m", "volumen_arbol_m3",
            "volumen_hasta_punta_m3", "aprovechamiento_pct", "trozas"
        )
        return tabla(*cols) {
            for (dap in pasosDeDap(dapMin, dapMax)) {
                val ht = htDe(dap)
                val total = c.volumenTotalM3(dap, ht, d.alturaToconM)
                val util = c.volumenHastaLimiteM3(dap, ht, d.diametroMinimoCm, d.alturaToconM)
                // The usage percentage is null when the total volume is zero or negative, which
                // avoids dividing by zero; for example, 0.3 usable of 0.4 total gives 75.0.
                fila(
                    Valor.redondo(dap, 1),
                    Valor.redondo(ht, 2),
                    Valor.redondo(c.alturaComercialM(dap, ht, d.diametroMinimoCm), 2),
                    Valor.redondo(total, 5),
                    Valor.redondo(util, 5),
                    Valor.redondo(if (total > 0) util / total * 100.0 else null, 1),
                    Valor.de(c.surtidos(dap, ht, d.largoTrozaM, d.diametroMinimoCm, d.alturaToconM).size)
                )
            }
        }
    }
}
