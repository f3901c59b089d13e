package com.belleno.escritorio.ui

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * BLOQUES DE LECTURA RECURRENTES, UNA SOLA VEZ.
 */
object Fichas {

    /**
     * Indicador: un rótulo en mayúsculas, un valor grande en negrita y, si lo hay, un detalle
     * que lo explica debajo.
     */
    fun indicador(titulo: String, valor: String, detalle: String? = null): JPanel {
        val p = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            // Marca vertical de realce a la izquierda.
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 3, 0, 0, Tema.REALCE), Tema.margen(2, 10, 2, 10),
            )
        }
        val t = Etiqueta(titulo, mayusculas = true).apply {
            font = Tema.fuente(9.5f, negrita = true); foreground = Tema.TINTA_SUAVE
        }
        val v = JLabel(valor).apply { font = Tema.fuente(15f, negrita = true); foreground = Tema.TINTA }
        p.add(t, BorderLayout.NORTH); p.add(v, BorderLayout.CENTER)
        if (detalle != null) {
            // Only null omits the detail, while an empty string still adds a paragraph.
            // indicadores always passes a String, so its cells always get one.
            p.add(Texto.parrafo(detalle, Tema.TINTA_SUAVE, 11f), BorderLayout.SOUTH)
        }
        return p
    }

    /**
     * Rejilla de indicadores, [porFila] por fila. Cada celda es [indicador]: rótulo en mayúsculas
     * arriba, valor en negrita, detalle en suave debajo; todas las celdas tienen el mismo tamaño.
     */
    fun indicadores(porFila: Int, datos: List<Triple<String, String, String?>>): JPanel {
        // This is ceiling division: 7 items at 3 per row give 3 rows, and the last row is padded
        // with 2 blank panels. An empty list still gets one row of blanks. porFila must be at
        // least 1, because 0 divides by zero when datos is non-empty.
        val filas = if (datos.isEmpty()) 1 else (datos.size + porFila - 1) / porFila
        return JPanel(java.awt.GridLayout(filas, porFila, 10, 6)).apply {
            background = Tema.PANEL
            border = Tema.margen(8, 16, 8, 16)
            for ((titulo, valor, detalle) in datos) add(indicador(titulo, valor, detalle))
            // Rellena huecos si el último renglón queda corto, para conservar el ancho de columna.
            repeat(filas * porFila - datos.size) { add(JPanel().apply { background = Tema.PANEL }) }
        }
    }

    /**
     * Listado al estilo ficha: dos columnas (etiqueta / valor), etiquetas apagadas y en mayúsculas.
     * El valor va en un párrafo que se acomoda solo; un valor vacío se muestra como una raya.
     * Los valores de los campos en [destacados] van en negrita.
     */
    fun propiedades(
        pares: List<Pair<String, String>>,
        destacados: Set<String> = emptySet(),
        anchoRotulo: Int = 108,
    ): JPanel {
        val p = JPanel(java.awt.GridBagLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 16, 12, 16)
        }
        val c = java.awt.GridBagConstraints().apply {
            insets = java.awt.Insets(4, 0, 4, 12)
            anchor = java.awt.GridBagConstraints.NORTHWEST
            fill = java.awt.GridBagConstraints.HORIZONTAL
        }
        // One GridBagConstraints is reused for every cell. GridBagLayout copies it on add, so
        // changing c afterwards does not affect cells already added.
        pares.forEachIndexed { i, (campo, valor) ->
            c.gridy = i
            // A label weight of 0 sends all extra width to the value column.
            c.gridx = 0; c.weightx = 0.0
            // Etiqueta apagada y pequeña; el ancho fijo mantiene alineados todos los valores.
            p.add(
                Etiqueta(campo, mayusculas = true).apply {
                    font = Tema.fuente(9.5f, negrita = true)
                    foreground = Tema.TINTA_SUAVE
                    preferredSize = Dimension(anchoRotulo, 20)
                },
                c,
            )
            // destacados is matched against the untranslated campo, not the text shown.
            c.gridx = 1; c.weightx = 1.0
            // Valor en párrafo para no forzar el ancho; en negrita si el campo está destacado.
            p.add(
                Texto.parrafo(
                    if (valor.isBlank()) "—" else valor,
                    if (valor.isBlank()) Tema.TINTA_SUAVE else Tema.TINTA,
                    tam = 12.5f,
                    negrita = campo in destacados,
                ),
                c,
            )
        }
        // Rellena el sobrante vertical para que las filas queden arriba (no se repartan).
        c.gridy = pares.size; c.gridx = 0; c.weighty = 1.0
        c.fill = java.awt.GridBagConstraints.BOTH
        p.add(JPanel().apply { background = Tema.PANEL }, c)
        return p
    }
}
