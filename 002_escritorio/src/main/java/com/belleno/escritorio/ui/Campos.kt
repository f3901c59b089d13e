package com.belleno.escritorio.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Decimales con coma o punto: «0,5» y «0.5» valen lo mismo. */
fun decimal(t: String): Double? = t.trim().replace(',', '.').toDoubleOrNull()

/** Avisador que ejecuta [bloque] en cada cambio del documento. */
fun alEscribir(bloque: () -> Unit): DocumentListener = object : DocumentListener {
    // Removals and insertions each call bloque, so one replacement can run it twice.
    override fun insertUpdate(e: DocumentEvent) = bloque()
    override fun removeUpdate(e: DocumentEvent) = bloque()
    override fun changedUpdate(e: DocumentEvent) = bloque()
}
