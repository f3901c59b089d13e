/*
 * Writes one table row for each element in a window of the layer's elements, starting at position
 * desde and taking at most cuantos. Each row holds the element's position, its name, the area in
 * hectares if its geometry has dimension 2, the length in metres if it has dimension 1, and then
 * one text column for each requested field name.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria

/**
 * Las filas de una porción de la capa: número de orden, nombre, área de los polígonos,
 * largo de las líneas y los campos pedidos.
 */
internal class FilasDeElementos(
    private val capa: CapaCarto,
    private val desde: Int,
    private val cuantos: Int,
    private val campos: List<String>,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        // The index i counts from zero inside the window, so desde + i gives the position in the
        // full list: with desde = 10 the first row is numbered 10. A desde past the end gives no
        // rows.
        capa.elementos.drop(desde).take(cuantos).forEachIndexed { i, e ->
            val g = Geometria.deGeoJson(e.geometryJson)
            // A requested field the element lacks is written as empty text. The area is rounded to
            // four decimals, so 1.234567 ha becomes 1.2346. The length is rounded to two decimals.
            val datos = CapaCarto.camposDe(e)
            tabla.fila(
                listOf(
                    Valor.Entero(desde + i),
                    Valor.Texto(e.nombre),
                    Valor.de(g?.takeIf { it.dimension == 2 }
                        ?.let { Math.round(MedidasGeodesicas.areaHa(it) * 10000.0) / 10000.0 }),
                    Valor.de(g?.takeIf { it.dimension == 1 }
                        ?.let { Math.round(MedidasGeodesicas.perimetroM(it) * 100.0) / 100.0 }),
                ) + campos.map { nombre -> Valor.Texto(datos[nombre].orEmpty()) },
            )
        }
    }
}
