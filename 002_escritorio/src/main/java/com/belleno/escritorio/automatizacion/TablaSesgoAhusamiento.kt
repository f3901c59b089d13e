/*
 * Tabulates how the taper curve errs over bands of relative height and, in the inner object, the
 * mean bias of the best equation for each 10 cm diameter class. Both look up the study through
 * ContextoAhusamiento and only read precomputed results, writing one row per band or class.
 */
package com.belleno.escritorio.automatizacion

/** Sesgo y error de la curva en cada tramo de altura relativa. */
internal object TablaSesgoAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val c = ContextoAhusamiento.curva(ContextoAhusamiento.estudio(a))
        return tabla("desde_relativa", "hasta_relativa", "secciones", "sesgo_cm", "error_cm") {
            // Rows keep the order of sesgoPorTramo.
            for (t in c.sesgoPorTramo) {
                fila(
                    Valor.redondo(t.desdeRelativa, 2),
                    Valor.redondo(t.hastaRelativa, 2),
                    Valor.de(t.nSecciones),
                    Valor.redondo(t.sesgoCm, 3),
                    Valor.redondo(t.rmseCm, 3)
                )
            }
        }
    }

/**
 * Sesgo medio de la mejor ecuación por clase diamétrica de 10 cm.
 */
internal object TablaSesgoAhusamiento : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val estudio = ContextoAhusamiento.estudio(args)
        val mejor = ContextoAhusamiento.mejorEcuacion(estudio)

        return tabla("clase_cm", "arboles", "sesgo_medio_m3") {
            // Each entry is destructured as the lower bound of the class, the tree count and the
            // bias; a class of 20 is labelled "20-30".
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
}
