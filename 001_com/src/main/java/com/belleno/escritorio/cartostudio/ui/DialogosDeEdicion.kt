/*
 * Builds the layer-editing tools of the map studio. A popup menu or submenu lists each Operacion,
 * and choosing one calls abrir, which builds a Formulario with layer combos, spinners and
 * checkboxes suited to that operation. Once the user confirms with OK, the chosen layers go to
 * Geoprocesos inside correr, which runs the work through DialogosDeMapa.enSegundoPlano. When the
 * work finishes, correr saves the results to Biblioteca, assigns them to the active project and
 * rewrites the Estudio composition. Revisar is the exception: it only reports and stores nothing.
 * sustituir is public, so other code can swap one layer id for another across a whole composition.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.Geoprocesos
import com.belleno.escritorio.cartostudio.datos.OrigenDeCapa
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.DefaultListCellRenderer
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/**
 * Herramientas de edición de capas. Cada herramienta abre un diálogo con las capas de la
 * biblioteca, corre en segundo plano y, al volver, guarda la capa nueva y la pone en el mapa.
 */
object DialogosDeEdicion {

    /** Entrada vacía de los combos: "ninguna capa". */
    private val sinCapa = CapaCarto("", "", tipo = TipoDeCapa.MIXTA, origen = OrigenDeCapa.ARCHIVO)

    @Suppress("unused")
    private val relleno = BorderLayout()

    /**
     * Shows the popup at x, y relative to ancla. The optional automation entry is added only when
     * automatizar is given, and then it comes first, in bold, followed by a separator.
     */
    fun menu(
        ancla: Component, x: Int, y: Int, estudio: Estudio, capaId: String?,
        automatizar: (() -> Unit)? = null, informar: (String) -> Unit,
    ) {
        val m = JPopupMenu()
        if (automatizar != null) {
            m.add(JMenuItem(Idiomas.t("Automatizar con tu criterio")).apply {
                toolTipText = Idiomas.t(
                    "Escribe cómo quieres corregir las capas y CartoStudio lo hace solo"
                )
                icon = Iconos.herramienta("magia", 18)
                font = font.deriveFont(java.awt.Font.BOLD)
                addActionListener { automatizar() }
            })
            m.addSeparator()
        }
        // Separators go before the items at enum positions 2, 5 and 8. With the current order this
        // splits the menu into Revisar/Arreglar, the three two-layer operations,
        // Superposiciones/Huecos/Ajustar, and the four single-layer ones; reordering the enum
        // moves these breaks.
        Operacion.entries.forEachIndexed { i, h ->
            if (i == 2 || i == 5 || i == 8) m.addSeparator()
            m.add(JMenuItem(Idiomas.t(h.nombre)).apply {
                toolTipText = Idiomas.t(h.ayuda)
                icon = Iconos.herramienta(icono(h), 18)
                addActionListener { abrir(ancla, h, estudio, capaId, informar) }
            })
        }
        m.show(ancla, x, y)
    }

    /** Las mismas herramientas como submenú, para una capa concreta. */
    fun submenu(ancla: Component, estudio: Estudio, capaId: String, informar: (String) -> Unit): JMenu {
        // Unlike menu, these items carry no icons or separators, and capaId is always given, so
        // abrir preselects that layer.
        val menu = JMenu(Idiomas.t("Editar la capa"))
        menu.icon = Iconos.herramienta("tijera", 16)
        for (h in Operacion.entries) {
            menu.add(JMenuItem(Idiomas.t(h.nombre)).apply {
                toolTipText = Idiomas.t(h.ayuda)
                addActionListener { abrir(ancla, h, estudio, capaId, informar) }
            })
        }
        return menu
    }

    /**
     * Operations not listed here, namely Superposiciones, Huecos, Ajustar, Disolver, Simplificar
     * and Limpiar, fall back to the generic "capas" icon.
     */
    private fun icono(h: Operacion) = when (h) {
        Operacion.REVISAR -> "lupa"
        Operacion.ARREGLAR -> "magia"
        Operacion.RECORTAR, Operacion.BORRAR, Operacion.INTERSECTAR -> "tijera"
        Operacion.FRANJA -> "franja"
        else -> "capas"
    }

    /** Las del mapa primero y en su orden; después las de la biblioteca que se ven en el proyecto. */
    private fun capasOrdenadas(estudio: Estudio, soloPoligonos: Boolean = false): List<CapaCarto> {
        // Map entries whose id Biblioteca no longer knows are dropped by mapNotNull. The rest are
        // library layers not already in the map for which Proyectos.seVe is true. Raster layers
        // are removed from the combined list at the end.
        val enMapa = estudio.composicion.capas.mapNotNull { Biblioteca.capa(it.capaId) }
        val resto = Biblioteca.capas().filter { c ->
            enMapa.none { it.id == c.id } && Proyectos.seVe(Proyectos.ref("capa", c.id))
        }
        return (enMapa + resto)
            .filter { it.raster == null && (!soloPoligonos || tienePoligonos(it)) }
    }

    /**
     * A layer counts as polygonal if its declared type is, or if any single element's GeoJSON
     * parses to a polygon, so mixed layers qualify. Elements are parsed one by one until a polygon
     * is found.
     */
    private fun tienePoligonos(c: CapaCarto) = c.tipo.clase == Geometria.Clase.POLIGONO ||
        c.elementos.any { Geometria.claseDe(Geometria.deGeoJson(it.geometryJson)) == Geometria.Clase.POLIGONO }

    private fun combo(capas: List<CapaCarto>, elegida: String?) =
        JComboBox(capas.toTypedArray()).apply {
            // The renderer shows the layer name with its type icon; a value that is not a
            // CapaCarto is drawn with empty text and no icon.
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    l: JList<*>?, v: Any?, i: Int, s: Boolean, f: Boolean,
                ): Component {
                    val carto = v as? CapaCarto
                    return super.getListCellRendererComponent(l, carto?.nombre ?: "", i, s, f)
                        .also { carto?.let { c -> (it as DefaultListCellRenderer).icon = Iconos.deTipo(c.tipo) } }
                }
            }
            // indexOfFirst gives -1 when elegida is null or not in the list, and the combo then
            // keeps its default selection, the first item.
            capas.indexOfFirst { it.id == elegida }.let { if (it >= 0) selectedIndex = it }
            preferredSize = Dimension(320, preferredSize.height)
        }

    private fun numero(valor: Double, min: Double, max: Double, paso: Double) =
        JSpinner(SpinnerNumberModel(valor, min, max, paso)).apply {
            preferredSize = Dimension(110, preferredSize.height)
        }

    /**
     * True only when the user presses OK. Cancel or closing the dialog returns false, and every
     * caller then stops without running anything.
     */
    private fun preguntar(padre: Component, titulo: String, f: JComponent) =
        JOptionPane.showConfirmDialog(
            padre, f, Idiomas.t(titulo), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
        ) == JOptionPane.OK_OPTION

    /**
     * Builds a form whose fields depend on the operation group, waits for confirmation and reads
     * the controls. It then hands the work to correr, or, for Revisar, straight to the background
     * runner. capaId, when given, preselects that layer.
     */
    fun abrir(padre: Component, h: Operacion, estudio: Estudio, capaId: String?, informar: (String) -> Unit) {
        val todas = capasOrdenadas(estudio)
        val poligonos = capasOrdenadas(estudio, soloPoligonos = true)
        // Only the full list is checked here. When layers exist but none is polygonal, the
        // polygon-only combos come out empty, and the single- and two-layer branches then stop at
        // their `as? CapaCarto ?: return` reads.
        if (todas.isEmpty()) {
            JOptionPane.showMessageDialog(
                padre, Idiomas.t("No hay capas que editar."), Idiomas.t(h.nombre),
                JOptionPane.INFORMATION_MESSAGE,
            )
            return
        }
        val f = Formulario()
        f.nota(h.ayuda)
        // Ticked by default, so the result replaces the original in the map unless the user
        // unticks it.
        val enElMapa = JCheckBox(Idiomas.t("Poner el resultado en el mapa en lugar de la original"), true)

        when (h) {
            // Varias capas a la vez. Si hay una capa elegida, viene marcada solo esa; si no,
            // las de polígonos que están en el mapa.
            Operacion.REVISAR, Operacion.ARREGLAR, Operacion.HUECOS, Operacion.AJUSTAR,
            Operacion.SUPERPOSICIONES -> {
                // With capaId set, only that id is ticked, even if it isn't polygonal. Otherwise
                // the ticked ids are map layers that also appear in the polygon list: map [a, b,
                // c] with polygons {a, c} ticks {a, c}.
                val marcadas = capaId?.let { setOf(it) } ?: estudio.composicion.capas
                    .map { it.capaId }.filter { id -> poligonos.any { it.id == id } }.toSet()
                // Ajustar lists every non-raster layer; the other operations in this group list
                // only polygon layers.
                val lista = ListaDeCapas(if (h == Operacion.AJUSTAR) todas else poligonos, marcadas)
                f.completo(JScrollPane(lista).apply { preferredSize = Dimension(460, 180) })
                if (h == Operacion.SUPERPOSICIONES || h == Operacion.ARREGLAR) f.nota(
                    "Manda el orden del mapa: a cada capa se le quita lo que ya ocupan las que " +
                        "están más arriba."
                )
                // All four controls are built for every operation in this group, but only those
                // added with f.campo below are shown. Hidden ones keep their defaults, which are
                // still read after OK.
                val limite = combo(listOf(sinCapa) + poligonos, null)
                val tolerancia = numero(0.5, 0.01, 50.0, 0.1)
                val hueco = numero(500.0, 0.0, 1_000_000.0, 50.0)
                // The default reference is the first polygon layer other than capaId, so the layer
                // being edited is not preselected as its own reference.
                val referencia = combo(listOf(sinCapa) + poligonos,
                    (poligonos.firstOrNull { it.id != capaId }?.id))
                when (h) {
                    Operacion.REVISAR -> f.campo("Límite (opcional)", limite)
                    Operacion.ARREGLAR -> {
                        f.campo("Límite (opcional)", limite)
                        f.campo("Tolerancia (m)", tolerancia)
                        f.campo("Hueco máximo que se rellena (m²)", hueco)
                    }
                    Operacion.HUECOS -> {
                        f.campo("Límite (opcional)", limite)
                        f.campo("Hueco máximo que se rellena (m²)", hueco)
                    }
                    Operacion.AJUSTAR -> {
                        f.campo("Ajustar a", referencia)
                        f.campo("Tolerancia (m)", tolerancia)
                    }
                    else -> {}
                }
                // Revisar changes nothing, so the replace-the-original option is not offered.
                if (h != Operacion.REVISAR) f.completo(enElMapa)
                if (!preguntar(padre, h.nombre, f)) return
                // En el orden en que están en el mapa: “manda la de arriba” tiene que saberse cuál es.
                val orden = estudio.composicion.capas.map { it.capaId }
                // Ids not in the map get Int.MAX_VALUE and sort last, and sortedBy is stable, so
                // they keep the list's order among themselves. Example: map [c, a] with ticked [a,
                // b, c] gives [c, a, b].
                val elegidas = lista.elegidas().mapNotNull { Biblioteca.capa(it) }
                    .sortedBy { orden.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                // If nothing is ticked, the dialog ends without running anything or showing a
                // message.
                if (elegidas.isEmpty()) return
                // A selected item with a blank id counts as no limit, so lim is null unless a real
                // layer was picked.
                val lim = (limite.selectedItem as? CapaCarto)?.takeIf { it.id.isNotBlank() }
                val tol = (tolerancia.value as Number).toDouble()
                val maxHueco = (hueco.value as Number).toDouble()

                if (h == Operacion.REVISAR) {
                    // The report only appears in a message box; nothing is saved to the library or
                    // put in the map.
                    DialogosDeMapa.enSegundoPlano(padre, Idiomas.t(h.nombre), {
                        Geoprocesos.revisar(elegidas, lim)
                    }) { d ->
                        JOptionPane.showMessageDialog(
                            padre, (if (d.limpio) Idiomas.t("La topología está limpia: nada que arreglar.") + "\n\n" else "") +
                                d.lineas().joinToString("\n") { "•  $it" },
                            Idiomas.t(h.nombre), JOptionPane.INFORMATION_MESSAGE,
                        )
                    }
                    return
                }

                // La REFERENCIA de Ajustar no se corre: solo lo que se mueve.
                val ref = (referencia.selectedItem as? CapaCarto)?.takeIf { it.id.isNotBlank() }
                // For Ajustar with ticked [A, B, C] and reference B, B itself is skipped, A is
                // snapped against [B, C] and C against [B, A]. With no reference, each layer is
                // snapped only against the other ticked ones.
                correr(padre, h.nombre, estudio, informar, enElMapa.isSelected, trabajo = {
                    when (h) {
                        Operacion.ARREGLAR -> Geoprocesos.arreglarTopologia(elegidas, tol, maxHueco, lim)
                        Operacion.SUPERPOSICIONES -> Geoprocesos.quitarSuperposiciones(elegidas)
                        Operacion.HUECOS -> Geoprocesos.rellenarHuecos(elegidas, maxHueco, lim)
                        // Ajustar: cada una contra la referencia y contra las demás marcadas.
                        else -> elegidas.filter { it.id != ref?.id }.map { c ->
                            Geoprocesos.ajustar(
                                c, listOfNotNull(ref) + elegidas.filter { it.id != c.id && it.id != ref?.id }, tol,
                            )
                        }
                    }
                })
                return
            }
            // Dos capas: la que se edita y la otra.
            Operacion.RECORTAR, Operacion.BORRAR, Operacion.INTERSECTAR -> {
                val capa = combo(todas, capaId)
                // The second combo leaves out capaId, but when capaId is null every polygon layer
                // is offered. Both combos can then land on the same layer, a case stopped after
                // OK.
                val otra = combo(poligonos.filter { it.id != capaId },
                    (poligonos.firstOrNull { it.id != capaId })?.id)
                f.campo(when (h) {
                    Operacion.RECORTAR -> "Capa que se recorta"
                    Operacion.BORRAR -> "Capa de la que se borra"
                    else -> "Capa"
                }, capa)
                f.campo(when (h) {
                    Operacion.RECORTAR -> "Límite"
                    Operacion.BORRAR -> "Lo que se borra"
                    else -> "Con"
                }, otra)
                f.completo(enElMapa)
                if (!preguntar(padre, h.nombre, f)) return
                val a = capa.selectedItem as? CapaCarto ?: return
                val b = otra.selectedItem as? CapaCarto ?: return
                // Running a layer against itself ends the dialog silently.
                if (a.id == b.id) return
                correr(padre, h.nombre, estudio, informar, enElMapa.isSelected, trabajo = {
                    listOf(when (h) {
                        Operacion.RECORTAR -> Geoprocesos.recortar(a, b)
                        Operacion.BORRAR -> Geoprocesos.borrar(a, b)
                        else -> Geoprocesos.intersectar(a, b)
                    })
                })
            }
            // Una sola capa.
            Operacion.FRANJA, Operacion.DISOLVER, Operacion.SIMPLIFICAR, Operacion.LIMPIAR -> {
                // Disolver offers only polygon layers; Franja, Simplificar and Limpiar accept any
                // non-raster layer.
                val capa = combo(if (h == Operacion.DISOLVER) poligonos else todas, capaId)
                f.campo("Capa", capa)
                val campo = JComboBox<String>()
                // Simplificar starts at 1 m in 0.5 m steps; the others start at 30 m in 5 m steps.
                // All are bounded to 0.1–5000 m.
                val metros = numero(if (h == Operacion.SIMPLIFICAR) 1.0 else 30.0,
                    0.1, 5000.0, if (h == Operacion.SIMPLIFICAR) 0.5 else 5.0)
                val unir = JCheckBox(Idiomas.t("Unir las franjas que se tocan"), true)

                when (h) {
                    Operacion.FRANJA -> { f.campo("Distancia (m)", metros); f.completo(unir) }
                    Operacion.DISOLVER -> {
                        // El campo depende de la capa: se llena al cambiar y al abrir.
                        fun abrirCampos() {
                            campo.removeAllItems()
                            campo.addItem(Idiomas.t("(todo en uno)"))
                            (capa.selectedItem as? CapaCarto)?.let { CapaCarto.camposDeLaCapa(it.elementos) }
                                ?.forEach { campo.addItem(it) }
                        }
                        abrirCampos()
                        // Registered after the first fill, so the initial call runs once and each
                        // later selection change refills the combo.
                        capa.addActionListener { abrirCampos() }
                        f.campo("Campo", campo)
                    }
                    Operacion.SIMPLIFICAR -> f.campo("Tolerancia (m)", metros)
                    else -> {}
                }
                f.completo(enElMapa)
                if (!preguntar(padre, h.nombre, f)) return
                val c = capa.selectedItem as? CapaCarto ?: return
                val m = (metros.value as Number).toDouble()
                val porCampo = if (campo.selectedIndex > 0) campo.selectedItem as? String else null
                // La franja nunca reemplaza a la original: siempre se agrega aparte al mapa.
                val reemplazar = enElMapa.isSelected && h != Operacion.FRANJA

                // For Franja, reemplazar is false and agregarSiNoReemplaza is true, so correr
                // always puts the strip on top of the map and leaves the source layer where it
                // was.
                correr(padre, h.nombre, estudio, informar, reemplazar, agregarSiNoReemplaza = h == Operacion.FRANJA, trabajo = {
                    listOf(when (h) {
                        Operacion.DISOLVER -> Geoprocesos.disolver(c, porCampo)
                        Operacion.FRANJA -> Geoprocesos.franja(c, m, unir.isSelected)
                        Operacion.SIMPLIFICAR -> Geoprocesos.simplificar(c, m)
                        else -> Geoprocesos.limpiar(c)
                    })
                })
            }
        }
    }

    /**
     * Corre [trabajo] en segundo plano; al terminar guarda las capas nuevas en la biblioteca y en
     * el proyecto activo, y las pone en el mapa: en lugar de la original si [reemplazar], o
     * arriba del todo.
     */
    private fun correr(
        padre: Component, titulo: String, estudio: Estudio, informar: (String) -> Unit,
        reemplazar: Boolean, agregarSiNoReemplaza: Boolean = false,
        trabajo: () -> List<Geoprocesos.Resultado>,
    ) {
        // An empty result list ends here: nothing is saved, the map is unchanged and no message
        // appears.
        DialogosDeMapa.enSegundoPlano(padre, Idiomas.t(titulo), { _ -> trabajo() }) { resultados ->
            if (resultados.isEmpty()) return@enSegundoPlano
            // Results are stored in the library before the composition refers to them. With no
            // active project they are saved but not assigned.
            Biblioteca.guardarVarias(resultados.map { it.capa })
            Proyectos.activo()?.let { p ->
                Proyectos.asignarVarias(resultados.map { Proyectos.ref("capa", it.capa.id) }, p.id)
            }
            // c accumulates every result in turn, so later results see earlier substitutions and
            // insertions. Each layer added on top lands above the ones added before it.
            var c = estudio.composicion
            for (r in resultados) {
                val original = r.originalId.takeIf { it.isNotBlank() }
                // Trace with reemplazar true, the original not in the map and a composition with
                // elements: the first case fails, and the second fails because elementos is not
                // empty, so the new layer goes on top. With no elements, the map stays unchanged.
                c = when {
                    // La nueva entra en el lugar de la original.
                    reemplazar && original != null && c.capaEnMapa(original) != null ->
                        sustituir(c, original, r.capa.id)
                    // Sin agregar aparte, el mapa no cambia (salvo al reemplazar en una
                    // composición con elementos).
                    !agregarSiNoReemplaza && (!reemplazar || c.elementos.isEmpty()) -> c
                    // La nueva se pone arriba, con simbología y etiquetas propuestas.
                    else -> c.copy(capas = listOf(
                        CapaEnMapa(
                            r.capa.id,
                            simbologia = Simbologia.propuestaPara(r.capa, c.capas.size),
                            etiquetas = ComposicionAutomatica.etiquetasPropuestas(r.capa),
                        )
                    ) + c.capas)
                }
            }
            // Identity check: cambiar is called only when some branch built a new copy, so an
            // untouched map is not reported as changed.
            if (c !== estudio.composicion) estudio.cambiar(c)

            // The message box lists one line per new layer with its detail, while informar gets a
            // single line joining all details with a dot separator.
            val texto = resultados.joinToString("\n") { "•  ${it.capa.nombre}: ${it.detalle}" }
            informar("${Idiomas.t(titulo)}: ${resultados.joinToString(" · ") { it.detalle }}")
            JOptionPane.showMessageDialog(
                padre, Idiomas.t("Listo. Las capas originales siguen en la biblioteca.") + "\n\n$texto",
                Idiomas.t(titulo), JOptionPane.INFORMATION_MESSAGE,
            )
        }
    }

    /** Cambia el id de la capa en TODAS las referencias de la composición: el capa-en-mapa, los
     *  marcos y leyendas que la ocultan (`capasOcultas`) y el orden de cada leyenda. */
    fun sustituir(c: Composicion, vieja: String, nueva: String): Composicion {
        // Inside a set, the old id is removed and the new one added, so if the new id was already
        // present the set just shrinks: {a, b} with a→b gives {b}.
        fun cambia(s: Set<String>) = if (vieja in s) (s - vieja) + nueva else s
        // Frames and legends keep their position in the list and only their ids change; other
        // element types pass through unchanged.
        return c.copy(
            capas = c.capas.map { if (it.capaId == vieja) it.copy(capaId = nueva) else it },
            elementos = c.elementos.map { e -> when (e) {
                is Elemento.MarcoDeMapa -> e.copy(capasOcultas = cambia(e.capasOcultas))
                is Elemento.Leyenda -> e.copy(
                    capasOcultas = cambia(e.capasOcultas),
                    orden = e.orden.map { if (it == vieja) nueva else it },
                )
                else -> e
            } },
        )
    }

    /**
     * Lays out rows in a two-column GridBagLayout. fila is the next free row, so the order of
     * calls to campo, nota and completo is the order on screen.
     */
    private class Formulario : JPanel(GridBagLayout()) {
        private var fila = 0
        init {
            background = Tema.PANEL
            border = Tema.margen(6, 4, 6, 4)
        }
        /**
         * The label goes in column 0, anchored left, and the control in column 1, stretching
         * horizontally with the dialog.
         */
        fun campo(rotulo: String, c: JComponent) {
            add(Etiqueta(rotulo),
                GridBagConstraints().apply {
                    gridx = 0; gridy = fila; anchor = GridBagConstraints.WEST
                    insets = Insets(4, 0, 4, 10)
                })
            add(c, GridBagConstraints().apply {
                gridx = 1; gridy = fila; fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0; insets = Insets(4, 0, 4, 0)
            })
            fila++
        }
        /**
         * Notes span both columns and are translated here, so callers pass untranslated text; the
         * fixed width of 460 makes the paragraph wrap.
         */
        fun nota(texto: String) {
            add(Parrafo(Idiomas.t(texto)).apply {
                preferredSize = Dimension(460, preferredSize.height)
            }, GridBagConstraints().apply {
                gridx = 0; gridy = fila; gridwidth = 2; fill = GridBagConstraints.HORIZONTAL
                insets = Insets(2, 0, 8, 0)
            })
            fila++
        }
        /**
         * These are the only rows with vertical weight, so a list placed here takes any extra
         * height when the dialog grows.
         */
        fun completo(c: JComponent) {
            add(c, GridBagConstraints().apply {
                gridx = 0; gridy = fila; gridwidth = 2; fill = GridBagConstraints.BOTH
                weightx = 1.0; weighty = 1.0; insets = Insets(4, 0, 4, 0)
            })
            fila++
        }
    }

    /**
     * nombre and ayuda are untranslated keys, passed through Idiomas.t wherever shown. The
     * declaration order fixes the menu separators at indices 2, 5 and 8 and the order of the
     * submenu.
     */
    enum class Operacion(val nombre: String, val ayuda: String) {
        REVISAR("Revisar topología",
            "Cuenta superposiciones, huecos y geometrías inválidas sin cambiar nada."),
        ARREGLAR("Arreglar topología",
            "Ajusta bordes, quita superposiciones, rellena huecos pequeños y limpia: todo de un golpe."),
        RECORTAR("Recortar a un límite", "Deja solo lo que cae dentro de los polígonos de otra capa."),
        BORRAR("Borrar el espacio de otra capa", "Quita de la capa lo que ocupa otra: el rodal sin la protección."),
        INTERSECTAR("Intersectar con otra capa", "Las piezas que dos capas tienen en común, con los datos de las dos."),
        SUPERPOSICIONES("Quitar superposiciones", "Entre las capas elegidas y dentro de cada una; manda la que está más arriba."),
        HUECOS("Rellenar huecos", "Los huecos entre polígonos van al vecino con el que comparten más borde."),
        AJUSTAR("Ajustar bordes", "Mueve los vértices cercanos sobre el borde de otras capas para que coincidan."),
        DISOLVER("Disolver por un campo", "Une los polígonos que tienen el mismo valor en un campo."),
        FRANJA("Franja de protección", "Una franja de tantos metros alrededor: quebradas, caminos, nacimientos."),
        SIMPLIFICAR("Simplificar", "Menos vértices sin cambiar la forma."),
        LIMPIAR("Limpiar geometrías", "Arregla polígonos inválidos y quita astillas."),
    }
}
