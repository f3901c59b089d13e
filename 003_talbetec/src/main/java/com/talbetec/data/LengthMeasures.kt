package com.talbetec.data

/**
 * Values are stored as given and nothing here converts between units, so the caller must keep each
 * distance's three units consistent.
 */
data class LengthMeasures(
    val meters: Double,
    val kilometers: Double,
    val miles: Double,
    val planarMeters: Double,
    val planarKilometers: Double,
    val planarMiles: Double,
    val planarCrs: String,
    val planarGeografico: Boolean = false,
) {
    /** Filas de la distancia geodésica en metros, kilómetros y millas. */
    fun filasGeodesicas(): List<Medida> = listOf(
        Medida("regla", "Metros", fmtMetros(meters), "m"),
        Medida("km", "Kilómetros", fmt(kilometers, 6), "km"),
        Medida("milla", "Millas", fmt(miles, 6), "mi"),
    )

    /** Un CRS geográfico expresa la distancia en grados: el planar no aplica. */
    fun filasPlanares(): List<Medida> = if (planarGeografico)
        /**
         * With a geographic CRS this single notice row replaces the three planar rows.
         */
        listOf(Medida("aviso", "No aplica", "el CRS está en grados", ""))
    else listOf(
        Medida("regla", "Metros", fmtMetros(planarMeters), "m"),
        Medida("km", "Kilómetros", fmt(planarKilometers, 6), "km"),
        Medida("milla", "Millas", fmt(planarMiles, 6), "mi"),
    )

    /** Resumen compacto: solo los metros geodésicos. */
    fun resumen(): String = "${fmtMetros(meters)} m"

    /** Texto con las medidas geodésicas y planares en sus tres unidades. */
    fun formatted(): String = buildString {
        appendLine("Geodésica   ${fmtMetros(meters)} m  ·  ${fmt(kilometers, 6)} km  ·  ${fmt(miles, 6)} mi")
        append("Planar ($planarCrs)   ${fmtMetros(planarMeters)} m  ·  ${fmt(planarKilometers, 6)} km  ·  ${fmt(planarMiles, 6)} mi")
    }
}
