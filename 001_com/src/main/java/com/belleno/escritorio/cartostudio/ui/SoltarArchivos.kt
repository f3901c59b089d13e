/*
 * Lets a Swing panel accept dropped files. Only drops that carry a Java file list are accepted,
 * and those files go to DialogosDeDatos.importarArchivos. Progress messages and the final count of
 * imported layers are both reported through the module's informar.
 */
package com.belleno.escritorio.cartostudio.ui

import java.awt.datatransfer.DataFlavor
import java.io.File
import javax.swing.JPanel
import javax.swing.TransferHandler

class SoltarArchivos(
    private val panel: JPanel,
    private val modulo: ModuloCartoStudio,
) : TransferHandler() {

    override fun canImport(s: TransferSupport): Boolean =
        s.isDataFlavorSupported(DataFlavor.javaFileListFlavor)

    @Suppress("UNCHECKED_CAST")
    override fun importData(s: TransferSupport): Boolean {
        // If reading the transfer data throws, or the data is not a list, the drop is rejected by
        // returning false.
        val archivos = runCatching {
            s.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
        }.getOrNull() ?: return false
        DialogosDeDatos.importarArchivos(panel, archivos,
            informar = { m -> modulo.informar(m) },
            alTerminar = { capas -> modulo.informar("Importado ${capas.size} capa(s).") },
        )
        // True only means the drop was taken; the import's own outcome arrives through informar and
        // alTerminar.
        return true
    }
}
