package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.DatosDeducidos
import com.belleno.escritorio.cartostudio.datos.CapaCarto

/**
 * Una fila por dato deducido de las capas, seguida de los deducidos de sus campos:
 * clave, valor y de dónde sale.
 */
internal class FilasCamposDeducidos(
    private val capas: List<CapaCarto>,
    private val deducidos: List<DatosDeducidos.Dato>,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Layer-level data comes first, then the field-derived ones. Duplicate keys are not
        // merged; each becomes its own row.
        for (dato in DatosDeducidos.de(capas) + deducidos) {
            tabla.fila(
                Valor.Texto(dato.clave),
                Valor.Texto(dato.valor),
                Valor.Texto(dato.deDonde),
            )
        }
    }
}
