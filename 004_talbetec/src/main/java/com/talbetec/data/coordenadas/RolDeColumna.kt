package com.talbetec.data.coordenadas

/**
 * Rol funcional que un encabezado de columna representa.
 */
enum class RolDeColumna {
    X,             // Este / Easting / UTM X
    Y,             // Norte / Northing / UTM Y
    LATITUD,       // latitud decimal
    LONGITUD,      // longitud decimal
    /**
     * Both coordinates share one cell, separated by a space or a comma, instead of coming from two
     * separate columns.
     */
    COMBINADA,     // "-47.34 -72.23" o "-47.34,-72.23" en una sola celda
    ZONA,          // zona UTM: 18, 18S, 19N
    HEMISFERIO,    // N o S
    SISTEMA,       // columna con el SRC/datum ("UTM 18S", "EPSG:32718")
    NOMBRE,        // id del punto / etiqueta / vértice
    GRUPO,         // estación / plot / línea
    ORDEN,         // número de vértice dentro del grupo
    ELEVACION,     // alt / cota / Z
}
