/*
 * Enumerates the Premium features; Funciones builds each refusal message as etiqueta, then ". ",
 * then porQue, then the access explanation.
 */
package com.belleno.escritorio.cuenta

/**
 * Las funciones que requieren el nivel Premium.
 */
enum class Funcion(val etiqueta: String, val porQue: String) {
    /**
     * Labels carry no final period, since that join adds ". " after them, while each porQue ends
     * with its own.
     */
    INFORME(
        "Informes en PDF",
        "El informe con normas APA, con sus tablas, sus graficos y las ecuaciones citadas."
    ),
    HOJA(
        "Hojas de calculo",
        "El libro de Excel con cada tabla en su hoja, y la exportacion a CSV."
    ),
    AUTOMATIZACION(
        "Automatizacion",
        "La consola de Python y de R, los guiones, la linea de ordenes y el puente con Claude."
    ),
    CARGA_EN_LOTE(
        "Carga en lote",
        "Importar muchos expedientes de una vez en lugar de uno por uno."
    )
}
