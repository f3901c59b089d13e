/*
 * Formats a stratum as one Spanish phrase: its name, its plot count with the singular noun only
 * for exactly one, and its assigned hectares.
 */
package com.belleno.escritorio.informes

import com.talbetec.data.PremuestreoEngine

private val DescripcionEstrato =
    { e: PremuestreoEngine.ResultadoEstrato ->
        "${e.nombre} con ${e.numParcelas} ${if (e.numParcelas == 1) "parcela" else "parcelas"} " +
                "y ${InformeMuestreoPdf.n(e.areaIntervenirHa, 2)} ha asignadas"
    }
