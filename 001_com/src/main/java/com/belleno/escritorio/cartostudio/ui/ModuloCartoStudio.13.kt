package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.separadorVertical
import java.awt.Component
import java.awt.Insets
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingConstants

class ModuloCartoStudio : Modulo {

    val estudio: Estudio

    override var raiz: JComponent? = null

    private lateinit var lienzo: Lienzo
    private lateinit var espacio: EspacioDeTrabajo
    private lateinit var cajonPropiedades: Cajon

    private val barraSeleccion = Flotante()   // barra flotante con las acciones de la selección

    /** Menú contextual del lienzo con las acciones de la selección y pegar. */
    private fun menuDelLienzo(ev: MouseEvent) {
        val m = JPopupMenu()
        val hay = !estudio.seleccion.isEmpty()

        if (hay) {
            // singleOrNull is null when more than one element is selected, so the per-element
            // items below appear only for exactly one selection.
            val unico = estudio.elementosSeleccionados.singleOrNull()

            m.add(JMenuItem(Idiomas.t("Propiedades"), Iconos.herramienta("datos", 18)).apply {
                addActionListener { espacio.abrir(cajonPropiedades) }
            })
            if (unico is Elemento.Texto) {
                m.add(JMenuItem(Idiomas.t("Editar texto"), Iconos.herramienta("texto", 18)).apply {
                    addActionListener { lienzo.editarTextoEnSitio(unico.id) }
                })
            }
            // Lines get no box styles or background colour; only single non-line elements do.
            if (unico != null && unico !is Elemento.Linea) {
                // estilos y color de fondo del cuadro
                m.add(AccionesDeCuadro.menuDeEstilos(estudio, unico) { informar(it) })
                m.add(JMenuItem(Idiomas.t("Color de fondo")).apply {
                    // raiz must be non-null by the time this item is chosen, or the !! throws.
                    addActionListener { AccionesDeCuadro.elegirFondo(estudio, unico, raiz!!) }
                })
            }
            m.addSeparator()
            // Each of these items is built by the menuDelLienzoItem extension.
            m.menuDelLienzoItem("Copiar") { estudio.copiar() }
            m.menuDelLienzoItem("Duplicar") { estudio.duplicar() }
            m.menuDelLienzoItem("Eliminar") { estudio.borrarSeleccion() }
            m.addSeparator()
            m.menuDelLienzoItem("Traer al frente") { estudio.ordenar(true) }
            m.menuDelLienzoItem("Enviar al fondo") { estudio.ordenar(false) }
            m.menuDelLienzoItem("Bloquear") { estudio.bloquear(true) }
            m.menuDelLienzoItem("Desbloquear") { estudio.bloquear(false) }
            m.addSeparator()
            m.menuDelLienzoItem("Alinear a la izquierda") { estudio.alinear(Estudio.Alineacion.IZQUIERDA) }
            m.menuDelLienzoItem("Centrar en horizontal") { estudio.alinear(Estudio.Alineacion.CENTRO_H) }
            m.menuDelLienzoItem("Alinear a la derecha") { estudio.alinear(Estudio.Alineacion.DERECHA) }
            m.menuDelLienzoItem("Alinear arriba") { estudio.alinear(Estudio.Alineacion.ARRIBA) }
            m.menuDelLienzoItem("Centrar en vertical") { estudio.alinear(Estudio.Alineacion.CENTRO_V) }
            m.menuDelLienzoItem("Alinear abajo") { estudio.alinear(Estudio.Alineacion.ABAJO) }
            // Distributing only makes sense with at least three elements, because the two outer
            // ones stay fixed and the rest are spaced between them.
            if (estudio.seleccion.size >= 3) {
                m.menuDelLienzoItem("Distribuir en horizontal") { estudio.distribuir(true) }
                m.menuDelLienzoItem("Distribuir en vertical") { estudio.distribuir(false) }
            }
        }
        // Paste is offered whether or not there is a selection, as long as the clipboard holds
        // something.
        if (!estudio.portapapeles.isEmpty()) m.menuDelLienzoItem("Pegar") { estudio.pegar() }

        // An empty menu is never shown. This happens when nothing is selected and the clipboard is
        // empty.
        if (m.componentCount > 0) m.show(ev.component, ev.x, ev.y)
    }

    private fun armarBarraDeSeleccionBoton(
        texto: String,
        icono: String,
        ayuda: String,
        accion: (Component) -> Unit,
    ): Boton {
        val boton = Boton(texto, ayuda)
        boton.icon = Iconos.herramienta(icono, 18)
        boton.font = Tema.fuente(11.5f)
        // Clicking the button does not take keyboard focus.
        boton.isFocusable = false
        boton.margin = Insets(3, 6, 3, 6)
        // The button itself is passed to the action so the action can use it as its reference
        // component.
        boton.addActionListener { accion(boton) }
        barraSeleccion.add(boton)
        return boton
    }

    private fun armarBarraDeSeleccionChico(
        icono: String,
        ayuda: String,
        accion: () -> Unit,
    ): Boton {
        val boton = Boton("", ayuda)
        boton.icon = Iconos.herramienta(icono, 18)
        boton.isFocusable = false
        boton.margin = Insets(3, 5, 3, 5)
        boton.addActionListener { accion() }
        barraSeleccion.add(boton)
        return boton
    }

    /**
     * A 10-pixel strut follows every added component, including the last one.
     */
    private fun bienvenidaAgregar(p: JPanel, c: JComponent) { c.alignmentX = Component.LEFT_ALIGNMENT; p.add(c); p.add(Box.createVerticalStrut(10)) }


    /** Botón grande de la bienvenida: ícono arriba, texto debajo. */
    private fun bienvenidaGrande(botones: JPanel, b: Boton, icono: String, destacado: Boolean = false) = b.also {
        it.icon = Iconos.herramienta(icono, 34)
        it.verticalTextPosition = SwingConstants.BOTTOM
        it.horizontalTextPosition = SwingConstants.CENTER
        it.font = Tema.fuente(12.5f, destacado)
        it.margin = Insets(10, 16, 8, 16)
        botones.add(it)
    }


    /** Botón "grande" de la barra de herramientas: ícono arriba, texto debajo. */
    private fun barraDeHerramientasGrande(
        b: AbstractButton,
        icono: String,
        destacado: Boolean = false,
        lado: Int = 22,
    ): AbstractButton {
        b.icon = Iconos.herramienta(icono, lado)
        b.verticalTextPosition = SwingConstants.BOTTOM
        b.horizontalTextPosition = SwingConstants.CENTER
        b.font = Tema.fuente(11.5f, destacado)
        b.iconTextGap = 2
        b.margin = Insets(3, 6, 2, 6)
        b.isFocusable = false
        return b
    }

    /**
     * Boton principal (grande) de la barra de herramientas. Con menu, el icono lleva una flecha.
     */
    private fun barraDeHerramientasBoton(
        barra: JPanel,
        texto: String,
        icono: String,
        ayuda: String,
        destacado: Boolean = false,
        menu: Boolean = false,
        accion: (Component) -> Unit,
    ): AbstractButton {
        // The button's icon is fixed at 22 by the default lado.
        val button = barraDeHerramientasGrande(Boton(texto, ayuda), icono, destacado)
        // This must run after barraDeHerramientasGrande, because it wraps the icon that call just
        // set.
        if (menu) button.icon = IconoConFlecha(button.icon)
        button.addActionListener { accion(button) }
        barra.add(button)
        return button
    }

    private fun barraDeHerramientasSeparador(barra: JPanel) =
        barra.add(separadorVertical(38))

    fun barraDeHerramientasRotularProyecto(proyecto: AbstractButton) {
        val p = Proyectos.activo()
        // With no active project, the button shows the translated "Todas las capas" label instead
        // of a project name.
        val nombre = p?.nombre ?: Idiomas.t("Todas las capas")
        proyecto.text = nombre
    }

    /** Botón chico (ícono solo) de la barra de herramientas. */
    private fun barraDeHerramientasChico(derecha: JPanel, icono: String, ayuda: String, accion: () -> Unit) =
        Boton("", ayuda).also {
            it.icon = Iconos.herramienta(icono, 22)
            it.isFocusable = false
            it.margin = Insets(6, 6, 6, 6)
            it.addActionListener { accion() }
            derecha.add(it)
        }

    /** Ítem del menú de capas con ícono. */
    private fun JPopupMenu.menuDeCapasItem(t: String, icono: String, accion: () -> Unit): JMenuItem =
        add(JMenuItem(Idiomas.t(t), Iconos.herramienta(icono, 20))).apply { addActionListener { accion() } }
}
