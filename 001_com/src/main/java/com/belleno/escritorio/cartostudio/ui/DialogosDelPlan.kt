/*
 * Builds two Swing dialogs for a forest plan: one that creates a series of maps from the factory
 * plan templates, and one that edits the plan data repeated on every map. `serie` takes the
 * visible vector layers and groups them by site. It fills a checkbox list through `serieRellenar`,
 * which is rebuilt whenever the site changes. After OK it stores the typed data, may ask for a PDF
 * path, then builds and saves the maps in the background through `DialogosDeMapa.enSegundoPlano`.
 * `datosDelPlan` edits the composition's variables and offers deduced values as tooltips and
 * through a fill button; both dialogs write to `Biblioteca` and the active project.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CategoriaDePlantilla
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.DatosDeducidos
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.Plantilla
import com.belleno.escritorio.cartostudio.composicion.Plantillas
import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.io.File

import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField

/**
 * Los diálogos del plan: la serie de mapas de un plan y los datos que se
 * repiten en todos sus mapas.
 */
object DialogosDelPlan {

    /** Las capas vectoriales que se ven en el proyecto, dejando fuera las
     *  que ya no están vigentes (Automatizacion). */
    private fun capasDelTrabajo(): List<CapaCarto> = Automatizacion.vigentes(Biblioteca.capas()
        .filter { it.raster == null && Proyectos.seVe(Proyectos.ref("capa", it.id)) })

    /**
     * Walks the user from picking maps to saving them; nothing is stored if the dialog is
     * cancelled, no template is ticked, or there are no layers.
     */
    fun serie(padre: Component, estudio: Estudio, informar: (String) -> Unit, alTerminar: (List<Composicion>) -> Unit) {
        val todas = capasDelTrabajo()
        // The early return means the later steps always see at least one layer; they take the
        // first site group without checking.
        if (todas.isEmpty()) {
            JOptionPane.showMessageDialog(padre, Idiomas.t("Todavía no hay capas. Recíbelas del teléfono o importa un archivo desde la pestaña Biblioteca."), Idiomas.t("Serie del plan"), JOptionPane.INFORMATION_MESSAGE)
            return
        }
        // Only factory templates in the PLANES category are offered.
        val planes = Plantillas.DE_FABRICA.filter { it.categoria == CategoriaDePlantilla.PLANES }
        val panel = JPanel(BorderLayout(0, 8)).apply { background = Tema.PANEL }
        val proyecto = Proyectos.activo()
        // Las capas se agrupan por sitio; la serie se hace con uno solo,
        // el primero mientras no se elija otro.
        val sitios = ComposicionAutomatica.sitios(todas)
        // This is a var because the site combo replaces it; the background task reads it after OK,
        // so the series uses the site selected at that moment.
        var capas: List<CapaCarto> = sitios.first()
        val arriba = JPanel(BorderLayout(0, 6)).apply { isOpaque = false }
        val explicacion = (proyecto?.let { Idiomas.conValores("Proyecto «%s»: %s capa(s).", it.nombre, todas.size) })
            ?: Idiomas.conValores("Todas las capas de la biblioteca: %s.", todas.size)
        arriba.add(Parrafo("$explicacion ${Idiomas.t("Se marcan los mapas que tienen su capa. Cada uno sale con las capas de base (límites, red hídrica, caminos), colores cartográficos convencionales y los datos del plan.")}").apply { preferredSize = Dimension(560, 60) }, BorderLayout.NORTH)
        // The combo is always built, but it is only shown with more than one site; its indices
        // match `sitios` one to one.
        val comboSitio = JComboBox(sitios.map { ComposicionAutomatica.nombreDeSitio(it) }.toTypedArray())
        if (sitios.size > 1) {
            val fila = JPanel(BorderLayout(8, 0)).apply { isOpaque = false }
            fila.add(Etiqueta("Sitio"), BorderLayout.WEST)
            fila.add(comboSitio, BorderLayout.CENTER)
            fila.add(Parrafo(Idiomas.conValores("Las capas son de %s sitios distintos: elige con cuál se hace la serie.", sitios.size)), BorderLayout.SOUTH)
            arriba.add(fila, BorderLayout.CENTER)
        }
        panel.add(arriba, BorderLayout.NORTH)
        val lista = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Tema.PANEL }
        // A var for the same reason as `capas`: each site change rebuilds the list, and OK reads
        // the latest checkboxes.
        var casillas = serieRellenar(lista, planes, capas)
        comboSitio.addActionListener {
            // `coerceAtLeast(0)` turns an index of -1 (no selection) into the first site.
            capas = sitios[comboSitio.selectedIndex.coerceAtLeast(0)]
            casillas = serieRellenar(lista, planes, capas)
        }
        val pane = JScrollPane(lista).apply { preferredSize = Dimension(560, 300) }
        panel.add(pane, BorderLayout.CENTER)

        val datos = JPanel(GridLayout(0, 2, 8, 4)).apply { isOpaque = false }
        val guardados = Biblioteca.datosDelPlan()
        // With `+` on maps, later maps win on equal keys. The order is saved library data, then
        // `DatosDeducidos`, then `Variables.deducidas`, then project data without keys starting
        // with "__". If the library says sitio "A" and the project says "B", the field shows "B".
        // These are computed once from the first site's layers.
        val valoresPrevios = guardados + runCatching { DatosDeducidos.valores(capas) }.getOrElse { emptyMap() } +
            Variables.deducidas(capas) + (proyecto?.datos?.filterKeys { !it.startsWith("__") } ?: emptyMap())
        // Each pair adds a label and then a text field, so the two-column GridLayout puts them
        // side by side in one row.
        val campos = listOf(
            "sitio" to "Sitio", "propietario" to "Propietario",
            "autor" to "Mapa elaborado por", "registro_profesional" to "Registro profesional",
        ).map { (clave, etiqueta) ->
            datos.add(Etiqueta(etiqueta)); val caja = JTextField(valoresPrevios[clave] ?: "", 24).also { datos.add(it) }; clave to caja
        }
        val pdf = JCheckBox(Idiomas.t("Exportar además todos en un PDF de varias páginas"), true).apply { isOpaque = false }
        val sur = JPanel(BorderLayout(0, 6)).apply { isOpaque = false }
        sur.add(datos, BorderLayout.CENTER); sur.add(pdf, BorderLayout.SOUTH)
        panel.add(sur, BorderLayout.SOUTH)

        if (JOptionPane.showConfirmDialog(padre, panel, Idiomas.t("Serie del plan"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) return
        // Disabled checkboxes belong to templates with no layer, so they are left out even if
        // ticked.
        val elegidas = casillas.filter { (_, cb) -> cb.isSelected && cb.isEnabled }.map { it.first }
        if (elegidas.isEmpty()) return
        // Blank fields are dropped here, so only non-empty values reach the library and the
        // project.
        val variables = campos.associate { (clave, texto) -> clave to texto.text.trim() }.filterValues { it.isNotBlank() }
        Biblioteca.recordarDatosDelPlan(variables)
        proyecto?.let { Proyectos.cambiarDatos(it.id, variables) }
        // Si no se elige archivo, la serie se hace igual, sin PDF.
        val destinoPdf = if (pdf.isSelected) {
            JFileChooser().let {
                // The suggested name falls back from the typed site to the project name to
                // nothing, and is cleaned by `Exportador.limpio` before adding ".pdf".
                it.selectedFile = File("${Exportador.limpio(Idiomas.t("Mapas del plan") + " " + (variables["sitio"] ?: proyecto?.nombre ?: ""))}.pdf")
                // Cancelling the chooser gives null, so the maps are still made, just without the
                // PDF. A name such as "plan" becomes "plan.pdf", while "plan.PDF" is kept as is.
                if (it.showSaveDialog(padre) != JFileChooser.APPROVE_OPTION) null
                else it.selectedFile.let { f -> if (f.extension.lowercase() == "pdf") f else File("${f.path}.pdf") }
            }
        } else null

        // The first lambda does the work and reports progress through `avisar`; its returned list
        // goes to the second lambda.
        DialogosDeMapa.enSegundoPlano(padre, Idiomas.t("Serie del plan"), { avisar: (String) -> Unit ->
            val hechas = java.util.ArrayList<Composicion>()
            elegidas.forEachIndexed { idx, plantilla ->
                avisar(Idiomas.conValores("Mapa %s de %s: %s", idx + 1, elegidas.size, Idiomas.t(plantilla.nombre)))
                // Called with one template at a time so progress can be reported per map. A
                // template that yields nothing is skipped, so `hechas` can be shorter than
                // `elegidas`.
                ComposicionAutomatica.serie(capas, listOf(plantilla), variables).firstOrNull()?.let { compuesto ->
                    val guardada = Mapas.guardar(compuesto)
                    // Each saved map is linked to the active project as it is created.
                    Proyectos.alActivo(Proyectos.ref("mapa", guardada.id))
                    hechas += guardada
                }
            }
            if (destinoPdf != null) {
                avisar(Idiomas.t("Exportando el PDF"))
                // Every map created in this run becomes one page of the same PDF, in the order it
                // was made.
                Exportador.exportarHojas(hechas.map { Exportador.Hoja(it) }, destinoPdf, FormatoDeExportacion.PDF, 300)
            }
            hechas
        }, { hechas: List<Composicion> ->
            informar(Idiomas.conValores("Serie del plan: %s mapa(s) creados.", hechas.size))
            alTerminar(hechas)
            JOptionPane.showMessageDialog(padre, Idiomas.conValores("Se crearon %s mapa(s). Están en «Mapas»; se abre el primero.", hechas.size) +
                (destinoPdf?.let { "\n${Idiomas.conValores("PDF: %s", it.absolutePath)}" } ?: ""), Idiomas.t("Serie del plan"), JOptionPane.INFORMATION_MESSAGE)
        })
    }

    /** Pide una vez lo que se repite en todos los mapas (sitio, propietario,
     *  municipio, áreas, inscripción, autor…) y lo guarda en la composición,
     *  en la biblioteca y en el proyecto activo. La ayuda de cada campo dice
     *  qué se pondría si se deja vacío. */
    fun datosDelPlan(padre: Component, estudio: Estudio, informar: (String) -> Unit) {
        // `c` is the composition when the dialog opens; the result is applied as a copy of it.
        val c = estudio.composicion
        val campos = listOf(
            "sitio" to "Sitio", "tipo_de_plan" to "Tipo de plan",
            "sigla_plan" to "Siglas del plan",
            "propietario" to "Propietario", "municipio" to "Municipio", "departamento" to "Departamento",
            "area_manejo" to "Área de manejo", "area_anual" to "Área de corta anual",
            "registro" to "Inscripción en el registro de la propiedad", "hoja_cartografica" to "Hoja cartográfica",
            "autor" to "Mapa elaborado por", "registro_profesional" to "Registro profesional",
            "anio" to "Año del plan",
            "fuente" to "Fuente de los datos",
        )
        val panel = JPanel(GridLayout(0, 2, 8, 5)).apply { background = Tema.PANEL }
        val cajas = campos.map { (clave, etiqueta) ->
            panel.add(Etiqueta(etiqueta))
            // The field starts from the composition's own variable for this key.
            val caja = JTextField(c.variables[clave] ?: "", 28)
            // For an empty field, the tooltip previews what `Variables.valor` would put there. It
            // is omitted when that value is blank or still an unresolved "{{" placeholder.
            if (caja.text.isBlank()) Variables.valor(clave, c)
                ?.takeIf { it.isNotBlank() && !it.startsWith("{{") }
                ?.let { caja.toolTipText = Idiomas.conValores("Si se deja vacío: %s", it) }
            panel.add(caja)
            clave to caja
        }
        // Lo deducido no se escribe solo: se propone en la ayuda, con su
        // origen, y se acepta con el botón. Lo ya escrito no se pisa.
        val capasDelMapa = c.capas.mapNotNull { Biblioteca.capa(it.capaId) }
        // A failing `DatosDeducidos.de` counts as no data. Values from `Variables.deducidas` get a
        // generic origin text. `associateBy` keeps the last entry per key, so those values win
        // over `DatosDeducidos` for the same key.
        val deducidos = (runCatching { DatosDeducidos.de(capasDelMapa) }.getOrElse { emptyList() } +
            Variables.deducidas(capasDelMapa)
                .map { (clave, valor) -> DatosDeducidos.Dato(clave, valor, Idiomas.t("de los campos de las capas")) })
            .associateBy { it.clave }
        // For a still-empty field, this tooltip replaces the preview set above with the deduced
        // value and where it comes from.
        cajas.forEach { (clave, caja) ->
            deducidos[clave]?.let { dato -> if (caja.text.isBlank()) caja.toolTipText = Idiomas.conValores("Se puede rellenar %s: %s", dato.deDonde, dato.valor) }
        }
        val rellenar = Boton("Rellenar lo que falta", "Pone en los campos vacíos lo que se sabe de la carpeta del plan, del lugar y de los campos de las capas").apply {
            // The button starts enabled only if at least one empty field has a deduced value to
            // offer.
            isEnabled = cajas.any { (clave, caja) -> caja.text.isBlank() && deducidos.containsKey(clave) }
            addActionListener {
                cajas.forEach { (clave, caja) ->
                    if (caja.text.isBlank()) deducidos[clave]?.let {
                        caja.text = it.valor; caja.toolTipText = Idiomas.conValores("Rellenado %s", it.deDonde)
                    }
                }
                // After one use the button turns off, because every fillable field is now filled.
                isEnabled = false
            }
        }
        val todo = JPanel(BorderLayout(0, 8)).apply { isOpaque = false }
        todo.add(Parrafo(Idiomas.t("Se escriben una vez: salen solos en el título, el recuadro de datos y todos los mapas nuevos del proyecto. Lo que se deja vacío lo calcula el programa si puede (las áreas). Las siglas del plan solo salen si las escribes.")).apply { preferredSize = Dimension(520, 50) }, BorderLayout.NORTH)
        todo.add(panel, BorderLayout.CENTER)
        todo.add(JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(rellenar) }, BorderLayout.SOUTH)
        if (JOptionPane.showConfirmDialog(padre, todo, Idiomas.t("Datos del plan"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            != JOptionPane.OK_OPTION) return
        // Unlike `serie`, blank fields are kept as empty strings, so clearing a field sets that
        // variable to "" in the composition.
        val nuevos = cajas.associate { (clave, caja) -> clave to caja.text.trim() }
        // `+` keeps the composition's other variables and overwrites only these keys.
        estudio.cambiar(c.copy(variables = c.variables + nuevos), "datos-del-plan")
        Biblioteca.recordarDatosDelPlan(nuevos)
        // The library gets every field, but the project only gets keys listed in
        // `Biblioteca.DATOS_DEL_PLAN`.
        Proyectos.activo()?.let { Proyectos.cambiarDatos(it.id, nuevos.filterKeys { k -> k in Biblioteca.DATOS_DEL_PLAN }) }
        informar(Idiomas.t("Datos del plan guardados."))
    }

    /** Llena la lista de mapas del plan para las capas dadas: los que no
     *  tienen capa se ven desactivados, con el motivo en su texto. */
    private fun serieRellenar(lista: JPanel, planes: List<Plantilla>, capas: List<CapaCarto>): List<Pair<Plantilla, JCheckBox>> {
        // Clears the previous site's headers and checkboxes before rebuilding.
        lista.removeAll()
        var grupoAnterior = ""
        val casillas = planes.map { plan ->
            // Los mapas se agrupan por el prefijo de su id.
            val grupo = when {
                plan.id.startsWith("manejo_") -> "Del área de manejo"
                plan.id.startsWith("anual_") -> "Del área de corta anual"
                else -> "Otros"
            }
            // A header is added only when the group differs from the previous template's, so it
            // relies on same-group templates being next to each other in `planes`.
            if (grupo != grupoAnterior) {
                grupoAnterior = grupo
                // The first component in the list gets no top margin; later headers get 8 to
                // separate groups.
                lista.add(Etiqueta(grupo).apply { font = Tema.fuente(12f, true); border = Tema.margen(if (lista.componentCount == 0) 0 else 8, 0, 2, 0); alignmentX = Component.LEFT_ALIGNMENT })
            }
            val capaIds = ComposicionAutomatica.capasParaLaPlantilla(plan, capas)
            // Layer names are listed only for templates with requirements, and base layers are
            // left out of that text.
            val capasDelPlan = if (plan.requiere.isEmpty()) "" else capas.filter { it.id in capaIds && !ComposicionAutomatica.esDeBase(it) }.joinToString(", ") { it.nombre }
            val texto = Idiomas.t(plan.nombre) + when {
                capaIds.isEmpty() -> "  —  ${Idiomas.t("no hay capa para este mapa")}"
                capasDelPlan.isNotBlank() -> "  —  $capasDelPlan"
                else -> ""
            }
            // A checkbox starts ticked only if it has layers and either the template requires
            // something or it is "manejo_ubicacion_general". Other templates without requirements
            // start unticked.
            val casilla = JCheckBox(texto, capaIds.isNotEmpty() && (plan.requiere.isNotEmpty() || plan.id == "manejo_ubicacion_general")).apply {
                isEnabled = capaIds.isNotEmpty(); isOpaque = false
                toolTipText = Idiomas.t(plan.descripcion)
                alignmentX = Component.LEFT_ALIGNMENT
                lista.add(this)
            }
            plan to casilla
        }
        // Needed because the list can be rebuilt while already on screen, when the site changes.
        lista.revalidate(); lista.repaint()
        return casillas
    }

    @Suppress("unused")
    private val fila = FlowLayout()
}
