/*
 * Runs a Swing import of field plot files (xlsx, csv, txt, dbf) in a fixed order: pick the file,
 * ask for the plot size only when no inventory is open, parse, let the user review the column
 * mapping against a live preview, then save. Every step returns null on cancel or failure, and
 * each public entry point stops at the first null. The square and circular flows differ only in
 * the importer and the context builder. The chosen file's folder is kept in Preferencias for the
 * next chooser, and mensaje turns the saved result into alert text.
 */
package com.belleno.escritorio.modulos.captura

import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.proyecto.ImportacionDeParcelas
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.DialogoDeImportacion
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.circularmulti.CircularMultiPlotImport
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.PlotImport
import com.talbetec.data.squareplot.SquarePlotImport
import com.talbetec.data.squareplot.SquarePlotInventory

import java.awt.Component
import java.io.File

import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Importación de parcelas desde un archivo de campo: elegir el archivo, leerlo,
 * revisar el mapeo y guardar.
 *
 * Las dos puertas —cuadradas y circulares— añaden al inventario abierto, o crean uno
 * nuevo con el nombre del archivo.
 */
object ImportarParcelas {

    /** Importa parcelas CUADRADAS. */
    fun cuadradas(padre: Component?, destino: SquarePlotInventory?): ImportacionDeParcelas.Hecho? {
        // Cancelling the chooser ends the import with null before any size question or file read.
        val archivo = elegir(padre, "Importar parcelas cuadradas") ?: return null

        // Solo un inventario nuevo necesita el lado.
        val lado = if (destino != null) null
        else pedirMedida(padre, "Lado de cada parcela, en metros", PARCELA_POR_DEFECTO)
        // With no target inventory, a null size can only come from cancelling the size dialog, so
        // the import stops; with a target, no size is asked and null is expected.
        if (destino == null && lado == null) return null

        // The same contexto goes to parsing, the preview and the save, so all three work with the
        // same target and size.
        val contexto = ImportacionDeParcelas.contextoCuadradas(destino, lado)
        // The bytes are read inside the lambda so that I/O errors, not only parse errors, are
        // caught by leer and shown to the user.
        val analisis = leer(padre) {
            SquarePlotImport.analizar(archivo.readBytes(), archivo.name, contexto)
        } ?: return null
        // The open inventory's name is used only to word the preview; null makes the summary say a
        // new inventory will be created.
        val confirmado = revisar(padre, "Importar parcelas cuadradas", analisis, contexto, destino?.let { ImportacionDeParcelas.nombreDe(it) })
            ?: return null

        // For a new inventory the file name without its extension becomes the inventory name, e.g.
        // "norte.csv" gives "norte".
        return guardar(padre) {
            ImportacionDeParcelas.aCuadradas(confirmado, contexto, destino, archivo.nameWithoutExtension)
        }
    }

    /** Importa parcelas CIRCULARES. */
    fun circulares(padre: Component?, destino: CircularMultiPlotInventory?): ImportacionDeParcelas.Hecho? {
        val archivo = elegir(padre, "Importar parcelas circulares") ?: return null

        // Same rule as the square flow: a radius is asked only when a new inventory will be
        // created.
        val radio = if (destino != null) null
        else pedirMedida(padre, "Radio de cada parcela, en metros", RADIO_DEFECTO)
        if (destino == null && radio == null) return null

        val contexto = ImportacionDeParcelas.contextoCirculares(destino, radio)
        val analisis = leer(padre) {
            CircularMultiPlotImport.analizar(archivo.readBytes(), archivo.name, contexto)
        } ?: return null
        val confirmado = revisar(padre, "Importar parcelas circulares", analisis, contexto, destino?.let { ImportacionDeParcelas.nombreDe(it) })
            ?: return null

        return guardar(padre) {
            ImportacionDeParcelas.aCirculares(confirmado, contexto, destino, archivo.nameWithoutExtension)
        }
    }

    // -------------------------------------------------------------------------
    // Mensaje del resultado para la alerta
    // -------------------------------------------------------------------------

    fun mensaje(h: ImportacionDeParcelas.Hecho): String = buildString {
        val destino = if (h.nuevo) Idiomas.t("Se creó el inventario") else Idiomas.t("Se añadieron al inventario")
        append("$destino «${h.inventario}»: ${h.parcelas} ${Idiomas.t(if (h.parcelas == 1) "parcela" else "parcelas")} ${Idiomas.t("con")} ${h.arboles} ${Idiomas.t(if (h.arboles == 1) "árbol" else "árboles")}.")
        // The renumbering note is added only when at least one plot number clashed with an
        // existing one.
        if (h.renumeradas > 0) {
            append(System.lineSeparator()); append(System.lineSeparator())
            append("${h.renumeradas} ${Idiomas.t(if (h.renumeradas == 1) "parcela repetía" else "parcelas repetían")} ${Idiomas.t("un número que ya existía y recibió el siguiente libre.")}")
        }
        // The count in parentheses is the full total, but only the first ten problems are listed;
        // with 25 problems the text shows "(25)" followed by ten entries.
        if (h.problemas.isNotEmpty()) {
            append(System.lineSeparator()); append(System.lineSeparator())
            append("${Idiomas.t("Filas que no entraron")} (${h.problemas.size}): ")
            append(h.problemas.take(10).joinToString("; ") { it.toString() })
        }
    }

    // -------------------------------------------------------------------------
    // Piezas compartidas
    // -------------------------------------------------------------------------

    private const val PARCELA_POR_DEFECTO = 20.0   // un cuadrado genérico —20 × 20 m—
    /**
     * Because π × 11.28² ≈ 399.7, a circle of this radius covers about the area of the 20 m square
     * default.
     */
    private const val RADIO_DEFECTO = 11.28        // parcela circular de unos 400 m²

    private fun elegir(padre: Component?, titulo: String): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = Idiomas.t(titulo)
            fileFilter = FileNameExtensionFilter(Idiomas.t("Archivos de campo (xlsx, csv, txt, dbf)"), *EXTENSIONES)
            // The start folder is set only when one was saved; otherwise the chooser opens in its
            // own default folder.
            Preferencias.ultimaCarpeta()?.let { currentDirectory = it }
        }
        // Any result other than approval, such as cancelling or closing the dialog, returns null.
        if (chooser.showOpenDialog(padre) != JFileChooser.APPROVE_OPTION) return null
        val archivo = chooser.selectedFile ?: return null
        // Remembering the parent folder makes the next import start there; a file with no parent
        // leaves the preference unchanged.
        archivo.parentFile?.let(Preferencias::guardarUltimaCarpeta)
        return archivo
    }

    /** Pide UNA medida —el lado o el radio—, en metros, hasta que sea válida. */
    private fun pedirMedida(padre: Component?, rotulo: String, defecto: Double): Double? {
        // The dialog is shown again until the user enters a valid size or cancels.
        while (true) {
            val texto = JOptionPane.showInputDialog(
                padre,
                Idiomas.t(rotulo) + System.lineSeparator() + Idiomas.t("Si el archivo trae la superficie de cada parcela, manda la del archivo."),
                Idiomas.t("Inventario nuevo"),
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                Redaccion.coeficiente(defecto, 2),
            ) as? String ?: return null
            val medida = decimal(texto)
            // Text that does not parse, NaN, infinity, zero and negative values are all rejected;
            // for example, "0" or "-5" triggers the warning and a new prompt.
            if (medida != null && medida.isFinite() && medida > 0) return medida
            JOptionPane.showMessageDialog(padre, Idiomas.t("Escribe una medida mayor que cero, en metros."))
        }
    }

    /**
     * runCatching catches every Throwable from the read. The user sees the message, or an empty
     * detail when the exception has none, and the caller gets null.
     */
    private fun leer(padre: Component?, lectura: () -> AnalisisImportacion): AnalisisImportacion? =
        runCatching { lectura() }.getOrElse { error ->
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.t("No se pudo leer el archivo.") + System.lineSeparator() + System.lineSeparator() + (error.message ?: ""),
                Idiomas.t("Error al importar"),
                JOptionPane.ERROR_MESSAGE,
            )
            null
        }

    /**
     * The dialog calls the lambda to build the preview summary for each mapping it evaluates. The
     * result is the confirmed analysis, or null when the review is abandoned.
     */
    private fun revisar(
        padre: Component?,
        titulo: String,
        analisis: AnalisisImportacion,
        contexto: PlotImport.Contexto,
        destino: String?,
    ): AnalisisImportacion? = DialogoDeImportacion.abrir(
        padre,
        titulo,
        analisis,
        { importable: AnalisisImportacion ->
            runCatching { ImportacionDeParcelas.previa(importable, contexto) }
                .getOrNull()
                ?.let { r ->
                    DialogoDeImportacion.Resumen(
                        buildList {
                            // The area comes from the preview result, formatted to two decimals;
                            // singular words are used only when a count is exactly 1.
                            add("${r.parcelas.size} ${Idiomas.t(if (r.parcelas.size == 1) "parcela" else "parcelas")} ${Idiomas.t("con")} ${r.arboles.size} ${Idiomas.t(if (r.arboles.size == 1) "árbol" else "árboles")}, ${Idiomas.t("de")} ${Redaccion.coeficiente(r.areaM2, 2)} m² ${Idiomas.t("cada una")}.")
                            add(
                                if (destino != null) "${Idiomas.t("Se añadirán al inventario abierto")} «$destino»."
                                else Idiomas.t("Se creará un inventario nuevo con el nombre del archivo."),
                            )
                        },
                        r.problemas,
                        r.parcelas.isNotEmpty(),
                    )
                }
                ?: DialogoDeImportacion.Resumen(
                    listOf(Idiomas.t("Todavía no se puede leer ninguna parcela con este mapeo.")),
                    emptyList(),
                    false,
                )
        },
    )

    /**
     * Works like leer, but wraps the save step, so a failed save shows its own error text and
     * returns null.
     */
    private fun guardar(padre: Component?, accion: () -> ImportacionDeParcelas.Hecho): ImportacionDeParcelas.Hecho? =
        runCatching { accion() }.getOrElse { error ->
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.t("No se pudo importar.") + System.lineSeparator() + System.lineSeparator() + (error.message ?: ""),
                Idiomas.t("Error al importar"),
                JOptionPane.ERROR_MESSAGE,
            )
            null
        }

    /**
     * The extensions are spread into the chooser filter as varargs, so files are filtered by
     * extension alone.
     */
    private val EXTENSIONES = arrayOf("xlsx", "csv", "txt", "dbf")
}
