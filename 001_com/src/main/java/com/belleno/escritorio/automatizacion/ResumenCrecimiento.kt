/*
 * Builds one record summarising a study's remeasurement. It computes the growth calculation from
 * the arguments and requires its overall summary. It then copies counts as whole numbers, and
 * rates, periodic annual increments and mean diameter increment as rounded numbers, under fixed
 * keys.
 */
package com.belleno.escritorio.automatizacion

/**
 * Resumen de la remedición del estudio: árboles vivos, muertos, cortados e
 * ingresos, tasas anuales e incrementos periódicos anuales.
 */
internal object ResumenCrecimiento : (Argumentos) -> Valor {

  override fun invoke(args: Argumentos): Valor {
    val c = calculo(args)
    // A null summary means no plot had two measurements with area. The order then fails with an
    // error instead of returning a partial record.
    val resumen = c.remedicion.resumen ?: throw ErrorDeOrden("Ninguna parcela tiene dos mediciones con superficie.")

    // Rounding depends on the quantity: mean years to 2 decimals, rates to 3, volume and diameter
    // increments to 4, and basal-area increments to 5.
    return Valor.registro(
        "estudio" to Valor.Texto(c.estudio.nombre),
        "parcelas" to Valor.de(resumen.parcelas),
        "intervalos" to Valor.de(resumen.intervalos),
        "anios_medios" to Valor.redondo(resumen.aniosMedios, 2),
        "vivos_al_empezar" to Valor.de(resumen.iniciales),
        "sobrevivientes" to Valor.de(resumen.sobrevivientes),
        "muertos" to Valor.de(resumen.muertos),
        "cortados" to Valor.de(resumen.cortados),
        "ingresos" to Valor.de(resumen.ingresos),
        "mortalidad_anual_pct" to Valor.redondo(resumen.mortalidadAnualPct, 3),
        "ingreso_anual_pct" to Valor.redondo(resumen.ingresoAnualPct, 3),
        "ipa_sobrevivientes_g" to Valor.redondo(resumen.ipaSobrevivientesG, 5),
        "ipa_ingreso_g" to Valor.redondo(resumen.ipaIngresoG, 5),
        "ipa_mortalidad_g" to Valor.redondo(resumen.ipaMortalidadG, 5),
        "ipa_corta_g" to Valor.redondo(resumen.ipaCortaG, 5),
        "ipa_neto_g" to Valor.redondo(resumen.ipaNetoG, 5),
        "ipa_bruto_g" to Valor.redondo(resumen.ipaBrutoG, 5),
        "ipa_neto_v" to Valor.redondo(resumen.ipaNetoV, 4),
        "ipa_bruto_v" to Valor.redondo(resumen.ipaBrutoV, 4),
        "incremento_diametrico_cm" to Valor.redondo(resumen.incrementoMedioCm, 4),
    )
  }
}
