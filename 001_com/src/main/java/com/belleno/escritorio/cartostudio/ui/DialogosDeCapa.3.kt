package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.etiquetas.EstiloDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.PosicionDeEtiqueta
import com.belleno.escritorio.cartostudio.etiquetas.PresetDeEtiqueta
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Casilla
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.belleno.escritorio.ui.decimal

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.jvm.internal.Ref

/**
 * Los diálogos con los ajustes de una capa del mapa.
 */
internal object DialogosDeCapa {

    // ── Etiquetas ───────────────────────────────────────────────────────────

    /**
     * La ventana de etiquetado de una capa: qué dice cada elemento, con qué estilo
     * y dónde se coloca.
     *
     * Las etiquetas se escriben como **expresiones**. Debajo va la previa, que se
     * rehace mientras escribes y te muestra **el resultado**, no la fórmula.
     * Con **Aplicar** la configuración se guarda en la composición.
     */
    fun etiquetas(
        padre: Component,
        estudio: com.belleno.escritorio.cartostudio.ui.Estudio,
        capaId: String,
    ) {
        // Both the layer in the composition and its library entry are needed; if either is missing
        // the dialog does not open.
        val cm = estudio.composicion.capaEnMapa(capaId) ?: return
        val capa = Biblioteca.capa(capaId) ?: return
        var cfg = cm.etiquetas

        val campos = CapaCarto.camposDeLaCapa(capa.elementos)

        val activa = Casilla("Mostrar etiquetas", cfg.activa).apply { isOpaque = false }
        val expresion = JTextField(cfg.expresion).apply { font = Font(Font.MONOSPACED, Font.PLAIN, 13) }
        val previa = JTextArea(5, 40).apply {
            isEditable = false; font = Tema.fuente(12f); background = Tema.FONDO
        }
        // The four $ entries come first, then the layer's own fields.
        val lista = JList(
            (listOf("\$nombre", "\$descripcion", "\$id", "\$capa") + campos).toTypedArray()
        ).apply {
            visibleRowCount = 8
            // Doble clic: añade el campo a la expresión.
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // A single click only selects; a double click inserts.
                    if (e.clickCount != 2) return
                    val campo = this@apply.selectedValue ?: return
                    // Replaces the selected text, or inserts at the cursor when nothing is
                    // selected.
                    expresion.replaceSelection(campo)
                    expresion.requestFocusInWindow()
                }
            })
        }
        // Runs on every edit, so the preview always matches the text.
        expresion.document.addDocumentListener(alEscribir { actualizarPrevia(expresion, previa, capa, campos) })
        // Filled once here so the preview shows the saved expression before the first keystroke.
        actualizarPrevia(expresion, previa, capa, campos)

        // Estilo

        val presetes = JPanel(GridLayout(0, 3, 6, 6)).apply { isOpaque = false }
        // A single shared holder, so the preset buttons and the editor built by rehacerEditor work
        // on the same current style; Apply stores whatever it holds at that moment.
        val estilo = Ref.ObjectRef<EstiloDeEtiqueta>()
        estilo.element = cfg.estilo
        val editorEstilo = JPanel(GridBagLayout()).apply { isOpaque = false }
        var preset = cfg.preset

        PresetDeEtiqueta.entries.forEach { p ->
            presetes.add(Boton(p.nombre).apply {
                font = Tema.fuente(11.5f)
                addActionListener {
                    // The preset key changes only when a preset button is pressed; otherwise the
                    // saved one is kept.
                    preset = p.clave
                    val actual = estilo.element
                    // A preset replaces the whole style but keeps the current font size. With 9 pt
                    // in use and a 12 pt preset, the result is 9 pt in the preset's style.
                    estilo.element = p.estilo.copy(
                        fuente = p.estilo.fuente.copy(
                            tamanoPt = actual.fuente.tamanoPt
                        )
                    )
                    // Rebuilt so the editor shows the style the preset just set.
                    rehacerEditor(editorEstilo, estilo)
                }
            })
        }
        rehacerEditor(editorEstilo, estilo)

        // Colocación

        val posicion = JComboBox(PosicionDeEtiqueta.entries.toTypedArray()).apply {
            selectedItem = cfg.posicion
            renderer = nombres { it.titulo }
        }
        val evitar = Casilla("No encimar etiquetas", cfg.evitarSuperposicion)
            .apply { isOpaque = false }
        val simbolos = Casilla("No tapar los símbolos", cfg.evitarSimbolos)
            .apply { isOpaque = false }
        val legible = Casilla("Nunca boca abajo", cfg.orientacionLegible)
            .apply { isOpaque = false }
        val cabe = Casilla("Solo si cabe dentro del polígono", cfg.soloSiCabe)
            .apply { isOpaque = false }
        // Read only on Apply, so the callback does nothing.
        val repetir = numero(cfg.repetirCadaMm) { }
        val prioridad = JComboBox((1..10).toList().toTypedArray()).apply {
            selectedItem = cfg.prioridad
        }

        // Armado

        val pestanas = JTabbedPane().apply {
            addTab(Idiomas.t("Texto"), JPanel(BorderLayout(8, 8)).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(JPanel(BorderLayout(0, 4)).apply {
                    isOpaque = false
                    add(activa, BorderLayout.NORTH)
                    add(expresion, BorderLayout.CENTER)
                    add(
                        Parrafo(
                            Idiomas.t(
                                "Ejemplo: ID + \" - \" + Especie. Doble clic en un campo para añadirlo. " +
                                    "Funciones: redondear(x, n), formato(x, n), mayúsculas(x), area_ha(), longitud_m()."
                            )
                        ),
                        BorderLayout.SOUTH
                    )
                }, BorderLayout.NORTH)
                add(JScrollPane(lista).apply { preferredSize = Dimension(180, 160) }, BorderLayout.WEST)
                add(JPanel(BorderLayout()).apply {
                    isOpaque = false
                    add(Etiqueta("Así se leerá:"), BorderLayout.NORTH)
                    add(JScrollPane(previa), BorderLayout.CENTER)
                }, BorderLayout.CENTER)
            })
            addTab(Idiomas.t("Estilo"), JPanel(BorderLayout(0, 10)).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(presetes, BorderLayout.NORTH)
                add(editorEstilo, BorderLayout.CENTER)
            }.let { JScrollPane(it).apply { border = null } })
            addTab(Idiomas.t("Posición"), JPanel(GridLayout(0, 2, 6, 6)).apply {
                border = Tema.margen(12, 12, 12, 12)
                add(Etiqueta("Posición"))
                add(posicion)
                add(Etiqueta("Repetir en líneas cada (mm, 0 = una vez)"))
                add(repetir)
                add(Etiqueta("Prioridad (10 = se coloca primero)"))
                add(prioridad)
                add(evitar)
                add(simbolos)
                add(legible)
                add(cabe)
            })
        }

        val ok = VentanaHerramienta.abrir(
            padre,
            titulo = "${Idiomas.t("Etiquetas")} · ${cm.nombre()}",
            lead = Idiomas.t(
                "Qué dice cada elemento, cómo se ve y dónde se coloca. CartoStudio evita que " +
                    "se encimen, que tapen los símbolos y que se salgan del mapa."
            ),
            contenido = pestanas,
            anchoPx = 820, altoPx = 600,
            textoOk = "Aplicar",
            alConfirmar = {
                // Con las etiquetas activas hace falta una expresión que mostrar.
                if (activa.isSelected && expresion.text.isBlank()) {
                    pestanas.selectedIndex = 0
                    expresion.requestFocusInWindow()
                    // Returning false keeps the dialog open; it switches to the Text tab and puts
                    // the cursor in the empty expression.
                    false
                } else true
            }
        )
        // Cancel discards every change; nothing is written back.
        if (!ok) return
        cfg = cfg.copy(
            activa = activa.isSelected,
            expresion = expresion.text.trim(),
            preset = preset,
            estilo = estilo.element,
            posicion = posicion.selectedItem as PosicionDeEtiqueta,
            evitarSuperposicion = evitar.isSelected,
            evitarSimbolos = simbolos.isSelected,
            repetirCadaMm = repetir.text.decimal()?.coerceAtLeast(0.0) ?: 0.0,
            orientacionLegible = legible.isSelected,
            prioridad = prioridad.selectedItem as Int,
            soloSiCabe = cabe.isSelected
        )
        // Only this layer's label settings change; the new composition goes through
        // estudio.cambiar.
        estudio.cambiar(estudio.composicion.conCapa(cm.copy(etiquetas = cfg)))
    }

}
