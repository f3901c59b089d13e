package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.ListaDeProductos
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.OptimizacionDeTrozas

/**
 * Una fila por cada DAP entre [desde] y [hasta], avanzando de [paso] en
 * [paso]. Cada árbol tipo se optimiza por separado; las columnas por
 * producto llevan el volumen que va a cada producto de la lista.
 */
internal class FilasDeArbol(
    private val desde: Double,
    private val hasta: Double,
    private val altura: (Double) -> Double,
    private val curva: Ahusamiento,
    private val lista: ListaDeProductos,
    private val estudio: EstudioAhusamiento,
    private val nombres: List<String>,
    private val paso: Double,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        var dap = desde
        // The 1e-9 margin keeps the hasta row when repeated additions of paso drift just above it,
        // e.g. ten steps of 0.1 from 10.
        while (dap <= hasta + 1e-9) {
            val h = altura(dap)
            val t = OptimizacionDeTrozas.optimizar(
                curva, dap, h, lista.productos, estudio.datos.alturaToconM
            )
            // One volume per name, in nombres order to match the m3_ headers; a product with no
            // log gives 0.
            val porProducto = nombres.map { n ->
                t.trozas.filter { it.producto == n }.sumOf { it.volumenM3 }
            }
            tabla.fila(
                listOf(
                    Valor.redondo(dap, 1),
                    Valor.redondo(h, 2),
                    Valor.redondo(t.valor, 2),
                    Valor.redondo(t.volumenAprovechadoM3, 5),
                ) + porProducto.map { Valor.redondo(it, 5) }
            )
            dap += paso
        }
    }
}
