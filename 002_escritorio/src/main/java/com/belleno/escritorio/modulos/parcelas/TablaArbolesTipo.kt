package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.DialogoEspecies
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.ModeloPorBloques
import com.belleno.escritorio.ui.TablaExcel
import com.belleno.escritorio.ui.TablaHoja
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.talbetec.data.ArbolTipo
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.ParcelaPre

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.table.TableColumn

/**
 * Los árboles tipo de una parcela de premuestreo: especie, DAP, altura y edad.
 *
 * Las filas vacías no se guardan: una con DAP y sin altura (o al revés) se
 * CUENTA como incompleta en vez de descartarse sin decir nada —el aviso del
 * pie dice cuántas quedaron—, y una sin especie se cuenta aparte porque sin
 * especie no hay ecuación de volumen.
 *
 * La especie va una vez para toda la parcela, en la cabecera. La columna de
 * especie sólo se muestra si la parcela trae árboles de varias especies.
 *
 * [alCambiar] avisa de cada cambio hecho en la tabla.
 */
class TablaArbolesTipo(private val alCambiar: () -> Unit) : JPanel(BorderLayout()) {

    private val modelo = ModeloPorBloques(arrayOf("Especie", "DAP (cm)", "Altura (m)", "Edad (años)"), 0)
    private val tabla = TablaHoja(modelo)
    private val especie = JTextField()
    private val nombreCientifico = Etiqueta(" ")
    private val aviso: JTextArea = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)
    private var cargando = false
    /** Visible sólo mientras la parcela trae árboles de varias especies. */
    private var columnaEspecieVisible = true

    init {
        // The cargando flag mutes this listener during bulk edits, so code that sets it must call
        // revisar and alCambiar itself once it is done.
        modelo.addTableModelListener {
            if (!cargando) { revisar(); alCambiar() }
        }

        background = Tema.PANEL
        Tema.tabla(tabla)
        TablaExcel.instalar(tabla) { filaVacia() }
        tabla.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
        tabla.rowHeight = 28
        // sin orden visual: la tabla y el modelo deben mirar las MISMAS filas,
        // que es lo que guardarEn lee.
        tabla.autoCreateRowSorter = false

        aviso.border = Tema.margen(8, 2, 4, 2)
        add(cabecera(), BorderLayout.NORTH)
        add(JScrollPane(tabla).apply { border = BorderFactory.createLineBorder(Tema.LINEA) }, BorderLayout.CENTER)
        add(aviso, BorderLayout.SOUTH)

        // The panel starts with the species column hidden, and this call also resets
        // columnaEspecieVisible to false.
        ocultarColumnaEspecie(true)
    }

    /**
     * La cabecera: el código de la especie común a todas las filas, su nombre
     * científico y el botón que abre el catálogo completo.
     */
    private fun cabecera(): JPanel {
        val caja = JPanel(BorderLayout(0, 6)).apply {
            background = Tema.PANEL
            border = Tema.margen(0, 0, 12, 0)
        }
        val rotulo = Etiqueta("ESPECIE DE LOS ÁRBOLES TIPO").apply {
            font = Tema.fuente(9.5f, true); foreground = Tema.TINTA_SUAVE
        }
        especie.apply {
            toolTipText = Idiomas.t("Código de la especie. Pulsa el botón para buscarla en el catálogo completo.")
            preferredSize = Dimension(170, 30)
            addActionListener { fijarEspecie(especie.text.trim()) }
            addFocusListener(object : FocusAdapter() {
                override fun focusLost(e: FocusEvent) { fijarEspecie(especie.text.trim()) }
            })
        }
        // El catálogo completo: se busca por nombre científico, común, género o familia.
        val buscar = Boton("Catalogo de especies").apply {
            toolTipText = Idiomas.t("Abre el catalogo completo: se busca por nombre cientifico, comun, genero o familia")
            addActionListener {
                DialogoEspecies.elegir(this@TablaArbolesTipo, especie.text.trim())?.let { fijarEspecie(it.code) }
            }
        }
        nombreCientifico.apply {
            font = Tema.fuente(12.5f)
            foreground = Tema.TINTA_SUAVE
            border = Tema.margen(0, 10, 0, 10)
        }
        val linea = JPanel(BorderLayout(8, 0)).apply { background = Tema.PANEL }
        linea.add(especie, BorderLayout.WEST)
        linea.add(nombreCientifico, BorderLayout.CENTER)
        linea.add(buscar, BorderLayout.EAST)
        caja.add(rotulo, BorderLayout.NORTH); caja.add(linea, BorderLayout.CENTER)
        return caja
    }

    private fun fijarEspecie(codigo: String) {
        val coma = codigo.trim()
        especie.text = coma
        val entrada = CommercialSpeciesCatalog.detailOf(coma)
        nombreCientifico.text = when {
            coma.isBlank() -> "Elige la especie antes de anotar alturas."
            entrada != null -> "${entrada.scientificName}   ·   ${entrada.family}"
            else -> "Fuera del catalogo. Se guardara tal cual."
        }
        nombreCientifico.foreground = Tema.TINTA_SUAVE
        // una especie de fuera del catálogo se muestra en negrita.
        nombreCientifico.font = Tema.fuente(12.5f, entrada == null && coma.isNotBlank())
        // A blank code never overwrites the rows, so clearing the header leaves any species
        // already in the cells.
        if (coma.isBlank()) { revisar(); return }

        // Con la columna oculta, cada fila lleva la especie de la cabecera.
        if (!columnaEspecieVisible) {
            // The flag mutes the per-cell events, so alCambiar fires once after the loop rather
            // than once per row.
            cargando = true
            for (f in 0 until modelo.rowCount) modelo.setValueAt(coma, f, 0)
            cargando = false
            alCambiar()
        }
        revisar()
    }

    private fun ocultarColumnaEspecie(ocultar: Boolean) {
        // The column counts as hidden when the view has fewer columns than the model. Checking
        // this first makes repeated calls harmless; removing view column 0 a second time would
        // drop DAP.
        if (ocultar == (tabla.columnModel.columnCount < modelo.columnCount)) { /* ya está */ }
        else if (ocultar) tabla.columnModel.removeColumn(tabla.columnModel.getColumn(0))
        else {
            // TableColumn(0) binds to model column 0, but addColumn appends it at the end, so it
            // is then moved to the front.
            val columna = TableColumn(0).apply { headerValue = modelo.getColumnName(0) }
            tabla.columnModel.addColumn(columna)
            tabla.columnModel.moveColumn(tabla.columnModel.columnCount - 1, 0)
        }
        columnaEspecieVisible = !ocultar
        tabla.autoResizeMode = JTable.AUTO_RESIZE_ALL_COLUMNS
        Tema.ajustarColumnas(tabla, 240, 90)
    }

    fun cargar(p: ParcelaPre?) {
        cargando = true
        modelo.rowCount = 0
        p?.arbolesTipo?.forEach { a ->
            modelo.addRow(arrayOf(a.especie, a.dap, a.altura, if (a.edad > 0.0) a.edad else ""))
        }
        // cuatro filas vacías al final para seguir anotando.
        repeat(4) { modelo.addRow(arrayOfNulls<Any>(4)) }

        // una especie, si todas lo son: si hay mezcla, la columna se queda y la
        // cabecera queda en blanco.
        val arboles = p?.arbolesTipo ?: emptyList()
        val mezcla = ReglaEspecieUnica.hayMezcla(arboles)
        ocultarColumnaEspecie(!mezcla)
        especie.text = if (mezcla) "" else ReglaEspecieUnica.comun(arboles).orEmpty()
        cargando = false
        // This runs after cargando is cleared. With the column hidden, it writes the common code
        // into every row, the four blank ones included. Those blank rows have no numbers, so
        // guardarEn still skips them.
        fijarEspecie(especie.text)
    }

    fun guardarEn(p: ParcelaPre) {
        val arboles = mutableListOf<ArbolTipo>()
        for (f in 0 until modelo.rowCount) {
            // la celda gana; si queda en blanco, manda la especie de la cabecera.
            val codigo = texto(f, 0).ifBlank { especie.text.trim() }
            val dap = numero(f, 1); val altura = numero(f, 2); val edad = numero(f, 3)
            // vacía del todo: es para rellenar, no para advertir.
            if (dap == null && altura == null && edad == null) continue
            // sin especie no hay ecuación y sin DAP, altura o las dos no hay
            // punto en la curva: esa fila no alimenta nada y no se guarda.
            if (codigo.isBlank() || dap == null || altura == null || dap <= 0.0 || altura <= 0.0) continue
            // edad 0 es no saber. no se inventa.
            arboles.add(ArbolTipo(especie = codigo, dap = dap, altura = altura, edad = (edad ?: 0.0).coerceAtLeast(0.0)))
        }
        // The list is replaced only after every row has been read, so invalid rows are dropped
        // instead of kept from an earlier save.
        p.arbolesTipo.clear()
        p.arbolesTipo.addAll(arboles)
    }

    private fun revisar() {
        var completas = 0; var incompletas = 0; var sinEspecie = 0
        for (f in 0 until modelo.rowCount) {
            // These filters must stay the same as in guardarEn, or the counts shown would differ
            // from what gets saved. A row with only an age counts as incomplete.
            val codigo = texto(f, 0).ifBlank { especie.text.trim() }
            val dap = numero(f, 1); val altura = numero(f, 2); val edad = numero(f, 3)
            val algo = dap != null || altura != null || edad != null
            when {
                !algo -> {}
                codigo.isBlank() -> sinEspecie++
                dap == null || altura == null || dap <= 0.0 || altura <= 0.0 -> incompletas++
                else -> completas++
            }
        }
        // The mixed-species message takes precedence over all the counts.
        aviso.text = when {
            columnaEspecieVisible -> "Esta parcela trae arboles tipo de varias especies. Un " +
                "premuestreo es de una sola: elige la especie arriba y pulsa Aplicar especie " +
                "a todas, o corrigelas fila por fila. Mientras tanto no se toca nada de lo que ya habia."
            sinEspecie > 0 -> "Falta la especie: elige una arriba. Sin especie no hay ecuacion " +
                "de volumen, y esas $sinEspecie fila(s) no se guardarian."
            incompletas > 0 -> "$completas guardados. $incompletas fila(s) sin DAP o sin " +
                "altura: esas no se guardan."
            completas == 0 -> "Sin arboles tipo. Sin ellos no hay curva altura-diametro, " +
                "y sin curva no hay volumen."
            completas < 3 -> "$completas arbol(es) tipo. El ajuste de la curva de este " +
                "estrato necesita 3 para hacerse solo."
            else -> "$completas arboles tipo con altura medida."
        }
        // One or two complete trees is only a note, not a warning, so it keeps the soft colour.
        val peligro = columnaEspecieVisible || sinEspecie > 0 || incompletas > 0 || completas == 0
        aviso.foreground = if (peligro) Tema.TINTA else Tema.TINTA_SUAVE
        aviso.font = Tema.fuente(12f, peligro)
    }

    /** Los botones para añadir, quitar, igualar la especie y ordenar las filas. */
    fun acciones(): List<JButton> = listOf(
        boton("Anadir fila", "Anade una fila vacia al final") { modelo.addRow(filaVacia()); revisar(); alCambiar() },
        boton("Quitar fila", "Borra solo las filas marcadas") { quitar() },
        boton("Aplicar especie a todas", "Pone la especie elegida arriba en todas las filas") { aplicarATodas() },
        boton("Ordenar por DAP", "Ordena las filas de menor a mayor diametro") { ordenar() },
    )

    private fun boton(texto: String, ayuda: String, accion: () -> Unit): Boton =
        Boton(texto).apply { toolTipText = ayuda; addActionListener { accion() } }

    private fun quitar() {
        // View rows are mapped to model rows. They are sorted last-first so that each removal
        // leaves the smaller indices still to be removed untouched.
        val filas = tabla.selectedRows.map { tabla.convertRowIndexToModel(it) }.sortedDescending()
        if (filas.isEmpty()) {
            JOptionPane.showMessageDialog(this, Idiomas.t("Marca antes la fila que quieras borrar."))
            return
        }
        // de la última a la primera, para que los índices no se muevan.
        cargando = true; filas.forEach { modelo.removeRow(it) }; cargando = false
        revisar(); alCambiar()
    }

    private fun aplicarATodas() {
        val codigo = especie.text.trim()
        if (codigo.isBlank()) {
            JOptionPane.showMessageDialog(this, Idiomas.t("Elige antes la especie, arriba."))
            return
        }
        // Confirmation is asked only while the column is visible, because only then can the rows
        // hold different species.
        if (columnaEspecieVisible && JOptionPane.showConfirmDialog(this,
                "Poner \"$codigo\" en TODOS los arboles tipo de esta parcela?\n\n" +
                    "Ahora tienen especies distintas y esto las iguala. No se puede deshacer.",
                Idiomas.t("Aplicar la especie a todas"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return
        cargando = true
        for (f in 0 until modelo.rowCount) modelo.setValueAt(codigo, f, 0)
        cargando = false
        ocultarColumnaEspecie(true)
        revisar(); alCambiar()
    }

    private fun ordenar() {
        // Only rows with something in DAP, height or age are kept, so rows that hold just a
        // species vanish on sorting.
        val filas = (0 until modelo.rowCount).map { f ->
            Array(modelo.columnCount) { c -> modelo.getValueAt(f, c) }
        }.filter { fila -> (1 until fila.size).any { fila[it]?.toString()?.isNotBlank() == true } }

        // A blank or non-numeric DAP sorts last as Double.MAX_VALUE. sortedBy is stable, so tied
        // rows keep their order. For example, "12,5" reads as 12.5.
        val ordenadas = filas.sortedBy { fila ->
            fila[1]?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: Double.MAX_VALUE
        }
        cargando = true
        modelo.rowCount = 0
        ordenadas.forEach { modelo.addRow(it) }
        // tres filas vacías al final para seguir anotando.
        repeat(3) { modelo.addRow(filaVacia()) }
        cargando = false
        revisar(); alCambiar()
    }

    /**
     * A new row takes the header species, or null while the header is blank.
     */
    private fun filaVacia(): Array<Any?> =
        arrayOf<Any?>(especie.text.trim().ifBlank { null }, null, null, null)

    private fun texto(f: Int, c: Int): String = modelo.getValueAt(f, c)?.toString()?.trim().orEmpty()

    /**
     * A decimal comma is accepted: "23,4" gives 23.4. A value with a thousands dot, such as
     * "1.234,5", becomes "1.234.5" and reads as null, which means missing.
     */
    private fun numero(f: Int, c: Int): Double? =
        texto(f, c).replace(',', '.').toDoubleOrNull()

    /**
     * These must follow the column order given to the model.
     */
    private companion object {
        // Índices de las columnas del modelo.
        const val ESPECIE = 0
        const val DAP = 1
        const val ALTURA = 2
        const val EDAD = 3
    }
}
