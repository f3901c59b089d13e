package com.belleno.escritorio.automatizacion

import com.talbetec.data.PremuestreoEngine

/** Una fila por estrato con su volumen, su CV% y el peso que aporta al total. */
internal class FilasEstratos(private val r: PremuestreoEngine.Resultado) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // One row per stratum in the order of r.estratos. The nine values carry no names and must
        // match the order of TablaEstratos' headers.
        for (e in r.estratos) {
            tabla.fila(
                Valor.Texto(e.nombre),
                Valor.de(e.numParcelas),
                Valor.redondo(e.areaMuestreadaHa, 4),
                Valor.redondo(e.areaIntervenirHa, 4),
                Valor.redondo(e.volumenHaPromedio, 4),
                Valor.redondo(e.desviacion, 4),
                Valor.redondo(e.cvPct, 2),
                Valor.redondo(e.volTotalEstrato, 4),
                Valor.redondo(e.pesoVolumenPct, 2),
            )
        }
    }
}
