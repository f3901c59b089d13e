package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.simbologia.Clasificacion
import com.belleno.escritorio.cartostudio.simbologia.EstiloDeElemento
import com.belleno.escritorio.cartostudio.simbologia.MetodoDeClases
import com.belleno.escritorio.cartostudio.simbologia.Rampas
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout

import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTable

/**
 * Diálogos para **vestir una capa en el estudio**: cómo se ve en **este mapa**.
 * Cambiar la simbología nunca toca la capa de la biblioteca.
 */
object DialogosDeCapa {

    // region Simbología
    /**
     * Editor de la simbología de una capa: un símbolo para todo, categorías por
     * un campo o clases de un valor y, si la capa viene del teléfono,
     * "**Como en el teléfono**".
     */
    fun simbologia(padre: Component, estudio: Estudio, capaId: String) {
        // The dialog does nothing if the layer is not in this map or not in the library.
        val cm = estudio.composicion.capaEnMapa(capaId) ?: return
        val capa = Biblioteca.capa(capaId) ?: return
        val clase = claseDe(capa)
        val campos = CapaCarto.camposDeLaCapa(capa.elementos)
        // El estilo base: el de la primera entrada de la simbología; si no hay, uno por defecto
        val base = (cm.simbologia.entradas().firstOrNull()?.second
            ?: EstiloDeElemento())
        // La simbología que queda al aplicar; cada pestaña la va actualizando.
        var elegida: Simbologia = cm.simbologia
        val pestanas = JTabbedPane()
        // El estilo del símbolo único, que también sirve de base al clasificar
        var unica = (cm.simbologia as? Simbologia.Unica)?.estilo ?: base

        // Pestaña Símbolo único
        pestanas.addTab(Idiomas.t("Un solo símbolo"), JPanel(BorderLayout()).apply {
            border = Tema.margen(12, 12, 12, 12)
            add(
                EditorDeEstilo(clase, unica) {
                    // The single-symbol edit is kept in unica as well, because both classify
                    // buttons use it as the base style.
                    unica = it
                    elegida = Simbologia.Unica(it)
                },
                BorderLayout.CENTER,
            )
        })

        // Pestaña Como en el teléfono — solo si la capa viene del teléfono
        if (capa.origen.vieneDelTelefono) {
            pestanas.addTab(Idiomas.t("Como en el teléfono"), JPanel(BorderLayout()).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(Parrafo(Idiomas.t(
                    "Cada elemento con el color, el tipo de línea, el grosor y el icono que " +
                        "le puso el técnico en el campo. Aquí se eligen solo los tamaños y lo " +
                        "que el teléfono no guarda."
                )), BorderLayout.NORTH)
                add(
                    EditorDeEstilo(
                        clase,
                        (cm.simbologia as? Simbologia.ComoEnElTelefono)?.base ?: base,
                    ) { elegida = Simbologia.ComoEnElTelefono(it) },
                    BorderLayout.CENTER,
                )
            })
        }

        // Pestaña Categorías
        val modeloCat = TablaDeClases()
        val tablaCat = JTable(modeloCat)
        val campoCat = JComboBox(campos.toTypedArray())
        (cm.simbologia as? Simbologia.Categorias)?.also {
            // A saved field that is not among the layer's fields leaves the combo on its first
            // entry.
            campoCat.selectedItem = it.campo
            modeloCat.categorias = it.clases.toMutableList()
            modeloCat.clase = clase
        }
        modeloCat.clase = clase
        pestanas.addTab(Idiomas.t("Categorías"), JPanel(BorderLayout(0, 8)).apply {
            border = Tema.margen(12, 12, 12, 12)
            add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(Etiqueta("Campo")); add(campoCat)
                add(Boton("Clasificar").apply {
                    // Clasifica por el campo elegido y rellena el listado
                    addActionListener {
                        // Without any field to choose, nothing is classified and the chosen
                        // symbology stays as it was.
                        val campo = campoCat.selectedItem as? String ?: return@addActionListener
                        elegida = Clasificacion.categorias(capa, campo, unica).also {
                            modeloCat.categorias = it.clases.toMutableList()
                        }
                    }
                })
            }, BorderLayout.NORTH)
            add(JScrollPane(tablaCat).apply { preferredSize = Dimension(460, 260) }, BorderLayout.CENTER)
            add(Parrafo(Idiomas.t(
                "Doble clic en el color de una categoría para cambiarlo. " +
                    "Desmarca las que no quieras dibujar."
            )), BorderLayout.SOUTH)
        })
        tablaCat.rowHeight = 26
        tablaCat.columnModel.getColumn(1).cellRenderer = RenderDeMuestra(clase) { fila ->
            modeloCat.categorias[fila].estilo
        }
        tablaCat.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // Column 1 holds the style swatch drawn by RenderDeMuestra, so only a double click
                // there changes the colour.
                if (e.clickCount == 2 && tablaCat.columnAtPoint(e.point) == 1) {
                    val fila = tablaCat.rowAtPoint(e.point)
                    // rowAtPoint returns -1 when the click is below the last row.
                    if (fila < 0) return
                    // The colour chooser starts from the category colour, or Tema.verde when the
                    // category has none. Cancelling returns null and leaves everything as it was.
                    val color = Tema.elegirColor(tablaCat, modeloCat.categorias[fila].estilo.color ?: Tema.verde)
                        ?: return
                    // The list is copied and the chosen entry gets a style copy that differs only
                    // in colour.
                    modeloCat.categorias = modeloCat.categorias.toMutableList().also {
                        it[fila] = it[fila].copy(estilo = it[fila].estilo.copy(color = color))
                    }
                    // Without a selected field the category symbology is built with an empty field
                    // name.
                    elegida = Simbologia.Categorias(campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
                }
            }
        })
        // Al editar el listado (un color, un símbolo) o al **activar** categorías, esta es la simbología
        modeloCat.alCambiar = {
            elegida = Simbologia.Categorias(campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
        }

        // Pestaña Graduada (clases de un valor)
        val campoGra = JComboBox(campos.filter { campo ->
            capa.elementos.count { Simbologia.numero(CapaCarto.camposDe(it)[campo]) != null } >=
                capa.elementos.size / 2
        }.toTypedArray())
        val metodo = JComboBox(MetodoDeClases.entries.toTypedArray()).apply {
            renderer = nombres { it.toString() }
        }
        val clases = JComboBox((2..9).toList().toTypedArray()).apply { selectedItem = 5 }
        val rampa = JComboBox(Rampas.entries.toTypedArray()).apply {
            renderer = nombres { it.toString() }
        }
        val proporcional = Casilla("Tamaño proporcional (puntos)", false).apply { isOpaque = false }
        val modeloGra = TablaDeClases()
        val tablaGra = JTable(modeloGra).apply { rowHeight = 26 }
        (cm.simbologia as? Simbologia.Graduada)?.also {
            campoGra.selectedItem = it.campo
            metodo.selectedItem = it.metodo
            // The ramp is stored by key, so it is mapped back to its enum here and saved with
            // clave when the tab is applied.
            rampa.selectedItem = Rampas.deClave(it.rampa)
            // A saved class count outside 2..9 is not in the list, so a non-editable JComboBox
            // keeps the default of 5.
            clases.selectedItem = it.clases.size
            modeloGra.graduadas = it.clases.toMutableList()
        }
        tablaGra.columnModel.getColumn(1).cellRenderer = RenderDeMuestra(clase) { fila ->
            modeloGra.graduadas[fila].estilo
        }
        // Si no hay ningún campo numérico, un aviso.
        pestanas.addTab(Idiomas.t("Clases de un valor"), JPanel(BorderLayout(0, 8)).apply {
            border = Tema.margen(12, 12, 12, 12)
            add(JPanel(GridLayout(3, 4, 6, 4)).apply {
                isOpaque = false
                add(Etiqueta("Campo")); add(campoGra)
                add(Etiqueta("Método")); add(metodo)
                add(Etiqueta("Clases")); add(clases)
                add(Etiqueta("Colores")); add(rampa)
                // This empty filler makes the fifth row a full pair, so the 3×4 grid has 12 cells
                // and the button takes the last one.
                add(proporcional); add(javax.swing.JPanel().apply { isOpaque = false })
                add(Boton("Clasificar").apply {
                    addActionListener {
                        val campo = campoGra.selectedItem as? String ?: return@addActionListener
                        // The casts hold because these combos are filled only with Int,
                        // MetodoDeClases and Rampas values.
                        elegida = Clasificacion.graduada(capa, campo, clases.selectedItem as Int,
                            metodo.selectedItem as MetodoDeClases, rampa.selectedItem as Rampas,
                            unica, proporcional.isSelected)
                            .also { modeloGra.graduadas = it.clases.toMutableList() }
                    }
                })
            }, BorderLayout.NORTH)
            add(JScrollPane(tablaGra).apply { preferredSize = Dimension(460, 230) }, BorderLayout.CENTER)
            // The field list holds only fields where at least half the elements parse as numbers,
            // using integer division. With 5 elements, 2 numeric values are enough.
            if (campoGra.itemCount == 0)
                add(Parrafo(Idiomas.t("Esta capa no tiene campos numéricos.")), BorderLayout.SOUTH)
        })

        // La simbología actual para abrir en su pestaña
        pestanas.selectedIndex = when (cm.simbologia) {
            is Simbologia.Unica -> 0
            is Simbologia.ComoEnElTelefono -> 1
            is Simbologia.Categorias -> if (capa.origen.vieneDelTelefono) 2 else 1
            is Simbologia.Graduada -> if (capa.origen.vieneDelTelefono) 3 else 2
        }.coerceAtMost(pestanas.tabCount - 1)

        // La pestaña activa dice qué simbología queda al aplicar.
        pestanas.addChangeListener {
            // Tabs are matched by their translated titles rather than by index, because the phone
            // tab is present only for phone layers and shifts the later indices. These titles must
            // stay identical to the ones passed to addTab.
            elegida = when (pestanas.getTitleAt(pestanas.selectedIndex)) {
                Idiomas.t("Un solo símbolo") -> Simbologia.Unica(unica)
                // Reopening this tab gives the saved phone symbology if there is one; otherwise it
                // builds one on the single-symbol style.
                Idiomas.t("Como en el teléfono") ->
                    (cm.simbologia as? Simbologia.ComoEnElTelefono)
                        ?: Simbologia.ComoEnElTelefono(unica)
                Idiomas.t("Categorías") -> Simbologia.Categorias(
                    campoCat.selectedItem as? String ?: "", modeloCat.categorias, null)
                // Solo si ya hay clases; si no, se queda la elegida.
                else -> if (modeloGra.graduadas.isNotEmpty()) Simbologia.Graduada(
                    campoGra.selectedItem as? String ?: "", metodo.selectedItem as MetodoDeClases,
                    modeloGra.graduadas, (rampa.selectedItem as Rampas).clave,
                ) else elegida
            }
        }

        val aplicar = VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Simbología") + " · " + cm.nombre(),
            Idiomas.t("Cómo se dibuja la capa en este mapa. Los datos de la capa no cambian."),
            pestanas, 780, 720, "Aplicar",
        )
        // Closing without applying leaves the map untouched, whatever was edited in the tabs.
        if (!aplicar) return
        // Only the layer's entry in this map's composition is replaced with a copy; the library
        // layer keeps its data.
        estudio.cambiar(estudio.composicion.conCapa(cm.copy(simbologia = elegida)))
    }
    // endregion
}
