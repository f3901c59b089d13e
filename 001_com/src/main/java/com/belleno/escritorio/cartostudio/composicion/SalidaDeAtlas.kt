package com.belleno.escritorio.cartostudio.composicion

/** Cómo se exporta un atlas: un PDF con una página por elemento, un PDF por
 *  elemento, o una imagen por elemento. */
enum class SalidaDeAtlas(val clave: String, val nombre: String) {
    UN_PDF("un_pdf", "Un solo PDF con una página por elemento"),
    PDFS("pdfs", "Un PDF por elemento"),
    IMAGENES("imagenes", "Una imagen por elemento");
    /**
     * The match is exact and case-sensitive. A null, unknown or renamed clave falls back to
     * UN_PDF.
     */
    companion object { fun deClave(c: String?) = entries.firstOrNull { it.clave == c } ?: UN_PDF }
}
