package com.talbetec.data

/** Categoría bajo la que se agrupa un icono. */
enum class CategoriaDeIcono(val nombre: String) {
    /**
     * nombre is display text only; deCategoria matches categories by constant.
     */
    CAMPO("Trabajo de campo"),
    VEGETACION("Vegetación"),
    AGUA_Y_TERRENO("Agua y terreno"),
    FAUNA("Fauna"),
    CONSTRUCCIONES("Construcciones"),
    AVISOS("Avisos y marcas"),
    SIMBOLOS("Símbolos con el color de la capa"),
}
