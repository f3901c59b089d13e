package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AlineacionH
import com.belleno.escritorio.cartostudio.composicion.CajasRapidas
import com.belleno.escritorio.cartostudio.composicion.DireccionDeDegradado
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.EstiloDeBorde
import com.belleno.escritorio.cartostudio.composicion.Recuadro
import com.belleno.escritorio.cartostudio.composicion.conRecuadro
import com.belleno.escritorio.cartostudio.composicion.recuadro
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.Color
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Panel de propiedades del elemento seleccionado.
 */
class PanelDePropiedades(
    private val estudio: Estudio,
    private val acciones: Acciones,
) : JPanel() {

    /** Fondo, borde, sombra y encabezado del cuadro de un elemento. */
    private fun recuadro(f: Ficha, e: Elemento) {
        // Una línea es un trazo: el estilo de un cuadro no le aplica.
        if (e is Elemento.Linea) return
        // This snapshot only fills the controls' starting values. Every change reads the recuadro
        // again.
        val r = e.recuadro()

        // Aplica un cambio al recuadro del elemento tal como está ahora.
        fun cambiarR(clave: String, n: (Recuadro) -> Recuadro) {
            // Re-reads the element by id instead of using the captured one, so a change made since
            // the panel was built is kept. If the element no longer exists, nothing is changed.
            actual(e.id)?.let { a ->
                cambiar(a.conRecuadro(n(a.recuadro())), "caja:$clave:${e.id}")
            }
        }

        f.titulo("Fondo, borde y sombra")
        // Plantillas: estilos completos de cuadro, de un clic.
        f.componente(selectorDeCajas(e))
        f.color("Fondo", r.fondo, true) { c ->
            cambiarR("fondo") { it.copy(fondo = c) }
        }
        f.color("Degradado hasta", r.fondo2, true) { c ->
            cambiarR("fondo2") { it.copy(fondo2 = c) }
        }
        f.combo("Dirección del degradado", DireccionDeDegradado.entries, r.direccion, { it.etiqueta() }) { d ->
            cambiarR("dir") { it.copy(direccion = d) }
        }
        // The slider works in whole percent, but the value is stored as a fraction. For example,
        // 0.357 shows as 35, and moving it to 35 stores 0.35.
        f.deslizador("Opacidad del fondo (%)", (r.opacidadFondo * 100).toInt(), 0, 100) { v ->
            cambiarR("opa") { it.copy(opacidadFondo = v / 100.0) }
        }
        f.color("Borde", r.borde, true) { c ->
            cambiarR("borde") { it.copy(borde = c) }
        }
        f.numero("Grosor del borde (mm)", r.grosorBordeMm, 2) { v ->
            cambiarR("gro") { it.copy(grosorBordeMm = v) }
        }
        f.combo("Estilo del borde", EstiloDeBorde.entries, r.estiloBorde, { it.etiqueta() }) { b ->
            cambiarR("est") { it.copy(estiloBorde = b) }
        }
        // Las esquinas redondeadas no se ofrecen para el marco de mapa ni el mapa de ubicación.
        if (e !is Elemento.MarcoDeMapa && e !is Elemento.MapaDeUbicacion) {
            f.numero("Esquinas redondeadas (mm)", r.radioMm, 1) { v ->
                cambiarR("rad") { it.copy(radioMm = v) }
            }
        }
        f.casilla("Sombra", r.sombra, "Una sombra suave: el cuadro se despega de la hoja") { v ->
            cambiarR("som") { it.copy(sombra = v) }
        }
        f.titulo("Encabezado del cuadro")
        f.texto("Texto del encabezado (admite variables)", r.encabezado,
            "Una banda de color arriba del cuadro con este texto. Vacío = sin encabezado") { v ->
            cambiarR("enc") { it.copy(encabezado = v) }
        }
        // A null choice is ignored, so the band colour keeps its previous value and cannot be
        // cleared.
        f.color("Color de la banda", r.colorEncabezado) { c ->
            if (c != null) cambiarR("cen") { it.copy(colorEncabezado = c) }
        }
        // As with the band, a null choice leaves the text colour unchanged.
        f.color("Color del texto del encabezado", r.colorTextoEncabezado) { c ->
            if (c != null) cambiarR("cte") { it.copy(colorTextoEncabezado = c) }
        }
        f.fuente("Letra del encabezado", r.fuenteEncabezado) { fu: FuenteMapa ->
            cambiarR("fen") { it.copy(fuenteEncabezado = fu) }
        }
        f.combo("Alineación del encabezado", AlineacionH.entries, r.alineacionEncabezado, { it.etiqueta() }) { a ->
            cambiarR("aen") { it.copy(alineacionEncabezado = a) }
        }
    }

    /**
     * Combo de estilos rápidos del cuadro; la primera opción es solo el rótulo.
     */
    private fun selectorDeCajas(e: Elemento): JComponent {
        val traducidos = CajasRapidas.TODAS
        // The first item is a plain, already translated string. It is not a Rapida, so the
        // listener ignores it.
        val items = (listOf(Idiomas.t("Estilo rápido del cuadro")) + traducidos).toTypedArray<Any>()
        val combo = JComboBox(items).apply {
            maximumRowCount = 16
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>?,
                    value: Any?,
                    index: Int,
                    isSelected: Boolean,
                    cellHasFocus: Boolean,
                ): Component {
                    // Only Rapida names need translating here. The label row is passed through as
                    // it is.
                    val texto = if (value is CajasRapidas.Rapida) Idiomas.t(value.nombre) else value
                    return super.getListCellRendererComponent(list, texto, index, isSelected, cellHasFocus)
                }
            }
        }
        combo.addActionListener {
            // Choosing the label row does nothing.
            val r = combo.selectedItem as? CajasRapidas.Rapida ?: return@addActionListener
            AccionesDeCuadro.aplicar(estudio, e, r)
            acciones.informar(Idiomas.conValores("Cuadro con el estilo «%s».",
                Idiomas.t(r.nombre)))
            // Rebuilding removes this combo, so it is deferred until the current action event has
            // finished.
            SwingUtilities.invokeLater { reconstruir() }
        }
        return combo
    }

    /**
     * Color y grosor de una línea.
     */
    private fun linea(f: Ficha, e: Elemento.Linea) {
        f.titulo("Línea")
        f.color("Color", e.color) { c ->
            (actual(e.id) as? Elemento.Linea)?.let {
                // Clearing the colour falls back to Tema.TINTA, so a line always has a colour.
                cambiar(it.copy(color = c ?: Tema.TINTA), "col:${e.id}")
            }
        }
        f.numero("Grosor (mm)", e.grosorMm, 2) { v ->
            (actual(e.id) as? Elemento.Linea)?.let {
                // The width is kept between 0.05 and 10 mm. For example, 0 becomes 0.05 and 12
                // becomes 10.
                cambiar(it.copy(grosorMm = v.coerceIn(0.05, 10.0)), "gro:${e.id}")
            }
        }
    }

    private fun archivo(): JFileChooser = JFileChooser()

    /** Acciones externas del panel. */
    interface Acciones {
        /** Por defecto no hace nada. */
        fun editarEnLaHoja(id: String) {}
        fun elegirImagen(actual: String): String?
        fun informar(texto: String)
    }
}
