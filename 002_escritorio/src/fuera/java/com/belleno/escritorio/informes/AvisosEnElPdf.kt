package com.belleno.escritorio.informes

import com.talbetec.data.Aviso
import com.talbetec.data.Gravedad

object AvisosEnElPdf {

    /**
     * Escribe los avisos de un trabajo en su informe.
     *
     * Si alguno es grave, el apartado se llama "Advertencias"; si solo hay observaciones
     * se llama "Observaciones" y el texto de entrada cambia a juego.
     *
     * No escribe nada si no hay avisos.
     */
    fun escribir(doc: PdfApa, avisos: List<Aviso>) {
        // An empty list produces neither heading nor intro, so the report has no empty section.
        if (avisos.isEmpty()) return

        // One GRAVE notice is enough to switch both the heading and the intro to the warning form
        // for the whole list.
        val haygraves = avisos.any { it.gravedad == Gravedad.GRAVE }

        doc.nivel1(if (haygraves) "Advertencias" else "Observaciones")

        doc.parrafo(
            if (haygraves)
                "Los apartados siguientes presentan los resultados tal como los calcula el " +
                "programa. Antes de usarlos hay que resolver lo que se anota aqui: ninguno de " +
                "estos puntos cambia el calculo, pero si cambia lo que el calculo puede sostener."
            else
                "Puntos que conviene comprobar antes de dar el inventario por cerrado. " +
                "No alteran ninguna de las cifras que siguen."
        )

        for (a in avisos) {
            doc.linea(a.titulo, negrita = true)

            // A notice with a blank detail still shows its bold title, just with no paragraph
            // under it.
            if (a.detalle.isBlank()) continue
            doc.parrafo(a.detalle, sangria = false)
        }
    }
}
