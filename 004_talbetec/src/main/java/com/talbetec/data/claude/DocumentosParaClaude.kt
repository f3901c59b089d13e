/*
 * Turns a raw backup JSON into a tapering study only when every tree and slice is complete. A
 * first pass over the raw arrays rejects missing or mistyped fields. AhusamientoJson.desdeRaiz
 * then builds the model, AhusamientoParaClaude.validarDocumento checks it, and a final count
 * comparison catches anything the parser dropped. Every rejection is an ArgumentoInvalido, so
 * callers get a full model or an exception.
 */
package com.talbetec.data.claude

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.data.AhusamientoJson
import com.talbetec.data.AhusamientoProjectData
import org.json.JSONArray
import org.json.JSONObject

/** Lecturas de documentos que siempre devuelven un modelo completo o fallan. */
object DocumentosParaClaude {
    /**
     * Rechaza los valores ausentes o de tipo inválido antes de que [AhusamientoJson]
     * los convierta en valores por defecto.
     */
    fun ahusamiento(raiz: JSONObject): AhusamientoProjectData {
        val arboles = raiz.optJSONArray("arboles")
            ?: throw ArgumentoInvalido("El archivo no contiene un estudio de ahusamiento")
        for (i in 0 until arboles.length()) {
            val a = arboles.optJSONObject(i)
                ?: throw ArgumentoInvalido("Hay un árbol ilegible en el respaldo")
            for (campo in listOf("id", "especie")) {
                // A non-String value casts to null, and null != false is true, so only a non-blank
                // string passes; "id": 7 or "especie": "  " both throw.
                if ((a.opt(campo) as? String)?.isBlank() != false)
                    throw ArgumentoInvalido("El respaldo necesita $campo en cada árbol; no se generarán valores sustitutos")
            }
            for (campo in listOf("dapCm", "alturaTotalM")) {
                if (a.opt(campo) !is Number)
                    throw ArgumentoInvalido("El respaldo necesita $campo numérico en cada árbol")
            }
            val secciones = a.optJSONArray("secciones")
            // A key that is present but not an array yields null here and is rejected; an absent
            // key means zero slices and is accepted.
            if (a.has("secciones") && secciones == null) {
                throw ArgumentoInvalido("La lista de rodajas es ilegible")
            }
            for (j in 0 until (secciones?.length() ?: 0)) {
                val s = secciones!!.optJSONObject(j)
                    ?: throw ArgumentoInvalido("Hay una rodaja ilegible")
                if (s.opt("alturaM") !is Number ||
                    s.opt("diametroCm") !is Number ||
                    (s.has("conCorteza") && s.opt("conCorteza") !is Boolean)
                ) {
                    throw ArgumentoInvalido("Hay una rodaja sin mediciones válidas; no se sustituirán por cero")
                }
            }
        }
        val leido = AhusamientoJson.desdeRaiz(raiz)
        AhusamientoParaClaude.validarDocumento(leido)
        // El modelo leído debe conservar todos los árboles y rodajas del JSON crudo.
        if (leido.arboles.size != arboles.length()) {
            throw ArgumentoInvalido("Hay árboles ilegibles; no se reemplazó el estudio actual")
        }
        leido.arboles.forEachIndexed { i, arbol ->
            val crudas = arboles.getJSONObject(i).optJSONArray("secciones")?.length() ?: 0
            if (arbol.secciones.size != crudas) {
                throw ArgumentoInvalido("Hay rodajas ilegibles; no se reemplazó el estudio actual")
            }
        }
        return leido
    }
}
