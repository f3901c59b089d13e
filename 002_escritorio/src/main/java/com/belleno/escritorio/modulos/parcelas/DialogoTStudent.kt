package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tarjeta
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.calc.TStudent

import java.awt.BorderLayout

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel

import kotlin.math.abs

/**
 * La tabla de t de Student para consultarla sin salir del modulo, con el renglon que corresponde a
 * los grados de libertad de la muestra marcado y una explicacion clara de POR QUE el valor depende
 * de tu inventario: cuantas parcelas tienes y cuantos estratos.
 */
object DialogoTStudent {

    /**
     * Muestra la consulta y DEVUELVE el valor de t que eligio el usuario (o el que corresponde a su
     * muestra), o null si cerro sin quedarse con ninguno. El llamador decide que hacer con el.
     */
    fun elegir(
        padre: java.awt.Component?,
        parcelas: Int,
        estratos: Int,
        actual: Double,
    ): Double? {
        var elegido: Double? = null
        // Los grados de libertad de ESTA muestra y el renglon que los recoge.
        val gl = parcelas - 1
        // With fewer than two plots there are no degrees of freedom. Then no row is marked and no
        // quick button is offered.
        val glMuestra = gl.takeIf { it >= 1 }

        val columnas = columnas()
        val datos = TStudent.GRADOS.map { df ->
            buildList {
                add(TStudent.etiquetaGrados(df))
                TStudent.CONFIANZAS.forEach { c -> add("%.3f".format(TStudent.valor(df, c))) }
            }.toTypedArray()
        }
        val modelo = object : DefaultTableModel(datos.toTypedArray(), columnas) {
            // The table is read-only, so a click selects a cell instead of starting an edit.
            override fun isCellEditable(fila: Int, columna: Int) = false
        }
        val tabla = JTable(modelo).apply {
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            rowHeight = 24
            font = Tema.fuente(12.5f)
            Tema.tabla(this)
            columnModel.getColumn(0).preferredWidth = 150
        }
        marcarElRenglonDeLaMuestra(tabla, glMuestra)

        // El panel: el diagnostico arriba (lo que de verdad importa) y la tabla debajo.
        val ficha = JPanel(BorderLayout(0, 10)).apply { background = Tema.PANEL; border = Tema.margen(12, 16, 8, 16) }
        ficha.add(diagnostico(parcelas, estratos, actual), BorderLayout.NORTH)

        val tabCard = Tarjeta(BorderLayout(), radio = 12, relleno = Tema.PANEL, borde = Tema.LINEA).apply {
            border = Tema.margen(1, 1, 1, 1)
        }
        tabCard.add(JScrollPane(tabla).apply {
            border = null; viewport.background = Tema.PANEL
        }, BorderLayout.CENTER)
        ficha.add(tabCard, BorderLayout.CENTER)
        ficha.add(
            Texto.parrafo(
                "Los valores son de DOS COLAS, que es lo que pide un intervalo de confianza: tiene un extremo por encima de la media y otro por debajo. " +
                    "Los de una cola son mas pequenos -al 95 % y con 3 grados de libertad, 2,353 en vez de 3,182- y darian un intervalo mas estrecho del que " +
                    "corresponde. Los grados de libertad de una media son las parcelas menos una.",
                Tema.TINTA_SUAVE, 11.5f,
            ),
            BorderLayout.SOUTH,
        )

        // Llevarse directamente el valor que corresponde a esta muestra, sin ir a buscarlo a la tabla.
        val acciones = mutableListOf<Boton>()
        if (glMuestra != null) {
            acciones += Boton("Usar el del 95 % para $parcelas parcelas").apply {
                font = Tema.fuente(12.5f, negrita = true)
                background = Tema.CORTEZA; foreground = Tema.CORTEZA_TEXTO
                toolTipText = Idiomas.t("Pone el valor estadisticamente correcto para esta muestra")
                addActionListener {
                    elegido = TStudent.valor(glMuestra, 0.95)
                    // Closing the window directly ends the dialog without going through the accept
                    // check.
                    SwingUtilities.getWindowAncestor(this)?.dispose()
                }
            }
        }

        val aceptado = VentanaHerramienta.abrir(
            padre = padre,
            titulo = "Tabla de t de Student",
            explicacion = "Elige un renglon y una confianza, o usa directamente el que corresponde a tu muestra.",
            contenido = ficha,
            ancho = 760,
            alto = 620,
            aceptar = "Usar el seleccionado",
            cancelar = "Cerrar sin cambiar",
            alAceptar = {
                val f = tabla.selectedRow
                val c = tabla.selectedColumn
                if (f >= 0 && c > 0) {
                    // The cells hold text made with "%.3f" in the default locale, which may use a
                    // decimal comma, so it is swapped for a point before parsing. Text that still
                    // fails to parse leaves the result null.
                    elegido = modelo.getValueAt(f, c).toString().replace(',', '.').toDoubleOrNull()
                    true
                } else {
                    JLabel()
                    JOptionPane.showMessageDialog(
                        padre,
                        Idiomas.t("Pincha la casilla del valor que quieres usar: el renglon de los grados de libertad y la columna de la confianza."),
                    )
                    false
                }
            },
            acciones = acciones,
        )
        // The quick button closes the window itself and skips alAceptar, so the value can be set
        // even when aceptado is false. Either way, whatever was stored is returned.
        return if (aceptado || elegido != null) elegido else null
    }

    private fun columnas(): Array<String> = buildList {
        add("Grados de libertad")
        // Headers follow the order of CONFIANZAS, matching the value columns built per row; 0.95
        // becomes "95 %".
        TStudent.CONFIANZAS.forEach { add("%.0f %%".format(it * 100)) }
    }.toTypedArray()

    /**
     * Marca con color el renglon que corresponde a los grados de libertad de la muestra y lo deja a
     * la vista. Si no hay renglon exacto se marca el primero con mas grados; si no hay ninguno, no se
     * marca nada.
     */
    private fun marcarElRenglonDeLaMuestra(tabla: JTable, glMuestra: Int?) {
        if (glMuestra == null) return
        // An exact row wins. Otherwise the first row with more degrees of freedom is marked. If
        // every tabulated row has fewer, nothing is marked or selected.
        val idx = TStudent.GRADOS.indexOfFirst { it == glMuestra }
            .takeIf { it >= 0 } ?: TStudent.GRADOS.indexOfFirst { it >= glMuestra }.takeIf { it >= 0 }
            ?: return
        // The previous renderer is kept and called first, so the theme styling stays and only the
        // sample's row gets the highlight on top.
        val base = tabla.getDefaultRenderer(Any::class.java)
        tabla.setDefaultRenderer(Any::class.java, object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                t: JTable, valor: Any?, sel: Boolean, foco: Boolean, f: Int, c: Int,
            ): java.awt.Component {
                val comp = base.getTableCellRendererComponent(t, valor, sel, foco, f, c)
                // Selected cells keep the selection colour, so the preset 95 % cell still stands
                // out.
                if (!sel && f == idx) {
                    comp.background = Tema.REALCE
                    comp.font = Tema.fuente(12.5f, true)
                }
                return comp
            }
        })
        // Dejamos seleccionada la casilla del 95 %, que es la del caso normal, con el renglon visible.
        SwingUtilities.invokeLater {
            tabla.setRowSelectionInterval(idx, idx)
            // The offset of one skips the degrees-of-freedom label column. If 0.95 is not among
            // the confidences, the first confidence column is used.
            val col95 = TStudent.CONFIANZAS.indexOf(0.95).let { if (it >= 0) it + 1 else 1 }
            tabla.setColumnSelectionInterval(col95, col95)
            tabla.scrollRectToVisible(tabla.getCellRect(idx, col95, true))
        }
    }

    /** Lo que de verdad importa, en español llano, dependiendo de SUS datos. */
    private fun diagnostico(parcelas: Int, estratos: Int, actual: Double): JPanel {
        val ficha = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.REALCE
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Tema.LINEA), Tema.margen(10, 12, 10, 12),
            )
        }
        val lineas = mutableListOf<String>()
        val gl = parcelas - 1
        if (gl < 1) {
            lineas += "Este inventario todavia no tiene dos parcelas, asi que aun no hay variacion que medir y ningun valor de t cambia nada."
        } else {
            val correcto = TStudent.valor(gl, 0.95)
            // One minus the result of colaDoble is shown as the confidence that the entered value
            // actually gives.
            val confianzaDelPuesto = 1.0 - TStudent.colaDoble(actual, gl)
            lineas += "Este inventario tiene $parcelas parcelas, o sea $gl grados de libertad."
            lineas += "Para una confianza del 95 %% el valor que corresponde es %.3f.".format(correcto)
            // The tolerance is half of the last of the three decimals shown, so a value equal at
            // display precision counts as correct.
            lineas += if (abs(actual - correcto) < 0.0005) {
                "El valor puesto (%.2f) es el correcto.".format(actual)
            } else {
                "El valor puesto es %.2f, que con esta muestra equivale a una confianza del %.0f %%, no del 95 %%.".format(
                    actual, confianzaDelPuesto * 100.0,
                )
            }
            if (estratos >= 2) {
                // The stratified count subtracts one per stratum, so 10 plots in 3 strata give 7
                // degrees of freedom. This is only shown with two or more strata.
                val glEstratos = parcelas - estratos
                lineas += if (glEstratos >= 1) {
                    "Hay %d estratos. Para una media ponderada, el criterio conservador usa parcelas menos estratos: %d grados de libertad, t = %.3f al 95 %%."
                        .format(estratos, glEstratos, TStudent.valor(glEstratos, 0.95))
                } else {
                    "Hay %d estratos y %d parcelas: no quedan grados de libertad para una media ponderada.".format(estratos, parcelas)
                }
            }
        }
        lineas.forEachIndexed { i, l ->
            val p = Texto.parrafo(l, Tema.TINTA, 12.5f, negrita = i == 2)
            p.alignmentX = JComponent.LEFT_ALIGNMENT
            p.background = Tema.REALCE
            ficha.add(p)
        }
        ficha.maximumSize = java.awt.Dimension(Int.MAX_VALUE, 130)
        return ficha
    }

    /**
     * El boton "consulta la tabla" como una caja reutilizable para ponerlo al lado del campo del
     * valor de t en los paneles.
     */
    fun filaConBoton(campo: javax.swing.JTextField, alAbrir: () -> Unit): JPanel {
        val fila = JPanel(BorderLayout(6, 0)).apply { background = Tema.PANEL }
        val boton = Boton("Ver la tabla").apply {
            font = Tema.fuente(12f)
            toolTipText = Idiomas.t("Abre la tabla de t de Student y marca el valor que corresponde a esta muestra")
            addActionListener { alAbrir() }
        }
        fila.add(campo, BorderLayout.CENTER)
        fila.add(JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0)).apply {
            background = Tema.PANEL; add(boton)
        }, BorderLayout.EAST)
        return fila
    }
}
