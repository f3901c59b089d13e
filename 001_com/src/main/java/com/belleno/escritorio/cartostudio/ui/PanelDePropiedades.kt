/*
 * Builds the Swing properties panel of the layout editor. With nothing selected it shows the
 * paper, map data and export settings; with several pieces selected it shows group tools; with one
 * piece it shows a full form for that piece. Each rebuild creates a new Ficha, fills it through
 * one section method per concern, and swaps its panel into a scrolling container. Control
 * callbacks look the element up again by id, copy it with the one changed property and hand it to
 * Estudio, mostly through cambiar. cambiar raises the propio flag, so the composition notice that
 * the edit triggers does not tear down the form being edited.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.AlineacionH
import com.belleno.escritorio.cartostudio.composicion.AlineacionV
import com.belleno.escritorio.cartostudio.composicion.CajasRapidas
import com.belleno.escritorio.cartostudio.composicion.ConfigDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.DireccionDeDegradado
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.EstiloDeBarra
import com.belleno.escritorio.cartostudio.composicion.EstiloDeBorde
import com.belleno.escritorio.cartostudio.composicion.EstiloDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.EstiloDeNorte
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.composicion.IndicadorDeUbicacion
import com.belleno.escritorio.cartostudio.composicion.ModoDeNorte
import com.belleno.escritorio.cartostudio.composicion.NivelDeUbicacion
import com.belleno.escritorio.cartostudio.composicion.Orientacion
import com.belleno.escritorio.cartostudio.composicion.Recuadro
import com.belleno.escritorio.cartostudio.composicion.RotulosDeCuadricula
import com.belleno.escritorio.cartostudio.composicion.TamanoDePapel
import com.belleno.escritorio.cartostudio.composicion.TipoDeTexto
import com.belleno.escritorio.cartostudio.composicion.UnidadDeBarra
import com.belleno.escritorio.cartostudio.composicion.conRecuadro
import com.belleno.escritorio.cartostudio.composicion.recuadro
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.FormatoDeCoordenada
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.geo.TipoDeCuadricula
import com.belleno.escritorio.cartostudio.render.DibujanteDePagina
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.Leyendas
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import org.locationtech.jts.geom.Envelope

// Panel de propiedades: la hoja y los datos del mapa cuando no hay nada elegido,
// los controles de grupo si hay varias piezas, o los de la pieza elegida.
/**
 * Panel de propiedades del elemento seleccionado.
 */
class PanelDePropiedades(
    private val estudio: Estudio,
    private val acciones: Acciones,
) : JPanel(BorderLayout()) {

    /** Lo que el panel delega fuera de sí mismo. */
    interface Acciones {
        /** Devuelve la imagen elegida, o null. */
        fun elegirImagen(actual: String): String?
        /** Pasa un aviso al usuario. */
        fun informar(texto: String)
        /**
         * Has an empty default body, so implementers that do not support editing in place need not
         * override it; the "Editar en la hoja" button then does nothing.
         */
        fun editarEnLaHoja(id: String) {}
    }

    /**
     * Header whose text reconstruir replaces with the sheet title, the group title or the selected
     * piece's name.
     */
    private val cabecera = Etiqueta("Propiedades")
    /**
     * Holds only the current Ficha panel. reconstruir empties and refills it, while the header and
     * the scroll pane stay in place.
     */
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
        // Horizontal scrolling is turned off, and a 20-pixel unit increment speeds up wheel
        // scrolling through long forms.
        add(JScrollPane(contenedor).apply {
            border = null
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 20

        }, BorderLayout.CENTER)

        // Selection changes and newly opened documents always rebuild the form. Composition
        // changes rebuild it only when they did not come from this panel's cambiar, and every
        // other kind of notice is ignored.
        estudio.alCambiar { cambio ->
            when (cambio) {
                Estudio.Cambio.SELECCION, Estudio.Cambio.ABIERTA -> reconstruir()
                // propio is true only while cambiar is inside estudio.cambiarElemento, so this
                // skip covers only notices delivered during that call.
                Estudio.Cambio.COMPOSICION -> if (!propio) reconstruir()
                else -> Unit
            }
        }

        // Builds the first form right away, so the panel has content before the first notice
        // arrives.
        reconstruir()
    }

    /** Cambia una propiedad sin que el panel se reconstruya. */
    private fun cambiar(elemento: Elemento, clave: String) {
        // The flag is cleared in finally, so a change that throws cannot leave the panel ignoring
        // composition notices from then on.
        propio = true
        try {
            estudio.cambiarElemento(elemento, clave)
        } finally {
            propio = false
        }
    }

    /**
     * Callbacks capture the element as it was when the form was built. Looking it up again by id
     * makes each edit apply to the latest version, so properties changed elsewhere since then are
     * not overwritten. An element that has been deleted yields null, and the edit is dropped.
     */
    private fun actual(id: String) = estudio.composicion.elemento(id)

    /** Vuelve a dibujar desde cero. */
    fun reconstruir() {
        // The form depends only on the size of the selection and, for one piece, on its concrete
        // type: zero pieces show the sheet, and two or more show the group tools.
        val seleccion = estudio.elementosSeleccionados
        val f = Ficha()
        // Records which ids the form currently describes.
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
                // Sections stack in a fixed order: the name first, then the controls for the type,
                // then the box style, and finally position and size.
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
                recuadro(f, e)
                posicion(f, e)
            }
        }

        // The old form is discarded whole. The new one goes in the NORTH slot, so it keeps its
        // preferred height instead of stretching to fill the viewport.
        contenedor.removeAll()
        contenedor.add(f.panel, BorderLayout.NORTH)
        // Swing does not lay out or redraw a container again by itself after removeAll and add, so
        // revalidate and repaint are called here.
        contenedor.revalidate()
        contenedor.repaint()
    }

    // --- La hoja cuando no hay nada elegido -------------------------------

    private fun hoja(f: Ficha) {
        val c = estudio.composicion

        f.titulo("Hoja de papel")
        // Page changes compare against the live page and skip selections that change nothing. They
        // go straight to cambiarPagina, without the propio flag.
        f.combo("Tamaño del papel", TamanoDePapel.entries, c.pagina.tamano, NombreDeTamano) {
            if (it != estudio.composicion.pagina.tamano)
                estudio.cambiarPagina(estudio.composicion.pagina.copy(tamano = it))
        }
        f.combo("Orientación", Orientacion.entries, c.pagina.orientacion, NombreDeOrientacion) {
            if (it != estudio.composicion.pagina.orientacion)
                estudio.cambiarPagina(estudio.composicion.pagina.copy(orientacion = it))
        }
        // The custom width and height fields exist only when the paper size is PERSONALIZADO at
        // the moment the form is built.
        if (c.pagina.tamano == TamanoDePapel.PERSONALIZADO) {
            // Index 0 is the width and 1 is the height. Only values from 50 to 5000 mm inclusive
            // are stored, so typing 40 or 6000 changes nothing.
            f.numeros(listOf("Ancho (mm)", "Alto (mm)"), listOf(c.pagina.anchoPersonalMm, c.pagina.altoPersonalMm), 0) { i, v ->
                if (!(v < 50.0 || v > 5000.0)) {
                    val p = estudio.composicion.pagina
                    estudio.cambiarPagina(if (i == 0) p.copy(anchoPersonalMm = v) else p.copy(altoPersonalMm = v))
                }
            }
        }

        f.titulo("Datos del mapa")
        f.nota("Rellenan las variables de los textos, como {{título}}, {{proyecto}} y {{autor}}. Se escriben una vez y salen en todas las piezas que las usan.")
        // A blank name is replaced with the translated placeholder title, so this field never
        // stores an empty name.
        f.texto("Nombre del mapa", c.nombre) {
            propio = true
            // The flag is raised by hand around estudio.cambiar, because cambiar only handles
            // single elements.
            estudio.cambiar(estudio.composicion.copy(nombre = it.ifBlank { Idiomas.t("Mapa sin título") }), "nombre")
            propio = false
        }
        // Each pair maps a variable key used in text placeholders to its field label. The key also
        // becomes part of the change key, for example "variable:autor".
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
                // Adding the pair replaces any existing value for that key. Clearing the field
                // stores an empty string rather than removing the key.
                estudio.cambiar(cc.copy(variables = cc.variables + (clave to it)), "variable:$clave")
                propio = false
            }
        }

        f.titulo("Exportación")
        // Format and resolution both replace the exportation settings under the same "exportacion"
        // change key.
        f.combo("Formato", FormatoDeExportacion.entries, c.exportacion.formato, NombreDeFormato) {
            propio = true
            val cc = estudio.composicion
            estudio.cambiar(cc.copy(exportacion = cc.exportacion.copy(formato = it)), "exportacion")
            propio = false
        }
        // A stored resolution outside this list, such as 200, is shown as 300. The composition
        // keeps 200 until another entry is picked.
        val resoluciones = listOf(96, 150, 300, 600)
        f.combo("Resolución", resoluciones,
            c.exportacion.dpi.takeIf { it in resoluciones } ?: 300, TextoPpp) {
            propio = true
            val cc = estudio.composicion
            estudio.cambiar(cc.copy(exportacion = cc.exportacion.copy(dpi = it)), "exportacion")
            propio = false
        }
    }

    // --- Varios elementos seleccionados -----------------------------------

    private fun varias(f: Ficha, n: Int) {
        // Group tools act through Estudio on its current selection. None of them pass ids, and
        // none of the buttons rebuild this form directly.
        f.nota(Idiomas.conValores("%s piezas elegidas.", n))

        f.titulo("Alinear")
        // Horizontal alignments go in the first row and vertical ones in the second; each pair is
        // a button label and its click action.
        f.botones(*arrayOf(
            "Izquierda" to { estudio.alinear(Estudio.Alineacion.IZQUIERDA) },
            "Centro" to { estudio.alinear(Estudio.Alineacion.CENTRO_H) },
            "Derecha" to { estudio.alinear(Estudio.Alineacion.DERECHA) },
        ))
        f.botones(*arrayOf(
            "Arriba" to { estudio.alinear(Estudio.Alineacion.ARRIBA) },
            "Medio" to { estudio.alinear(Estudio.Alineacion.CENTRO_V) },
            "Abajo" to { estudio.alinear(Estudio.Alineacion.ABAJO) },
        ))

        f.titulo("Distribuir")
        f.botones(*arrayOf(
            "En horizontal" to { estudio.distribuir(true) },
            "En vertical" to { estudio.distribuir(false) },
        ))

        f.titulo("Orden y bloqueo")
        f.botones(*arrayOf(
            "Traer al frente" to { estudio.ordenar(true) },
            "Enviar al fondo" to { estudio.ordenar(false) },
            "Bloquear" to { estudio.bloquear(true) },
            "Desbloquear" to { estudio.bloquear(false) },
        ))
    }

    /** Lo que tiene cualquier pieza: su nombre. */
    private fun comunes(f: Ficha, e: Elemento) {
        // Renames go through cambiar, so the header keeps showing the old name until the next
        // rebuild.
        f.texto("Nombre de la pieza", e.nombre) { v ->
            actual(e.id)?.let { cambiar(it.conBase(nombre = v), "nombre:${e.id}") }
        }
    }

    /** Dónde está, qué tamaño tiene y su estado, con botones para colocarla, duplicarla o eliminarla. */
    private fun posicion(f: Ficha, e: Elemento) {
        f.titulo("Posición y tamaño")
        // Each pair of fields reports the index of the edited one: 0 replaces x and 1 replaces y.
        // The other three box values are taken from the live element and passed to enCaja.
        f.numeros(
            listOf("X (mm)", "Y (mm)"), listOf(e.x, e.y),
        ) { i, v ->
            actual(e.id)?.let {
                cambiar(
                    if (i == 0) it.enCaja(v, it.y, it.ancho, it.alto)
                    else it.enCaja(it.x, v, it.ancho, it.alto),
                    "pos:${e.id}",
                )
            }
        }
        // Sizes below 0.5 mm are ignored, so an entry of 0.3 leaves the box unchanged, while 0.5
        // is accepted.
        f.numeros(
            listOf("Ancho (mm)", "Alto (mm)"), listOf(e.ancho, e.alto),
        ) { i, v ->
            if (v < .5) return@numeros
            actual(e.id)?.let {
                cambiar(
                    if (i == 0) it.enCaja(it.x, it.y, v, it.alto)
                    else it.enCaja(it.x, it.y, it.ancho, v),
                    "tam:${e.id}",
                )
            }
        }
        // Angles are normalised into the range 0 to 360. For -30, -30 % 360 is -30, adding 360
        // gives 330, and 330 % 360 stays 330. For 725 the result is 5.
        f.numero("Rotación (grados)", e.rotacion, 1) { v ->
            actual(e.id)?.let { cambiar(it.conBase(rotacion = ((v % 360) + 360) % 360), "rot:${e.id}") }
        }
        f.casilla(
            "Bloqueado", e.bloqueado,
            "Un elemento bloqueado no se mueve ni se borra por accidente",
        ) { v -> actual(e.id)?.let { cambiar(it.conBase(bloqueado = v), "blo:${e.id}") } }
        f.casilla("Visible", e.visible) { v ->
            actual(e.id)?.let { cambiar(it.conBase(visible = v), "vis:${e.id}") }
        }
        // Centring calls the horizontal and then the vertical alignment of Estudio. Both act on
        // the selection that Estudio holds.
        f.botones(
            "Centrar en la hoja" to {
                estudio.alinear(Estudio.Alineacion.CENTRO_H)
                estudio.alinear(Estudio.Alineacion.CENTRO_V)
            },
            "Al frente" to { estudio.ordenar(true) },
            "Al fondo" to { estudio.ordenar(false) },
        )
        // Duplicate and delete also act on the selection held by Estudio, not on e directly.
        f.botones("Duplicar" to { estudio.duplicar() }, "Eliminar" to { estudio.borrarSeleccion() })
    }

    /** Las propiedades de un marco de mapa. */
    private fun marco(f: Ficha, e: Elemento.MarcoDeMapa) {
        f.titulo("Mapa")

        // El sistema de coordenadas.
        val sistemas = SistemaDeMapa.todas()
        // The current code is resolved with SistemaDeMapa.de so it can be preselected, and each
        // system is shown by its description.
        f.combo(
            "Sistema de coordenadas",
            sistemas, SistemaDeMapa.de(e.sistema),
            { s: SistemaDeMapa -> s.descripcion }, false,
        ) { s ->
            val m = actual(e.id) as? Elemento.MarcoDeMapa ?: return@combo
            // Picking the system already in use does nothing, which also avoids a pointless
            // projection round trip.
            if (s.codigo == m.sistema) return@combo
            // El lugar se conserva: se pasa por longitud y latitud y se proyecta
            // de nuevo. El mapa se redibuja, los datos no.
            val geo = SistemaDeMapa.de(m.sistema).desproyectar(m.centroX, m.centroY)
            // The centre goes from the old projection to longitude and latitude and then into the
            // new one, so the same place stays in the middle. The scale is copied unchanged.
            val nuevo = s.proyectar(geo[0], geo[1])
            cambiar(
                m.copy(centroX = nuevo[0], centroY = nuevo[1], sistema = s.codigo),
                "sis:${e.id}",
            )
            acciones.informar(
                Idiomas.conValores("El mapa se dibuja ahora en %s. Los datos no cambian.", s.descripcion)
            )
        }

        // The list holds the selector's preset scales plus the current one, deduplicated so a
        // current scale that is also a preset is listed once. The combo is editable, so any typed
        // scale can be entered.
        val escalas = JComboBox(
            (Escalas.DEL_SELECTOR.map { Escalas.texto(it.toDouble()) } + Escalas.texto(e.escala)).distinct().toTypedArray()
        ).apply {
            isEditable = true
            selectedItem = Escalas.texto(e.escala)
            addActionListener {
                // Text that Escalas.leer cannot parse yields null and is ignored.
                val v = Escalas.leer(selectedItem?.toString().orEmpty()) ?: return@addActionListener
                val m = actual(e.id) as? Elemento.MarcoDeMapa ?: return@addActionListener
                // The 1e-6 tolerance skips events that select the value already stored again, so
                // no change is recorded for them.
                if (kotlin.math.abs(v - m.escala) > 1e-6) cambiar(m.copy(escala = v), "esc:${e.id}")
            }
        }
        f.componente(
            javax.swing.JPanel(java.awt.BorderLayout(0, 2)).apply {
                isOpaque = false
                add(Etiqueta("Escala"), java.awt.BorderLayout.NORTH); add(escalas, java.awt.BorderLayout.CENTER)
            }
        )
        // Escala redonda replaces the frame's scale with the rounded-up value from
        // Escalas.redondearHaciaArriba, converted back to Double.
        f.botones(
            "Ajustar a las capas" to { ajustarALasCapas(e.id) },
            "Escala redonda" to {
                (actual(e.id) as? Elemento.MarcoDeMapa)?.let {
                    cambiar(it.copy(escala = Escalas.redondearHaciaArriba(it.escala).toDouble()), "esc:${e.id}")
                }
            },
        )
        f.casilla("Conservar la escala al cambiar el tamaño", e.escalaFija) { v ->
            (actual(e.id) as? Elemento.MarcoDeMapa)?.let { cambiar(it.copy(escalaFija = v), "fija:${e.id}") }
        }
        cuadricula(f, e)

        // One checkbox per composition layer, shown only when there is at least one layer.
        val cl = estudio.composicion.capas
        if (cl.isNotEmpty()) {
            f.titulo("Capas en este marco")
            f.nota("Un marco secundario puede enseñar solo algunas capas.")
            for (cm in cl) {
                // Checked means the layer is not in the frame's hidden list: unchecking adds its
                // id, and checking again removes it. Layer names are shown untranslated.
                f.casilla(cm.nombre(), e.capasOcultas.contains(cm.capaId) == false, traducir = false) { v ->
                    val mm = actual(e.id) as? Elemento.MarcoDeMapa ?: return@casilla
                    cambiar(
                        mm.copy(
                            capasOcultas = if (v) mm.capasOcultas - cm.capaId else mm.capasOcultas + cm.capaId
                        ), "ocultas:${e.id}",
                    )
                }
            }
        }
    }

    private fun ajustarALasCapas(id: String) {
        // If the element is not a map frame, or no longer exists, the action ends here.
        val marco = actual(id) as? Elemento.MarcoDeMapa ?: return
        val sistema = SistemaDeMapa.de(marco.sistema)
        // Extensión conjunta, en el sistema del marco, de las capas que se ven y
        // que el marco no oculta.
        val caja = Envelope()
        // Only layers that the composition shows and this frame does not hide are counted, and
        // layers that Biblioteca cannot resolve are skipped. Each extent is taken in the frame's
        // own system, so the boxes can be merged.
        estudio.composicion.capas
            .filter { estudio.composicion.seVe(it) && it.capaId !in marco.capasOcultas }
            .mapNotNull { Biblioteca.capa(it.capaId) }
            .forEach { caja.expandToInclude(GeometriasEnCache.extensionEn(it, sistema)) }
        // With no contributing layers the envelope stays null, and the frame is left as it is.
        if (caja.isNull) return
        // Goes through estudio.cambiarElemento without cambiar, so the composition notice is not
        // suppressed and the form can show the new view.
        estudio.cambiarElemento(VistaDeMarco.encuadrar(marco, caja))
    }

    private fun cuadricula(ficha: Ficha, marco: Elemento.MarcoDeMapa) {
        // Sustituye la cuadrícula del marco por la que devuelve [nueva].
        fun cambiarC(clave: String, nueva: (ConfigDeCuadricula) -> ConfigDeCuadricula) {
            // Reads the frame again and replaces its grid with the transformed copy. Unlike
            // cambiar, this does not raise propio, so composition notices from grid edits are not
            // suppressed.
            val m = actual(marco.id) as? Elemento.MarcoDeMapa ?: return
            estudio.cambiarElemento(m.copy(cuadricula = nueva(m.cuadricula)), clave)
        }

        val config = marco.cuadricula
        ficha.titulo("Cuadrícula y coordenadas")
        ficha.casilla("Mostrar cuadrícula", config.activa) { v -> cambiarC("activa") { it.copy(activa = v) } }
        ficha.combo("Tipo", TipoDeCuadricula.entries, config.tipo, NombreDeTipoDeCuadricula) { t -> cambiarC("tipo") { it.copy(tipo = t) } }
        // An interval of 0 means it is chosen automatically. The unit is metres, or degrees for a
        // geographic grid, as the hint says.
        ficha.numero("Intervalo (0 = automático)", config.intervalo, 6,
            "En metros, o en grados si la cuadrícula es geográfica") { v -> cambiarC("int") { it.copy(intervalo = v) } }
        ficha.combo("Estilo", EstiloDeCuadricula.entries, config.estilo, NombreDeEstiloDeCuadricula) { s -> cambiarC("estilo") { it.copy(estilo = s) } }
        ficha.combo("Coordenadas", RotulosDeCuadricula.entries, config.rotulos, NombreDeRotulosDeCuadricula) { r -> cambiarC("rot") { it.copy(rotulos = r) } }
        ficha.combo("Formato", FormatoDeCoordenada.entries, config.formato, NombreFormatoCoordenada) { fo -> cambiarC("fmt") { it.copy(formato = fo) } }
        ficha.casilla("Rótulos de los lados girados", config.rotulosGirados) { v -> cambiarC("gir") { it.copy(rotulosGirados = v) } }
        ficha.casilla("Línea discontinua", config.rayada) { v -> cambiarC("ray") { it.copy(rayada = v) } }
        // A colour cleared to null is ignored, so this field cannot remove the grid colour.
        ficha.color("Color de la cuadrícula", config.color) { c -> if (c != null) cambiarC("col") { it.copy(color = c) } }
        ficha.numero("Grosor (mm)", config.grosorMm, 2) { v -> cambiarC("gro") { it.copy(grosorMm = v) } }
        // The slider runs from 5 to 100 percent, and the stored value is a fraction: 40 becomes
        // 0.4, and a stored 0.25 shows as 25.
        ficha.deslizador("Opacidad (%)", (config.opacidad * 100).toInt(), 5, 100) { v -> cambiarC("op") { it.copy(opacidad = v / 100.0) } }
        ficha.fuente("Letra de las coordenadas", config.fuente) { fu -> cambiarC("fu") { it.copy(fuente = fu) } }
        // The origin fields appear only for a custom grid, judged from the settings captured when
        // the form was built.
        if (config.tipo == TipoDeCuadricula.PERSONALIZADA) {
            ficha.numeros(listOf("Origen X", "Origen Y"), listOf(config.origenX, config.origenY), 2) { i, v ->
                cambiarC("ori") { if (i == 0) it.copy(origenX = v) else it.copy(origenY = v) }
            }
        }
    }

    // ---- texto --------------------------------------------------------

    /**
     * Controles de un [Elemento.Texto] sobre una [Ficha]. Cada cambio
     * llama a [cambiar] con una clave que lleva el id del elemento.
     */
    private fun texto(f: Ficha, e: Elemento.Texto) {
        f.titulo("Texto")
        f.botones(
            "Editar en la hoja" to { acciones.editarEnLaHoja(e.id) },
        )
        // f.area returns the editing component, which is kept so the variable menu can insert into
        // it.
        val texto = f.area("Texto (admite variables)", e.texto, filas = 4) {
            (actual(e.id) as? Elemento.Texto)?.let { nuevo ->
                cambiar(nuevo.copy(texto = it), "txt:${e.id}")
            }
        }
        // Each click builds a MenuDeVariables around that component and invokes it at once.
        f.botones("Insertar variable" to { MenuDeVariables(texto)() })
        // The preview resolves the variables once, when the form is built, and turns line breaks
        // into spaces so the text fits one note.
        f.nota(Idiomas.t("Se ve así:") + " ${estudio.resolver(e.texto).replace('\n', ' ')}")
        f.combo(
            "Uso del texto", TipoDeTexto.entries, e.tipo,
            { NombreDeTipoDeTexto(it) },
        ) { nuevo ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(tipo = nuevo), "tipo:${e.id}")
            }
        }
        f.fuente("Letra", e.fuente) { nueva ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(fuente = nueva), "fu:${e.id}")
            }
        }
        f.color("Color del texto", e.color) { color ->
            (actual(e.id) as? Elemento.Texto)?.let {
                // Clearing the colour falls back to Tema.TINTA instead of storing null.
                cambiar(it.copy(color = color ?: Tema.TINTA), "col:${e.id}")
            }
        }
        f.combo(
            "Alineación", AlineacionH.entries, e.alineacion,
            { TextoAlineacionH(it) },
        ) { nueva ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(alineacion = nueva), "al:${e.id}")
            }
        }
        f.combo(
            "Alineación vertical", AlineacionV.entries,
            e.alineacionVertical, { TextoAlineacionV(it) },
        ) { nueva ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(alineacionVertical = nueva), "av:${e.id}")
            }
        }
        // nulo = true lets this colour be cleared, and null is stored as it is.
        f.color(
            "Halo de las letras", e.halo, nulo = true,
        ) { color ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(halo = color), "halo:${e.id}")
            }
        }
        // Margins are clamped to 0 to 30 mm: 45 is stored as 30, and -2 as 0.
        f.numero("Margen (mm)", e.margenMm, 1) { mm ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(margenMm = mm.coerceIn(0.0, 30.0)), "mar:${e.id}")
            }
        }
        // Line spacing is a multiplier clamped to 0.8 to 3.0, so 5 becomes 3.0 and 0.5 becomes
        // 0.8.
        f.numero("Interlineado", e.interlineado, 2) { mult ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(interlineado = mult.coerceIn(0.8, 3.0)), "int:${e.id}")
            }
        }
        f.casilla("Todo en mayúsculas", e.mayusculas) { si ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(mayusculas = si), "may:${e.id}")
            }
        }
        f.casilla(
            "Reducir la letra si no cabe",
            e.ajustarLetra,
            "El texto nunca se corta: la letra baja lo justo, hasta la mitad",
        ) { si ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(ajustarLetra = si), "aju:${e.id}")
            }
        }
        f.casilla(
            "Quitar las líneas sin datos",
            e.soloLineasConDatos,
            "Una línea cuyas variables están vacías no se imprime",
        ) { si ->
            (actual(e.id) as? Elemento.Texto)?.let {
                cambiar(it.copy(soloLineasConDatos = si), "sld:${e.id}")
            }
        }
        // The height comes from DibujanteDePagina.altoNecesario for the live text. It is stored
        // through estudio.cambiarElemento, which does not raise the propio flag.
        f.botones(
            "Ajustar el alto al texto" to {
                (actual(e.id) as? Elemento.Texto)?.let { t ->
                    val alto = DibujanteDePagina.altoNecesario(estudio.composicion, t)
                    estudio.cambiarElemento(t.copy(alto = alto))
                }
            },
        )
    }

    // Builds the legend section: title, columns, fonts, symbol size, text colour and per-layer visibility.
    private fun leyenda(f: Ficha, e: Elemento.Leyenda) {
        f.titulo("Leyenda")
        f.texto("Título", e.titulo) { v ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(titulo = v), "tit:${e.id}") }
        }
        // Only 1 to 4 columns can be picked, and each is shown as a plain number.
        f.combo("Columnas", (1..4).toList(), e.columnas, { it.toString() }) { n ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(columnas = n), "col:${e.id}") }
        }
        f.fuente("Letra del título", e.fuenteTitulo) { fu ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(fuenteTitulo = fu), "ft:${e.id}") }
        }
        f.fuente("Letra de las capas", e.fuenteCapa) { fu ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(fuenteCapa = fu), "fc:${e.id}") }
        }
        f.fuente("Letra de las clases", e.fuenteElemento) { fu ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(fuenteElemento = fu), "fe:${e.id}") }
        }
        // Both symbol sizes are clamped to 1 to 40 mm: 0.5 becomes 1.0, and 60 becomes 40.
        f.numeros(
            listOf("Ancho del símbolo", "Alto del símbolo"),
            listOf(e.anchoSimboloMm, e.altoSimboloMm),
        ) { i, v ->
            (actual(e.id) as? Elemento.Leyenda)?.let {
                cambiar(
                    if (i == 0) it.copy(anchoSimboloMm = v.coerceIn(1.0, 40.0))
                    else it.copy(altoSimboloMm = v.coerceIn(1.0, 40.0)),
                    "sim:${e.id}",
                )
            }
        }
        // Clearing the legend text colour falls back to Tema.TINTA.
        f.color("Color del texto", e.color) { c ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(color = c ?: Tema.TINTA), "tin:${e.id}") }
        }
        f.casilla("Nombre de la capa encima de sus clases", e.nombresDeCapa) { v ->
            (actual(e.id) as? Elemento.Leyenda)?.let { cambiar(it.copy(nombresDeCapa = v), "ndc:${e.id}") }
        }
        // Width and height come together from Leyendas.tamanoNecesario and replace the legend's
        // size in one change.
        f.botones(
            "Ajustar al contenido" to {
                (actual(e.id) as? Elemento.Leyenda)?.let { l ->
                    val (w, h) = Leyendas.tamanoNecesario(estudio.composicion, l)
                    estudio.cambiarElemento(l.copy(ancho = w, alto = h))
                }
            },
        )

        // Only layers flagged enLeyenda get a checkbox. Checked means the id is not in the
        // legend's hidden list, and names are shown untranslated.
        val capas = estudio.composicion.capas.filter { it.enLeyenda }
        if (capas.isNotEmpty()) {
            f.titulo("Capas en la leyenda")
            capas.forEach { cm ->
                f.casilla(cm.nombre(), cm.capaId !in e.capasOcultas, "", false) { v ->
                    (actual(e.id) as? Elemento.Leyenda)?.let {
                        cambiar(
                            it.copy(capasOcultas = if (v) it.capasOcultas - cm.capaId else it.capasOcultas + cm.capaId),
                            "ocu:${e.id}",
                        )
                    }
                }
            }
            f.nota("El orden de la leyenda sigue al de la lista de capas; cámbialo ahí.")
        }
    }

    // Solo se ofrece la elección cuando la composición tiene más de un marco de mapa.
    private fun marcoAsociado(f: Ficha, actualId: String, alCambiar: (String) -> Unit) {
        // With one frame or none, no choice is shown, and marcoId stays as stored.
        val marcos = estudio.composicion.elementos.filterIsInstance<Elemento.MarcoDeMapa>()
        if (marcos.size > 1) {
            // If the stored id names no frame, the first frame is preselected, but nothing is
            // saved until the user picks one.
            val mapa = marcos.firstOrNull { it.id == actualId } ?: marcos.first()
            f.combo("Mapa al que se refiere", marcos, mapa, { it.id }, false, alCambiar = { m: Elemento.MarcoDeMapa -> alCambiar(m.id) })
        }
    }

    private fun barra(f: Ficha, e: Elemento.BarraDeEscala) {
        f.titulo("Barra de escala")
        // Style and unit names are shown with toString rather than through a table of display
        // names.
        f.combo(
            "Estilo",
            EstiloDeBarra.entries,
            e.estilo,
            { it.toString() },
            alCambiar = { s: EstiloDeBarra -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(estilo = s), "est:${e.id}") } },
        )
        f.combo(
            "Unidades",
            UnidadDeBarra.entries,
            e.unidad,
            { it.toString() },
            alCambiar = { u: UnidadDeBarra -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(unidad = u), "uni:${e.id}") } },
        )
        // The bar can have 1 to 8 segments.
        f.combo(
            "Segmentos",
            (1..8).toList(),
            e.segmentos,
            { it.toString() },
            alCambiar = { n: Int -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(segmentos = n), "seg:${e.id}") } },
        )
        // Negative lengths become 0, which the label defines as automatic.
        f.numero("Largo de cada segmento (0 = automático)", e.tramo, 3) {
            (actual(e.id) as? Elemento.BarraDeEscala)?.let { b -> cambiar(b.copy(tramo = it.coerceAtLeast(0.0)), "tra:${e.id}") }
        }
        f.fuente("Letra", e.fuente, alCambiar = { fu: FuenteMapa -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(fuente = fu), "fu:${e.id}") } })
        // Bar height is clamped to 0.3 to 20 mm, so 25 is stored as 20.
        f.numero("Alto de la barra (mm)", e.altoBarraMm, 1) {
            (actual(e.id) as? Elemento.BarraDeEscala)?.let { b -> cambiar(b.copy(altoBarraMm = it.coerceIn(0.3, 20.0)), "alt:${e.id}") }
        }
        f.color("Color", e.color, alCambiar = { c: Color? -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(color = c ?: Tema.TINTA), "col:${e.id}") } })
        marcoAsociado(f, e.marcoId) { id -> (actual(e.id) as? Elemento.BarraDeEscala)?.let { cambiar(it.copy(marcoId = id), "mar:${e.id}") } }
        f.nota("La barra se recalcula sola al cambiar la escala del mapa.")
    }

    private fun norte(f: Ficha, e: Elemento.Norte) {
        f.titulo("Norte")
        f.combo("Diseño", EstiloDeNorte.entries, e.estilo, NombreEstiloNorte) { estilo ->
            (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(estilo = estilo), "est:${e.id}") }
        }
        f.combo("Apunta al", ModoDeNorte.entries, e.modo, NombreModoNorte) { modo ->
            (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(modo = modo), "modo:${e.id}") }
        }
        // giroDelNorte returns the rotation and the meridian convergence for this arrow. The note
        // shows the convergence and the negated rotation, each passed through Ficha.formato with
        // 3.
        val (giro, conv) = DibujanteDePagina.giroDelNorte(estudio.composicion, e)
        f.nota(Idiomas.conValores("Convergencia de meridianos en el centro del mapa: %s°. El norte verdadero se gira %s° respecto a la cuadrícula.",
            Ficha.formato(conv, 3), Ficha.formato(-giro, 3)))
        f.color("Color", e.color) { c -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(color = c ?: Tema.TINTA), "col:${e.id}") } }
        // Clearing the light colour falls back to white, and clearing the main colour falls back
        // to Tema.TINTA.
        f.color("Color claro", e.colorClaro) { c -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(colorClaro = c ?: Color.WHITE), "cla:${e.id}") } }
        f.fuente("Letra", e.fuente) { fu: FuenteMapa -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(fuente = fu), "fu:${e.id}") } }
        marcoAsociado(f, e.marcoId) { id -> (actual(e.id) as? Elemento.Norte)?.let { cambiar(it.copy(marcoId = id), "mar:${e.id}") } }
    }

    private fun imagen(f: Ficha, e: Elemento.Imagen) {
        f.titulo("Imagen")
        // The note shows the file path, or a translated placeholder when the path is blank.
        f.nota(e.archivo.ifBlank { Idiomas.t("Sin archivo.") })
        f.botones("Elegir archivo" to {
            val ruta = acciones.elegirImagen(e.archivo)
            // A cancelled chooser returns null, and nothing changes. After a pick, the form is
            // rebuilt by hand: cambiar suppresses the automatic rebuild, so the path note would
            // otherwise keep the old file.
            if (ruta != null) (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(archivo = ruta), "arc:${e.id}"); reconstruir() }
        })
        f.casilla("Mantener la proporción", e.mantenerProporcion) { v -> (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(mantenerProporcion = v), "pro:${e.id}") } }
        f.casilla("Es el logo (se conserva en las plantillas)", e.esLogo) { v -> (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(esLogo = v), "logo:${e.id}") } }
        // The slider runs from 5 to 100 percent, and 80 is stored as 0.8.
        f.deslizador("Opacidad (%)", (e.opacidad * 100).toInt(), 5, 100) { v -> (actual(e.id) as? Elemento.Imagen)?.let { cambiar(it.copy(opacidad = v / 100.0), "op:${e.id}") } }
    }

    /** Mapa de ubicación: nivel, capa de referencia, indicador, colores y alrededores. */
    private fun ubicacion(f: Ficha, e: Elemento.MapaDeUbicacion) {
        f.titulo("Mapa de ubicación")
        f.combo(
            "Muestra el área dentro de",
            NivelDeUbicacion.entries,
            e.nivel,
            NombreNivelUbicacion,
        ) { n ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(nivel = n), "niv:${e.id}") }
        }
        // The reference layer picker exists only when the level is CAPA_PROPIA at the moment the
        // form is built.
        if (e.nivel == NivelDeUbicacion.CAPA_PROPIA) {
            // Solo las capas de polígonos sirven de capa de referencia.
            val posibles =
                Biblioteca.capas().filter { it.tipo.clase == Geometria.Clase.POLIGONO }
            // With no polygon layers in the library, a hint takes the place of the picker.
            if (posibles.isEmpty()) {
                f.nota(
                    "Importa primero una capa de polígonos (municipios, predios) " +
                        "a la biblioteca.",
                )
            } else {
                // A stored reference that is no longer among the polygon layers leaves the
                // selection null.
                val elegida = posibles.firstOrNull { it.id == e.capaReferencia }
                f.combo(
                    "Capa de referencia",
                    posibles,
                    elegida,
                    { "${it.nombre} · ${it.tipo.nombre}" },
                    false,
                ) { c ->
                    (actual(e.id) as? Elemento.MapaDeUbicacion)
                        ?.let { cambiar(it.copy(capaReferencia = c.id), "ref:${e.id}") }
                }
            }
        }
        f.combo(
            "Indicador",
            IndicadorDeUbicacion.entries,
            e.indicador,
            NombreIndicadorUbicacion,
        ) { i ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(indicador = i), "ind:${e.id}") }
        }
        // For the location map, clearing any colour keeps the current one rather than storing
        // null.
        f.color("Color del indicador", e.colorIndicador) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorIndicador = c ?: it.colorIndicador), "ci:${e.id}") }
        }
        f.color("Tierra", e.colorTierra) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorTierra = c ?: it.colorTierra), "ct:${e.id}") }
        }
        f.color("Vecinos", e.colorVecinos) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorVecinos = c ?: it.colorVecinos), "cv:${e.id}") }
        }
        f.color("Agua", e.colorAgua) { c ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(colorAgua = c ?: it.colorAgua), "ca:${e.id}") }
        }
        f.casilla("Nombres de los lugares", e.rotulos) { v ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(rotulos = v), "rot:${e.id}") }
        }
        // The surroundings slider spans 20 to 400 percent and is stored as a fraction: 150 becomes
        // 1.5.
        f.deslizador(
            "Alrededores (%)", (e.contexto * 100).toInt(), 20, 400,
        ) { v ->
            (actual(e.id) as? Elemento.MapaDeUbicacion)
                ?.let { cambiar(it.copy(contexto = v / 100.0), "ctx:${e.id}") }
        }
        f.nota(
            "Límites de países y departamentos: Natural Earth (dominio público). " +
                "Los municipios no vienen incluidos: usa una capa propia.",
        )
    }

    /** Cuadro: sus ajustes están en Fondo, borde y sombra. */
    private fun rectangulo(f: Ficha, e: Elemento.Rectangulo) {
        f.titulo("Cuadro")
        f.nota(
            "Su fondo, su borde, la sombra y el encabezado con su texto " +
                "están en Fondo, borde y sombra, aquí debajo.",
        )
    }

    /** Fondo, borde, sombra y encabezado del cuadro de un elemento. */
    private fun recuadro(f: Ficha, e: Elemento) {
        // Una línea es un trazo: el estilo de un cuadro no le aplica.
        if (e is Elemento.Linea) return
        // The current box style is read once to fill the fields; each edit reads it again from the
        // live element.
        val r = e.recuadro()

        // Aplica un cambio al recuadro del elemento tal como está ahora.
        fun cambiarR(clave: String, n: (Recuadro) -> Recuadro) {
            // Each box edit reads the element's box again, applies n to it, and writes it back
            // with conRecuadro under a key of the form caja:<field>:<id>.
            actual(e.id)?.let { a ->
                cambiar(a.conRecuadro(n(a.recuadro())), "caja:$clave:${e.id}")
            }
        }

        // The quick-style picker comes first, ahead of the individual fields whose values it
        // replaces.
        f.titulo("Fondo, borde y sombra")
        // Plantillas: estilos completos de cuadro, de un clic.
        f.componente(selectorDeCajas(e))
        // Passing true lets the background, gradient end and border colours be cleared to null.
        f.color("Fondo", r.fondo, true) { c ->
            cambiarR("fondo") { it.copy(fondo = c) }
        }
        f.color("Degradado hasta", r.fondo2, true) { c ->
            cambiarR("fondo2") { it.copy(fondo2 = c) }
        }
        f.combo("Dirección del degradado", DireccionDeDegradado.entries, r.direccion, NombreDireccionDegradado) { d ->
            cambiarR("dir") { it.copy(direccion = d) }
        }
        // Background opacity may go down to 0, unlike the other opacity sliders here, which stop
        // at 5.
        f.deslizador("Opacidad del fondo (%)", (r.opacidadFondo * 100).toInt(), 0, 100) { v ->
            cambiarR("opa") { it.copy(opacidadFondo = v / 100.0) }
        }
        f.color("Borde", r.borde, true) { c ->
            cambiarR("borde") { it.copy(borde = c) }
        }
        f.numero("Grosor del borde (mm)", r.grosorBordeMm, 2) { v ->
            cambiarR("gro") { it.copy(grosorBordeMm = v) }
        }
        f.combo("Estilo del borde", EstiloDeBorde.entries, r.estiloBorde, NombreEstiloBorde) { b ->
            cambiarR("est") { it.copy(estiloBorde = b) }
        }
        // Las esquinas redondeadas no se ofrecen para el marco de mapa ni el mapa de ubicación.
        if (e !is Elemento.MarcoDeMapa && e !is Elemento.MapaDeUbicacion) {
            // Radius is stored as typed, with no clamping, unlike the text margins.
            f.numero("Esquinas redondeadas (mm)", r.radioMm, 1) { v ->
                cambiarR("rad") { it.copy(radioMm = v) }
            }
        }
        f.casilla("Sombra", r.sombra, "Una sombra suave: el cuadro se despega de la hoja") { v ->
            cambiarR("som") { it.copy(sombra = v) }
        }
        f.titulo("Encabezado del cuadro")
        // An empty header text means no header band, as the hint says.
        f.texto("Texto del encabezado (admite variables)", r.encabezado,
            "Una banda de color arriba del cuadro con este texto. Vacío = sin encabezado") { v ->
            cambiarR("enc") { it.copy(encabezado = v) }
        }
        // Band colour and header text colour cannot be cleared: a null pick is ignored.
        f.color("Color de la banda", r.colorEncabezado) { c ->
            if (c != null) cambiarR("cen") { it.copy(colorEncabezado = c) }
        }
        f.color("Color del texto del encabezado", r.colorTextoEncabezado) { c ->
            if (c != null) cambiarR("cte") { it.copy(colorTextoEncabezado = c) }
        }
        f.fuente("Letra del encabezado", r.fuenteEncabezado) { fu: FuenteMapa ->
            cambiarR("fen") { it.copy(fuenteEncabezado = fu) }
        }
        f.combo("Alineación del encabezado", AlineacionH.entries, r.alineacionEncabezado, TextoAlineacionH) { a ->
            cambiarR("aen") { it.copy(alineacionEncabezado = a) }
        }
    }

    /**
     * Combo de estilos rápidos del cuadro; la primera opción es solo el rótulo.
     */
    private fun selectorDeCajas(e: Elemento): JComponent {
        // The picker lists a translated prompt string first, then every quick style. The prompt is
        // not a Rapida, so selecting it does nothing.
        val traducidos = CajasRapidas.TODAS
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
                    // Rapida entries are drawn by their translated name, and the prompt string,
                    // already translated, passes through unchanged.
                    val texto = if (value is CajasRapidas.Rapida) Idiomas.t(value.nombre) else value
                    return super.getListCellRendererComponent(list, texto, index, isSelected, cellHasFocus)
                }
            }
        }
        combo.addActionListener {
            // Only a real quick style continues. AccionesDeCuadro.aplicar applies it to e, and the
            // user is told which style was used.
            val r = combo.selectedItem as? CajasRapidas.Rapida ?: return@addActionListener
            AccionesDeCuadro.aplicar(estudio, e, r)
            acciones.informar(Idiomas.conValores("Cuadro con el estilo «%s».",
                Idiomas.t(r.nombre)))
            // The rebuild is deferred with invokeLater so it runs after this combo's own event
            // handling has finished, because reconstruir removes the combo from the panel.
            SwingUtilities.invokeLater { reconstruir() }
        }
        return combo
    }

    /**
     * Color y grosor de una línea.
     */
    private fun linea(f: Ficha, e: Elemento.Linea) {
        f.titulo("Línea")
        // Clearing the line colour falls back to Tema.TINTA.
        f.color("Color", e.color) { c ->
            (actual(e.id) as? Elemento.Linea)?.let {
                cambiar(it.copy(color = c ?: Tema.TINTA), "col:${e.id}")
            }
        }
        f.numero("Grosor (mm)", e.grosorMm, 2) { v ->
            (actual(e.id) as? Elemento.Linea)?.let {
                // Line width is clamped to 0.05 to 10 mm, so 0.01 is stored as 0.05.
                cambiar(it.copy(grosorMm = v.coerceIn(0.05, 10.0)), "gro:${e.id}")
            }
        }
    }

    private fun archivo(): JFileChooser = JFileChooser()

}
