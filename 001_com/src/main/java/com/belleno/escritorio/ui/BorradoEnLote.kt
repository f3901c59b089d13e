package com.belleno.escritorio.ui

import java.awt.Component
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.JOptionPane

/**
 * Borrar varios elementos a la vez.
 *
 *  - Antes de borrar se hace una copia del archivo tal como está
 *    (ver [copiaAntesDeBorrar]) y, después de borrar, el diálogo
 *    ofrece devolver el archivo que había antes.
 *  - El diálogo no lista todos los nombres: se muestran los primeros
 *    y se resume el resto.
 *
 * Los tratos con el archivo llegan desde afuera, como funciones.
 */
object BorradoEnLote {

    /** Cuántos nombres se muestran en el diálogo antes de resumir. */
    const val NOMBRES_QUE_SE_ENSENAN = 6

    /** Cuántas copias de antes-de-borrar se conservan a la vez. */
    const val COPIAS_ANTES_DE_BORRAR = 10

    /**
     * El archivo de un cuaderno, su guardado y su carga desde el disco.
     */
    class Almacen(
        val archivo: () -> File,
        val guardar: () -> Unit,
        val cargar: () -> Unit
    )

    /** Hay lote con dos o más elegidos. */
    fun hayLote(elegidos: Int): Boolean = elegidos > 1

    /** Rótulo del botón de borrar los elegidos. */
    fun rotulo(elegidos: Int): String = Idiomas.conValores("Borrar los %d elegidos", elegidos)

    /** Rótulo del botón de borrar todos. */
    fun rotuloTodos(total: Int): String = Idiomas.conValores("Borrar todos (%d)", total)

    /** Los nombres que se muestran en el diálogo; si son muchos, los primeros y un resumen del resto. */
    internal fun listaDeNombres(nombres: List<String>): List<String> =
        if (nombres.size <= NOMBRES_QUE_SE_ENSENAN) {
            nombres
        } else {
            // Example: with 9 names the dialog shows the first 6 plus one summary line for the
            // other 3, so 7 lines.
            val sobran = nombres.size - NOMBRES_QUE_SE_ENSENAN
            nombres.take(NOMBRES_QUE_SE_ENSENAN) + Idiomas.conValores("y %d más", sobran)
        }

    /** El contenido del diálogo de confirmación, como texto. */
    fun pregunta(nombres: List<String>): String {
        val salto = System.lineSeparator()
        val cuerpo = listaDeNombres(nombres).joinToString(salto) { "     •  $it" }
        return Idiomas.conValores("Se van a borrar %d:", nombres.size) +
            salto + salto + cuerpo + salto + salto +
            Idiomas.t("Antes de borrar se guarda una copia, y podrás deshacerlo.")
    }

    /** Diálogo de confirmación; true solo si se elige "Borrar". */
    fun confirmar(padre: Component?, nombres: List<String>): Boolean {
        // An empty list never opens the dialog and counts as not confirmed.
        if (nombres.isEmpty()) return false
        val botones = arrayOf(Idiomas.t("Borrar"), Idiomas.t("Cancelar"))
        // "Cancelar" is the default button. Closing the window returns -1, which is not 0, so it
        // also declines.
        return JOptionPane.showOptionDialog(
            padre, pregunta(nombres), Idiomas.t("Borrar varios"),
            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
            null, botones, botones[1]
        ) == 0
    }

    /** Guarda una copia del archivo en "respaldos" y devuelve dónde quedó, o null si no hay archivo. */
    internal fun copiaAntesDeBorrar(almacen: Almacen): File? {
        // Primero se asienta al disco lo que pasa por pantalla: la copia debe incluirlo todo.
        almacen.guardar()
        val origen = almacen.archivo()
        // If there is no regular file on disk, no copy is made. The caller then treats the
        // deletion as not undoable.
        if (!origen.isFile) return null
        val carpeta = File(origen.parentFile, "respaldos").apply { mkdirs() }
        // La hora va completa y textual: las copias se ordenan por nombre.
        val sello = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"))
        val base = origen.nameWithoutExtension + "_antes-de-borrar_"
        // The counter keeps two copies made in the same millisecond apart. Without it, copyTo with
        // overwrite = false would throw.
        var n = 1
        var copia = File(carpeta, base + sello + "-%02d.json".format(n))
        while (copia.exists()) {
            n++
            copia = File(carpeta, base + sello + "-%02d.json".format(n))
        }
        origen.copyTo(copia, overwrite = false)
        // Se conservan solo las más recientes: el respaldo no crece hasta llenar el disco.
        carpeta.listFiles { f -> f.name.startsWith(base) }
            .orEmpty()
            .sortedByDescending { it.name }
            .drop(COPIAS_ANTES_DE_BORRAR)
            .forEach { it.delete() }
        return copia
    }

    /** Si está puesto, responde en lugar del diálogo de deshacer. */
    internal var responderDeshacer: (() -> Int)? = null

    /** Si está puesto, responde en lugar del diálogo de borrar sin copia. */
    internal var responderSinCopia: (() -> Int)? = null

    /**
     * Hace la copia, llama a [borrar] y a [despues], y ofrece deshacer:
     * si se elige, el archivo vuelve a ser la copia, se recarga y se
     * llama otra vez a [despues].
     */
    fun conRespaldo(
        padre: Component?,
        cuantos: Int,
        almacen: Almacen,
        borrar: () -> Unit,
        despues: () -> Unit
    ) {
        // Any failure in saving, creating the folder or copying becomes null and leads to the
        // warning below.
        val copia = runCatching { copiaAntesDeBorrar(almacen) }.getOrNull()
        // Sin la copia no se puede deshacer: se avisa y se deja decidir.
        if (copia == null) {
            val botones = arrayOf(Idiomas.t("Borrar igualmente"), Idiomas.t("Cancelar"))
            val r = responderSinCopia?.invoke() ?: JOptionPane.showOptionDialog(
                padre,
                Idiomas.t("No se pudo guardar la copia de seguridad antes de borrar. Si sigues, no se podrá deshacer."),
                Idiomas.t("Borrar varios"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, botones, botones[1]
            )
            // YES_OPTION is 0, the index of "Borrar igualmente". Cancelling or closing the window
            // aborts before anything is deleted.
            if (r != JOptionPane.YES_OPTION) return
        }
        borrar()
        despues()
        // Undo is offered only when a copy exists.
        if (copia == null) return
        val botones = arrayOf(Idiomas.t("Deshacer"), Idiomas.t("Aceptar"))
        val r = responderDeshacer?.invoke() ?: JOptionPane.showOptionDialog(
            padre,
            Idiomas.conValores("Se borraron %d. La copia de antes de borrar quedó en:", cuantos) +
                System.lineSeparator() + copia.absolutePath,
            Idiomas.t("Borrar varios"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
            null, botones, botones[1]
        )
        // Choosing "Aceptar" or closing the window keeps the deletion.
        if (r != JOptionPane.YES_OPTION) return
        // El archivo vuelve a ser el de antes.
        copia.copyTo(almacen.archivo(), overwrite = true)
        // The file is reloaded after being overwritten, so what is shown matches the restored
        // file. [despues] then runs a second time.
        almacen.cargar()
        despues()
    }
}
