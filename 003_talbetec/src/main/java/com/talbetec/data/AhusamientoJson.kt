/*
 * Converts taper project data to and from org.json objects. Writing goes from raiz through deArbol
 * for each tree, nesting every section as an object with height, diameter and bark flag, and
 * aTexto turns that root into a string. Reading runs desdeTexto, desdeRaiz, arboles and aArbol in
 * turn, filling each missing field with a default; the project-level defaults equal those of the
 * AhusamientoProjectData constructor.
 */
package com.talbetec.data

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.SeccionFuste
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Serialización del ahusamiento a JSON y lectura desde JSON. */
object AhusamientoJson {

    fun aTexto(data: AhusamientoProjectData): String = raiz(data).toString()

    fun raiz(data: AhusamientoProjectData): JSONObject = JSONObject().apply {
        put("conCorteza", data.conCorteza)
        put("intervaloM", data.intervaloM)
        put("largoTrozaM", data.largoTrozaM)
        put("diametroMinimoCm", data.diametroMinimoCm)
        put("alturaToconM", data.alturaToconM)
        val arr = JSONArray()
        // Trees keep their list order in the array.
        data.arboles.forEach { arr.put(deArbol(it)) }
        put("arboles", arr)
    }

    fun desdeTexto(texto: String?): AhusamientoProjectData {
        if (texto.isNullOrBlank()) return AhusamientoProjectData()
        // A null or blank text, or any exception while parsing, yields an empty default project
        // rather than an error.
        return runCatching { desdeRaiz(JSONObject(texto)) }.getOrDefault(AhusamientoProjectData())
    }

    fun desdeRaiz(raiz: JSONObject): AhusamientoProjectData = AhusamientoProjectData(
        arboles = arboles(raiz.optJSONArray("arboles")),
        conCorteza = raiz.optBoolean("conCorteza", true),
        intervaloM = raiz.optDouble("intervaloM", 2.0),
        largoTrozaM = raiz.optDouble("largoTrozaM", 2.5),
        diametroMinimoCm = raiz.optDouble("diametroMinimoCm", 20.0),
        alturaToconM = raiz.optDouble("alturaToconM", 0.3)
    )

    /**
     * Keys written here must match those read in aArbol, or a save and reload silently falls back
     * to defaults.
     */
    fun deArbol(arbol: ArbolSeccionado): JSONObject = JSONObject().apply {
        put("id", arbol.id)
        put("especie", arbol.especie)
        put("codigoEspecie", arbol.codigoEspecie)
        put("dapCm", arbol.dapCm)
        put("alturaTotalM", arbol.alturaTotalM)
        put("alturaToconM", arbol.alturaToconM)
        val sec = JSONArray()
        arbol.secciones.forEach {
            sec.put(JSONObject().apply {
                put("alturaM", it.alturaM)
                put("diametroCm", it.diametroCm)
                put("conCorteza", it.conCorteza)
            })
        }
        put("secciones", sec)
    }

    fun arboles(arr: JSONArray?): List<ArbolSeccionado> {
        if (arr == null) return emptyList()
        return buildList {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(aArbol(it)) }
        }
    }

    fun aArbol(o: JSONObject): ArbolSeccionado {
        val secciones = mutableListOf<SeccionFuste>()
        val arr = o.optJSONArray("secciones")
        if (arr != null) for (j in 0 until arr.length()) {
            arr.optJSONObject(j)?.let { s ->
                secciones += SeccionFuste(
                    alturaM = s.optDouble("alturaM", 0.0),
                    diametroCm = s.optDouble("diametroCm", 0.0),
                    conCorteza = s.optBoolean("conCorteza", true)
                )
            }
        }
        // A blank or absent id gets a fresh random UUID, so such trees get new ids on every load;
        // missing numbers become 0.0, stump height 0.3.
        return ArbolSeccionado(
            id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
            especie = o.optString("especie"),
            dapCm = o.optDouble("dapCm", 0.0),
            alturaTotalM = o.optDouble("alturaTotalM", 0.0),
            alturaToconM = o.optDouble("alturaToconM", 0.3),
            secciones = secciones,
            codigoEspecie = o.optString("codigoEspecie")
        )
    }
}
