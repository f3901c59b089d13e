package com.belleno.escritorio.informes

import com.talbetec.data.PremuestreoEngine

/** Descripción de un estrato de un premuestreo (para el informe). */
private val DescripcionEstrato = { e: PremuestreoEngine.ResultadoEstrato ->
    buildString {
        // The area always prints with two decimals; cuenta picks "parcela" or "parcelas" from the
        // count.
        append(e.nombre).append(", con ")
            .append(Redaccion.cuenta(e.numParcelas, "parcela", "parcelas", true)).append(" y ")
            .append(InformeMuestreoPdf.n(e.areaIntervenirHa, 2)).append(" ha asignadas")
    }
}
