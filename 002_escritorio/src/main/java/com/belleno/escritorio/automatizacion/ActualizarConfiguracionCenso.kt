/*
 * Builds an edited copy of a census inventory for censoConfigurar, reading the formula and single
 * species straight from the arguments. Absent arguments keep their old values. A non-blank formula
 * is stored in canonical form and clears the species. A non-null ha overwrites areaHa on every
 * rodal.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario

/**
 * ha is written to every rodal. censoConfigurar only passes a non-null ha when there is exactly one.
 */
internal class ActualizarConfiguracionCenso(private val a: Argumentos, private val ha: Double?) : (CensoInventario) -> CensoInventario {
    override fun invoke(viejo: CensoInventario) = viejo.copy(
        nombre = a.textoOpcional("nombre")?.takeIf { it.isNotBlank() } ?: viejo.nombre,
        ecuacion = a.textoOpcional("formula")?.takeIf { it.isNotBlank() }
            ?.let(::canonizarEcuacion) ?: viejo.ecuacion,
        ecuacionAutomatica = if (a.textoOpcional("formula").isNullOrBlank()) {
            // With no formula, any non-blank species switches automatic equations off; a blank or
            // absent one keeps the old flag.
            a.textoOpcional("especie_unica").isNullOrBlank() && viejo.ecuacionAutomatica
        } else {
            // A formula always disables automatic selection.
            false
        },
        especieUnica = a.textoOpcional("especie_unica")?.trim()
            ?: if (a.textoOpcional("formula").isNullOrBlank()) viejo.especieUnica else "",
        dapMinimoCm = a.numeroOpcional("dap_minimo")?.also {
            if (it < 0) throw ErrorDeOrden("dap_minimo no puede ser negativo")
        } ?: viejo.dapMinimoCm,
        defectoGeneralPct = a.numeroOpcional("defecto_general")?.also {
            // Both ends are inclusive here, so 100 is accepted.
            if (it < 0 || it > 100) throw ErrorDeOrden(
                "defecto_general se expresa en por ciento, entre 0 y 100",
            )
        } ?: viejo.defectoGeneralPct,
        rodales = if (ha == null) viejo.rodales
            else viejo.rodales.map { it.copy(areaHa = ha) },
    )

}
