package com.belleno.escritorio.informes

import com.talbetec.data.Aviso
import com.talbetec.data.Gravedad
import com.talbetec.informes.PdfApa

/**
 * Escribe en el propio informe los avisos del inventario: un título en negrita por aviso
 * y, si lo tiene, su detalle debajo.
 */
internal object AvisosEnElPdf {

    fun escribir(doc: PdfApa, avisos: List<Aviso>) {
        // An empty list writes nothing, not even the heading or the intro paragraph.
        if (avisos.isEmpty()) return
        // A single GRAVE aviso is enough to switch both heading and intro to the stronger wording.
        val grave = avisos.any { it.gravedad == Gravedad.GRAVE }

        // «Advertencias» si algún aviso es grave, «Observaciones» si no.
        doc.nivel1(if (grave) "Advertencias" else "Observaciones")
        doc.parrafo(
            if (grave)
                "Los apartados siguientes presentan los resultados tal como los calcula el " +
                    "programa. Antes de usarlos hay que resolver lo que se anota aquí: ninguno " +
                    "de estos puntos cambia el cálculo, pero sí cambia lo que el cálculo puede " +
                    "sostener."
            else
                "Puntos que conviene comprobar antes de dar el inventario por cerrado. No " +
                    "alteran ninguna de las cifras que siguen."
        )

        for (a in avisos) {
            doc.linea(a.titulo, true)
            // A blank detail, even one of only spaces, is skipped, so the bold title stands alone.
            if (a.detalle.isNotBlank()) doc.parrafo(a.detalle, false)
        }
    }
}
