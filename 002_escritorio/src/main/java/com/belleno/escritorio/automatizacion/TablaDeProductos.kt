/*
 * Returns the open list's products as a table, one row per product, with cells filled by
 * FilasDeProductos.
 */
package com.belleno.escritorio.automatizacion

/** Tabla con los productos de la lista abierta. */
internal object TablaDeProductos : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val lista = listaAbierta(a)
        // These column names must stay in the order in which FilasDeProductos writes its cells.
        return tabla(
            "producto", "diametro_minimo_punta_cm", "diametro_maximo_punta_cm",
            "diametro_maximo_base_cm", "largo_minimo_m", "largo_maximo_m", "paso_largo_m",
            "sobremedida_m", "precio_m3", "precio_pieza",
            filas = FilasDeProductos(lista),
        )
    }
}
