/*
 * Lists the exporter's output formats, each with a key, a label and a file extension. Derived
 * flags sort them into PDF, raster and georeferenced families.
 */
package com.belleno.escritorio.cartostudio.composicion

/** Formatos de salida del exportador. */
enum class FormatoDeExportacion(val clave: String, val nombre: String, val extension: String) {
    PDF("pdf", "PDF", "pdf"),
    PDF_GEORREFERENCIADO("pdf_geo", "PDF georreferenciado (ISO 32000)", "pdf"),
    GEOPDF("geopdf", "GeoPDF (ISO 32000 + OGC)", "pdf"),
    PNG("png", "PNG", "png"),
    JPG("jpg", "JPG", "jpg"),
    TIFF("tiff", "TIFF", "tif"),
    GEOTIFF("geotiff", "GeoTIFF", "tif"),
    SVG("svg", "SVG", "svg");

    val esPdf get() = this == PDF || this == PDF_GEORREFERENCIADO || this == GEOPDF
    /**
     * SVG is the only format that both this flag and esPdf reject.
     */
    val esImagen get() = this == PNG || this == JPG || this == TIFF || this == GEOTIFF
    /** Formatos que pueden llevar metadatos geográficos. */
    val georreferenciado get() = this == PDF_GEORREFERENCIADO || this == GEOPDF || this == GEOTIFF

    companion object {
        /**
         * Null or unknown keys give plain PDF. Keys are unique, but extensions repeat.
         */
        fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: PDF
    }
}
