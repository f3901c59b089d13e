package com.talbetec.data

/**
 * Unidades de superficie derivadas de un anillo cerrado.
 *
 * La "manzana" se toma como 6 988.96 m².
 *
 * Se guardan DOS lecturas del polígono:
 * - la **geodésica** en m²/ha/ac/km²;
 * - la **planar** en el CRS elegido ([planarCrs]).
 */
data class AreaMeasures(
    // Geodésicas.
    val squareMeters: Double,
    val hectares: Double,
    val acres: Double,
    val squareKm: Double,
    // Planares sobre el CRS elegido. Planar m² y planar ha;
    // la manzana planar se deriva dividiendo el m² planar entre 6 988,96 (no se guarda aparte).
    val planarSquareMeters: Double,
    val planarHectares: Double,
    val planarCrs: String,
    /** true si el CRS está en grados (la planar se muestra "no aplica"). */
    val planarGeografico: Boolean = false,
) {
    /** Geodésica en manzanas (m² / 6 988,96). */
    val manzanas: Double get() = squareMeters / 6988.96

    /** Planar en manzanas (m² planar / 6 988,96). */
    val planarManzanas: Double get() = planarSquareMeters / 6988.96

    /** Bloque GEODÉSICO: hectáreas, manzanas y metros cuadrados. */
    fun filasGeodesicas(): List<Medida> = listOf(
        Medida("hoja", "Hectáreas", fmtHa(hectares), "ha"),
        Medida("manzana", "Manzanas", fmt(manzanas, 3), "mz"),
        Medida("m2", "Metros cuadrados", fmt(squareMeters, 2), "m²"),
    )

    /**
     * Bloque PLANAR. Si el CRS está en grados, la planar se marca "no aplica"
     * (no se inventa un valor).
     */
    fun filasPlanares(): List<Medida> = if (planarGeografico) {
        // With a CRS in degrees the planar figures are not shown; one notice row replaces them, so
        // callers get one row instead of two.
        listOf(Medida("aviso", "No aplica", "el CRS está en grados", ""))
    } else {
        // Unlike the geodesic block there is no m² row. Manzanas come from planar m²: 10 000 m² /
        // 6 988.96 ≈ 1.431 mz.
        listOf(
            Medida("hoja", "Hectáreas", fmtHa(planarHectares), "ha"),
            Medida("manzana", "Manzanas", fmt(planarManzanas, 3), "mz"),
        )
    }

    /** Resumen compacto (geodésica). */
    fun resumen(): String = "${fmtHa(hectares)} ha  ·  ${fmt(manzanas, 2)} mz"

    /** Texto compacto en dos líneas: geodésica y planar. */
    fun formatted(): String =
        "Geodésica   ${fmtHa(hectares)} ha  ·  ${fmt(manzanas, 3)} mz  ·  ${fmt(squareMeters, 2)} m2\n" +
            "Planar ($planarCrs)   ${fmtHa(planarHectares)} ha  ·  ${fmt(planarManzanas, 3)} mz"
}
