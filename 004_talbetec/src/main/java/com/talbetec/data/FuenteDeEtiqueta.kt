package com.talbetec.data

/** Tipo de letra para las etiquetas, con su familia de fuentes. */
enum class FuenteDeEtiqueta(val nombre: String, val familia: String) {
    /**
     * familia holds platform generic font family names.
     */
    ROBOTO("Roboto", "sans-serif"),
    CONDENSADA("Roboto condensada", "sans-serif-condensed"),
    SERIF("Serif", "serif"),
    MONO("Monoespaciada", "monospace"),
}
