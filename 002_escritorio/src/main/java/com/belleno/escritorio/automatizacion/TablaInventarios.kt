package com.belleno.escritorio.automatizacion

/**
 * El catálogo de inventarios como tabla, con estos nombres de columna.
 */
internal object TablaInventarios : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor =
        tabla(
            "nombre", "unidades", "arboles", "especies", "area_ha", "con_altura_medida",
        ) {
            // Rows come from FilasDeInventarios, which must give one value per column named here.
            FilasDeInventarios(this)
        }
}
