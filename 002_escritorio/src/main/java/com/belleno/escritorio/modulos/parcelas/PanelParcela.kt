/*
 * Shows one inventory plot in a Swing panel. The top holds the inventory name, the plot title and
 * a toolbar; below it a scrollable summary holds indicator cards, a count table, a sample-tree
 * table and a property sheet. mostrar stores the inventory and plot, then refrescarFicha rebuilds
 * the sheet and calls refrescarResumen to refill both tables and the summary. The count and
 * sample-tree buttons open Herramientas dialogs on the current plot; after a save they refresh the
 * view and then call alGuardar. Editing, duplicating and deleting are handed to the callbacks
 * given by the creator.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.FormaParcela
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Fichas
import com.belleno.escritorio.ui.FlujoQueEnvuelve
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.ParcelaPre

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableModel

/**
 * Pantalla de una parcela: una cabecera con las herramientas y un resumen
 * desplazable con los indicadores, el conteo, los árboles tipo y los datos
 * de la boleta.
 */
class PanelParcela(
    /** Se llama después de guardar desde Conteo o Árboles tipo. */
    private val alGuardar: () -> Unit,
    /** Acciones de la barra que resuelve quien crea el panel. */
    private val alEditar: () -> Unit,
    private val alDuplicar: () -> Unit,
    private val alBorrar: () -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Filled by mostrar with the inventory name in upper case.
     */
    private val migas = Etiqueta(" ").apply {
        font = Tema.fuente(11f, negrita = true); foreground = Tema.TINTA_SUAVE
    }
    /**
     * Set by refrescarFicha from Etiquetas.nombre of the current plot.
     */
    private val titulo = Etiqueta(" ").apply {
        font = Tema.fuente(19f, negrita = true); foreground = Tema.TINTA
    }

    /**
     * Emptied and refilled on each refrescarFicha, then placed into the last summary section by
     * refrescarResumen.
     */
    private val ficha = JPanel(BorderLayout()).apply { background = Tema.PANEL }
    private val resumen = JPanel().apply {
        background = Tema.PANEL
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    // Las tablas son de solo lectura: muestran los datos pero no los editan.
    // Para editar están las herramientas de la barra.
    private val modeloConteo = soloLectura("Especie", "Clase DAP (cm)", "Arboles")
    /**
     * Both tables are built once and reused: each refresh clears their models with rowCount = 0
     * and adds the rows again.
     */
    private val tablaConteo = JTable(modeloConteo)
    private val modeloTipo = soloLectura("Especie", "DAP (cm)", "Altura (m)", "Edad (años)")
    private val tablaTipo = JTable(modeloTipo)

    /**
     * inventario and parcela stay null until mostrar and become null again after olvidar. While
     * parcela is null, refrescarFicha does nothing and the two tool buttons ignore clicks.
     */
    private var inventario: Inventarios.Inventario? = null
    private var parcela: ParcelaPre? = null

    /** Desplazamiento vertical del resumen. */
    private val desplazamiento = JScrollPane(resumen).apply {
        border = null
        // Scrolls 24 pixels per wheel notch or arrow step.
        verticalScrollBar.unitIncrement = 24
        // With no horizontal bar, content must fit the width; seccion gives each table and the
        // sheet a preferred width of 400.
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
    }

    init {
        background = Tema.FONDO
        ficha.background = Tema.PANEL
        resumen.background = Tema.PANEL

        Tema.tabla(tablaConteo)
        Tema.tabla(tablaTipo)
        // No sorter is attached, so rows keep the model order that refrescarResumen builds
        // (species, then diameter class).
        tablaConteo.autoCreateRowSorter = false
        tablaTipo.autoCreateRowSorter = false

        // desplazamiento is declared above this block, so it is already built when cuerpo()
        // returns it here.
        add(cabecera(), BorderLayout.NORTH)
        add(cuerpo(), BorderLayout.CENTER)
    }

    private fun cabecera(): JPanel {
        val panel = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorInferior(),
                Tema.margen(14, 20, 10, 20)
            )
        }

        val textos = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            add(migas, BorderLayout.NORTH)
            add(titulo, BorderLayout.CENTER)
        }

        // FlujoQueEnvuelve with 8 px horizontal gaps and no vertical gap, starting from the left.
        val barra = JPanel(FlujoQueEnvuelve(FlowLayout.LEFT, 8, 0)).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 0, 0, 0)
        }
        barra.add(herramienta("Datos de la parcela",
            "Abre la ficha con la cabecera de la boleta") { alEditar() })
        barra.add(herramienta("Conteo por clase diamétrica",
            "Abre el contador y la regeneración natural") {
            // Runs only if a plot is open; the dialog gets this panel as parent and calls
            // guardadoDesdeHerramienta after it saves.
            parcela?.let { p -> Herramientas.conteo(this, p) { guardadoDesdeHerramienta() } }
        })
        barra.add(herramienta("Árboles tipo",
            "Abre la tabla de alturas y edades") {
            parcela?.let { p -> Herramientas.arbolesTipo(this, p) { guardadoDesdeHerramienta() } }
        })
        // The blank label adds a gap between the three tools and the duplicate and delete buttons.
        barra.add(Etiqueta("     "))
        barra.add(boton("Duplicar parcela", "Copia esta parcela con sus conteos") { alDuplicar() })
        barra.add(boton("Borrar parcela", "Borra solo esta parcela") { alBorrar() })

        panel.add(textos, BorderLayout.NORTH)
        panel.add(barra, BorderLayout.CENTER)
        return panel
    }

    private fun herramienta(texto: String, ayuda: String, accion: () -> Unit) =
        Boton(texto).apply {
            toolTipText = ayuda
            font = Tema.fuente(13f, negrita = true)
            // Keeps the text-based width plus 26 px and fixes the height at 34 px.
            preferredSize = Dimension(preferredSize.width + 26, 34)
            addActionListener { accion() }
        }

    private fun boton(texto: String, ayuda: String, accion: () -> Unit) =
        Boton(texto).apply { toolTipText = ayuda; addActionListener { accion() } }

    private fun cuerpo(): JScrollPane =
        desplazamiento

    private fun seccion(titulo: String, explicacion: String, contenido: JComponent, alto: Int) =
        JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorInferior(),
                Tema.margen(12, 18, 14, 18)
            )
            alignmentX = Component.LEFT_ALIGNMENT
            add(JPanel(BorderLayout()).apply {
                background = Tema.PANEL
                add(Etiqueta(titulo).apply {
                    font = Tema.fuente(11f, negrita = true); foreground = Tema.TINTA_SUAVE
                }, BorderLayout.NORTH)
                add(Texto.parrafo(explicacion, Tema.TINTA_SUAVE, 12f).apply {
                    border = Tema.margen(3, 0, 8, 0)
                }, BorderLayout.CENTER)
            }, BorderLayout.NORTH)
            // Overrides the content's preferred size, so a table's scroll pane stays at this
            // height and scrolls inside it.
            contenido.preferredSize = Dimension(400, alto)
            add(contenido, BorderLayout.CENTER)
        }

    /** Muestra esta parcela del inventario dado. */
    fun mostrar(inv: Inventarios.Inventario, p: ParcelaPre) {
        inventario = inv
        parcela = p
        // Both fields are set before refrescarFicha, which reads both of them.
        migas.text = inv.nombre.uppercase()
        refrescarFicha()
    }

    /** Llamado al guardar desde Conteo o Árboles tipo: actualiza la vista y
     *  avisa con alGuardar. */
    private fun guardadoDesdeHerramienta() {
        refrescarFicha()
        alGuardar()
    }

    /** Reconstruye la ficha y el resumen con la parcela actual. */
    fun refrescarFicha() {
        // With no plot, the title, sheet and summary keep whatever they showed before.
        val p = parcela ?: return
        titulo.text = Etiquetas.nombre(p)

        // Del rodal sale la superficie a intervenir. Donde no se sabe, se
        // dice "sin declarar" en vez de inventar.
        val rodal = inventario?.rodales?.get(p.rodal.trim())
        // An area of zero or less counts as unknown, the same as a missing rodal.
        val superficieDelRodal = rodal?.superficieQueCuenta()?.takeIf { it > 0 }

        ficha.removeAll()
        // Example: an area of 3.456 gives "3.46 ha a intervenir". With no area the sheet shows
        // "sin declarar", or an empty value if the plot's rodal is blank. Sector joins the
        // non-blank sector and compartimiento with " · ". The format calls use the default locale,
        // so the decimal separator may be a comma.
        ficha.add(Fichas.propiedades(listOf(
            "Numero" to p.numero.toString(),
            "Estrato" to p.estrato,
            "Rodal" to p.rodal,
            "Sector" to listOfNotNull(
                rodal?.sector.orEmpty().takeIf { it.isNotBlank() },
                rodal?.compartimiento.orEmpty().takeIf { it.isNotBlank() }
            ).joinToString(" · "),
            "Sup. del rodal" to (superficieDelRodal
                ?.let { "%.2f ha a intervenir".format(it) }
                ?: if (p.rodal.isBlank()) "" else "sin declarar"),
            "Superficie" to "%.0f m2".format(p.areaM2),
            "Radio equiv." to "%.2f m".format(FormaParcela.radioDeArea(p.areaM2)),
            "Factor" to "%.1f arboles por hectarea de cada arbol contado"
                .format(FormaParcela.factorDeExpansion(p.areaM2)),
            "Sitio" to p.sitio,
            "Municipio" to p.municipio,
            "Sendero" to p.numeroSendero,
            "Distancia" to p.distancia,
            "Azimut" to p.azimut,
            "Datum" to p.datum,
            "Coordenada" to p.coordenada,
            "Tecnico" to p.tecnico,
            "Fecha" to p.fecha
        ), destacados = setOf("Numero", "Superficie")), BorderLayout.CENTER)
        // The sheet's children were replaced, so layout and painting must be redone.
        ficha.revalidate(); ficha.repaint()

        refrescarResumen(p)
    }

    /** Las dos tablas y los indicadores se recalculan desde la parcela. */
    private fun refrescarResumen(p: ParcelaPre) {
        // Lines are sorted by species code, then by diameter class.
        val lineas = Inventarios.lineasDe(p)
            .sortedWith(compareBy({ it.especie }, { it.claseDap }))
        modeloConteo.rowCount = 0
        for (l in lineas) {
            // Uses the catalog's scientific name when the code is known; otherwise the raw code is
            // shown.
            val especie = CommercialSpeciesCatalog.detailOf(l.especie)?.scientificName
                ?: l.especie
            // The class is printed with no decimals, so 17.6 shows as "18".
            modeloConteo.addRow(arrayOf(especie, "%.0f".format(l.claseDap), l.arboles))
        }
        Tema.ajustarColumnas(tablaConteo, maximo = 260, minimo = 80)

        modeloTipo.rowCount = 0
        for (a in p.arbolesTipo) {
            val especie = CommercialSpeciesCatalog.detailOf(a.especie)?.scientificName
                ?: a.especie
            modeloTipo.addRow(arrayOf(
                especie,
                "%.1f".format(a.dap),
                "%.1f".format(a.altura),
                if (a.edad > 0.0) "%.0f".format(a.edad) else "—"
            ))
        }
        Tema.ajustarColumnas(tablaTipo, maximo = 260, minimo = 80)

        // For example, 5 by height plus 3 by diameter gives 8, with the note "altura 5 · diametro
        // 3".
        val regeneracion = p.regeneracionAlturaMayor13m + p.regeneracionDiametroMenor10cm
        // The whole summary is rebuilt from scratch: the cards, three sections and scroll panes
        // are new on every refresh.
        resumen.removeAll()
        // Tres indicadores; el detalle de la regeneración (altura / diámetro)
        // va en la nota.
        resumen.add(Fichas.indicadores(3, listOf(
            Triple("Arboles contados", p.totalArboles().toString(), null),
            Triple("Árboles tipo", p.arbolesTipo.size.toString(),
                "con altura y edad"),
            Triple("Regeneracion", regeneracion.toString(),
                "altura " + p.regeneracionAlturaMayor13m +
                        " · diametro " + p.regeneracionDiametroMenor10cm)
        )).apply { alignmentX = Component.LEFT_ALIGNMENT })

        // The note text depends on whether the plot has any count lines.
        val notaConteo = if (lineas.isEmpty())
            "Todavia sin conteo. Abrelo con el boton de arriba."
        else "De aqui salen el volumen, el area basal y la densidad de la parcela."
        resumen.add(seccion("Conteo por clase diamétrica", notaConteo,
            JScrollPane(tablaConteo).apply {
                border = javax.swing.BorderFactory.createLineBorder(Tema.LINEA)
            }, 210))

        val notaTipo = if (p.arbolesTipo.isEmpty())
            "Todavia sin arboles tipo. Sin ellos no hay curva altura-diametro."
        else "Calibran la curva que le pone altura a las clases que no se midieron."
        resumen.add(seccion("Árboles tipo", notaTipo,
            JScrollPane(tablaTipo).apply {
                border = javax.swing.BorderFactory.createLineBorder(Tema.LINEA)
            }, 190))

        // The same ficha panel goes in here on each refresh; seccion sets its preferred size to
        // 400 × 250.
        resumen.add(seccion("Datos de la parcela",
            "La cabecera de la boleta. Se cambia con el boton Datos de la parcela, arriba.",
            ficha, 250))

        // revalidate and repaint are needed because children were removed and added.
        resumen.revalidate(); resumen.repaint()
        // Al poblar, leer desde arriba: sin esto el viewport heredaría el scroll
        // de la parcela anterior (el panel es uno solo y cambia de contenido).
        SwingUtilities.invokeLater { desplazamiento.verticalScrollBar.value = 0 }
    }

    /** La parcela mostrada, o null si no hay ninguna. */
    fun parcelaAbierta(): ParcelaPre? = parcela

    /**
     * The inventory shown, or null if none is open.
     */
    fun inventarioAbierto(): Inventarios.Inventario? = inventario

    /** Suelta la parcela y el inventario mostrados. */
    fun olvidar() {
        // Only the references are cleared; the labels and tables keep their last content until the
        // next mostrar.
        parcela = null
        inventario = null
    }

    fun guardar() {
    }

    private fun soloLectura(vararg columnas: String) =
        object : DefaultTableModel(columnas, 0) {
            // Every cell is read-only, whatever its row or column.
            override fun isCellEditable(f: Int, c: Int) = false
        }

}
