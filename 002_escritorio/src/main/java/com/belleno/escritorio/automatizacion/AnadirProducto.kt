package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListasDeProductos
import com.talbetec.calc.OptimizacionDeTrozas
import com.talbetec.calc.ProductoDeMadera

/** Anade un producto a la lista abierta, o sustituye el que tenga el mismo nombre.
 *  Antes lo prueba en el optimizador con la curva de muestra; si el optimizador
 *  falla, la orden se rechaza con su mensaje. */
internal object AnadirProducto : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val lista = listaAbierta(a)
        // The name is trimmed, so surrounding spaces never create a separate product.
        val nombre = a.texto("producto").trim()
        // Los precios y la sobremedida que faltan valen 0; los diametros maximos
        // que faltan quedan sin tope.
        val producto = ProductoDeMadera(
            nombre = nombre,
            diametroMinimoPuntaCm = a.numero("diametro_minimo_punta_cm"),
            largoMinimoM = a.numero("largo_minimo_m"),
            largoMaximoM = a.numero("largo_maximo_m"),
            pasoLargoM = a.numero("paso_largo_m"),
            precioPorM3 = a.numeroOpcional("precio_m3") ?: 0.0,
            precioPorPieza = a.numeroOpcional("precio_pieza") ?: 0.0,
            diametroMaximoPuntaCm = a.numeroOpcional("diametro_maximo_punta_cm"),
            diametroMaximoBaseCm = a.numeroOpcional("diametro_maximo_base_cm"),
            sobremedidaM = a.numeroOpcional("sobremedida_m") ?: 0.0,
        )
        // Prueba del producto en el optimizador con la curva de muestra.
        runCatching {
            // The result is discarded; the call only checks that the product can be optimized. Any
            // failure becomes an ErrorDeOrden, with a generic message when the error has none.
            OptimizacionDeTrozas.optimizar(curvaDeMuestra(), 30.0, 18.0, listOf(producto))
        }.onFailure { throw ErrorDeOrden(it.message ?: "El producto no es valido.") }

        // El nombre no distingue mayusculas: si ya existe, se sustituye.
        val actualizada = ListasDeProductos.actualizar(lista, ReemplazarProducto(producto))
        // This point is reached only after the trial run succeeded, so a failing product never
        // enters the list.
        return fichaDeLista(actualizada)
    }
}
