package com.belleno.escritorio.cartostudio.ui

/** Renderizador de la lista de tipos de relleno: cada entrada muestra una
 *  vista miniatura (icono dibujado con el estilo de polígono actual y el
 *  relleno de la fila) seguida del nombre. */
internal class ListaRellenosRenderer(
    private val estilo: DialogosDeCapa.EditorDeEstilo,
) : javax.swing.DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: javax.swing.JList<*>?, value: Any?, index: Int,
        isSelected: Boolean, cellHasFocus: Boolean,
    ): java.awt.Component {
        val tipo = value as? com.belleno.escritorio.cartostudio.simbologia.TipoDeRelleno
        val name = tipo?.let { com.belleno.escritorio.ui.Idiomas.t(it.nombre) } ?: ""
        // The icon is set after this call because the superclass clears it for non-Icon values.
        val c = super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus)
                as javax.swing.DefaultListCellRenderer
        if (tipo != null) {
            c.icon = IconoDibujado(26) { g2, sz ->
                val escala = 3.0
                g2.scale(escala, escala)
                val d = sz / escala
                // Only the fill type changes, so the preview keeps the current polygon style.
                val estiloFila = estilo.estilo.poligono.copy(relleno = tipo)
                estiloFila.dibujar(
                    com.belleno.escritorio.cartostudio.render.SuperficieJava2D(g2, escala, true),
                    java.awt.geom.Rectangle2D.Double(0.5, 0.5, d - 1, d - 1),
                )
            }
        }
        return c
    }
}
