package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Seleccion
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.alEscribir
import java.awt.Component
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.table.TableRowSorter
import kotlin.jvm.internal.Ref

internal object DialogosDeCapa {
    /**
     * Tabla de atributos de una capa.
     * Con el interruptor se puede editar; cada edición marca la capa como modificada.
     */
    fun tabla(padre: Component, estudio: Estudio, capaId: String) {
        // An unknown capaId opens nothing, silently.
        val inicial = Biblioteca.capa(capaId) ?: return
        // The layer is held in a shared Ref, so the model, the listeners and the helpers all read
        // capa.element when they run rather than a copy taken here.
        val capa = Ref.ObjectRef<CapaCarto>().apply { element = inicial }
        val campos = CapaCarto.camposDeLaCapa(capa.element.elementos)
        val filas = capa.element.elementos.map { CapaCarto.camposDe(it) }.toMutableList()
        // La edición arranca APAGADA; el modelo lee su estado en editar.
        val editar = Ref.BooleanRef()
        val modelo = TablaModelo(capa, campos, filas, editar)
        val tabla = JTable(modelo).apply { Tema.tabla(this) }
        tabla.autoCreateRowSorter = true
        // Columnas con ancho acorde a su CONTENIDO (no equitativo).
        tabla.autoResizeMode = JTable.AUTO_RESIZE_OFF   // el panel scrolla en horizontal la suma
        Tema.ajustarColumnas(tabla)
        // The cast holds only because autoCreateRowSorter was set just above, which installs a
        // TableRowSorter; keep this line after that one.
        val sorter = tabla.rowSorter as TableRowSorter<*>

        // Barra: búsqueda + "solo lo elegido".
        val buscar = javax.swing.JTextField(18)
        val soloElegidos = Casilla("Solo lo elegido").apply {
            isOpaque = false; toolTipText = Idiomas.t("Enseña solo las filas de lo elegido en el mapa")
        }
        buscar.document.addDocumentListener(alEscribir { tablaFiltrar(buscar, estudio, capa, soloElegidos, sorter) })
        soloElegidos.addActionListener { tablaFiltrar(buscar, estudio, capa, soloElegidos, sorter) }

        // Filas elegidas → selección del mapa. sincronizando evita el eco de ida y vuelta.
        val sincronizando = Ref.BooleanRef()
        tabla.selectionModel.addListSelectionListener {
            // Skips intermediate events while a drag is still changing the selection, and changes
            // made while sincronizando is set.
            if (it.valueIsAdjusting || sincronizando.element) return@addListSelectionListener
            // Selected rows are view indices under sorting and filtering; converting them gives
            // positions in filas, which follow the order of capa.element.elementos.
            val idx = tabla.selectedRows.map { r -> tabla.convertRowIndexToModel(r) }.toSet()
            // The selections of other layers are kept, and only this layer's entry is replaced.
            val otras = estudio.elementosElegidos.porCapa - capa.element.id
            // An empty row selection drops this layer's entry instead of storing an empty set.
            estudio.elegirElementos(Seleccion(if (idx.isEmpty()) otras else otras + (capa.element.id to idx)))
        }

        // Tabla↔mapa en el sentido contrario: al cambiar la selección del estudio se MARCAN las
        // filas (un clic en el mapa lleva al atributo). Los filtros cambian la vista → se vuelve a
        // marcar tras ellos; en modo solo-selección volver a marcar reduce la vista al cambiar elegidos.
        val oyente = TablaOyente(soloElegidos, buscar, estudio, capa, sorter, sincronizando, tabla, modelo).also { estudio.alCambiar(it) }

        val info = Etiqueta().apply { conValores("%s elementos, %s campos", capa.element.elementos.size, campos.size) }
        // Encuadrar al marco las filas elegidas.
        val zoom = Boton("Zoom a la selección").apply {
            addActionListener {
                val sel = tabla.selectedRows.map { r -> tabla.convertRowIndexToModel(r) }
                if (sel.isEmpty()) return@addActionListener
                val marco = estudio.composicion.marcoPrincipal ?: return@addActionListener
                val s = SistemaDeMapa.de(marco.sistema)
                val geos = GeometriasEnCache.de(capa.element, s).geometrias
                val env = org.locationtech.jts.geom.Envelope()
                // getOrNull skips indices with no cached geometry; if none match, env stays null
                // and the view is not changed.
                sel.forEach { i -> geos.getOrNull(i)?.let { env.expandToInclude(it.envelopeInternal) } }
                if (!env.isNull) estudio.cambiarElemento(VistaDeMarco.encuadrar(marco, env, 0.25))
            }
        }
        val edicion = Interruptor("Editar").apply {
            toolTipText = "Permite cambiar valores. La capa queda marcada como modificada respecto al teléfono."
            // The model reads editar on each edit, so switching takes effect at once without
            // rebuilding the table.
            addActionListener { editar.element = isSelected }
        }
        val barra = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 4)).apply {
            background = Tema.PANEL
            val porAtributos = Boton("Por atributos", "Elegir filas por lo que dicen sus campos").apply {
                icon = Iconos.herramienta("atributos", 16)
                addActionListener { DialogosDeVista.porAtributos(this, estudio, listOf(capa.element), TablaPorAtributos) }
            }
            add(Etiqueta("Buscar")); add(buscar); add(soloElegidos); add(porAtributos)
            add(zoom); add(edicion); add(info)
        }

        val panel = JPanel(java.awt.BorderLayout()).apply {
            add(barra, java.awt.BorderLayout.NORTH)
            add(javax.swing.JScrollPane(tabla), java.awt.BorderLayout.CENTER)
        }
        val d = javax.swing.JDialog(SwingUtilities.getWindowAncestor(padre),
            Idiomas.t("Tabla de atributos") + " · " + capa.element.nombre, java.awt.Dialog.ModalityType.MODELESS).apply {
            add(panel); setSize(980, 540); setLocationRelativeTo(padre)
            // The closing listener receives the same oyente that was registered with
            // estudio.alCambiar.
            addWindowListener(TablaCierre(estudio, oyente))
            defaultCloseOperation = javax.swing.JDialog.DISPOSE_ON_CLOSE
        }
        tablaMarcarLoElegido(sincronizando, tabla, estudio, capa, modelo)
        d.isVisible = true
    }
}
