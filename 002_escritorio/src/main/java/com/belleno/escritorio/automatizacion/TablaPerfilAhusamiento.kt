/*
 * Builds a stem profile for one tree given by DAP and total height, with diameter and cumulative
 * volume at evenly spaced heights. After the arguments are checked, rows run from the study's
 * stump height up to the total height, with a default step of 1 m.
 */
package com.belleno.escritorio.automatizacion

/** Perfil ajustado de un arbol de referencia: diametro y volumen a cada altura. */
internal object TablaPerfilAhusamiento : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        val c = ContextoAhusamiento.curva(e)
        val dap = a.numero("dap_cm")
        if (dap <= 0) throw ErrorDeOrden("dap_cm: tiene que ser mayor que cero.")
        val ht = a.numero("altura_total_m")
        if (ht <= 1.3) {
            throw ErrorDeOrden("altura_total_m: tiene que ser mayor que 1.30 m.")
        }
        val paso = a.numeroOpcional("paso_m", 1.0)!!
        if (paso <= 0) throw ErrorDeOrden("paso_m: tiene que ser mayor que cero.")
        val tocon = e.datos.alturaToconM
        val cols = arrayOf("altura_m", "altura_relativa", "diametro_cm", "volumen_acumulado_m3")
        return tabla(*cols) {
            var h = tocon
            var i = 0
            // Each height is tocon + i * paso, so rounding error does not pile up across steps,
            // and the 1e-9 tolerance keeps a last row that lands on ht; a stump taller than ht
            // gives no rows.
            while (h <= ht + 1e-9) {
                fila(
                    Valor.redondo(h, 3),
                    Valor.redondo(h / ht, 4),
                    Valor.redondo(c.diametroCm(dap, ht, h), 2),
                    Valor.redondo(c.volumenM3(dap, ht, tocon, h), 5)
                )
                i++
                h = tocon + i * paso
            }
        }
    }
}
