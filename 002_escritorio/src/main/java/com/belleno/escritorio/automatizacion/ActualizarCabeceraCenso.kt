/*
 * Builds an edited copy of a census inventory's header from named arguments; censoEditar passes it
 * to InventariosCenso.actualizar after extracting the formula and species itself. Each field keeps
 * its old value unless its argument is present, and numeric arguments that are out of range throw
 * ErrorDeOrden. A non-blank requested formula replaces the equation in canonical form and clears
 * the single species.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoCabecera
import com.belleno.escritorio.proyecto.CensoInventario

internal class ActualizarCabeceraCenso(private val a: Argumentos, private val formulaPedida: String?, private val especiePedida: String?) : (CensoInventario) -> CensoInventario {
    /**
     * If ecuacion_automatica is not given, the flag stays on only if it was on and neither a
     * formula nor a non-blank species was requested; for example, with species "  " the flag keeps
     * its old value and especieUnica becomes "".
     */
    override fun invoke(viejo: CensoInventario) = viejo.copy(
        nombre = a.textoOpcional("nombre")?.takeIf { it.isNotBlank() } ?: viejo.nombre,
        ecuacion = formulaPedida?.let { canonizarEcuacion(it) } ?: viejo.ecuacion,
        ecuacionAutomatica = if (a.tiene("ecuacion_automatica")) a.logico("ecuacion_automatica")
            else formulaPedida == null && especiePedida.isNullOrBlank() && viejo.ecuacionAutomatica,
        especieUnica = especiePedida?.trim() ?: if (formulaPedida != null) "" else viejo.especieUnica,
        curvaEnsamble = if (a.tiene("curva_ensamble")) a.logico("curva_ensamble") else viejo.curvaEnsamble,
        dapMinimoCm = a.numeroOpcional("dap_minimo")?.also {
            // Zero is accepted; only negative values throw.
            if (it < 0) throw ErrorDeOrden("dap_minimo: no puede ser negativo.")
        } ?: viejo.dapMinimoCm,
        defectoGeneralPct = a.numeroOpcional("defecto_general")?.also {
            // The range is half-open, so 99.9 passes and 100 throws.
            if (it < 0 || it >= 100) throw ErrorDeOrden(
                "defecto_general: se escribe en por ciento, entre 0 y 100.",
            )
        } ?: viejo.defectoGeneralPct,
        r1Cm = a.numeroOpcional("r1")?.also {
            // censoEditar checks r1 < r4 before this runs. Here each bound only has to be above
            // zero.
            if (it <= 0) throw ErrorDeOrden("r1: se escribe en centimetros y tiene que ser mayor que cero.")
        } ?: viejo.r1Cm,
        r4Cm = a.numeroOpcional("r4")?.also {
            if (it <= 0) throw ErrorDeOrden("r4: se escribe en centimetros y tiene que ser mayor que cero.")
        } ?: viejo.r4Cm,
        metadata = CensoCabecera(
            sitio = a.textoOpcional("sitio") ?: viejo.metadata.sitio,
            municipio = a.textoOpcional("municipio") ?: viejo.metadata.municipio,
            tecnico = a.textoOpcional("tecnico") ?: viejo.metadata.tecnico,
            fecha = a.textoOpcional("fecha") ?: viejo.metadata.fecha,
            notas = a.textoOpcional("observaciones") ?: viejo.metadata.notas,
        ),
    )

}
