/*
 * Holds one pre-inventory plot as a mutable record with its type trees and per-species
 * diameter-class counts, and converts it to and from org.json objects under matching keys. The
 * companion defines diameter classes from 10 to 300 in steps of 2, and clasesUsadas trims that
 * range to the highest class any plot uses. copiaProfunda gives an editable copy whose lists are
 * not shared with the original.
 */
package com.talbetec.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.ceil

/** Parcela de pre-inventario con árboles tipo, regeneración y conteos por clase diamétrica. */
data class ParcelaPre(
    val id: String = UUID.randomUUID().toString(),
    var numero: Int = 1,
    var estrato: String = "",
    var rodal: String = "",
    var areaM2: Double = 500.0,
    var sitio: String = "",
    var numeroSendero: String = "",
    var municipio: String = "",
    var tecnico: String = "",
    var fecha: String = "",
    var distancia: String = "",
    var datum: String = "WGS84",
    var azimut: String = "",
    var coordenada: String = "",
    var regeneracionAlturaMayor13m: Int = 0,
    var regeneracionDiametroMenor10cm: Int = 0,
    val arbolesTipo: MutableList<ArbolTipo> = mutableListOf(),
    val conteos: MutableList<ConteoEspecie> = mutableListOf()
) {
    /**
     * Writes every field under the same key fromJson reads, so the plot's own fields survive a
     * round trip.
     */
    fun toJson() = JSONObject().apply {
        put("id", id)
        put("numero", numero)
        put("estrato", estrato)
        put("rodal", rodal)
        put("areaM2", areaM2)
        put("sitio", sitio)
        put("numeroSendero", numeroSendero)
        put("municipio", municipio)
        put("tecnico", tecnico)
        put("fecha", fecha)
        put("distancia", distancia)
        put("datum", datum)
        put("azimut", azimut)
        put("coordenada", coordenada)
        put("regeneracionAlturaMayor13m", regeneracionAlturaMayor13m)
        put("regeneracionDiametroMenor10cm", regeneracionDiametroMenor10cm)
        // Each nested list becomes a JSON array built from the elements' own toJson, in list
        // order.
        put("arbolesTipo", JSONArray().apply { arbolesTipo.forEach { put(it.toJson()) } })
        put("conteos", JSONArray().apply { conteos.forEach { put(it.toJson()) } })
    }

    /**
     * Keeps the same id, so the copy stands for the same plot; the count lists are rebuilt so
     * editing one copy's counts leaves the other's unchanged.
     */
    fun copiaProfunda() = ParcelaPre(
        id,
        numero,
        estrato,
        rodal,
        areaM2,
        sitio,
        numeroSendero,
        municipio,
        tecnico,
        fecha,
        distancia,
        datum,
        azimut,
        coordenada,
        regeneracionAlturaMayor13m,
        regeneracionDiametroMenor10cm,
        arbolesTipo.map { it.copy() }.toMutableList(),
        conteos.map { it.copy(conteos = it.conteos.toMutableList()) }.toMutableList()
    )

    /** Total de árboles contados en todas las especies y clases. */
    fun totalArboles(): Int = conteos.sumOf { it.conteos.sum() }

    /** Indica si la parcela contiene algún dato capturado. */
    fun tieneDatos(): Boolean = arbolesTipo.any { it.dap > 0 || it.altura > 0 || it.edad > 0 } ||
            conteos.any { c -> c.conteos.any { it > 0 } } || estrato.isNotBlank() || rodal.isNotBlank() ||
            coordenada.isNotBlank() || azimut.isNotBlank() || regeneracionAlturaMayor13m > 0 || regeneracionDiametroMenor10cm > 0

    companion object {
        const val CLASE_INICIAL = 10
        const val AMPLITUD = 2
        const val CLASE_MAXIMA = 300
        /**
         * (300 - 10) / 2 + 1 = 146 classes, indexed 0 to 145.
         */
        const val NUM_CLASES = ((CLASE_MAXIMA - CLASE_INICIAL) / AMPLITUD) + 1

        /**
         * Index i maps to class 10 + 2i, so index 3 is class 16 and index 145 is class 300.
         */
        fun clases(): List<Int> = List(NUM_CLASES) { CLASE_INICIAL + it * AMPLITUD }

        /**
         * Returns the class list cut after the highest class that has a positive count or a
         * positive type-tree diameter across all plots, or an empty list when there is none.
         */
        fun clasesUsadas(parcelas: List<ParcelaPre>): List<Int> {
            val clases = clases()
            // Starts at -1 so that "nothing found" can be told apart from index 0.
            var ultimo = -1
            parcelas.forEach { parcela ->
                parcela.conteos.forEach { conteo ->
                    conteo.conteos.forEachIndexed { indice, cantidad ->
                        if (cantidad > 0 && indice in clases.indices) ultimo = maxOf(ultimo, indice)
                    }
                }
                // A diameter is rounded up to its class index and clamped: 15 gives ceil(2.5) = 3
                // (class 16), 5 gives 0, and anything above 300 gives 145.
                parcela.arbolesTipo.asSequence().map { it.dap }.filter { it > 0 }.forEach { dap ->
                    ultimo = maxOf(ultimo, ceil((dap - CLASE_INICIAL).toDouble() / AMPLITUD).toInt().coerceIn(0, clases.lastIndex))
                }
            }
            // Taking ultimo + 1 keeps every class from 10 up to and including the highest one
            // found.
            return if (ultimo < 0) emptyList() else clases.take(ultimo + 1)
        }

        /**
         * Absent arrays yield empty lists, and org.json's getJSONObject throws if an array element
         * is not an object.
         */
        fun fromJson(o: JSONObject): ParcelaPre {
            val at = mutableListOf<ArbolTipo>()
            val atArr = o.optJSONArray("arbolesTipo")
            if (atArr != null) for (i in 0 until atArr.length()) at.add(ArbolTipo.fromJson(atArr.getJSONObject(i)))
            val ce = mutableListOf<ConteoEspecie>()
            val ceArr = o.optJSONArray("conteos")
            if (ceArr != null) for (i in 0 until ceArr.length()) ce.add(ConteoEspecie.fromJson(ceArr.getJSONObject(i)))
            // Absent keys fall back to the constructor defaults, except that a missing id gets a
            // fresh UUID; negative regeneration counts are raised to 0.
            return ParcelaPre(
                id = o.optString("id", UUID.randomUUID().toString()),
                numero = o.optInt("numero", 1),
                estrato = o.optString("estrato", ""),
                rodal = o.optString("rodal", ""),
                areaM2 = o.optDouble("areaM2", 500.0),
                sitio = o.optString("sitio", ""),
                numeroSendero = o.optString("numeroSendero", ""),
                municipio = o.optString("municipio", ""),
                tecnico = o.optString("tecnico", ""),
                fecha = o.optString("fecha", ""),
                distancia = o.optString("distancia", ""),
                datum = o.optString("datum", "WGS84"),
                azimut = o.optString("azimut", ""),
                coordenada = o.optString("coordenada", ""),
                regeneracionAlturaMayor13m = o.optInt("regeneracionAlturaMayor13m", 0).coerceAtLeast(0),
                regeneracionDiametroMenor10cm = o.optInt("regeneracionDiametroMenor10cm", 0).coerceAtLeast(0),
                arbolesTipo = at,
                conteos = ce
            )
        }
    }
}
