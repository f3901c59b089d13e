/*
 * Reads diameter and height bounds from the arguments, with defaults, and rejects any range whose
 * minimum is not below its maximum before the conversion runs. It then passes the equation text,
 * density, density source and expansion factor to AlometriaLocal.convertirEcuacion with that
 * domain. A conversion that reports an error becomes an ErrorDeOrden, so the record is only built
 * from a conversion without an error. The record flattens the conversion's expressions and
 * deviations and its diagnostic, rounding each number to a fixed count of decimals.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.calc.AlometriaLocal

/**
 * Convierte una ecuación de volumen con AlometriaLocal.convertirEcuacion dentro
 * del dominio de diámetros y alturas indicado y devuelve la conversión junto con
 * su diagnóstico.
 */
internal object RegistroAlometriaLocal : (Argumentos) -> Valor {
    override fun invoke(argumentos: Argumentos): Valor {
        // Absent bounds fall back to 10–80 cm of diameter and 5–35 m of height.
        val dominio = AlometriaLocal.Dominio(
            dapMinCm = argumentos.numeroOpcional("dap_min", 10.0)!!,
            dapMaxCm = argumentos.numeroOpcional("dap_max", 80.0)!!,
            alturaMinM = argumentos.numeroOpcional("altura_min", 5.0)!!,
            alturaMaxM = argumentos.numeroOpcional("altura_max", 35.0)!!,
        )
        // Equal bounds also fail: dap_min 40 with dap_max 40 gives 40 >= 40 and throws.
        if (dominio.dapMinCm >= dominio.dapMaxCm || dominio.alturaMinM >= dominio.alturaMaxM)
            throw ErrorDeOrden("El rango no es válido: el mínimo tiene que ser menor que el máximo.")

        // Density defaults to 0.5 and expansion to 1.3, and a null source text becomes an empty
        // string.
        val conversion = AlometriaLocal.convertirEcuacion(
            expresion = argumentos.texto("ecuacion"),
            densidad = argumentos.numeroOpcional("densidad", 0.5)!!,
            fuenteDensidad = argumentos.textoOpcional("fuente_densidad", "declarada por el técnico") ?: "",
            factorExpansion = argumentos.numeroOpcional("expansion", 1.3)!!,
            dominio = dominio,
        )
        conversion.error?.let { throw ErrorDeOrden(it) }
        val diagnostico = conversion.diagnostico
        return Valor.registro(
            "ecuacion_volumen" to Valor.Texto(conversion.ecuacionVolumen),
            "conversion_exacta" to Valor.Texto(conversion.algebraica),
            "forma_potencial" to Valor.de(conversion.potencial?.expresion),
            "desvio_medio_pct" to Valor.redondo(conversion.desvioMedioPct, 3),
            "desvio_maximo_pct" to Valor.redondo(conversion.desvioMaximoPct, 3),
            "sigma_aproximacion" to Valor.redondo(conversion.potencial?.sigmaLog, 5),
            "chave_frente_a_la_conversion_pct" to Valor.redondo(conversion.desvioChavePct, 2),
            "puntos" to Valor.de(diagnostico.puntosEvaluados),
            "volumenes_no_positivos" to Valor.de(diagnostico.puntosInvalidos),
            "factor_de_forma_mediano" to Valor.redondo(diagnostico.factorDeFormaMediano, 4),
            "crece_con_el_diametro" to Valor.de(diagnostico.creceConElDiametro),
            "crece_con_la_altura" to Valor.de(diagnostico.creceConLaAltura),
            "unidades_sospechosas" to Valor.de(diagnostico.unidadesSospechosas),
            "correccion_sugerida" to Valor.de(diagnostico.correccionSugerida),
        )
    }
}
