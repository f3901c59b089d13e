package com.talbetec.data

import org.json.JSONObject

/**
 * Las claves de estilo de `attributesJson` que se **arrastran** de una muestra
 * a la entrada nueva.
 *
 * `icono` y `grosor` solo se copian si la muestra es de un tipo dibujado; las
 * claves reservadas (prefijo `"_"`, el estilo puntual) se copian siempre.
 */
fun estiloHeredadoDe(muestra: GeoFeature): String {
    // Unparseable attributes behave as empty, so nothing is inherited.
    val origen = runCatching { JSONObject(muestra.attributesJson) }.getOrElse { JSONObject() }
    val dibujada = muestra.tipo in EsquemaDeCapa.TIPOS_DIBUJADOS
    val destino = JSONObject()
    listOf(
        "icono",
        "grosor",
        EstiloDeEntidad.CLAVE_LINEA,
        EstiloDeEntidad.CLAVE_BORDE,
        EstiloDeEntidad.CLAVE_GROSOR_BORDE,
        EstiloDeEntidad.CLAVE_TAMANO
    ).forEach { clave ->
        if (origen.has(clave) && (dibujada || clave.startsWith("_"))) {
            // Values are copied as stored, without validation; EstiloDeEntidad.leer clamps or
            // discards them when read.
            destino.put(clave, origen.get(clave))
        }
    }

    return destino.toString()
}
