package com.belleno.escritorio.proyecto

import com.talbetec.calc.ProductoDeMadera
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Una lista de productos aserrables con la que se trocea el fuste: el
 * comprador (`nota`), la moneda de sus precios y los productos. La guarda
 * [ListasDeProductos] en `productos.json`.
 *
 * @property fecha última modificación, en milisegundos.
 */
data class ListaDeProductos(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val nota: String = "",
    val moneda: String = "",
    val productos: List<ProductoDeMadera> = emptyList(),
    val fecha: Long = System.currentTimeMillis(),
) {
    /** Serializa la lista a JSON. Los topes sin valor se omiten. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id); put("nombre", nombre); put("nota", nota); put("moneda", moneda)
        put("fecha", fecha)
        put("productos", JSONArray().apply {
            productos.forEach { p ->
                put(JSONObject()
                    .put("nombre", p.nombre)
                    .put("diametroMinimoPuntaCm", p.diametroMinimoPuntaCm)
                    .put("largoMinimoM", p.largoMinimoM).put("largoMaximoM", p.largoMaximoM)
                    .put("pasoLargoM", p.pasoLargoM)
                    .put("precioPorM3", p.precioPorM3).put("precioPorPieza", p.precioPorPieza)
                    .put("sobremedidaM", p.sobremedidaM).apply {
                        p.diametroMaximoPuntaCm?.let { put("diametroMaximoPuntaCm", it) }
                        p.diametroMaximoBaseCm?.let { put("diametroMaximoBaseCm", it) }
                    })
            }
        })
    }

    companion object {
        /**
         * Lee una lista escrita por [toJson]. Un producto sin nombre o sin
         * sus medidas hace fallar la lista entera.
         */
        fun fromJson(o: JSONObject): ListaDeProductos {
            val pj = o.optJSONArray("productos") ?: JSONArray()
            return ListaDeProductos(
                id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                nombre = o.optString("nombre"),
                nota = o.optString("nota"),
                moneda = o.optString("moneda"),
                productos = (0 until pj.length()).map { i ->
                    val p = pj.getJSONObject(i)
                    fun tope(clave: String) = if (p.has(clave)) p.getDouble(clave) else null
                    ProductoDeMadera(
                        nombre = p.getString("nombre"),
                        diametroMinimoPuntaCm = p.getDouble("diametroMinimoPuntaCm"),
                        largoMinimoM = p.getDouble("largoMinimoM"),
                        largoMaximoM = p.getDouble("largoMaximoM"),
                        pasoLargoM = p.getDouble("pasoLargoM"),
                        precioPorM3 = p.optDouble("precioPorM3", 0.0),
                        precioPorPieza = p.optDouble("precioPorPieza", 0.0),
                        diametroMaximoPuntaCm = tope("diametroMaximoPuntaCm"),
                        diametroMaximoBaseCm = tope("diametroMaximoBaseCm"),
                        sobremedidaM = p.optDouble("sobremedidaM", 0.0),
                    )
                },
                fecha = o.optLong("fecha", System.currentTimeMillis()),
            )
        }
    }
}
