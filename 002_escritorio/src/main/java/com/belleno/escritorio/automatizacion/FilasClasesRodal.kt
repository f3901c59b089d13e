package com.belleno.escritorio.automatizacion

import com.talbetec.data.PremuestreoEngine

/** Una fila por clase diamétrica con su pies/ha, su área basimétrica y su volumen. */
internal class FilasClasesRodal(private val r: PremuestreoEngine.Resultado) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // Rows keep the order of r.tablaRodal. The class diameter is rounded to one decimal, so
        // 12.34 shows as 12.3.
        for (c in r.tablaRodal) {
            tabla.fila(
                Valor.redondo(c.dapCm, 1),
                Valor.de(c.nArboles),
                Valor.redondo(c.arbolesHa, 2),
                Valor.redondo(c.areaBasalHa, 4),
                Valor.redondo(c.volumenHa, 4),
            )
        }
    }
}
