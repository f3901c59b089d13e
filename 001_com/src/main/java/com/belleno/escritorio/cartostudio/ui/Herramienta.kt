/*
 * Lists the mouse tools for the canvas, each with a key, a shown name and a help text. The first
 * two select or move the view. The other nine each draw a new element onto the sheet.
 */
package com.belleno.escritorio.cartostudio.ui

/** Qué hace el ratón sobre el lienzo: o se selecciona y se mueve, o se dibuja algo. */
enum class Herramienta(val clave: String, val nombre: String, val ayuda: String) {
    SELECCIONAR("seleccionar", "Seleccionar", "Elige, mueve, cambia de tamaño y gira los elementos de la hoja"),
    MOVER_MAPA("mover", "Mover el mapa", "Arrastra dentro de un marco para mover lo que se ve; la rueda cambia la escala"),

    TEXTO("texto", "Añadir texto", "Dibuja la caja del texto sobre la hoja"),
    LEYENDA("leyenda", "Añadir leyenda", "Dibuja la caja de la leyenda"),
    ESCALA("escala", "Añadir barra de escala", "Dibuja donde va la barra de escala"),
    NORTE("norte", "Añadir norte", "Dibuja donde va el indicador de norte"),
    IMAGEN("imagen", "Añadir imagen o logo", "Dibuja la caja y elige el archivo"),
    MAPA("mapa", "Añadir mapa secundario", "Dibuja otro marco de mapa"),
    UBICACION("ubicacion", "Añadir mapa de ubicación", "Dibuja donde va el mapa de ubicación"),
    RECTANGULO("rectangulo", "Añadir rectángulo", "Dibuja un rectángulo: marcos, cajetines, fondos"),
    LINEA("linea", "Añadir línea", "Dibuja una línea separadora");

    /**
     * True for every tool except SELECCIONAR and MOVER_MAPA, so any new entry counts as inserting
     * an element unless it is excluded here too.
     */
    val insertaElemento get() = this != SELECCIONAR && this != MOVER_MAPA
}
