package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.composicion.Plantillas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.proyecto.Proyectos
import java.io.File

/**
 * Compone una serie de hojas con las capas vigentes del proyecto (sin ráster),
 * guarda una composición por hoja y, si se pide `pdf`, las exporta todas a PDF.
 */
internal object ComponerSeriePdf : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        // Raster layers are dropped before choosing the current ones, and only the first result of
        // sitios is kept.
        val capas = ComposicionAutomatica.sitios(
            Automatizacion.vigentes(delProyecto().filter { it.raster == null })).first()
        if (capas.isEmpty()) throw ErrorDeOrden(
            "No hay capas en el proyecto: importa alguna con cartostudio.importar.")
        // Non-text entries are matched by their toString form.
        val pedidas = a.listaOpcional("plantillas").map { (it as? Valor.Texto)?.v ?: it.toString() }
        // An unknown template id aborts the command before any data is remembered or any sheet
        // saved.
        val plantillas = if (pedidas.isEmpty())
            // Sin plantillas pedidas se usan las de fábrica de la categoría "planes".
            Plantillas.DE_FABRICA.filter { it.categoria.clave == "planes" }
        else pedidas.map { id ->
            Plantillas.todas().firstOrNull { it.id == id }
                ?: throw ErrorDeOrden("No hay plantilla \"$id\".")
        }
        // Los datos de la hoja se recuerdan en la biblioteca y en el proyecto activo.
        val datos = variables(a)
        val biblioteca = Biblioteca
        biblioteca.recordarDatosDelPlan(datos)
        val activo = Proyectos.activo()
        if (activo != null) Proyectos.cambiarDatos(activo.id, datos)
        // Each sheet is saved as a new composition before exporting, so a failing export leaves
        // them saved.
        val guardadas = ComposicionAutomatica.serie(capas, plantillas, datos).map { guardarNueva(it) }
        // A blank path is treated as no PDF requested.
        val pdf = a.textoOpcional("pdf")?.takeUnless { it.isBlank() }
        if (pdf != null)
            Exportador.exportarHojas(guardadas.map { Exportador.Hoja(it) }, File(pdf),
                FormatoDeExportacion.PDF, 300)
        return tabla(arrayOf("id", "nombre")) {
            for (c in guardadas) fila(Valor.Texto(c.id), Valor.Texto(c.nombre))
        }
    }
}
