package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.TipoDeTexto
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.Familia
import com.belleno.escritorio.cartostudio.render.FuenteMapa
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Modulo
import java.awt.geom.Rectangle2D
import java.io.File
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

internal class ModuloCartoStudio(private val estudio: Estudio) : Modulo {

    private var raiz: JComponent? = null
    private lateinit var espacio: EspacioDeTrabajo
    private lateinit var lienzo: Lienzo
    private lateinit var cajonPropiedades: Cajon

    /** Acerca el mapa seleccionado (o el principal) a la extensión de una capa. */
    fun zoomA(capaId: String) {
        val capa = Biblioteca.capa(capaId) ?: return
        // A selected map frame takes priority over the main one; with neither, nothing happens.
        val marco = estudio.elementosSeleccionados.filterIsInstance<Elemento.MarcoDeMapa>().firstOrNull()
            ?: estudio.composicion.marcoPrincipal ?: return
        val ext = GeometriasEnCache.extensionEn(capa, SistemaDeMapa.de(marco.sistema))
        // A null extent leaves the view unchanged.
        if (ext.isNull) return
        estudio.cambiarElemento(VistaDeMarco.encuadrar(marco, ext))
    }

    private fun alternarCuadricula() {
        val m = estudio.composicion.marcoPrincipal ?: return
        // Only the main frame's grid is toggled.
        estudio.cambiarElemento(m.copy(cuadricula = m.cuadricula.copy(activa = !m.cuadricula.activa)))
    }

    /**
     * Elige una imagen y la copia a la carpeta de la biblioteca; devuelve la ruta
     * resultante, o null si se cancela el diálogo.
     */
    private fun elegirImagen(actual: String): String? {
        // With a blank current path the chooser opens at its default directory; otherwise it opens
        // at the folder of the current image.
        val dir = actual.ifBlank { null }?.let { File(it).parentFile }
        val fc = JFileChooser(dir).apply {
            fileFilter = FileNameExtensionFilter(
                Idiomas.t("Imágenes (PNG, JPG, SVG)"), "png", "jpg", "jpeg", "svg"
            )
        }
        // A cancelled or failed dialog returns null and the caller keeps its current state.
        if (fc.showOpenDialog(raiz) != JFileChooser.APPROVE_OPTION) return null

        val origen = fc.selectedFile
        // The random 8-character prefix keeps images with the same file name from overwriting each
        // other, e.g. two "logo.png" files become "3f9a1c2e_logo.png" and "b70d44e1_logo.png".
        val destino = File(Biblioteca.carpeta, "imagenes/${UUID.randomUUID().toString().take(8)}_${origen.name}")
        destino.parentFile.mkdirs()
        // If the copy fails, the original file's path is returned instead of failing.
        return runCatching { origen.copyTo(destino, overwrite = true).absolutePath }
            .getOrElse { origen.absolutePath }   // si no se pudo copiar, al menos queda enlazado
    }

    /** Crea el elemento de la herramienta sobre la caja dibujada en el lienzo. */
    private fun crearElemento(h: Herramienta, caja: Rectangle2D.Double) {
        val c = estudio.composicion
        val marco = c.marcoPrincipal
        val nuevo: Elemento = when (h) {
            Herramienta.TEXTO -> Elemento.Texto(
                nombre = Idiomas.t("Texto"), x = caja.x, y = caja.y, width = caja.width, height = caja.height,
                contenido = Idiomas.t("Escribe aquí"), tipo = TipoDeTexto.LIBRE,
                fuente = FuenteMapa(Familia.SANS, 10.0),
            )
            Herramienta.LEYENDA -> Elemento.Leyenda(
                nombre = Idiomas.t("Leyenda"), x = caja.x, y = caja.y, width = caja.width, height = caja.height,
                marcoAsociado = marco?.id ?: "", tituloLeyenda = Idiomas.t("Leyenda"),
            )
            Herramienta.UBICACION -> Elemento.MapaDeUbicacion(
                nombre = Idiomas.t("Mapa de ubicación"), x = caja.x, y = caja.y, width = caja.width, height = caja.height,
                marcoAsociado = marco?.id ?: "",
            )
            Herramienta.ESCALA -> Elemento.BarraDeEscala(
                nombre = Idiomas.t("Barra de escala"), x = caja.x, y = caja.y,
                width = caja.width, height = maxOf(caja.height, 8.0), marcoAsociado = marco?.id ?: "",
            )
            Herramienta.NORTE -> Elemento.Norte(
                nombre = Idiomas.t("Norte"), x = caja.x, y = caja.y, width = caja.width, height = caja.height,
                marcoAsociado = marco?.id ?: "",
            )
            Herramienta.RECTANGULO -> Elemento.Rectangulo(
                nombre = Idiomas.t("Rectángulo"), x = caja.x, y = caja.y, width = caja.width, height = caja.height,
            )
            Herramienta.LINEA -> Elemento.Linea(
                nombre = Idiomas.t("Línea"), x = caja.x, y = caja.y, width = caja.width, height = maxOf(caja.height, 1.0),
            )
            Herramienta.IMAGEN -> {
                // Cancelling the dialog abandons creation and nothing is added.
                val archivo = elegirImagen("") ?: return
                Elemento.Imagen(
                    nombre = Idiomas.t("Imagen"), x = caja.x, y = caja.y,
                    width = caja.width, height = caja.height, archivo = archivo,
                )
            }
            Herramienta.MAPA -> {
                // A second map copies the main frame's settings under a fresh id so the two frames
                // stay distinct, at double the scale number, e.g. 25000 becomes 50000.
                if (marco != null) marco.copy(
                    id = UUID.randomUUID().toString(), nombre = Idiomas.t("Mapa secundario"),
                    x = caja.x, y = caja.y, width = caja.width, height = caja.height, escala = marco.escala * 2,
                ) else Elemento.MarcoDeMapa(
                    nombre = Idiomas.t("Mapa principal"), x = caja.x, y = caja.y,
                    width = caja.width, height = caja.height,
                )
            }
            else -> return
        }
        estudio.agregar(nuevo)
    }

    /** Doble clic: abrir el editor apropiado para lo que haya debajo. */
    private fun dobleClic(e: Elemento) {
        when (e) {
            is Elemento.MarcoDeMapa -> {
                estudio.herramienta = Herramienta.MOVER_MAPA
                informar(Idiomas.t("Arrastra para mover el mapa; la rueda cambia la escala. Esc para volver a seleccionar."))
            }
            is Elemento.Leyenda, is Elemento.Norte, is Elemento.BarraDeEscala,
            is Elemento.Rectangulo, is Elemento.Linea, is Elemento.MapaDeUbicacion ->
                espacio.abrir(cajonPropiedades)
            is Elemento.Imagen -> elegirImagen(e.archivo)?.let { estudio.cambiarElemento(e.copy(archivo = it)) }
            is Elemento.Texto -> lienzo.editarTextoEnSitio(e.id)
        }
    }

}
