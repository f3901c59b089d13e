/*
 * Copies each row of an ordering table into the table builder as eighteen cells, with text fields
 * unchanged and numeric fields rounded to three or four decimals.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.OrdenacionPremuestreo

/**
 * Cuadro de ordenación.
 *
 * Las filas del cuadro se vuelcan en el orden en que vienen.
 */
internal class FilasOrdenacion(private val cuadro: OrdenacionPremuestreo.Cuadro) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        for (f in cuadro.filas) {
            // The cells are positional; sitio is the only text cell after the numeric block,
            // placed between edadAnos and the two ima values.
            tabla.fila(
                Valor.Texto(f.sector), Valor.Texto(f.compartimiento), Valor.Texto(f.rodal),
                Valor.Texto(f.estrato), Valor.Texto(f.especie),
                Valor.redondo(f.supTotalHa, 4), Valor.redondo(f.supIntervenirHa, 4),
                Valor.redondo(f.dapCm, 3), Valor.redondo(f.alturaM, 3),
                Valor.redondo(f.arbolesHa, 3), Valor.redondo(f.areaBasalHaM2, 4),
                Valor.redondo(f.volumenHaM3, 4), Valor.redondo(f.volumenRodalM3, 4),
                Valor.redondo(f.alturaTipoM, 3), Valor.redondo(f.edadAnos, 3),
                Valor.Texto(f.sitio),
                Valor.redondo(f.imaM3HaAno, 4), Valor.redondo(f.imaM3RodalAno, 4),
            )
        }
    }
}
