package com.belleno.escritorio.cartostudio.composicion

import org.json.JSONObject

/** Ajustes de exportación: formato, calidad y opciones.
 *
 *  @property dpi resolución de salida.
 *  @property calidadJpeg calidad JPEG.
 *  @property capasEnPdf si el PDF incluye las capas del dibujo.
 *  @property archivoDeMundo si se genera archivo de mundo de georreferenciación. */
data class AjustesDeExportacion(
    val formato: FormatoDeExportacion = FormatoDeExportacion.GEOPDF,
    val dpi: Int = 300,
    val calidadJpeg: Double = 0.9,
    val capasEnPdf: Boolean = true,
    val archivoDeMundo: Boolean = true,
    val carpeta: String = ""  // carpeta de salida
) {
    /**
     * Keys must match those read by deJson. formato is written as its clave.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("formato", formato.clave)
        .put("dpi", dpi)
        .put("calidadJpeg", calidadJpeg)
        .put("capasEnPdf", capasEnPdf)
        .put("archivoDeMundo", archivoDeMundo)
        .put("carpeta", carpeta)

    companion object {
        // Unlike AjustesDeAtlas.deJson, a null object yields full defaults rather than null.
        // Missing keys reuse the constructor defaults, which are repeated here.
        fun deJson(o: JSONObject?): AjustesDeExportacion {
            if (o == null) return AjustesDeExportacion()
            return AjustesDeExportacion(
                FormatoDeExportacion.deClave(o.optString("formato")),
                o.optInt("dpi", 300),
                o.optDouble("calidadJpeg", 0.9),
                o.optBoolean("capasEnPdf", true),
                o.optBoolean("archivoDeMundo", true),
                o.optString("carpeta"))
        }
    }
}
