/*
 * Opens a tool window for editing the trees measured in one stand as a table, and returns the
 * edited list, or null when the window closes without saving. Each table row is paired, by index,
 * with the CensoArbol it came from in the parallel list origen, so fields the table does not show
 * survive a save. Every action that adds, removes or reorders rows must keep origen the same
 * length and order as the model. A model listener recomputes the summary text under the table on
 * every change. The accept callback turns filled rows into CensoArbol copies and asks before
 * dropping rows that lack species or diameter.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoArbol
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoEspecies
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.EditorEspecieEnTabla
import com.belleno.escritorio.ui.ModeloPorBloques
import com.belleno.escritorio.ui.TablaExcel
import com.belleno.escritorio.ui.TablaHoja
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.ListSelectionModel

import kotlin.math.pow

/**
 * Arboles medidos de UN rodal.
 */
object VentanaArbolesCenso {

    /**
     * Model column indexes; they must follow the order of the seven headers passed to the model
     * below.
     */
    private const val NUMERO = 0
    private const val ESPECIE = 1
    private const val DAP = 2
    private const val ALTURA = 3
    private const val CLASE = 4
    private const val DEFECTO = 5
    private const val NOTAS = 6

    /**
     * Devuelve los arboles del rodal o null si se cerro sin guardar.
     *
     * @param idRodal        Id estable del rodal: la relacion con el rodal vive
     *                       en este campo, no en el nombre visible.
     * @param areaHa         Para el resumen: area basal y densidad/ha.
     * @param defectoGeneralPct Defecto general del inventario; solo se muestra en
     *                       el resumen de los arboles sin defecto propio.
     */
    fun abrir(
        padre: Component?,
        nombreRodal: String,
        idRodal: String,
        areaHa: Double,
        defectoGeneralPct: Double,
        arboles: List<CensoArbol>,
    ): List<CensoArbol>? {
        // Starts with zero rows and makes every cell editable, including the tree number.
        val modelo = object : ModeloPorBloques(
            arrayOf<Any>("N", "Especie", "DAP (cm)", "Altura (m)", "Clase", "Defecto (%)", "Observacion"), 0,
        ) {
            override fun isCellEditable(fila: Int, columna: Int): Boolean = true
        }

        // Cada fila guarda, a un lado, el CensoArbol de donde vino: el id y los
        // campos que esta tabla no muestra se conservan al guardar.
        val origen = mutableListOf<CensoArbol?>()
        // Trees load in ascending numero order, and origen receives the same tree at the same
        // index.
        for (a in arboles.sortedBy { it.numero }) {
            modelo.addRow(
                arrayOf<Any?>(
                    a.numero, a.especie, a.dapCm, a.alturaM,
                    a.clase, a.defectoPct, a.observacion,
                )
            )
            origen.add(a)
        }
        // Algunas filas vacias de mas.
        repeat(8) {
            // Spare blank rows get a null origin, so if they are filled they are saved as new
            // trees.
            modelo.addRow(filaVacia())
            origen.add(null)
        }

        // With no row sorter, view order equals model order, which Renumerar and the origen
        // indexes rely on.
        val tabla = TablaHoja(modelo).apply {
            Tema.tabla(this)
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
            rowHeight = 28
            autoCreateRowSorter = false
            autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
        }
        tabla.columnModel.getColumn(ESPECIE).cellEditor = EditorEspecieEnTabla()
        // Rows the spreadsheet helper may add are not mirrored in origen, so each action below
        // calls sincronizarOrigen before it relies on row indexes.
        TablaExcel.instalar(tabla) { filaVacia() }
        Tema.ajustarColumnas(tabla, 260, 70)

        val resumen = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f).apply {
            border = Tema.margen(8, 2, 2, 2)
        }
        modelo.addTableModelListener { revisar(modelo, resumen, areaHa, defectoGeneralPct) }
        // Initial call, so the summary is filled before the first edit fires the listener.
        revisar(modelo, resumen, areaHa, defectoGeneralPct)

        // Tabla arriba, resumen abajo.
        val cuerpo = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 16, 10, 16)
        }
        cuerpo.add(JScrollPane(tabla).apply { border = BorderFactory.createLineBorder(Tema.LINEA) }, BorderLayout.CENTER)
        cuerpo.add(resumen, BorderLayout.SOUTH)

        val acciones = listOf(
            boton("Anadir fila", "Anade una fila vacia al final") {
                // Stopping an active edit first commits the typed value to the model before rows
                // are read or changed.
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                modelo.addRow(filaVacia())
                sincronizarOrigen(origen, modelo)
            },
            boton("Quitar fila", "Borra solo las filas marcadas") {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                // Rows are removed in descending order so each removal does not shift the rows
                // still to be removed: with rows 2 and 5 selected, 5 goes first, then 2.
                val filas = tabla.selectedRows.map { tabla.convertRowIndexToModel(it) }.sortedDescending()
                if (filas.isEmpty()) {
                    JOptionPane.showMessageDialog(cuerpo, Idiomas.t("Marca antes la fila que quieras borrar."))
                    return@boton
                }
                // Origen must be exactly as long as the model so that removeAt(f) drops the entry
                // paired with the removed row.
                sincronizarOrigen(origen, modelo)
                for (f in filas) {
                    modelo.removeRow(f)
                    origen.removeAt(f)
                }
                revisar(modelo, resumen, areaHa, defectoGeneralPct)
            },
            boton("Catalogo de especies", "Busca una especie y la pone en las filas marcadas") {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                // The species is chosen before the selection is checked, and a cancelled dialog
                // changes nothing.
                val elegida = DialogoEspecies.elegir(cuerpo) ?: return@boton
                val filas = tabla.selectedRows.map { tabla.convertRowIndexToModel(it) }
                if (filas.isEmpty()) {
                    JOptionPane.showMessageDialog(
                        cuerpo, "Marca antes las filas donde quieras poner ${elegida.code}.",
                    )
                    return@boton
                }
                // The code is written even into blank selected rows, which then count as used.
                for (f in filas) modelo.setValueAt(elegida.code, f, ESPECIE)
            },
            boton("Renumerar", "Pone 1, 2, 3... por el orden en que estan ahora") {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                var n = 0
                // Only used rows are numbered, and blank rows keep their cell: rows used, blank,
                // used become 1, unchanged, 2.
                for (f in 0 until modelo.rowCount) {
                    if (filaUsada(modelo, f)) modelo.setValueAt(++n, f, NUMERO)
                }
            },
            boton("Ordenar por diametro", "De menor a mayor. Las filas vacias se van al final") {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                sincronizarOrigen(origen, modelo)
                // Se reordenan ARBOL con su fila origen: mover solo la fila visible
                // dejaria a cada arbol pegado al registro del vecino.
                val juntos = (0 until modelo.rowCount)
                    .map { f -> arrayOf<Any?>(*Array(modelo.columnCount) { c -> modelo.getValueAt(f, c) }) to origen[f] }
                    .filter { (valores, _) -> valores.any { it?.toString()?.isNotBlank() == true } }
                    .sortedBy { (valores, _) ->
                        valores[DAP]?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()
                            ?: Double.MAX_VALUE
                    }
                // Blank rows were filtered out, and a DAP that does not parse sorts last as
                // Double.MAX_VALUE; sortedBy is stable, so equal diameters keep their order. For
                // example, DAPs "12,5", "" and "9" become 9, 12.5, then the empty one. The model
                // and origen are rebuilt in step.
                modelo.rowCount = 0
                origen.clear()
                for ((valores, a) in juntos) {
                    modelo.addRow(valores)
                    origen.add(a)
                }
                // These four spare rows have no origen entry yet; the next line pads origen with
                // nulls for them.
                repeat(4) { modelo.addRow(filaVacia()) }
                sincronizarOrigen(origen, modelo)
                revisar(modelo, resumen, areaHa, defectoGeneralPct)
            },
        )

        // Set only inside alAceptar, so it stays null unless a save path runs.
        var resultado: List<CensoArbol>? = null
        val aceptado = VentanaHerramienta.abrir(
            padre,
            "Arboles de $nombreRodal",
            "Un renglon por arbol. Se puede pegar desde Excel: numero, especie, diametro, altura, clase, defecto. " +
                "La altura puede quedar vacia -se completa con la curva del inventario- pero la especie y el diametro no: " +
                "esas filas no se guardan, y abajo se dice cuantas son.",
            cuerpo, 1000, 620, "Guardar arboles",
            alAceptar = {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                sincronizarOrigen(origen, modelo)
                val nuevos = mutableListOf<CensoArbol>()
                val descartadas = mutableListOf<Int>()
                var siguiente = 0
                for (f in 0 until modelo.rowCount) {
                    // Una cola en blanco de la tabla no es un error: se calla.
                    if (!filaUsada(modelo, f)) continue
                    val especie = texto(modelo, f, ESPECIE)
                    val dap = numero(modelo, f, DAP)
                    // Row numbers are stored 1-based, as the user sees them in the table.
                    if (especie.isBlank() || dap == null || dap <= 0.0) {
                        descartadas += f + 1
                        continue
                    }
                    // Counts only kept rows and becomes the fallback number: a third kept row with
                    // a blank number gets 3.
                    siguiente++
                    val base = origen.getOrNull(f)
                        ?: CensoArbol(rodalId = idRodal, numero = siguiente)
                    // Copying from the origin keeps its id and unshown fields. A height of zero or
                    // less, a negative defect, or an unparseable class become null.
                    nuevos += base.copy(
                        rodalId = idRodal,
                        numero = texto(modelo, f, NUMERO).toIntOrNull() ?: siguiente,
                        especie = especie,
                        dapCm = dap,
                        alturaM = numero(modelo, f, ALTURA)?.takeIf { it > 0 },
                        clase = texto(modelo, f, CLASE).toIntOrNull(),
                        defectoPct = numero(modelo, f, DEFECTO)?.takeIf { it >= 0 },
                        observacion = texto(modelo, f, NOTAS),
                    )
                }
                if (descartadas.isEmpty()) {
                    // With nothing discarded, the callback saves without asking.
                    resultado = nuevos
                    return@abrir true
                }
                val ejemplos = descartadas.take(12).joinToString(", ") +
                    if (descartadas.size > 12) " y ${descartadas.size - 12} mas" else ""
                val seguir = JOptionPane.showConfirmDialog(
                    cuerpo,
                    "Hay ${descartadas.size} fila(s) sin especie o sin diametro: $ejemplos." +
                        System.lineSeparator() + System.lineSeparator() +
                        "Esas no se guardan. Guardar las otras ${nuevos.size} igualmente?",
                    Idiomas.t("Filas incompletas"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                )
                if (seguir == JOptionPane.YES_OPTION) {
                    // Only a yes stores the kept rows, and a no returns false with resultado still
                    // null. The prompt lists at most twelve row numbers: fifteen discarded rows
                    // show twelve plus " y 3 mas".
                    resultado = nuevos
                    true
                } else false
            },
            acciones = acciones,
        )
        // Null whenever the window was not accepted, even if resultado was assigned earlier.
        return if (aceptado) resultado else null
    }

    /**
     * Seven nulls, one per column, so the row matches the model's column count.
     */
    private fun filaVacia(): Array<Any?> = arrayOfNulls<Any>(7)

    /**
     * Iguala el largo de origen al del modelo.
     * Las filas agregadas de cero entran con origen null: son arboles nuevos.
     */
    private fun sincronizarOrigen(origen: MutableList<CensoArbol?>, modelo: ModeloPorBloques) {
        // Padding and trimming happen only at the end, so any removal in the middle must already
        // have been mirrored in origen.
        while (origen.size < modelo.rowCount) origen.add(null)
        while (origen.size > modelo.rowCount) origen.removeAt(origen.lastIndex)
    }

    /**
     * A null cell becomes an empty string, and values are trimmed.
     */
    private fun texto(modelo: ModeloPorBloques, f: Int, c: Int): String =
        modelo.getValueAt(f, c)?.toString()?.trim().orEmpty()

    /**
     * A comma decimal separator is accepted: "12,5" parses as 12.5.
     */
    private fun numero(modelo: ModeloPorBloques, f: Int, c: Int): Double? =
        texto(modelo, f, c).replace(',', '.').toDoubleOrNull()

    /**
     * A row of empty or whitespace-only cells counts as unused and is ignored everywhere.
     */
    private fun filaUsada(modelo: ModeloPorBloques, f: Int): Boolean =
        (0 until modelo.columnCount).any { texto(modelo, f, it).isNotBlank() }

    /**
     * Resumen de lo medido y, sobre todo, de lo que se va a guardar y de lo que NO.
     */
    private fun revisar(
        modelo: ModeloPorBloques, resumen: JTextArea, areaHa: Double, defectoGeneralPct: Double,
    ) {
        var validos = 0
        var sinEspecie = 0
        var sinDap = 0
        var sinAltura = 0
        var conDefectoPropio = 0
        var areaBasal = 0.0
        val especies = linkedSetOf<String>()
        for (f in 0 until modelo.rowCount) {
            if (!filaUsada(modelo, f)) continue
            val especie = texto(modelo, f, ESPECIE)
            val dap = numero(modelo, f, DAP)
            // Missing species is checked first, so a row lacking both species and diameter counts
            // only in sinEspecie.
            when {
                especie.isBlank() -> sinEspecie++
                dap == null || dap <= 0 -> sinDap++
                else -> {
                    validos++
                    especies += especie.uppercase()
                    // DAP is converted from cm to m before computing the circle area: 30 cm gives
                    // about 0.0707 m2.
                    areaBasal += Math.PI / 4.0 * (dap / 100.0).pow(2)
                    // Heights that are missing or zero or less count as unmeasured, the same rule
                    // the save applies.
                    if (numero(modelo, f, ALTURA)?.takeIf { it > 0 } == null) sinAltura++
                    if (numero(modelo, f, DEFECTO) != null) conDefectoPropio++
                }
            }
        }

        // Incomplete rows take priority over the other messages, so the totals appear only when
        // every used row will be saved.
        resumen.text = when {
            sinEspecie > 0 || sinDap > 0 -> {
                val faltas = buildList {
                    if (sinEspecie > 0) add("$sinEspecie fila(s) sin especie")
                    if (sinDap > 0) add("$sinDap sin diametro")
                }
                "$validos arbol(es) validos. ${faltas.joinToString(" y ")}: esas no se guardan."
            }
            validos == 0 -> "Todavia no hay ningun arbol. En un censo cada arbol va entero: especie y diametro como minimo."
            else -> buildString {
                append("%d arboles de %d especie(s). Area basal %.4f m2".format(validos, especies.size, areaBasal))
                // Per-hectare figures are shown only for a positive area, which avoids division by
                // zero: 40 trees on 0.5 ha give 80 trees/ha.
                if (areaHa > 0) {
                    append(", o sea %.2f m2/ha; densidad %.0f arboles/ha".format(areaBasal / areaHa, validos / areaHa))
                }
                append(".")
                if (sinAltura > 0) {
                    append("  $sinAltura sin altura medida: su altura saldra de la curva ")
                    append("diametro-altura del inventario, no de una altura inventada.")
                }
                // Trees whose defect cell does not parse as a number are counted as inheriting the
                // general defect.
                val heredan = validos - conDefectoPropio
                if (heredan > 0 && defectoGeneralPct > 0) {
                    append("  $heredan sin defecto propio. El general del inventario ")
                    append("-%.0f %%- no rellena huecos: se suma al defecto promedio de cada ".format(defectoGeneralPct))
                    append("clase diametrica de clase III, que es como lo aplica el censo.")
                }
            }
        }
        // The darker ink and the flag passed to Tema.fuente mark the states in which rows would be
        // lost or none exist yet.
        val urge = sinEspecie > 0 || sinDap > 0 || validos == 0
        resumen.foreground = if (urge) Tema.TINTA else Tema.TINTA_SUAVE
        resumen.font = Tema.fuente(12f, urge)
    }

    /**
     * Each click runs the action, and the tooltip holds the help text.
     */
    private fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
        Boton(texto).also {
            it.toolTipText = ayuda
            it.addActionListener { accion() }
        }
}
