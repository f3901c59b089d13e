/*
 * Shows, for each species in a loaded inventory, which volume equation is applied, and lets the
 * user replace it. `mostrar` stores the inventory and calls `refrescar`, which rebuilds the
 * species selector and then calls `pintarFicha` to rebuild the sheet from `datosDe`. Each button
 * from `acciones` ends in `aplicar`. `aplicar` writes the change through `Inventarios`, logs it,
 * runs the `alCambiar` callback and refreshes the panel, so the sheet always reflects the stored
 * state. `inventario` and the `recargando` flag are the state shared by these steps.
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
 * La ecuación que usa cada especie del inventario, para verla y cambiarla.
 *
 * Una especie sin ecuación elegida usa la predeterminada del programa, la misma
 * que en campo, y así se muestra en su ficha.
 */
class PanelEcuaciones(private val alCambiar: () -> Unit) : JPanel(BorderLayout())
{
    /**
     * Holds the species names from `Inventarios.especiesDe`; its current item decides which
     * species the sheet and every action work on.
     */
    private val selector = JComboBox<String>()
    /**
     * Shows the scientific name and tree count of the marked species, or a short status when there
     * is nothing to show.
     */
    private val resumenEspecie = Etiqueta(" ")
    /**
     * Emptied and refilled on every `pintarFicha` call.
     */
    private val ficha = JPanel(BorderLayout())

    /**
     * Null means nothing is loaded; the actions that need it then return without doing anything.
     */
    private var inventario: Inventarios.Inventario? = null
    /**
     * True only while `refrescar` clears and refills the selector, so the item events fired by
     * `removeAllItems` and `addItem` don't repaint a half-built list.
     */
    private var recargando = false

    init
    {
        background = Tema.PANEL
        ficha.background = Tema.PANEL

        selector.toolTipText = Idiomas.t("Especie del inventario cuya ecuación se está viendo")
        // Repaints only on user-driven changes; `refrescar` paints once itself after rebuilding.
        selector.addActionListener { if (!recargando) pintarFicha() }

        resumenEspecie.font = Tema.fuente(11.5f)
        resumenEspecie.foreground = Tema.TINTA_SUAVE

        val etiqueta = Etiqueta("ESPECIE")
        etiqueta.font = Tema.fuente(9.5f, true)
        etiqueta.foreground = Tema.TINTA_SUAVE

        val arriba = JPanel(BorderLayout(8, 0)).apply {
            background = Tema.PANEL
            border = BorderFactory.createCompoundBorder(
                Tema.separadorInferior(), Tema.margen(10, 12, 10, 12)
            )
            add(etiqueta, BorderLayout.WEST)
            add(selector, BorderLayout.CENTER)
            add(resumenEspecie, BorderLayout.SOUTH)
        }
        add(arriba, BorderLayout.NORTH)

        val scroll = JScrollPane(ficha)
        scroll.border = null
        add(scroll, BorderLayout.CENTER)
    }

    /** Botones para cambiar la ecuación de la especie marcada. */
    fun acciones(): List<JButton> = listOf(
        boton("Elegir del catálogo", "Elige la ecuación del catálogo para la especie de arriba")
        { elegirDelCatalogo() },
        boton("Escribir una fórmula", "Escribe tu propia ecuación, con su nombre y su fuente")
        { escribirla() },
        boton("Fijar la automática", "Congela la predeterminada para que no cambie más adelante")
        { fijarAutomatica() },
        boton("Volver a la automática", "Quita la elegida y vuelve a la predeterminada")
        { quitar() }
    )

    /**
     * Wraps each action so the button's click just runs the given function.
     */
    private fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
        Boton(texto).apply { toolTipText = ayuda; addActionListener { accion() } }

    /** Carga un inventario y lo deja listo para revisar sus ecuaciones. */
    fun mostrar(inv: Inventarios.Inventario?)
    {
        inventario = inv
        refrescar()
    }

    /**
     * Rebuilds the list but keeps the marked species when it is still present. Example: with Pino
     * marked and species [Cedro, Pino], Pino stays marked; with [Cedro] only, Cedro is marked.
     * With no species nothing is selected and the sheet shows the empty view.
     */
    fun refrescar()
    {
        // Read before `removeAllItems`, which would otherwise clear the selection we want to
        // restore.
        val marcada = especieMarcada()
        recargando = true
        selector.removeAllItems()
        val inv = inventario
        val especies = if (inv == null) emptyList() else Inventarios.especiesDe(inv)
        especies.forEach { selector.addItem(it) }
        when
        {
            // `contains` is an exact, case-sensitive match against the new names.
            marcada != null && especies.contains(marcada) -> selector.selectedItem = marcada
            especies.isNotEmpty() -> selector.selectedIndex = 0
        }
        recargando = false
        pintarFicha()
    }

    /**
     * Adds every count of every entry whose species matches, ignoring case, across all plots.
     * Example: plot A has an entry with counts [3, 2] and plot B one with [4], giving 9.
     */
    private fun arbolesDe(inv: Inventarios.Inventario, especie: String): Int =
        inv.parcelas.sumOf { p ->
            p.conteos.filter { it.especie.equals(especie, ignoreCase = true) }
                .sumOf { it.conteos.sum() }
        }

    /** Nombre corto de la ecuación de la especie: la elegida o la automática. */
    private fun nombreCorto(inv: Inventarios.Inventario, especie: String): String
    {
        // A stored equation for the species takes priority; otherwise the text names the species
        // the automatic equation resolved to.
        val elegida = Inventarios.ecuacionDe(inv, especie)
        if (elegida != null) return elegida.displayName
        return "Automática  ·  " + EcuacionAutomatica.describir(especie).especieResuelta
    }

    /**
     * A null or blank selection counts as no species, so the actions warn instead of acting.
     */
    private fun especieMarcada(): String? =
        selector.selectedItem?.toString()?.takeIf { it.isNotBlank() }

    private fun pintarFicha()
    {
        ficha.removeAll()
        val inv = inventario
        val especie = especieMarcada()

        // With no inventory the summary is cleared; with an inventory but no species it says there
        // are no counts yet.
        if (inv == null || especie == null)
        {
            resumenEspecie.text = if (inv == null) " " else "Este inventario todavía no tiene conteos."
            ficha.add(vacia(), BorderLayout.NORTH)
        }
        else
        {
            resumenEspecie.text = buildString {
                // The scientific name and its separator are added only when the catalog knows the
                // species.
                CommercialSpeciesCatalog.detailOf(especie)?.scientificName
                    ?.let { append(it).append("  ·  ") }
                append(arbolesDe(inv, especie)).append(" árboles contados")
            }
            // The two keys named here match row labels that `datosDe` adds in both of its
            // branches.
            ficha.add(Fichas.propiedades(datosDe(inv, especie), setOf("En uso", "Fórmula")),
                BorderLayout.NORTH)
        }
        // After `removeAll` and `add`, Swing needs the layout redone and the area redrawn to show
        // the new children.
        ficha.revalidate()
        ficha.repaint()
    }

    private fun vacia(): JPanel = JPanel(BorderLayout()).apply {
        background = Tema.PANEL
        border = Tema.margen(14, 14, 14, 14)
        add(
            Texto.parrafo(
                "Cuando el inventario tenga conteos, aquí se ve con que ecuación " +
                    "se calcula el volumen de cada especie.${System.lineSeparator()}${System.lineSeparator()}" +
                    "Si no eliges ninguna se aplica la predeterminada del programa, " +
                    "que es la misma que usa la aplicación de campo.",
                Tema.TINTA_SUAVE, 12f
            ),
            BorderLayout.CENTER
        )
    }

    /** Filas de la ficha de la especie: la ecuación en uso y de dónde sale. */
    private fun datosDe(inv: Inventarios.Inventario, especie: String): List<Pair<String, String>>
    {
        val cientifico = CommercialSpeciesCatalog.detailOf(especie)?.scientificName ?: ""
        val resuelta = SibEngine.resolverEspecieDetallada(especie)
        val automatica = EcuacionAutomatica.describir(especie)
        val elegida = Inventarios.ecuacionDe(inv, especie)

        // Two branches. A stored equation is described from its snapshot, and its optional rows
        // appear only when non-empty. Otherwise the automatic equation and how the species was
        // resolved are shown.
        return buildList {
            // --- La ecuación que se aplica hoy a esta especie --------------------
            if (elegida != null)
            {
                add("En uso" to elegida.displayName)
                add("Tipo" to when
                {
                    // `manual` is checked before the `auto_` prefix. An `auto_` id comes from
                    // freezing the default, and any other id is treated as a catalog entry.
                    elegida.equationId == "manual" ->
                        "Escrita a mano por el técnico"
                    elegida.equationId.startsWith("auto_") ->
                        "Predeterminada, fijada a propósito"
                    else -> "Del catálogo de ecuaciones"
                })
                add("Fórmula" to elegida.formula)
                if (elegida.variables.isNotEmpty())
                    add("Variables" to elegida.variables.joinToString(", "))
                if (elegida.parametrosLegibles.isNotBlank())
                    add("Parámetros" to elegida.parametrosLegibles)
                if (elegida.volumeType.isNotBlank())
                    add("Tipo de volumen" to elegida.volumeType)
                if (elegida.bark.isNotBlank())
                    add("Corteza" to elegida.bark)
                add("Fuente" to elegida.sourceTitle)
                if (elegida.warnings.isNotEmpty())
                    // All warnings go into a single row, one per line.
                    add("Avisos" to elegida.warnings.joinToString(System.lineSeparator()))
                add("Alcance" to "Se aplica a esta especie en todas las parcelas del inventario.")
            }
            else
            {
                // --- Sin ecuación elegida: qué se usa hoy ------------------------
                add("En uso" to automatica.nombreVisible)
                add("Tipo" to "Predeterminada del programa, la misma que en campo")
                add("Fórmula" to automatica.formula)
                add("Coeficientes" to automatica.parametros)
                add("Ecuación completa" to "V = " + EcuacionAutomatica.formulaEvaluableDe(especie))
                add("Grupo" to grupoDe(resuelta))
                add("Fuente" to "Tablas oficiales de volumen por especie")
                // Added only when resolving the species produced a warning.
                resuelta.advertencia?.let { add("Aviso" to it) }
                add("Como cambiarla" to "Del catálogo, escrita a mano, o fijala tal cual con Fijar la automática.")
            }
        }
    }

    /** De dónde sale la ecuación automática de la especie. */
    private fun grupoDe(r: SibEngine.EspecieResuelta): String = when (r.origen)
    {
        SibEngine.OrigenEcuacion.ESPECIE_PROPIA -> "Ecuación propia de la especie"
        SibEngine.OrigenEcuacion.GRUPO_CONIFERA -> "Conífera, con la ecuación del grupo"
        SibEngine.OrigenEcuacion.TAXONOMIA_CONIFERA -> "Conífera según el catálogo"
        SibEngine.OrigenEcuacion.TAXONOMIA_LATIFOLIADA -> "Latifoliada según el catálogo"
        SibEngine.OrigenEcuacion.NO_RECONOCIDA -> "Sin reconocer: latifoliada genérica de respaldo"
    }

    // --- Acciones ----------------------------------------------------------------

    /** Asigna la ecuación a la especie (null quita la anterior), lo anota y
     *  avisa del cambio. */
    private fun aplicar(especie: String, snap: EquationSnapshot?)
    {
        // Order matters. Store first, then log the id and formula (both null when removing), then
        // notify the owner, then refresh so the sheet reads the stored value.
        val inv = inventario ?: return
        Inventarios.asignarEcuacion(inv, especie, snap)
        AnotarDesdeLaVentana.ecuacionAsignada(inv, especie, snap?.equationId, snap?.formula)
        alCambiar()
        refrescar()
    }

    private fun elegirDelCatalogo()
    {
        val inv = inventario ?: return
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        // The current formula, or an empty string when none is stored, is passed so the dialog can
        // start from it.
        val actual = Inventarios.ecuacionDe(inv, especie)?.formula ?: ""
        // Returning null from the dialog, as on cancel, leaves the species untouched.
        val elegida = DialogoEcuaciones.elegir(this, actual, true)
            ?: return
        aplicar(especie, snapshotDe(elegida, especie))
    }

    private fun escribirla()
    {
        val inv = inventario ?: return
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        val actual = Inventarios.ecuacionDe(inv, especie)?.formula ?: ""
        // Same dialog as the catalog action but called without the third argument.
        val elegida = DialogoEcuaciones.elegir(this, actual)
            ?: return
        aplicar(especie, snapshotDe(elegida, especie))
    }

    /** La selección del diálogo como queda guardada para la especie. */
    private fun snapshotDe(elegida: EcuacionElegida, especie: String): EquationSnapshot =
        elegida.delCatalogo?.let {
            EquationSnapshot.de(
                it, listOfNotNull(it.limitations.takeIf { l -> l.isNotBlank() }), especieAplicada = especie
            )
        } ?: EquationSnapshot.manual(elegida.formula, elegida.nombre, elegida.fuente, especieAplicada = especie)

    private fun fijarAutomatica()
    {
        // The inventory isn't checked here; `aplicar` returns early when none is loaded.
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        aplicar(especie, EcuacionAutomatica.comoSnapshot(especie))
    }

    private fun quitar()
    {
        val especie = especieMarcada() ?: return avisa("Marca antes la especie.")
        // Passing null removes the stored equation, so the automatic one applies again.
        aplicar(especie, null)
    }

    /**
     * Returns `Unit`, which is why callers can write `return avisa(...)` as an early exit after
     * showing the message.
     */
    private fun avisa(texto: String) =
        JOptionPane.showMessageDialog(this, texto)

    private fun escapar(t: String) = t.replace("<", "&lt;").replace(">", "&gt;")
}
