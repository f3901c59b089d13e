package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento

/**
 * Filas de la tabla de rodajas sospechosas: una por rodaja marcada, con su
 * altura, su diámetro, el diámetro esperado, el motivo y una pista del error.
 */
internal class SospechasTabla(
    private val estudio: EstudioAhusamiento,
    private val resultado: InventariosAhusamiento.Resultado,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Rows follow the study's tree order. Trees without suspicions add no rows, and suspicions
        // under an identifier that is not in the study are never listed.
        for (arbol in estudio.arboles) {
            for (s in resultado.sospechas[arbol.id].orEmpty()) {
                tabla.fila(
                    Valor.Texto(arbol.id),
                    Valor.redondo(s.alturaM, 2),
                    Valor.redondo(s.diametroCm, 2),
                    Valor.redondo(s.esperadoCm, 2),
                    Valor.Texto(motivoEnPalabras(s.motivo)),
                    Valor.Texto(
                        when {
                            // When both flags are set, the extra-digit hint wins.
                            s.pareceUnDigitoDeMas -> "Parece un dígito de más"
                            s.pareceUnDigitoDeMenos -> "Parece una coma fuera de sitio"
                            else -> ""
                        },
                    ),
                )
            }
        }
    }
}
