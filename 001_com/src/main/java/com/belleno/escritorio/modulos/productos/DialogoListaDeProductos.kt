/*
 * Shows a modal editor for a product list and returns the edited copy. editar fills the header
 * fields and a grid from the given list, with llenar writing each product as text. When the user
 * confirms, leer turns the grid rows back into ProductoDeMadera objects through celda and numero,
 * and revisar returns the first problem it finds. If revisar objects, editar shows the message and
 * calls itself with everything typed so far, so the dialog keeps reopening until the list passes
 * or the user cancels. The column constants tie the header order to the indexes read back.
 */
package com.belleno.escritorio.modulos.productos

import com.belleno.escritorio.proyecto.ListaDeProductos
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.ModeloPorBloques
import com.belleno.escritorio.ui.TablaExcel
import com.belleno.escritorio.ui.TablaHoja
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.talbetec.calc.ProductoDeMadera

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.math.BigDecimal

import javax.swing.BorderFactory
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel

/**
 * Rejilla de la lista de productos: un producto por fila, con su diámetro
 * mínimo en punta, sus límites de largo y sus precios.
 *
 * Las cifras se leen con punto decimal y también con coma.
 */
object DialogoListaDeProductos {

    /**
     * Column indexes into the grid. They must match the order of the header array in editar and of
     * the row arrays built in llenar.
     */
    private const val NOMBRE = 0
    private const val PUNTA = 1
    private const val LARGO_MIN = 2
    private const val LARGO_MAX = 3
    private const val PASO = 4
    private const val SOBREMEDIDA = 5
    private const val PRECIO_M3 = 6
    private const val PRECIO_PIEZA = 7

    /** Edita la lista; devuelve la lista ya guardada o `null` si se cancela. */
    fun editar(padre: Component?, lista: ListaDeProductos): ListaDeProductos? {
        val nombreLista = JTextField(lista.nombre, 22)
        val cliente = JTextField(lista.nota, 26)
        val moneda = JTextField(lista.moneda, 8)

        // The eight headers follow the same order as the index constants. The model starts with
        // zero rows, and llenar adds them.
        val modelo = ModeloPorBloques(
            arrayOf(
                "Producto",
                "Punta mínima (cm)", "Largo mínimo (m)",
                "Largo máximo (m)", "Paso (m)",
                "Sobremedida (m)",
                "Precio por m³", "Precio por pieza",
            ), 0,
        )
        val tabla = TablaHoja(modelo)
        Tema.tabla(tabla)
        // The lambda returns a row of eight empty cells, one per column.
        TablaExcel.instalar(tabla) { arrayOf("", "", "", "", "", "", "", "") }
        tabla.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        tabla.rowHeight = 28
        // Las filas se quedan en el orden en que se escribieron.
        tabla.autoCreateRowSorter = false

        llenar(modelo, lista.productos)

        val encabezado = JPanel(GridBagLayout()).apply {
            background = Tema.PANEL
            val c = GridBagConstraints().apply {
                insets = Insets(4, 4, 4, 8)
                anchor = GridBagConstraints.WEST
            }
            c.gridy = 0
            c.gridx = 0; add(Etiqueta("Nombre de la lista"), c)
            c.gridx = 1; add(nombreLista, c)
            c.gridx = 2; add(Etiqueta("Moneda"), c)
            c.gridx = 3; add(moneda, c)
            c.gridy = 1
            c.gridx = 0; add(Etiqueta("A quién se le vende"), c)
            // The customer field spans the three columns taken above by the name field, the
            // currency label and the currency field.
            c.gridx = 1; c.gridwidth = 3; add(cliente, c)
        }

        val ayuda = Texto.parrafo(
            Idiomas.t("La punta mínima es el límite que manda: por debajo de ese diámetro la madera ya no sirve para ese producto. El paso es de cuánto en cuánto puede crecer la troza entre el largo mínimo y el máximo. La sobremedida es lo que se corta de más y no se paga. Los precios van en tu moneda; con todos en cero el troceo elige por volumen aprovechado y no por valor."),
            Tema.TINTA_SUAVE, 12f,
        )

        val herramientas = JPanel(FlowLayout(FlowLayout.LEFT, 6, 4)).apply {
            background = Tema.PANEL
            add(Boton("Añadir producto", "Agrega una fila vacía al final").apply {
                addActionListener {
                    // New rows hold empty strings. numero reads these as zero, and leer drops the
                    // row entirely while its name stays blank.
                    modelo.addRow(arrayOf("", "", "", "", "", "", "", ""))
                }
            })
            add(Boton("Quitar el elegido", "Borra las filas seleccionadas").apply {
                addActionListener {
                    // Rows are removed from the highest index down, so each removal does not shift
                    // the rows still waiting. For example, a selection of [1, 3] removes 3 and
                    // then 1.
                    tabla.selectedRows.sortedDescending().forEach { modelo.removeRow(it) }
                }
            })
        }

        val panel = JPanel(BorderLayout(0, 8)).apply {
            background = Tema.PANEL
            border = BorderFactory.createEmptyBorder(10, 12, 10, 12)
            add(encabezado, BorderLayout.NORTH)
            add(
                JScrollPane(tabla).apply {
                    preferredSize = Dimension(920, 260)
                    border = Tema.separadorSuperior()
                },
                BorderLayout.CENTER,
            )
            add(
                JPanel(BorderLayout(0, 6)).apply {
                    background = Tema.PANEL
                    add(herramientas, BorderLayout.NORTH)
                    add(ayuda, BorderLayout.CENTER)
                },
                BorderLayout.SOUTH,
            )
        }

        val opciones = JOptionPane(
            panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
        )
        val dialogo = opciones.createDialog(padre, Idiomas.t("Lista de productos"))
        dialogo.isResizable = true
        // createDialog returns a modal dialog, so this call blocks until the user closes it.
        dialogo.isVisible = true
        // Any result other than OK, including closing the window, returns null and discards every
        // edit.
        if (opciones.value != JOptionPane.OK_OPTION) return null

        // A cell still being edited has not reached the model yet. Stopping the editor commits it,
        // so leer sees the last value typed.
        if (tabla.isEditing) tabla.cellEditor?.stopCellEditing()
        val productos = leer(modelo)
        revisar(productos)?.let {
            JOptionPane.showMessageDialog(
                padre, it, Idiomas.t("Revisa la lista"), JOptionPane.WARNING_MESSAGE,
            )
            // The dialog opens again with everything typed so far, so a correction does not mean
            // retyping the list. A blank name falls back to the previous one.
            return editar(
                padre,
                lista.copy(
                    nombre = nombreLista.text.trim().ifBlank { lista.nombre },
                    nota = cliente.text.trim(),
                    moneda = moneda.text.trim(),
                    productos = productos,
                ),
            )
        }
        // Only an accepted list gets a new fecha. The retry copy passed back to editar keeps the
        // previous one.
        return lista.copy(
            nombre = nombreLista.text.trim().ifBlank { lista.nombre },
            nota = cliente.text.trim(),
            moneda = moneda.text.trim(),
            productos = productos,
            fecha = System.currentTimeMillis(),
        )
    }

    private fun llenar(modelo: ModeloPorBloques, productos: List<ProductoDeMadera>) {
        // Clearing the model first means the grid holds exactly the given products.
        modelo.rowCount = 0
        productos.forEach { p ->
            modelo.addRow(
                arrayOf<Any>(
                    p.nombre,
                    texto(p.diametroMinimoPuntaCm),
                    texto(p.largoMinimoM),
                    texto(p.largoMaximoM),
                    texto(p.pasoLargoM),
                    texto(p.sobremedidaM),
                    texto(p.precioPorM3),
                    texto(p.precioPorPieza),
                ),
            )
        }
        // Una lista vacía se muestra con una fila en blanco para empezar a escribir.
        if (productos.isEmpty()) modelo.addRow(arrayOf<Any>("", "", "", "", "", "", "", ""))
    }

    /**
     * A row with a blank name is skipped even if it holds numbers, so blank rows added with the
     * button vanish without warning.
     */
    private fun leer(modelo: ModeloPorBloques): List<ProductoDeMadera> =
        (0 until modelo.rowCount).mapNotNull { fila ->
            val nombre = celda(modelo, fila, NOMBRE)
            if (nombre.isBlank()) return@mapNotNull null
            ProductoDeMadera(
                nombre = nombre,
                diametroMinimoPuntaCm = numero(modelo, fila, PUNTA),
                largoMinimoM = numero(modelo, fila, LARGO_MIN),
                largoMaximoM = numero(modelo, fila, LARGO_MAX),
                pasoLargoM = numero(modelo, fila, PASO),
                sobremedidaM = numero(modelo, fila, SOBREMEDIDA),
                precioPorM3 = numero(modelo, fila, PRECIO_M3),
                precioPorPieza = numero(modelo, fila, PRECIO_PIEZA),
            )
        }

    /** Devuelve qué está mal escrito en la lista, o `null` si está bien. */
    internal fun revisar(productos: List<ProductoDeMadera>): String? {
        // Products are checked in list order, and the first failure returns at once, so the user
        // sees one message per round.
        if (productos.isEmpty()) return Idiomas.t("La lista necesita al menos un producto con nombre.")
        productos.forEach { p ->
            if (p.diametroMinimoPuntaCm <= 0.0) {
                return Idiomas.conValores("«%s» necesita un diámetro mínimo en punta mayor que cero: es el límite que decide hasta dónde sirve el fuste.", p.nombre)
            }
            // Blank or unreadable cells arrive here as zero, so a missing length is caught by this
            // check.
            if (p.largoMinimoM <= 0.0 || p.largoMaximoM <= 0.0) {
                return Idiomas.conValores("«%s» necesita un largo mínimo y uno máximo.", p.nombre)
            }
            if (p.largoMaximoM < p.largoMinimoM) {
                return Idiomas.conValores("En «%s» el largo máximo es menor que el mínimo.", p.nombre)
            }
            // A single fixed length may have a zero step. For example, min 2.5, max 2.5 and step 0
            // passes, while min 2.5, max 5 and step 0 fails.
            if (p.pasoLargoM <= 0.0 && p.largoMaximoM > p.largoMinimoM) {
                return Idiomas.conValores("«%s» admite varios largos, así que necesita un paso mayor que cero.", p.nombre)
            }
        }
        // Dos productos con el mismo nombre, sin contar espacios ni mayúsculas.
        productos.groupBy { it.nombre.trim().lowercase() }
            .filterValues { it.size > 1 }
            .keys.firstOrNull()?.let { repetido ->
                val nombre = productos.first { it.nombre.trim().lowercase() == repetido }.nombre
                // The message uses the spelling of the first product with the repeated key. For
                // example, "Poste" and "poste" both key to "poste", and "Poste" is reported if it
                // comes first.
                return Idiomas.conValores("Hay dos productos llamados «%s». Con el mismo nombre no se puede saber cuál sale de cada troza.", nombre)
            }
        // Prices are not checked, so all-zero prices pass.
        return null
    }

    /**
     * A null cell gives an empty string, and surrounding spaces are trimmed, so names reach
     * ProductoDeMadera already trimmed.
     */
    private fun celda(modelo: ModeloPorBloques, fila: Int, columna: Int) =
        modelo.getValueAt(fila, columna)?.toString()?.trim().orEmpty()

    /** Una celda en blanco es un cero; una celda con basura, también. */
    private fun numero(modelo: ModeloPorBloques, fila: Int, columna: Int): Double =
        celda(modelo, fila, columna).replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() } ?: 0.0

    /**
     * Zero is shown as an empty cell, matching numero, which reads a blank cell as zero. Other
     * values lose trailing zeros and exponent form: 2.50 shows as "2.5", and 1.0E7 shows as
     * "10000000".
     */
    private fun texto(valor: Double): String =
        if (valor == 0.0) "" else BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString()
}
