/*
 * Publishes one inventory to the account's dashboard on a SwingWorker thread, then reports back in
 * a dialog on the event thread. The background step wraps any exception in a Result, and done()
 * folds failures of get() into that same Result, so every outcome ends in one success or failure
 * branch. Success shows tree and volume totals plus notes on coordinates and polygons, while
 * failure shows a warning.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.cuenta.ArchivosDeLaCuenta
import com.belleno.escritorio.datos.TableroDelCenso
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.ui.Idiomas
import javax.swing.JOptionPane
import javax.swing.SwingWorker

/** Publica un inventario en el tablero de la cuenta en segundo plano y avisa del resultado. */
internal class PublicarEnTablero(
    private val inv: CensoInventario,
    private val censo: ModuloCenso,
) : SwingWorker<Result<TableroDelCenso.Publicacion>, Unit>() {

    override fun doInBackground(): Result<TableroDelCenso.Publicacion> =
        runCatching { TableroDelCenso.publicar(inv) }

    override fun done() {
        // get() can still throw if the task was cancelled or interrupted, and that also becomes a
        // failure instead of escaping done().
        val r = runCatching { get() }.getOrElse { Result.failure(it) }
        r.onSuccess { p ->
            val mapa = when {
                // With zero trees carrying coordinates the map would be empty, so the text
                // explains how coordinates arrive instead of giving a ratio such as 0 of 40.
                p.conCoordenadas == 0 ->
                    Idiomas.t(
                        "Ningún árbol tiene coordenadas, así que el mapa del tablero quedará vacío. " +
                            "Llegan con los censos enviados desde el teléfono, con archivos que traigan " +
                            "X/Y en UTM o latitud y longitud, o con «Cargar coordenadas de los árboles» " +
                            "en el menú del inventario."
                    )
                else ->
                    Idiomas.conValores(
                        "%s de %s árboles llevan coordenadas para el mapa.",
                        p.conCoordenadas, p.arboles,
                    )
            }
            // The polygon note appears only when some unit has a limit, so 2 of 5 units adds a
            // second paragraph and 0 adds nothing.
            val poligono =
                if (p.unidadesConLimite <= 0) ""
                else System.lineSeparator() + System.lineSeparator() + Idiomas.conValores(
                    "%s de %s unidades llevan su polígono, que el mapa dibuja hueco.",
                    p.unidadesConLimite, p.unidades,
                )
            JOptionPane.showMessageDialog(
                censo.componente,
                Idiomas.conValores(
                    "Se publicó «%s» en tu cuenta: %s árboles, %s m³ de volumen total y %s m³ de volumen neto.",
                    EtiquetasCenso.nombre(inv),
                    p.arboles,
                    censo.decimalesTablero(p.volumenTotalM3),
                    censo.decimalesTablero(p.volumenNetoM3),
                ) + System.lineSeparator() + System.lineSeparator() + mapa + poligono +
                    System.lineSeparator() + System.lineSeparator() +
                    Idiomas.t("Ábrelo en appdasonfield.com/tablero con la misma cuenta."),
                Idiomas.t("Publicar en el tablero"),
                JOptionPane.INFORMATION_MESSAGE,
            )
        }
        r.onFailure { e ->
            val mensaje =
                if (e is ArchivosDeLaCuenta.SinSesion)
                    // A missing session gets its own login prompt, while other errors show their
                    // message or a generic one when it is null.
                    Idiomas.t("Inicia sesión con tu cuenta de BelleNo para publicar en el tablero.")
                else Idiomas.t(e.message ?: "No se pudo publicar en el tablero.")
            JOptionPane.showMessageDialog(
                censo.componente,
                mensaje,
                Idiomas.t("Publicar en el tablero"),
                JOptionPane.WARNING_MESSAGE,
            )
        }
    }
}
