package com.talbetec.data

import java.io.File
import java.util.HexFormat
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * Libro de Excel (.xlsx) de varias hojas: cada hoja lleva una fila de títulos en negrita y debajo
 * sus filas, cada una con el papel que le da su color (datos, totales o avisos).
 */
object LibroXlsx {

    /** Lo que hace una fila en la hoja, y con ello su estilo. */
    enum class Papel(val relleno: String?, val negrita: Boolean) {
        DATO(null, false),
        TOTAL("E7E6E6", true),
        AVISO_NOTA("DDEBF7", false),
        AVISO_REVISAR("FFF2CC", false),
        AVISO_GRAVE("F8CBAD", false),
    }

    sealed class Celda {
        object Vacia : Celda()
        data class Texto(val v: String) : Celda()
        data class Entero(val v: Long) : Celda()

        /** Número escrito con [decimales] cifras decimales a la vista; el valor guarda todas. */
        data class Numero(val v: Double, val decimales: Int) : Celda()
    }

    class Hoja(val nombre: String, val titulos: List<String>) {
        internal val filas = mutableListOf<Pair<List<Celda>, Papel>>()

        fun fila(celdas: List<Celda>, papel: Papel = Papel.DATO) {
            filas += celdas to papel
        }
    }

    /** Escribe las hojas en orden; el archivo se reemplaza entero. */
    fun escribir(destino: File, hojas: List<Hoja>) {
        XSSFWorkbook().use { libro ->
            val formatos = libro.createDataFormat()
            val negrita = libro.createFont().apply { bold = true }
            // Un estilo por combinación de papel y formato numérico, creado la primera vez que hace falta.
            val estilos = HashMap<Pair<Papel?, String?>, XSSFCellStyle>()
            fun estilo(papel: Papel?, formato: String?) = estilos.getOrPut(papel to formato) {
                libro.createCellStyle().apply {
                    // Sin papel es la fila de títulos.
                    val relleno = if (papel == null) "D9E1F2" else papel.relleno
                    relleno?.let {
                        setFillForegroundColor(XSSFColor(HexFormat.of().parseHex(it)))
                        fillPattern = FillPatternType.SOLID_FOREGROUND
                    }
                    if (papel == null || papel.negrita) setFont(negrita)
                    formato?.let { dataFormat = formatos.getFormat(it) }
                }
            }
            for (hoja in hojas) {
                val ws = libro.createSheet(hoja.nombre)
                if (hoja.titulos.isNotEmpty()) {
                    val r = ws.createRow(0)
                    hoja.titulos.forEachIndexed { c, titulo ->
                        r.createCell(c).apply { setCellValue(titulo); cellStyle = estilo(null, null) }
                    }
                    ws.createFreezePane(0, 1)
                }
                hoja.filas.forEachIndexed { i, (celdas, papel) ->
                    val r = ws.createRow(i + 1)
                    celdas.forEachIndexed { c, celda ->
                        val cell = r.createCell(c)
                        val formato = when (celda) {
                            Celda.Vacia -> null
                            is Celda.Texto -> { cell.setCellValue(celda.v); null }
                            is Celda.Entero -> { cell.setCellValue(celda.v.toDouble()); "0" }
                            is Celda.Numero -> {
                                // NaN and infinities have no place in a cell: they stay empty.
                                if (celda.v.isFinite()) cell.setCellValue(celda.v)
                                if (celda.decimales > 0) "0." + "0".repeat(celda.decimales) else "0"
                            }
                        }
                        if (papel != Papel.DATO || formato != null) cell.cellStyle = estilo(papel, formato)
                    }
                }
            }
            destino.outputStream().buffered().use { libro.write(it) }
        }
    }
}
