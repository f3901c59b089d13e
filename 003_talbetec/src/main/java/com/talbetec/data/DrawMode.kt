package com.talbetec.data

/** Modo de dibujo en el mapa. */
enum class DrawMode(val label: String) {
    /**
     * Labels are user-facing text; NINGUNO turns drawing off.
     */
    NINGUNO("Desactivado"),
    PUNTO("Punto"),
    LINEA("Línea"),
    POLIGONO("Polígono"),
    GPS_TRACK("GPS Track"),
    EDITAR("Editar"),
    ELIMINAR("Eliminar")
}
