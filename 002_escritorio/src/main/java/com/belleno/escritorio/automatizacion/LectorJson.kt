package com.belleno.escritorio.automatizacion

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lector mínimo: recibe un objeto JSON y devuelve un [Valor.Registro].
 *
 * Usa org.json y traduce a nuestros [Valor], para que ninguna orden dependa
 * de la clase de la librería.
 */
object LectorJson {

    /**
     * Throws org.json's JSONException when the text is not a JSON object.
     */
    fun leer(texto: String): Valor = deObjeto(JSONObject(texto))

    fun deObjeto(o: JSONObject): Valor.Registro {
        val mapa = LinkedHashMap<String, Valor>()
        for (clave in o.keys()) mapa[clave] = deCualquiera(o.get(clave))
        return Valor.Registro(mapa)
    }

    /**
     * Int and Long are tested before Number so whole numbers stay Entero. Any other Number becomes
     * a Double in Numero.
     */
    private fun deCualquiera(x: Any?): Valor = when (x) {
        null, JSONObject.NULL -> Valor.Nulo
        is String -> Valor.Texto(x)
        is Boolean -> Valor.Booleano(x)
        is Int -> Valor.Entero(x.toLong())
        is Long -> {
            // org.json entrega Int o Long según el tamaño; ambos son enteros.
            Valor.Entero(x)
        }
        is Number -> Valor.Numero(x.toDouble())
        is JSONArray -> Valor.Lista((0 until x.length()).map { deCualquiera(x.get(it)) })
        is JSONObject -> deObjeto(x)
        else -> Valor.Texto(x.toString())
    }
}
