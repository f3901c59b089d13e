/*
 * Runs the carbon calculation once through argumentos.calculoDe(). It turns the sample source,
 * evaluation parameters, tree counts, biomass, carbon and CO2e totals, per-hectare figures and
 * uncertainty interval into one flat record. Labels and counts pass through unchanged. Tonnages
 * are rounded to 4 decimals, project CO2e and percentages to 2, and confidence to 3. When the
 * per-hectare or uncertainty parts are absent, their fields get null instead of the call failing.
 */
package com.belleno.escritorio.automatizacion

/**
 * Evalúa el carbono de la muestra y devuelve un registro con los métodos usados,
 * el recuento de árboles, la biomasa, el carbono, el CO2e y la incertidumbre.
 */
internal object RegistroCalculoCarbono : (Argumentos) -> Valor {
    override fun invoke(argumentos: Argumentos): Valor {
        // Every field below reads from this single result, so the record describes one evaluation.
        val resultado = argumentos.calculoDe()
        val evaluacion = resultado.evaluacion
        // This may be null, and each interval field then gets a null value through the safe calls.
        val incertidumbre = evaluacion.incertidumbre
        // ecuacion_propia stays null when the parameters carry no local equation.
        return Valor.registro(
            "inventario" to Valor.Texto(resultado.muestra.fuente),
            "metodo_biomasa" to Valor.Texto(evaluacion.parametros.metodoBiomasa.etiqueta),
            "metodo_raices" to Valor.Texto(evaluacion.parametros.metodoRaices.etiqueta),
            "ecuacion_propia" to Valor.de(evaluacion.parametros.ecuacionLocal?.nombre),
            "arboles_con_biomasa" to Valor.de(evaluacion.conBiomasa),
            "arboles_sin_biomasa" to Valor.de(evaluacion.sinBiomasa),
            "arboles_por_volumen" to Valor.de(evaluacion.porVolumen),
            "arboles_por_chave" to Valor.de(evaluacion.porChave),
            "arboles_por_ecuacion_propia" to Valor.de(evaluacion.porLocal),
            "biomasa_aerea_t" to Valor.redondo(evaluacion.biomasaAereaT, 4),
            "biomasa_subterranea_t" to Valor.redondo(evaluacion.biomasaSubterraneaT, 4),
            "biomasa_total_t" to Valor.redondo(evaluacion.biomasaTotalT, 4),
            "carbono_t" to Valor.redondo(evaluacion.carbonoT, 4),
            "co2e_t" to Valor.redondo(evaluacion.co2eT, 4),
            "co2e_ha_t" to Valor.redondo(evaluacion.porHectarea?.co2eHa, 4),
            "error_muestreo_pct" to Valor.redondo(evaluacion.porHectarea?.errorMuestreoPct, 2),
            "superficie_proyecto_ha" to Valor.redondo(evaluacion.superficieProyectoHa, 4),
            "co2e_proyecto_t" to Valor.redondo(evaluacion.co2eProyectoT, 2),
            "unidad_del_intervalo" to Valor.de(incertidumbre?.unidad),
            "confianza" to Valor.redondo(incertidumbre?.confianza, 3),
            "intervalo_inferior" to Valor.redondo(incertidumbre?.conservadora, 4),
            "intervalo_superior" to Valor.redondo(incertidumbre?.superior, 4),
            "estimacion_conservadora" to Valor.redondo(incertidumbre?.conservadora, 4),
            "incertidumbre_pct" to Valor.redondo(incertidumbre?.relativaPct, 2),
            "nivel" to Valor.Texto(evaluacion.nivel()),
        )
    }
}
