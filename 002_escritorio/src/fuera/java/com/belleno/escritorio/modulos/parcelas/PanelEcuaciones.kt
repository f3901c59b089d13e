/*
 * Swing panel that shows which volume equation applies to each species of an inventory and lets
 * the user replace it for that species in every plot. mostrar stores the inventory and calls
 * refrescar, which rebuilds the species combo box and then calls pintarFicha to draw the property
 * sheet built by datosDe. Every action button ends in aplicar, which saves the snapshot per
 * species, logs it, runs the alCambiar callback and refreshes the panel. The recargando flag stops
 * the combo listener from repainting while the item list is being rebuilt.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoEcuaciones
import com.belleno.escritorio.ui.EcuacionElegida
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Fichas
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.EcuacionAutomatica
import com.talbetec.data.EquationSnapshot
import com.talbetec.data.SibEngine

import java.awt.BorderLayout

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * Muestra que ecuacion de volumen se aplica a cada especie del inventario.
 *
 * Si no se elige ninguna se usa la ecuacion automatica, la misma que usa la
 * aplicacion de campo. Se puede cambiar eligiendo del catalogo, escribiendo una
 * propia, o FIJAR la automatica para congelarla.
 *
 * Todo lo de esta pantalla manda sobre la especie de TODO el inventario: las
 * ecuaciones se guardan por especie (Inventarios.asignarEcuacion).
 */
class PanelEcuaciones(private val alCambiar: () -> Unit) : JPanel(BorderLayout()) {

    /**
     * The species selected here is the one that every action and the property sheet work on.
     */
    private val selector = JComboBox<String>()
    private val resumenEspecie = Etiqueta(" ")
    private val ficha = JPanel(BorderLayout())

    /**
     * Stays null until mostrar is called. Catalog and manual actions return without doing anything
     * while it is null, and so does aplicar.
     */
    private var inventario: Inventarios.Inventario? = null
    /**
     * Set to true only inside refrescar, so the events that removeAllItems and addItem fire on the
     * combo do not paint the sheet against a half-built list.
     */
    private var recargando = false

    init {
        background = Tema.PANEL
        ficha.background = Tema.PANEL
        selector.toolTipText = Idiomas.t("Especie del inventario cuya ecuación se está viendo")
        // Repaints only when the user changes the selection, not during a reload.
        selector.addActionListener { if (!recargando) pintarFicha() }
        resumenEspecie.font = Tema.fuente(11.5f)
        resumenEspecie.foreground = Tema.TINTA_SUAVE

        val el = Etiqueta("ESPECIE")
        el.font = Tema.fuente(9.5f, negrita = true)
        el.foreground = Tema.TINTA_SUAVE
        val arriba = JPanel(BorderLayout(8, 0)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(10, 12, 10, 12))
            add(el, BorderLayout.WEST); add(selector, BorderLayout.CENTER); add(resumenEspecie, BorderLayout.SOUTH)
        }
        add(arriba, BorderLayout.NORTH)
        add(JScrollPane(ficha).apply { border = null }, BorderLayout.CENTER)
    }

    /** Botones de accion de esta pantalla. */
    fun acciones(): List<JButton> = listOf(
        boton("Elegir del catalogo", "Elige la ecuacion del catalogo para la especie de arriba") { elegirDelCatalogo() },
        boton("Escribir una formula", "Escribe tu propia ecuacion, con su nombre y su fuente") { escribirla() },
        boton("Fijar la automatica", "Congela la predeterminada para que no cambie mas adelante") { fijarAutomatica() },
        boton("Volver a la automatica", "Quita la elegida y vuelve a la predeterminada") { quitar() }
    )

    /**
     * Wraps a button so each click runs the given lambda, and shows the help text as a tooltip.
     */
    private fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
        Boton(texto).apply { toolTipText = ayuda; addActionListener { accion() } }

    /**
     * Passing null empties the combo, and the sheet then shows the empty state with a blank
     * summary.
     */
    fun mostrar(inv: Inventarios.Inventario?) { inventario = inv; refrescar() }

    fun refrescar() {
        // Las ecuaciones pertenecen a la ESPECIE: la seccion se pinta por
        // especie.
        val marcada = especieMarcada()
        // The marked species is read before removeAllItems clears the selection. If the species is
        // still in the new list it is selected again; otherwise the first species is selected.
        // With an empty list nothing is selected and especieMarcada returns null.
        recargando = true
        selector.removeAllItems()
        val especies = inventario?.let(Inventarios::especiesDe) ?: emptyList()
        especies.forEach(selector::addItem)
        if (marcada != null && marcada in especies) selector.selectedItem = marcada
        else if (especies.isNotEmpty()) selector.selectedIndex = 0
        recargando = false
        pintarFicha()
    }

    /**
     * Adds up the count arrays of every conteos entry, in every plot, whose species matches
     * without regard to case. For example, entries [3, 2] and [1] give 6. The result is 0 when no
     * entry matches.
     */
    private fun arbolesDe(inv: Inventarios.Inventario, especie: String): Int =
        inv.parcelas.sumOf { p ->
            p.conteos.filter { it.especie.equals(especie, ignoreCase = true) }.sumOf { it.conteos.sum() }
        }

    /** Nombre corto de la ecuacion que se esta usando, para el resumen. */
    private fun nombreCorto(inv: Inventarios.Inventario, especie: String): String =
        Inventarios.ecuacionDe(inv, especie)?.displayName
            ?: "Automatica  ·  ${EcuacionAutomatica.describir(especie).especieResuelta}"

    /**
     * Returns null both when nothing is selected and when the text is blank. Every caller treats
     * null as no species marked.
     */
    private fun especieMarcada(): String? {
        val v = selector.selectedItem?.toString().orEmpty()
        return v.takeIf { it.isNotBlank() }
    }

    private fun pintarFicha() {
        ficha.removeAll()
        val inv = inventario
        val especie = especieMarcada()
        // There are two empty cases. With no inventory the summary is blank; with an inventory but
        // no species it says there are no counts yet. Both show the explanatory text from vacia.
        if (inv == null || especie == null) {
            resumenEspecie.text = if (inv == null) " "
            else "Este inventario todavia no tiene conteos."
            ficha.add(vacia(), BorderLayout.NORTH)
        } else {
            // The scientific name is added in front of the tree count only when the catalog knows
            // the species, as in "X · 12 arboles contados".
            val cientifico = CommercialSpeciesCatalog.detailOf(especie)?.scientificName
            resumenEspecie.text = (cientifico?.let { "$it  ·  " } ?: "") +
                "${arbolesDe(inv, especie)} arboles contados"
            ficha.add(Fichas.propiedades(
                datosDe(inv, especie), resaltadas = setOf("En uso", "Formula")
            ), BorderLayout.NORTH)
        }
        // Swing must lay out the panel again and repaint it after removeAll and add; otherwise the
        // old sheet stays on screen.
        ficha.revalidate(); ficha.repaint()
    }

    private fun vacia(): JPanel = JPanel(BorderLayout()).apply {
        background = Tema.PANEL
        border = Tema.margen(14, 14, 14, 14)
        add(Texto.parrafo(
            "Cuando el inventario tenga conteos, aqui se ve con que ecuacion se " +
                "calcula el volumen de cada especie." + System.lineSeparator() + System.lineSeparator() +
                "Si no eliges ninguna se aplica la predeterminada del programa, que " +
                "es la misma que usa la aplicacion de campo.",
            color = Tema.TINTA_SUAVE, tamano = 12.0f
        ), BorderLayout.CENTER)
    }

    /** Filas de la ficha de una especie, armadas en un solo lugar. */
    private fun datosDe(inv: Inventarios.Inventario, especie: String): List<Pair<String, String>> {
        val cientifico = CommercialSpeciesCatalog.detailOf(especie)?.scientificName.orEmpty()
        // The resolution result supplies the Grupo row and the optional Aviso row in the automatic
        // branch.
        val r = SibEngine.resolverEspecieDetallada(especie)
        val automatica = EcuacionAutomatica.describir(especie)
        // A null result means no equation was assigned to the species, so the automatic default is
        // described instead.
        val elegida = Inventarios.ecuacionDe(inv, especie)

        // The labels "En uso" and "Formula" must match the resaltadas set passed in pintarFicha,
        // or those rows lose their highlight.
        return buildList {
            if (elegida != null) {
                add("En uso" to elegida.displayName)
                // Distingue si es del CATALOGO, escrita A MANO por el tecnico o
                // una AUTOMATICA FIJADA.
                add("Tipo" to when {
                    // The exact id "manual" is checked first. Any other id starting with "auto_"
                    // counts as a default that was fixed; everything else is a catalog equation.
                    elegida.equationId == "manual" -> "Escrita a mano por el tecnico"
                    elegida.equationId.startsWith("auto_") -> "Predeterminada, fijada a proposito"
                    else -> "Del catalogo de ecuaciones"
                })
                add("Formula" to elegida.formula)
                // Optional rows are added only when they have content, so empty fields do not
                // leave blank lines in the sheet.
                if (elegida.variables.isNotEmpty()) add("Variables" to elegida.variables.joinToString(", "))
                // Los parametros van en forma legible.
                if (elegida.parametrosLegibles.isNotBlank()) add("Parametros" to elegida.parametrosLegibles)
                if (elegida.volumeType.isNotBlank()) add("Tipo de volumen" to elegida.volumeType)
                if (elegida.bark.isNotBlank()) add("Corteza" to elegida.bark)
                add("Fuente" to elegida.sourceTitle)
                // Each warning goes on its own line within a single row.
                if (elegida.warnings.isNotEmpty()) add("Avisos" to elegida.warnings.joinToString(System.lineSeparator()))
                // Manda sobre TODO el inventario: las ecuaciones son por especie.
                add("Alcance" to "Se aplica a esta especie en todas las parcelas del inventario.")
            } else {
                // La predeterminada, la misma que usa la aplicacion de campo.
                // Todo sale de EcuacionAutomatica, de un solo lugar.
                add("En uso" to automatica.nombreVisible)
                add("Tipo" to "Predeterminada del programa, la misma que en campo")
                add("Formula" to automatica.formula)
                add("Coeficientes" to automatica.parametros)
                // La ecuacion completa, en forma evaluable.
                add("Ecuacion completa" to "V = ${EcuacionAutomatica.formulaEvaluableDe(especie)}")
                add("Grupo" to grupoDe(r))
                add("Fuente" to "Tablas oficiales de volumen por especie")
                // The Aviso row appears only when species resolution reported a warning.
                if (r.advertencia != null) add("Aviso" to r.advertencia!!)
                add("Como cambiarla" to
                    "Del catalogo, escrita a mano, o fijala tal cual con Fijar la automatica.")
            }
        }
    }

    /**
     * The when is an expression with no else branch, so it must cover every origin value. A new
     * OrigenEcuacion value needs its own text here.
     */
    private fun grupoDe(r: SibEngine.EspecieResuelta) = when (r.origen) {
        SibEngine.OrigenEcuacion.ESPECIE_PROPIA -> "Ecuacion propia de la especie"
        SibEngine.OrigenEcuacion.GRUPO_CONIFERA -> "Conifera, con la ecuacion del grupo"
        SibEngine.OrigenEcuacion.TAXONOMIA_CONIFERA -> "Conifera segun el catalogo"
        SibEngine.OrigenEcuacion.TAXONOMIA_LATIFOLIADA -> "Latifoliada segun el catalogo"
        SibEngine.OrigenEcuacion.NO_RECONOCIDA -> "Sin reconocer: latifoliada generica de respaldo"
    }

    // ---------------- Acciones ----------------

    /** `snap` null = volver a la predeterminada del motor. */
    private fun aplicar(especie: String, snap: EquationSnapshot?) {
        // The steps run in this order: save, log the equation id and formula, notify the owner,
        // then refresh so the sheet is drawn from the saved state. A null snapshot logs null id
        // and formula.
        val inv = inventario ?: return
        Inventarios.asignarEcuacion(inv, especie, snap)
        AnotarDesdeLaVentana.ecuacionAsignada(inv, especie, snap?.equationId, snap?.formula)
        alCambiar(); refrescar()
    }

    private fun elegirDelCatalogo() {
        val inv = inventario ?: return
        // avisa shows the message and returns Unit, so the return ends the action without touching
        // anything.
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        // The current formula is handed to the dialog. It is an empty string when the species
        // still uses the automatic equation.
        val actual = Inventarios.ecuacionDe(inv, especie)?.formula.orEmpty()
        // A null result means the dialog was cancelled, and nothing is saved.
        val eleccion = DialogoEcuaciones.elegir(this, formulaActual = actual, soloCatalogo = true) ?: return
        aplicar(especie, snapshotDe(eleccion, especie))
    }

    private fun escribirla() {
        val inv = inventario ?: return
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        val actual = Inventarios.ecuacionDe(inv, especie)?.formula.orEmpty()
        // Same flow as the catalog choice, but the dialog is limited to entering a formula by
        // hand.
        val eleccion = DialogoEcuaciones.elegir(this, formulaActual = actual, soloCatalogo = false, soloManual = true) ?: return
        aplicar(especie, snapshotDe(eleccion, especie))
    }

    /**
     * A catalog equation becomes a snapshot whose only warning is its limitations text; blank
     * limitations give no warning. Without a catalog equation, the snapshot is built from the
     * typed formula, name and source.
     */
    private fun snapshotDe(elegida: EcuacionElegida, especie: String): EquationSnapshot =
        elegida.delCatalogo?.let { eq ->
            EquationSnapshot.de(
                equation = eq,
                warnings = listOfNotNull(eq.limitations.ifBlank { null }),
                speciesInput = especie
            )
        } ?: EquationSnapshot.manual(
            formula = elegida.formula, displayName = elegida.nombre, sourceTitle = elegida.fuente, speciesInput = especie
        )

    /**
     * There is no inventory check here; aplicar returns early when no inventory is loaded.
     */
    private fun fijarAutomatica() {
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        // Se FIJA la misma que se aplicaria sola, congelada para que no cambie
        // mas adelante.
        aplicar(especie, EcuacionAutomatica.comoSnapshot(especie))
    }

    /**
     * A null snapshot removes the assigned equation, so datosDe falls back to the automatic
     * branch.
     */
    private fun quitar() {
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        aplicar(especie, null)
    }

    /**
     * Shows a modal message over this panel.
     */
    private fun avisa(texto: String) =
        JOptionPane.showMessageDialog(this, texto)

    /**
     * Replaces angle brackets with HTML entities, so "a<b" becomes "a&lt;b". Ampersands are left
     * unchanged.
     */
    private fun escapar(t: String) = t.replace("<", "&lt;").replace(">", "&gt;")
}
