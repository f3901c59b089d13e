/*
 * Holds fixed Spanish copy and the download address for an announcement about a desktop add-in.
 * Every value is a compile-time constant, so callers read it directly.
 */
package com.talbetec.ui

/**
 * Textos y enlace de descarga del complemento para ArcGIS Pro.
 */
object NovedadDeArcgis {

    const val URL = "https://descargas.example/arcgis/"

    const val SUBTITULO = "Del teléfono a ArcGIS Pro."
    const val TITULO = "BelleNo también está dentro de ArcGIS Pro"
    const val DETALLE =
        "Si preparas mapas en ArcGIS Pro, ya puedes llevar allí las capas que guardas en " +
            "BelleNo. El complemento las trae de tu cuenta y conecta el proyecto con Claude " +
            "para trabajar con las capas y preparar mapas de impresión."
    const val REQUISITOS =
        "Instálalo en tu computadora con ArcGIS Pro. La descarga requiere una cuenta BelleNo con Premium."
    const val BOTON = "Descargar para ArcGIS Pro"
    /**
     * URL is built into this string at compile time, so this fallback text, shown when the browser
     * cannot open, follows any change to URL.
     */
    const val ERROR_AL_ABRIR = "No se pudo abrir el navegador. Entra a $URL desde tu computadora."
}
