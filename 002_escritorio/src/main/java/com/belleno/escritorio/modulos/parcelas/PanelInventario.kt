/*
 * Shows one inventory as a Swing panel: a header with a title, a summary line and four indicator
 * cards, an action bar, and a read-only table of its plots sorted by number. All displayed values
 * come from refrescar, which reads the Inventario stored by mostrar; until then the plot actions
 * and the equations window return early or only show a notice. The header buttons call the owner's
 * callbacks directly. Duplicating and deleting change inv.parcelas in place, then call
 * Inventarios.guardar and alGuardar. Table rows are matched back to plots by sorting the list by
 * number again, so refrescar and marcada must sort the same way.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.Inventarios.Inventario
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Columnas
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Fichas
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.ParcelaPre

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.table.DefaultTableModel

/**
 * Mesa de trabajo de un inventario: cabecera con sus datos, indicadores y la
 * lista de sus parcelas.
 */
class PanelInventario(
    private val alGuardar: () -> Unit,
    /** Abre el diálogo de datos del inventario. */
    private val alEditar: () -> Unit,
    /** Abre los rodales del plan. */
    private val alRodales: () -> Unit,
    /** Abre una parcela concreta. */
    private val alAbrirParcela: (ParcelaPre) -> Unit,
    /** Importa parcelas desde fichero. */
    private val alImportar: () -> Unit,
    /** Calcula el muestreo. */
    private val alCalcular: () -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Both labels get their text in refrescar: the inventory name and a summary line.
     */
    private val titulo = Etiqueta(" ")
    private val subtitulo = Etiqueta(" ")
    /**
     * Holds only the indicator cards; refrescar empties it and adds a fresh set on each call.
     */
    private val indicadores = JPanel(BorderLayout())
    /**
     * The nine headers must match, in order, the nine values each row gets in refrescar; a
     * mismatch would put values under the wrong column.
     */
    private val modeloParcelas = soloLectura(
        "N", "Estrato", "Superficie (m2)", "Arboles", "Tipo", "Regen.", "Especies", "Sitio",
        "Fecha",
    )
    /**
     * Shows the rows of modeloParcelas; marcada turns its selected row back into a ParcelaPre.
     */
    private val tablaParcelas = JTable(modeloParcelas)
    /** Ecuaciones de volumen de cada especie. */
    private val ecuaciones = PanelEcuaciones { alGuardar() }

    /**
     * Null until mostrar is called; every method that needs data checks it first and stops on
     * null.
     */
    private var inventario: Inventario? = null

    /**
     * Runs after the property initializers above, which Kotlin runs in declaration order, so
     * cabecera and columnas find titulo, indicadores and the table already built.
     */
    init {
        background = Tema.FONDO
        indicadores.background = Tema.PANEL

        add(cabecera(), BorderLayout.NORTH)
        add(columnas(), BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.background = Tema.PANEL
        panel.border = Tema.separadorInferior()

        titulo.font = Tema.fuente(18f, negrita = true)
        titulo.foreground = Tema.TINTA
        subtitulo.font = Tema.fuente(12f)
        subtitulo.foreground = Tema.TINTA_SUAVE

        val texto = JPanel(BorderLayout())
        texto.background = Tema.PANEL
        texto.border = Tema.margen(14, 18, 0, 18)
        texto.add(titulo, BorderLayout.NORTH)
        texto.add(subtitulo, BorderLayout.CENTER)

        // Barra de acciones del inventario; pasa a otra línea cuando no cabe.
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 6, 8))
        barra.background = Tema.PANEL
        barra.border = Tema.margen(4, 14, 4, 14)
        // These four actions pass straight to the owner's callbacks without checking whether an
        // inventory is loaded.
        barra.add(boton("Datos del inventario", "Nombre, superficie total, error objetivo y valor t") { alEditar() })
        barra.add(boton("Rodales del plan", "Superficie, sector y calidad de sitio de cada rodal: lo que necesita el cuadro de ordenacion") { alRodales() })
        barra.add(boton("Importar parcelas", "Anade parcelas desde Excel, CSV, TXT o DBF") { alImportar() })
        barra.add(boton("Calcular muestreo", "Volumen por hectarea, error y parcelas necesarias") { alCalcular() })

        val arriba = JPanel(BorderLayout())
        arriba.background = Tema.PANEL
        arriba.add(texto, BorderLayout.NORTH)
        arriba.add(barra, BorderLayout.CENTER)

        panel.add(arriba, BorderLayout.NORTH)
        panel.add(indicadores, BorderLayout.CENTER)
        return panel
    }

    /**
     * Lista de parcelas con sus botones; el doble clic sobre una fila la abre.
     */
    private fun columnas(): Columnas {
        Tema.tabla(tablaParcelas)
        // Single selection keeps marcada simple, because it reads only selectedRow.
        tablaParcelas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        tablaParcelas.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only the second click of a double click opens the plot; single clicks just
                // select the row.
                if (e.clickCount == 2) abrirMarcada()
            }
        })
        val lista = JScrollPane(tablaParcelas)
        lista.border = null
        val botones = listOf(
            boton("Nueva", "Anade una parcela vacia a este inventario") { nuevaParcela() },
            boton("Abrir", "Abre la parcela marcada") { abrirMarcada() },
            boton("Duplicar", "Copia la parcela marcada con sus conteos") { duplicarMarcada() },
            boton("Borrar", "Borra solo la parcela marcada") { borrarMarcada() },
            boton("Ecuaciones", "La ecuacion de volumen que se esta usando en cada especie, con su formula y sus coeficientes") { abrirEcuaciones() },
        )
        return Columnas().columna(
            titulo = "Parcelas del inventario",
            explicacion = "Doble clic para abrir una. Tambien se abren desde el arbol de la izquierda",
            contenido = lista,
            acciones = botones,
            anchoInicial = 900,
        ).montar()
    }

    /** Abre las ecuaciones de volumen del inventario en una ventana aparte. */
    private fun abrirEcuaciones() {
        // With no inventory loaded the equations window is not opened.
        val inv = inventario ?: return
        // Loads the current inventory into the equations panel before it is shown, so the window
        // never shows a previous inventory.
        ecuaciones.mostrar(inv)
        VentanaHerramienta.abrir(
            this, "Ecuaciones de volumen de ${inv.nombre}",
            "La que se aplica a cada especie. Sin ella el volumen no se puede comprobar: dos ecuaciones sobre los mismos arboles dan cifras distintas y las dos parecen correctas.",
            ecuaciones, 900, 620, null, acciones = ecuaciones.acciones(),
        )
        // Saves once VentanaHerramienta.abrir returns.
        alGuardar()
    }

    /**
     * Builds every button in this panel: it sets the tooltip and wires the click to the given
     * action.
     */
    private fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
        Boton(texto).also { it.toolTipText = ayuda; it.addActionListener { accion() } }

    fun mostrar(inv: Inventario) {
        // The inventory is stored first because refrescar reads it from the field.
        inventario = inv
        refrescar()
    }

    /** Vuelve a pintar cabecera, indicadores y tabla con los datos del inventario. */
    fun refrescar() {
        val inv = inventario ?: return
        titulo.text = Etiquetas.nombre(inv)
        // The first matching case wins: an import origin hides the summary even when there are
        // plots. For example, with no origin, plots present, regeneracion 0 and a total area set,
        // the two null entries are dropped and five pieces remain, joined by dots.
        subtitulo.text = when {
            inv.origen.isNotBlank() -> "Importado de ${inv.origen}"
            inv.parcelas.isEmpty() -> "Todavia sin parcelas. Empieza por Nueva parcela."
            else -> listOf(
                "${Inventarios.especiesDe(inv).size} especie(s)",
                if (inv.estratos.isNotEmpty()) "${inv.estratos.size} estrato(s): ${inv.estratos.joinToString(", ")}" else "sin estratificar",
                "${inv.arbolesTipo} arboles tipo con altura",
                if (inv.regeneracion > 0) "${inv.regeneracion} de regeneracion" else null,
                "error objetivo ${"%.0f".format(inv.errorObjetivoPct)} %",
                "t = ${"%.2f".format(inv.t)}",
                if (inv.areaTotalHa == null) "sin superficie total: no habra volumen del sitio" else null,
            ).filterNotNull().joinToString("   ·   ")
        }

        // Without removeAll the old cards would stay; revalidate and repaint are needed because
        // the container's children changed after it was laid out.
        indicadores.removeAll()
        indicadores.add(
            Fichas.indicadores(
                4,
                listOf(
                    Triple("Parcelas", inv.parcelas.size.toString(), null),
                    Triple("Arboles contados", inv.arboles.toString(), null),
                    Triple("Superficie muestreada", "%.4f ha".format(inv.superficieMuestreadaHa), null),
                    Triple(
                        "Superficie total",
                        inv.areaTotalHa?.let { "%.2f ha".format(it) } ?: "sin definir",
                        null,
                    ),
                ),
            ),
            BorderLayout.CENTER,
        )
        indicadores.revalidate()
        indicadores.repaint()

        // Setting the row count to zero clears the old rows, so refreshing twice does not list the
        // plots twice.
        modeloParcelas.rowCount = 0
        // Same sort as in marcada. The area is rounded to whole square metres (399.6 shows 400),
        // and the Regen. column adds the two regeneration counts.
        inv.parcelas.sortedBy { it.numero }.forEach {
            modeloParcelas.addRow(
                arrayOf<Any>(
                    it.numero,
                    it.estrato.ifBlank { "-" },
                    "%.0f".format(it.areaM2),
                    it.totalArboles(),
                    it.arbolesTipo.size,
                    it.regeneracionAlturaMayor13m + it.regeneracionDiametroMenor10cm,
                    Inventarios.especiesDe(it).size,
                    it.sitio.ifBlank { "-" },
                    it.fecha.ifBlank { "-" },
                ),
            )
        }
        // Column widths are capped at 220.
        Tema.ajustarColumnas(tablaParcelas, maximo = 220)

        // Keeps the equations panel on the same inventory as the table.
        ecuaciones.mostrar(inv)
    }

    private fun marcada(): ParcelaPre? {
        val inv = inventario ?: return null
        // selectedRow is -1 when nothing is selected, and marcada then returns null.
        val fila = tablaParcelas.selectedRow
        // Las filas de la tabla siguen el orden por número, no el de la lista.
        return if (fila < 0) null
        else inv.parcelas.sortedBy { it.numero }.getOrNull(tablaParcelas.convertRowIndexToModel(fila))
    }

    private fun nuevaParcela() {
        val inv = inventario ?: return
        // A null result ends here, so nothing is saved and nothing is opened.
        val pre = DialogoParcela.crear(this, inv) ?: return
        alGuardar()
        alAbrirParcela(pre)
    }

    private fun abrirMarcada() {
        val pre = marcada()
        // avisa returns Unit, so it can follow return and end the method after the notice.
        if (pre == null) return avisa("Marca antes una parcela.")
        alAbrirParcela(pre)
    }

    /** Duplica la parcela marcada, con sus conteos, con el número siguiente al mayor. */
    private fun duplicarMarcada() {
        val inv = inventario ?: return
        val pre = marcada() ?: return avisa("Marca antes la parcela que quieras copiar.")
        val copia = pre.copiaProfunda()
        // Plots numbered 1, 2 and 7 give the copy number 8; the 0 fallback applies only to an
        // empty list.
        copia.numero = (inv.parcelas.maxOfOrNull { it.numero } ?: 0) + 1
        // The copy goes into the same list that refrescar and marcada read, so it appears in the
        // table once refrescar runs again.
        inv.parcelas.add(copia)
        Inventarios.guardar()
        alGuardar()
    }

    /** Borra solo la parcela marcada, con confirmación. */
    private fun borrarMarcada() {
        val inv = inventario ?: return
        val p = marcada() ?: return avisa("Marca la parcela que quieras borrar.")
        val r = JOptionPane.showConfirmDialog(
            this,
            "Borrar la parcela ${p.numero} con sus ${p.totalArboles()} arbol(es) contados?",
            Idiomas.t("Borrar parcela"), JOptionPane.YES_NO_OPTION,
        )
        // Anything but Yes stops here, including closing the dialog (CLOSED_OPTION), so nothing is
        // deleted.
        if (r != JOptionPane.YES_OPTION) return
        // The plot is removed from the inventory's own list before both saves, so the saved data
        // already lacks it.
        inv.parcelas.remove(p)
        Inventarios.guardar()
        alGuardar()
    }

    /**
     * Shows a modal message owned by this panel and returns Unit, which lets callers use it after
     * return or the elvis operator.
     */
    private fun avisa(texto: String) = JOptionPane.showMessageDialog(this, texto)

    /**
     * Starts with zero rows and the given headers, and refuses every edit, so double clicks open a
     * plot instead of editing a cell.
     */
    private fun soloLectura(vararg columnas: String) = object : DefaultTableModel(columnas, 0) {
        override fun isCellEditable(f: Int, c: Int) = false
    }
}
