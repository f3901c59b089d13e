package com.belleno.escritorio.automatizacion

/**
 * Ecuaciones del censo: por cada especie, qué ecuación usó, su procedencia, su
 * fórmula y cómo se resolvió. Tabla con 7 columnas, una fila por especie.
 */
internal object TablaEcuacionesCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        // InventariosCenso.calcular is not called here; the rows come from the inventory directly.
        val inv = ContextoCenso.inventario(a)
        return tabla(
            "especie", "nombre", "arboles", "procedencia", "como_se_resolvio", "ecuacion", "advertencia",
            filas = FilasEcuacionesCenso(inv),
        )
    }
}
