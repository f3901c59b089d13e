package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.composicion.Orientacion
import com.belleno.escritorio.cartostudio.composicion.TamanoDePapel
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

// Panel de propiedades: la hoja y los datos del mapa cuando no hay nada elegido,
// los controles de grupo si hay varias piezas, o los de la pieza elegida.
class PanelDePropiedades(
    private val estudio: Estudio,
    private val acciones: Acciones,
) : JPanel(BorderLayout()) {

    /** Lo que el panel delega fuera de sí mismo. */
    interface Acciones {
        /** Devuelve la imagen elegida, o null. */
        fun elegirImagen(actual: String): String?
        fun informar(texto: String)
        /**
         * The default does nothing, so implementers may leave it out.
         */
        fun editarEnLaHoja(id: String) {}
    }

    private val cabecera = Etiqueta("Propiedades")
    private val contenedor = object : JPanel(BorderLayout()) {}

    /** Evita volver a dibujar todo cuando el cambio vino de este panel. */
    private var propio = false

    /** Ids de las piezas que se muestran. */
    private var mostrando: List<String>? = null

    init {
        background = Tema.PANEL
        cabecera.font = Tema.fuente(12f, true)
        cabecera.border = BorderFactory.createCompoundBorder(
            Tema.separadorInferior(),
            Tema.margen(8, 10, 8, 10),
        )
        add(cabecera, BorderLayout.NORTH)

        contenedor.background = Tema.PANEL
        add(JScrollPane(contenedor).apply {
            border = null
            // Without a horizontal bar, the rows take the viewport width.
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 20

        }, BorderLayout.CENTER)

        estudio.alCambiar { cambio ->
            when (cambio) {
                Estudio.Cambio.SELECCION, Estudio.Cambio.ABIERTA -> reconstruir()
                // Changes made from this panel leave the current controls as they are. Changes
                // from anywhere else redraw the panel so it shows the new values.
                Estudio.Cambio.COMPOSICION -> if (!propio) reconstruir()
                else -> Unit
            }
        }

        // Fills the panel once at startup, before any change arrives.
        reconstruir()
    }

    /** Cambia una propiedad sin que el panel se reconstruya. */
    private fun cambiar(elemento: Elemento, clave: String) {
        // While this flag is set, the COMPOSICION listener skips the rebuild, so the control being
        // edited stays in place. The finally block clears it even if the change throws.
        propio = true
        try {
            estudio.cambiarElemento(elemento, clave)
        } finally {
            propio = false
        }
    }

    private fun actual(id: String) = estudio.composicion.elemento(id)

    /** Vuelve a dibujar desde cero. */
    fun reconstruir() {
        val seleccion = estudio.elementosSeleccionados
        val f = Ficha()
        mostrando = seleccion.map { it.id }

        when {
            seleccion.isEmpty() -> {
                cabecera.text = "Hoja y datos del mapa"
                hoja(f)
            }
            seleccion.size > 1 -> {
                cabecera.text = "Varias piezas"
                varias(f, seleccion.size)
            }
            else -> {
                val e = seleccion.first()
                cabecera.text = e.nombre
                comunes(f, e)
                when (e) {
                    is Elemento.MarcoDeMapa -> marco(f, e)
                    is Elemento.Texto -> texto(f, e)
                    is Elemento.Leyenda -> leyenda(f, e)
                    is Elemento.BarraDeEscala -> barra(f, e)
                    is Elemento.Norte -> norte(f, e)
                    is Elemento.Imagen -> imagen(f, e)
                    is Elemento.MapaDeUbicacion -> ubicacion(f, e)
                    is Elemento.Rectangulo -> rectangulo(f, e)
                    is Elemento.Linea -> linea(f, e)
                }
                // The frame and position sections come after the type-specific section, so they
                // are always the last ones shown.
                recuadro(f, e)
                posicion(f, e)
            }
        }

        contenedor.removeAll()
        // Placed NORTH so the form keeps its preferred height at the top instead of stretching to
        // fill the viewport.
        contenedor.add(f.panel, BorderLayout.NORTH)
        // Swing needs a new layout and a repaint after its children are replaced.
        contenedor.revalidate()
        contenedor.repaint()
    }

    // --- La hoja cuando no hay nada elegido -------------------------------

    private fun hoja(f: Ficha) {
        val c = estudio.composicion

        f.titulo("Hoja de papel")
        f.combo("Tamaño del papel", TamanoDePapel.entries, c.pagina.tamano, ::nombreDeTamano) {
            // Only a real change reaches cambiarPagina. This call is not wrapped in propio, so any
            // COMPOSICION notice it causes rebuilds the panel and shows or hides the custom size
            // fields.
            if (it != estudio.composicion.pagina.tamano)
                estudio.cambiarPagina(estudio.composicion.pagina.copy(tamano = it))
        }
        f.combo("Orientación", Orientacion.entries, c.pagina.orientacion, ::nombreDeOrientacion) {
            if (it != estudio.composicion.pagina.orientacion)
                estudio.cambiarPagina(estudio.composicion.pagina.copy(orientacion = it))
        }
        if (c.pagina.tamano == TamanoDePapel.PERSONALIZADO) {
            f.numeros(listOf("Ancho (mm)", "Alto (mm)"), listOf(c.pagina.anchoPersonalMm, c.pagina.altoPersonalMm), 0) { i, v ->
                if (!(v < 50.0 || v > 5000.0)) {
                    // Reads the page at callback time instead of using the captured c, so an
                    // earlier edit to the other dimension is not lost.
                    val p = estudio.composicion.pagina
                    // Index 0 is the width field and index 1 is the height field, matching the
                    // label order.
                    estudio.cambiarPagina(if (i == 0) p.copy(anchoPersonalMm = v) else p.copy(altoPersonalMm = v))
                }
            }
        }

        f.titulo("Datos del mapa")
        f.nota("Rellenan las variables de los textos, como {{título}}, {{proyecto}} y {{autor}}. Se escriben una vez y salen en todas las piezas que las usan.")
        f.texto("Nombre del mapa", c.nombre) {
            propio = true
            // A blank name is stored as the translated "Mapa sin título", never as an empty
            // string.
            estudio.cambiar(estudio.composicion.copy(nombre = it.ifBlank { Idiomas.t("Mapa sin título") }), "nombre")
            propio = false
        }
        listOf(
            "titulo" to "Título",
            "proyecto" to "Proyecto",
            "autor" to "Autor",
            "propietario" to "Propietario",
            "ubicacion" to "Ubicación del área",
            "fuente" to "Fuente de los datos",
        ).forEach { (clave, nombre) ->
            f.texto(nombre, c.variables[clave].orEmpty()) {
                propio = true
                val cc = estudio.composicion
                // Adds the key or replaces its value. An emptied field stores an empty string and
                // does not remove the key.
                estudio.cambiar(cc.copy(variables = cc.variables + (clave to it)), "variable:$clave")
                propio = false
            }
        }

        f.titulo("Exportación")
        f.combo("Formato", FormatoDeExportacion.entries, c.exportacion.formato, ::nombreDeFormato) {
            propio = true
            val cc = estudio.composicion
            estudio.cambiar(cc.copy(exportacion = cc.exportacion.copy(formato = it)), "exportacion")
            propio = false
        }
        val resoluciones = listOf(96, 150, 300, 600)
        f.combo("Resolución", resoluciones,
            c.exportacion.dpi.takeIf { it in resoluciones } ?: 300, ::nombreDeResolucion) {
            propio = true
            val cc = estudio.composicion
            estudio.cambiar(cc.copy(exportacion = cc.exportacion.copy(dpi = it)), "exportacion")
            propio = false
        }
    }

    // --- Varios elementos seleccionados -----------------------------------

    private fun varias(f: Ficha, n: Int) {
        f.nota(Idiomas.conValores("%s piezas elegidas.", n))

        f.titulo("Alinear")
        f.botones(arrayOf(
            "Izquierda" to { estudio.alinear(Estudio.Alineacion.IZQUIERDA) },
            "Centro" to { estudio.alinear(Estudio.Alineacion.CENTRO_H) },
            "Derecha" to { estudio.alinear(Estudio.Alineacion.DERECHA) },
        ))
        f.botones(arrayOf(
            "Arriba" to { estudio.alinear(Estudio.Alineacion.ARRIBA) },
            "Medio" to { estudio.alinear(Estudio.Alineacion.CENTRO_V) },
            "Abajo" to { estudio.alinear(Estudio.Alineacion.ABAJO) },
        ))

        f.titulo("Distribuir")
        f.botones(arrayOf(
            "En horizontal" to { estudio.distribuir(true) },
            "En vertical" to { estudio.distribuir(false) },
        ))

        f.titulo("Orden y bloqueo")
        f.botones(arrayOf(
            "Traer al frente" to { estudio.ordenar(true) },
            "Enviar al fondo" to { estudio.ordenar(false) },
            "Bloquear" to { estudio.bloquear(true) },
            "Desbloquear" to { estudio.bloquear(false) },
        ))
    }

}
