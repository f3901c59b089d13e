/*
 * Builds a thirteen-column table with one row for each entry of the evaluation's porEspecie, and
 * adds the scientific name that InformeCarbono.nombreDe returns for each species.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.carbono.InformeCarbono

internal object TablaPorEspecie : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val ev = a.calculoDe().evaluacion
        // Columns are matched by position, so each fila below must give exactly thirteen values in
        // this order, and adding a column means editing both lists together.
        return tabla(
            "especie", "nombre_cientifico", "arboles", "volumen_m3",
            "densidad_t_m3", "densidad_propia", "fuente_densidad",
            "por_volumen", "por_chave", "por_ecuacion_propia",
            "biomasa_aerea_t", "carbono_t", "co2e_t"
        ) {
            // Volume, biomass, carbon and CO2e go through Valor.redondo with 4, and density with
            // 3.
            for (e in ev.porEspecie) fila(
                Valor.Texto(e.especie),
                Valor.Texto(InformeCarbono.nombreDe(e.especie)),
                Valor.de(e.arboles),
                Valor.redondo(e.volumenM3, 4),
                Valor.redondo(e.densidad, 3),
                // Si la densidad es propia y de dónde sale, en columnas aparte.
                Valor.de(e.densidadPropia),
                Valor.Texto(e.fuenteDensidad),
                Valor.de(e.arbolesVolumen),
                Valor.de(e.arbolesChave),
                // Árboles calculados con la ecuación propia.
                Valor.de(e.arbolesLocal),
                Valor.redondo(e.biomasaAereaT, 4),
                Valor.redondo(e.carbonoT, 4),
                Valor.redondo(e.co2eT, 4)
            )
        }
    }
}
