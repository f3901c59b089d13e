package com.belleno.escritorio.cartostudio.ui

/** Doble clic en un campo: lo inserta en la expresión (lo que empieza por
 *  "$" tal cual; el resto, como referencia de campo), unido con " - " a lo
 *  que ya hubiera escrito. */
private class ClicCampo(
    private val listaCampos: javax.swing.JList<String>,
    private val expresion: javax.swing.JTextField,
) : java.awt.event.MouseAdapter() {
    override fun mouseClicked(e: java.awt.event.MouseEvent) {
        // Only a double click inserts; a single click just selects.
        if (e.clickCount != 2) return
        val campo = listaCampos.selectedValue ?: return
        val ref = if (campo.startsWith("$")) campo
            else com.belleno.escritorio.cartostudio.etiquetas.Expresion.deCampo(campo)
        // Text that is not blank is joined as a concatenation, e.g. a + " - " + b.
        expresion.text = expresion.text.let { if (it.isBlank()) ref else "$it + \" - \" + $ref" }
    }
}
