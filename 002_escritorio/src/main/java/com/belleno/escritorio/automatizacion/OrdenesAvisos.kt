/*
 * Adds three commands to Catalogo, one per inventory kind: square, circular and pre-sampling. Each
 * handler resolves its inventory from the call arguments through the matching context object,
 * builds the warning list with AvisosDelInventario and turns it into a four-column table with
 * comoTabla, so every command returns the same shape.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.Aviso
import com.talbetec.data.AvisosDelInventario

/**
 * Registra las órdenes que devuelven los avisos de un inventario cuadrado, circular o de
 * premuestreo. Todas devuelven la misma forma de tabla, vacía si no hay avisos.
 */
fun registrarOrdenesDeAvisos() {
    // The square and circular commands differ only in the context object that declares the
    // inventory parameter and resolves it.
    Catalogo.registrar(
        nombre = "cuadrada.avisos",
        resumen = "Lo que hay que revisar antes de usar los numeros de un inventario cuadrado.",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
        devuelve = "Tabla de gravedad, clave, aviso y detalle. Vacia si no hay nada que revisar.",
        ejemplo = "cuadrada.avisos()",
    ) { a ->
        AvisosDelInventario.de(ContextoCuadradas.inventario(a)).comoTabla()
    }
    Catalogo.registrar(
        nombre = "circular.avisos",
        resumen = "Lo que hay que revisar antes de usar los numeros de un inventario circular.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        devuelve = "Tabla de gravedad, clave, aviso y detalle. Vacia si no hay nada que revisar.",
        ejemplo = "circular.avisos()",
    ) { a ->
        AvisosDelInventario.de(ContextoCirculares.inventario(a)).comoTabla()
    }
    Catalogo.registrar(
        nombre = "inventario.avisos",
        resumen = "Lo que hay que revisar antes de usar los numeros de un premuestreo.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla de gravedad, clave, aviso y detalle. Vacia si no hay nada que revisar.",
        ejemplo = "inventario.avisos()",
    ) { a ->
        val inventario = Contexto.inventario(a)
        // Pre-sampling warnings are built from the plots and the stratum areas; takeIf passes null
        // instead of an empty area collection.
        AvisosDelInventario.dePremuestreo(
            inventario.parcelas,
            inventario.areasEstratoHa.takeIf { it.isNotEmpty() },
        ).comoTabla()
    }
}

/** Un aviso como fila: gravedad, clave, titulo, detalle. */
private fun List<Aviso>.comoTabla(): Valor.Tabla =
    tabla("gravedad", "clave", "aviso", "detalle") {
        // this@comoTabla names the warning list, because inside the tabla builder a plain this is
        // the builder; rows keep the list's order.
        this@comoTabla.forEach { a ->
            fila(
                Valor.Texto(a.gravedad.name.lowercase()),
                Valor.Texto(a.clave),
                Valor.Texto(a.titulo),
                Valor.Texto(a.detalle),
            )
        }
    }
