/*
 * Lists the commercial logs of one tree, given by DAP and total height, as cut from the study's
 * taper curve. Both arguments are checked before any log is computed.
 */
package com.belleno.escritorio.automatizacion

/** Surtidos comerciales de un arbol, calculados sobre la curva de ahusamiento. */
internal object TablaTrozasAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val c = ContextoAhusamiento.curva(e)
        val dap = a.numero("dap_cm")
        if (dap <= 0) throw ErrorDeOrden("dap_cm: tiene que ser mayor que cero.")
        val ht = a.numero("altura_total_m")
        if (ht <= 1.3) {
            throw ErrorDeOrden("altura_total_m: tiene que ser mayor que 1.30 m.")
        }
        val d = e.datos
        val cols = arrayOf("troza", "desde_m", "hasta_m", "diametro_punta_cm", "volumen_m3")
        return tabla(*cols) {
            // Log length, minimum top diameter and stump height come from the study data, not from
            // the arguments; rows follow the order that surtidos returns.
            for (t in c.surtidos(dap, ht, d.largoTrozaM, d.diametroMinimoCm, d.alturaToconM)) {
                fila(
                    Valor.de(t.numero),
                    Valor.redondo(t.desdeM, 2),
                    Valor.redondo(t.hastaM, 2),
                    Valor.redondo(t.diametroPuntaCm, 2),
                    Valor.redondo(t.volumenM3, 5)
                )
            }
        }
    }
}
