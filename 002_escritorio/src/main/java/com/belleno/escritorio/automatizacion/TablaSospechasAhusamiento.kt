/*
 * Turns the suspicions that calcular finds for the chosen study into table rows, ordered as the
 * study's trees are. Each row holds height, measured and expected diameter rounded to two
 * decimals, the reason through motivoEnPalabras, and a suggestion.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Valor.Companion.redondo
import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Diámetros sospechosos de cada árbol del estudio, sin cambiarlos.
 * Tabla con columnas arbol, altura_m, diametro_cm, esperado_cm, motivo, sugerencia.
 */
@SuppressWarnings("unused")
internal object TablaSospechasAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val sospechas = InventariosAhusamiento.calcular(e).sospechas
        return tabla(arrayOf("arbol", "altura_m", "diametro_cm", "esperado_cm", "motivo", "sugerencia")) {
            for (arbol in e.arboles) {
                // Trees with no entry in the map are skipped, and entries whose ids match none of
                // the study's trees never appear.
                for (s in (sospechas[arbol.id] ?: continue)) {
                    fila(arrayOf(
                        Valor.Texto(arbol.id),
                        redondo(s.alturaM, 2),
                        redondo(s.diametroCm, 2),
                        redondo(s.esperadoCm, 2),
                        Valor.Texto(motivoEnPalabras(s.motivo)),
                        Valor.Texto(
                            when {
                                // The extra-digit check wins when both flags are set. When neither
                                // is set, the suggestion is empty.
                                s.pareceUnDigitoDeMas -> "Parece un digito de mas"
                                s.pareceUnDigitoDeMenos -> "Parece una coma fuera de sitio"
                                else -> ""
                            }),
                    ))
                }
            }
        }
    }
}
