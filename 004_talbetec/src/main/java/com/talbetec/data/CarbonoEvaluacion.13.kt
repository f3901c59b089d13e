package com.talbetec.data

// CarbonoEvaluacion — estimación de carbono de la evaluación

class CarbonoEvaluacion {

    data class PorClase(
        val desdeCm: Int,
        val hastaCm: Int,
        val arboles: Int,
        val biomasaAereaT: Double,
        val co2eT: Double
    )

    /**
     * volumenM3 defaults to 0.0, so rows built without a volume still construct and read as zero
     * volume rather than null.
     */
    data class PorEspecie(
        val especie: String,
        val grupo: ForestSpeciesGroup,
        val arboles: Int,
        val densidad: Double,
        val densidadPropia: Boolean,
        val fuenteDensidad: String,    // qué densidad se aplicó
        val arbolesChave: Int,
        val arbolesVolumen: Int,
        val arbolesLocal: Int,
        val biomasaAereaT: Double,
        val carbonoT: Double,
        val co2eT: Double,
        val volumenM3: Double = 0.0
    )

    /**
     * superficieHa, peso and desviacion are nullable and may be absent, while co2eHa is always
     * present.
     */
    data class PorEstrato(
        val estrato: String,
        val unidades: Int,
        val superficieHa: Double?,
        val peso: Double?,
        val co2eHa: Double,
        val desviacion: Double?
    )

    /**
     * Only the below-ground biomass is nullable; the other per-hectare values are always set.
     */
    data class PorUnidad(
        val unidad: Unidad,
        val arboles: Int,
        val biomasaAereaHa: Double,
        val biomasaSubterraneaHa: Double?,
        val carbonoHa: Double,
        val co2eHa: Double
    )

    // Media con su error estándar (ee) y grados de libertad (gl), si se conocen.
    private class Resumen(val media: Double, val ee: Double?, val gl: Int?)

}
