/*
 * The superclass builds the text label, and Simbolo entries then get a drawn icon. The icon reads
 * the editor's current point style each time a cell is rendered, so previews follow style edits.
 */
package com.belleno.escritorio.cartostudio.ui

/** Renderizador de la lista de símbolos: cada entrada muestra una vista
 *  miniatura (icono dibujado con el estilo de punto actual) junto a la
 *  categoría y el nombre del símbolo. */
internal class ListaSimbolosRenderer(
    private val estilo: DialogosDeCapa.EditorDeEstilo,
) : javax.swing.DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: javax.swing.JList<*>?, value: Any?, index: Int,
        isSelected: Boolean, cellHasFocus: Boolean,
    ): java.awt.Component {
        // A null or non-Simbolo value gets empty text and no new icon.
        val sim = value as? com.belleno.escritorio.cartostudio.simbologia.Simbolos.Simbolo
        val name = sim?.let {
            "${com.belleno.escritorio.ui.Idiomas.t(it.categoria.nombre)} · " +
                    com.belleno.escritorio.ui.Idiomas.t(it.nombre)
        } ?: ""
        val c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus)
                as javax.swing.DefaultListCellRenderer
        // The icon is only set for real symbols, after the superclass has configured the label.
        if (sim != null) {
            c.icon = IconoDibujado(22) { g2, sz ->
                val s = com.belleno.escritorio.cartostudio.render.SuperficieJava2D(g2, 1.0, true)
                val clave = sim.clave
                val rell = estilo.estilo.punto.color
                // The radius is 0.85 of sz, and the symbol is centred at (sz/2, sz/2).
                val radio = sz * 0.85
                // The fill is the point colour when placa is NINGUNA and colorPlaca otherwise; the
                // border uses width 0.8.
                com.belleno.escritorio.cartostudio.simbologia.Simbolos.dibujar(
                    s, clave, sz / 2, sz / 2, radio,
                    rell.takeIf { estilo.estilo.punto.placa == com.belleno.escritorio.cartostudio.simbologia.PlacaDePunto.NINGUNA } ?: estilo.estilo.punto.colorPlaca,
                    estilo.estilo.punto.borde, 0.8,
                )
            }
        }
        return c
    }
}
