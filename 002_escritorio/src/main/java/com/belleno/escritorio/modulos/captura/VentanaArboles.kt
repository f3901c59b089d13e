package com.belleno.escritorio.modulos.captura

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoEspecies
import com.belleno.escritorio.ui.EditorEspecieEnTabla
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.TablaExcel
import com.belleno.escritorio.ui.TablaHoja
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareTreeRecord

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.ListSelectionModel

/**
 * Captura de arboles por parcela del diseno cuadrado: un renglon por arbol.
 *
 * Que NO se guarda:
 *  - fila sin especie, o
 *  - fila sin diametro.
 *  Esas se avisan con el numero.
 */
object VentanaArboles {

    /** Columnas de la tabla. */
    private const val ESPECIE = 0
    private const val DAP = 1
    private const val ALTURA = 2
    private const val EDAD = 3
    private const val ESTADO = 4
    private const val NOTAS = 5

    /**
     * Abre la captura de los [arboles] de esta parcela. Devuelve los arboles
     * tal como quedaron o null si se cancela.
     *
     * [factorExpansionHa] convierte las metricas de la parcela a metricas por
     * hectarea (area basal y densidad) sobre los arboles validos.
     */
    fun abrir(
        padre: java.awt.Component?,
        numeroParcela: Int,
        idParcela: String,
        factorExpansionHa: Double,
        arboles: List<SquareTreeRecord>
    ): List<SquareTreeRecord>? {
        val columnas = arrayOf<Any>(
            "Especie", "DAP (cm)", "Altura (m)", "Edad (años)",
            "Estado", "Observaciones"
        )
        val modelo = ModeloArboles(columnas)
        /**
         * Paralelo al modelo: el registro original de cada fila, o null si es
         * nueva. Al guardar, cada fila se reconstruye sobre ese registro.
         */
        val origen = mutableListOf<SquareTreeRecord?>()

        arboles.forEach {
            modelo.addRow(arrayOf(
                it.speciesCode, it.dbhCm, it.heightM, it.ageYears,
                it.status, it.notes
            ))
            origen.add(it)
        }
        // filas vacias para capturar.
        repeat(6) { modelo.addRow(filaVacia()); origen.add(null) }

        val tabla = TablaHoja(modelo)
        Tema.tabla(tabla)
        tabla.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        tabla.rowHeight = 28
        tabla.autoCreateRowSorter = false    // ordenar es una ACCION, no un toggle: la tabla no se reordena sola.
        tabla.autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
        // la especie se escribe con el editor del catalogo; el resto, a mano.
        tabla.columnModel.getColumn(ESPECIE).cellEditor = EditorEspecieEnTabla()
        TablaExcel.instalar(tabla) { filaVacia() }
        Tema.ajustarColumnas(tabla, 260, 80)

        val resumen = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)
        resumen.border = Tema.margen(8, 2, 2, 2)
        // Rows loaded above were added before this listener existed, so the call below builds the
        // first summary.
        modelo.addTableModelListener { revisar(modelo, factorExpansionHa, resumen) }
        revisar(modelo, factorExpansionHa, resumen)

        val cuerpo = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 16, 10, 16)
        }
        cuerpo.add(
            JScrollPane(tabla).apply { border = BorderFactory.createLineBorder(Tema.LINEA) },
            BorderLayout.CENTER
        )
        cuerpo.add(resumen, BorderLayout.SOUTH)

        val acciones = listOf<Boton>(
            boton("Anadir fila", "Anade una fila vacia al final") {
                // Commits the cell being typed before the model changes, so the edit is not lost
                // or written to a shifted row.
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                modelo.addRow(filaVacia())
                sincronizarOrigen(origen, modelo)
            },
            boton("Quitar fila", "Borra solo las filas marcadas") {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                // Selection indices are view indices and are converted to model indices before
                // being used on the model and origen.
                val aBorrar = tabla.selectedRows.map { tabla.convertRowIndexToModel(it) }
                    .sortedDescending()
                if (aBorrar.isEmpty()) {
                    JOptionPane.showMessageDialog(cuerpo,
                        Idiomas.t("Marca antes la fila que quieras borrar."))
                } else {
                    // antes de tocar las filas hay que dejar origen parejo con
                    // el modelo, o cada borrado desplaza los registros que NO
                    // se querian tocar.
                    sincronizarOrigen(origen, modelo)
                    // Rows are removed from the highest index down, so each removal leaves the
                    // indices still pending untouched. For rows 2 and 5, row 5 goes first, then
                    // row 2.
                    aBorrar.forEach { fila ->
                        modelo.removeRow(fila)
                        origen.removeAt(fila)
                    }
                    revisar(modelo, factorExpansionHa, resumen)
                }
            },
            // marcar varios arboles y ponerles la misma especie.
            boton("Catalogo de especies", "Busca una especie y la pone en las filas marcadas") {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                // Cancelling the species dialog ends the action before the selection is checked.
                val elegido = DialogoEspecies.elegir(cuerpo) ?: return@boton
                val filas = tabla.selectedRows.map { tabla.convertRowIndexToModel(it) }
                if (filas.isEmpty()) {
                    JOptionPane.showMessageDialog(cuerpo,
                        "Marca antes las filas donde quieras poner ${elegido.code}.")
                } else filas.forEach { modelo.setValueAt(elegido.code, it, ESPECIE) }
            },
            // ordena por diametro de menor a mayor: deja solo las filas
            // llenas, las ordena y agrega filas vacias al final.
            boton("Ordenar por diametro", "De menor a mayor. Las filas vacias se van al final") {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                // antes de ordenar hay que dejar `origen` parejo con el
                // modelo, para que cada fila siga con su propio registro.
                sincronizarOrigen(origen, modelo)
                val filas = (0 until modelo.rowCount).map {
                    (0 until modelo.columnCount).map { c -> modelo.getValueAt(it, c) }
                        .toTypedArray<Any?>() to origen[it]
                }
                // Fully blank rows are dropped here. A cleared row loses its original record,
                // which saving would skip anyway.
                val llenas = filas.filter { (fila, _) ->
                    fila.any { it?.toString()?.isNotBlank() == true }
                }
                // A blank or unreadable DAP sorts last through Double.MAX_VALUE. sortedBy is
                // stable, so equal diameters keep their current order.
                val ordenadas = llenas.sortedBy {
                    it.first[DAP]?.toString()?.trim()?.replace(',', '.')
                        ?.toDoubleOrNull() ?: Double.MAX_VALUE
                }
                modelo.setRowCount(0)
                origen.clear()
                ordenadas.forEach { (fila, registro) -> modelo.addRow(fila); origen.add(registro) }
                // These blank rows get no origen entry here. The sincronizarOrigen call below pads
                // them with null.
                repeat(4) { modelo.addRow(filaVacia()) }
                // y vuelta a dejar origen parejo con lo recien cargado (las
                // filas vacias no traen registro).
                sincronizarOrigen(origen, modelo)
                revisar(modelo, factorExpansionHa, resumen)
            }
        )

        var salida: List<SquareTreeRecord>? = null
        // Returns null when abrir reports false. Otherwise it returns salida, which only aceptar
        // assigns.
        if (!VentanaHerramienta.abrir(
                padre = padre,
                titulo = "Arboles de la parcela $numeroParcela",
                explicacion = "Un renglon por arbol. Se puede pegar desde Excel: especie, diametro, altura, edad. " +
                    "Las filas sin especie o sin diametro no se guardan, y abajo se dice cuantas son.",
                contenido = cuerpo,
                ancho = 940, alto = 620,
                aceptar = "Guardar arboles",
                alAceptar = {
                    if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                    sincronizarOrigen(origen, modelo)
                    // cada fila reconstruye SOBRE su registro original, no
                    // desde cero: asi los datos que esta ventana no muestra
                    // se conservan.
                    val nuevos = mutableListOf<SquareTreeRecord>()
                    val descartadas = mutableListOf<Int>()
                    for (fila in 0 until modelo.rowCount) {
                        // Fully blank rows are skipped silently, so the spare empty rows never
                        // count as discarded.
                        if (!filaUsada(modelo, fila)) continue
                        val codigo = texto(modelo, fila, ESPECIE)
                        val dap = numero(modelo, fila, DAP)
                        // This is the same rule revisar uses, so the warning count matches the
                        // summary. A zero or negative DAP counts as missing.
                        if (codigo.isBlank() || dap == null || dap <= 0.0) {
                            // los numeros se cuentan desde 1, como en pantalla.
                            descartadas.add(fila + 1)
                            continue
                        }
                        // Rows added in this window have no original record, so a new
                        // SquareTreeRecord is built for them.
                        val base = origen.getOrNull(fila)
                        val detalle = CommercialSpeciesCatalog.detailOf(codigo)
                        // The catalog's scientific name wins. When the catalog gives no detail,
                        // the row keeps its previous name only if its code is unchanged; a new row
                        // or a new code gets an empty name.
                        // La ecuación también sigue solo con la misma especie, y el volumen fijado
                        // solo si tampoco cambian las medidas.
                        val mismaEspecie = base?.takeIf { it.speciesCode == codigo }
                        val cientifico = detalle?.scientificName ?: mismaEspecie?.speciesName.orEmpty()
                        // Height is kept only above 0 and age only at 0 or more. Any other or
                        // unreadable value is saved as null.
                        val altura = numero(modelo, fila, ALTURA)?.takeIf { it > 0 }
                        val mismasMedidas = mismaEspecie?.takeIf { it.dbhCm == dap && it.heightM == altura }
                        nuevos.add(
                            (base ?: SquareTreeRecord(
                                plotId = idParcela,
                                speciesCode = codigo,
                                dbhCm = dap
                            )).copy(
                                plotId = idParcela,
                                speciesCode = codigo,
                                speciesName = cientifico,
                                dbhCm = dap,
                                heightM = altura,
                                ageYears = numero(modelo, fila, EDAD)?.takeIf { it >= 0 },
                                status = texto(modelo, fila, ESTADO),
                                notes = texto(modelo, fila, NOTAS),
                                volumeOverrideM3 = mismasMedidas?.volumeOverrideM3,
                                equationId = mismaEspecie?.equationId,
                                equationSnapshot = mismaEspecie?.equationSnapshot,
                                volumeSource = mismasMedidas?.volumeSource
                            )
                        )
                    }
                    if (descartadas.isEmpty()) {
                        salida = nuevos
                        true
                    } else {
                        // se avisa de las filas incompletas y se ofrece
                        // guardar el resto.
                        val go = JOptionPane.showConfirmDialog(cuerpo,
                            "Hay ${descartadas.size} fila(s) sin especie o sin diametro: " +
                                "${descartadas.take(12).joinToString(", ")}${if (descartadas.size > 12) "..." else ""}." +
                                System.lineSeparator() + System.lineSeparator() +
                                "Esas no se guardan. Guardar las otras ${nuevos.size} igualmente?",
                            Idiomas.t("Filas incompletas"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                        // Only YES sets salida. Any other answer returns false and leaves salida
                        // as it was.
                        if (go == JOptionPane.YES_OPTION) { salida = nuevos; true } else false
                    }
                },
                acciones = acciones
            )
        ) return null
        return salida
    }

    /**
     * Its length must match the six columns in columnas.
     */
    fun filaVacia(): Array<Any?> = arrayOfNulls(6)

    /** Deja `origen` con tantas entradas como filas tiene el modelo. */
    private fun sincronizarOrigen(
        origen: MutableList<SquareTreeRecord?>,
        modelo: ModeloArboles
    ) {
        // New slots are null and extra slots are removed from the end, so alignment only holds
        // when rows were added or removed at the end.
        while (origen.size < modelo.rowCount) origen.add(null)
        while (origen.size > modelo.rowCount) origen.removeAt(origen.size - 1)
    }

    private fun texto(modelo: ModeloArboles, fila: Int, columna: Int): String =
        modelo.getValueAt(fila, columna)?.toString()?.trim().orEmpty()

    /**
     * A decimal comma is accepted, so "12,5" reads as 12.5. Blank or non-numeric text gives null.
     */
    private fun numero(modelo: ModeloArboles, fila: Int, columna: Int): Double? =
        texto(modelo, fila, columna).replace(',', '.').toDoubleOrNull()

    private fun filaUsada(modelo: ModeloArboles, fila: Int): Boolean =
        (0 until modelo.columnCount).any { texto(modelo, fila, it).isNotBlank() }

    private fun revisar(modelo: ModeloArboles, factorHa: Double, resumen: JTextArea) {
        var validos = 0
        var sinEspecie = 0
        var sinDap = 0
        var sinAltura = 0
        var areaBasalM2 = 0.0
        val especies = mutableSetOf<String>()

        for (fila in 0 until modelo.rowCount) {
            if (!filaUsada(modelo, fila)) continue
            val codigo = texto(modelo, fila, ESPECIE)
            val dap = numero(modelo, fila, DAP)
            when {
                codigo.isBlank() -> sinEspecie++
                dap == null || dap <= 0.0 -> sinDap++
                else -> {
                    validos++
                    especies.add(codigo.uppercase())
                    // DAP is in centimetres, so dap / 200 is the radius in metres. For example, 30
                    // cm gives a radius of 0.15 m and π·0.0225 ≈ 0.0707 m2 of basal area.
                    areaBasalM2 += Math.PI * (dap / 200.0) * (dap / 200.0)
                    if (numero(modelo, fila, ALTURA) == null) sinAltura++
                }
            }
        }

        // factor de expansion de la parcela a la hectarea.
        val f = factorHa

        val mensaje = when {
            sinEspecie > 0 || sinDap > 0 -> buildString {
            append("$validos arbol(es) validos. ")
            val faltan = listOfNotNull(
                if (sinEspecie > 0) "$sinEspecie fila(s) sin especie" else null,
                if (sinDap > 0) "$sinDap sin diametro" else null
            ).joinToString(" y ")
                append("$faltan: esas no se guardan.")
            }
            validos == 0 ->
                "Todavia no hay ningun arbol. En este diseno cada arbol se anota entero: " +
                    "especie y diametro como minimo."
            else -> buildString {
                append(
                    "%d arboles de %d especie(s). Area basal %.4f m2 en la parcela, ".format(
                        validos, especies.size, areaBasalM2
                    )
                )
                // Per-hectare values are the plot totals times f. With f = 25, one 30 cm tree
                // gives about 1.77 m2/ha and 25 trees/ha.
                append(
                    "o sea %.2f m2/ha; densidad %.0f arboles/ha."
                        .format(areaBasalM2 * f, validos * f)
                )
                if (sinAltura > 0) {
                    append(
                        "  $sinAltura sin altura medida: su volumen saldra de la relacion " +
                            "altura-diametro, no de una altura inventada."
                    )
                }
            }
        }
        resumen.text = mensaje
        // The summary is highlighted when some rows would be discarded or no tree is valid yet.
        val urgente = sinEspecie > 0 || sinDap > 0 || validos == 0
        resumen.foreground = if (urgente) Tema.TINTA else Tema.TINTA_SUAVE
        resumen.font = Tema.fuente(12f, urgente)
    }

    private fun boton(texto: String, ayuda: String, accion: () -> Unit) =
        Boton(texto).apply { toolTipText = ayuda; addActionListener { accion() } }
}
