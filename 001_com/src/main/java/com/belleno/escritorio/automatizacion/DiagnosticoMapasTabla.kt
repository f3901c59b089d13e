/*
 * Builds a table with one diagnostic row per original layer of the project. The diagnosis can be
 * steered by criteria parsed from an optional "criterio" text, and each row mixes counts with
 * areas rounded for display.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.preparacion.Criterios
import com.belleno.escritorio.cartostudio.preparacion.Preparacion

class DiagnosticoMapasTabla : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val capas = Automatizacion.originales(delProyecto())
        // A missing or blank criterion falls back to a default Criterios(), so the diagnosis still
        // runs without parsing anything.
        val criterios = a.textoOpcional("criterio")
            ?.takeIf(String::isNotBlank)?.let { Automatizacion.entender(it, capas).criterios() }
            ?: Criterios()
        val diagnostico = Preparacion.diagnosticar(capas, criterios)
        return tabla(
            "capa", "papel", "fuera_m2", "astillas", "astillas_m2", "huecos_reales", "huecos_reales_ha",
            "encimas", "encimas_m2", "invalidas", "puntos_fuera", "tolerancia_m", "problemas",
        ) {
            for (revision in diagnostico.revisiones) {
                val m = revision.medidas
                fila(
                    Valor.Texto(revision.capa.nombre),
                    Valor.Texto(revision.papel.papel.clave),
                    redondo(m.fueraM2, 2),
                    Valor.Entero(m.astillas),
                    redondo(m.astillasM2, 2),
                    Valor.Entero(m.huecosReales),
                    redondo(m.huecosRealesM2 / 10_000.0, 4),
                    Valor.Entero(m.encimas),
                    redondo(m.encimasM2, 2),
                    Valor.Entero(m.invalidas),
                    Valor.Entero(m.puntosFuera),
                    Valor.de(revision.tolerancia?.metros),
                    Valor.Texto(m.lineas(revision.papel.papel).joinToString(" ")),
                )
            }
        }
    }
}
