package com.belleno.escritorio.automatizacion

/**
 * Sesgo medio de la mejor ecuación por clase diamétrica de 10 cm.
 */
internal object TablaSesgoAhusamiento : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val estudio = ContextoAhusamiento.estudio(args)
        val mejor = ContextoAhusamiento.mejorEcuacion(estudio)

        return tabla("clase_cm", "arboles", "sesgo_medio_m3") {
            mejor.sesgoPorClase.forEach { (clase, cuantos, sesgo) ->
                fila(
                    Valor.Texto("$clase-${clase + 10}"),
                    Valor.de(cuantos),
                    Valor.redondo(sesgo, 5)
                )
            }
        }
    }
}
