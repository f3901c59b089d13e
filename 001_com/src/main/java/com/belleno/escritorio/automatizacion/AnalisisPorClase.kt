/*
 * Tallies polygon count and hectares per class value of a layer, optionally clipped to a boundary
 * layer. Both layers share one metric system: each polygon is intersected with the merged
 * boundary, converted back to WGS84 and measured. Rows are sorted by area, then a total row
 * compares the summed area with the boundary's own area.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.analisis.PerfilesDeCapa
import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.preparacion.Metrico
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import java.util.Locale

internal object AnalisisPorClase : (Argumentos) -> Valor {

    override fun invoke(argumentos: Argumentos): Valor {
        val c = capaDe(argumentos.texto("capa"))
        // The class field is the non-blank campo argument if given, otherwise the layer profile's
        // category field; with neither, the order fails.
        val campo = argumentos.textoOpcional("campo")?.takeIf { it.isNotBlank() }
            ?: PerfilesDeCapa.de(c).campoDeCategorias
            ?: throw ErrorDeOrden("La capa no tiene un campo de clases: indícalo con campo=.")
        val limite = argumentos.textoOpcional("limite")?.takeIf { it.isNotBlank() }?.let(::capaDe)
        // The system is chosen from both layers so that the layer's and the boundary's geometries
        // can be intersected in the same coordinates.
        val sistema = Metrico.sistemaPara(listOfNotNull(c, limite))
        val lim = limite?.let {
            Metrico.poligonal(
                Metrico.union(it.elementos.mapNotNull { g -> Metrico.aMetros(g, sistema) }
                    .filter { g -> g.dimension == 2 }),
            )
        }
        val porClase = linkedMapOf<String, Pair<Int, Double>>()
        for (f in c.elementos) {
            // Features with no metric geometry, or whose geometry is not two-dimensional, are
            // skipped entirely.
            val g = Metrico.aMetros(f, sistema)?.takeIf { it.dimension == 2 } ?: continue
            val dentro = if (lim == null) {
                Metrico.poligonal(g)
            } else {
                Metrico.poligonal(Metrico.interseccion(Metrico.poligonal(g), lim))
            }
            // A feature wholly outside the boundary leaves an empty intersection and is not
            // counted as an element.
            if (dentro.isEmpty()) continue
            val ha = MedidasGeodesicas.areaHa(Metrico.aWgs84(dentro, sistema))
            val clase = Simbologia.valorDe(f, CapaCarto.camposDe(f), campo).ifBlank { "(vacío)" }
            // Two features of class A measuring 1.5 and 2.0 ha accumulate to (2, 3.5).
            val (n, h) = porClase[clase] ?: (0 to 0.0)
            porClase[clase] = (n + 1) to (h + ha)
        }
        // Percentages are shares of this summed area, not of the boundary's area.
        val total = porClase.values.sumOf { it.second }
        val haLimite = lim?.let { MedidasGeodesicas.areaHa(Metrico.aWgs84(it, sistema)) }
        return tabla("clase", "elementos", "area_ha", "porcentaje") {
            // Class A with 3.5 ha out of a 7.0 ha total gets 50.0; a zero total yields 0 instead
            // of dividing by zero.
            porClase.entries.sortedByDescending { it.value.second }.forEach { (clase, v) ->
                fila(
                    Valor.Texto(clase), Valor.Entero(v.first), redondo(v.second),
                    redondo(if (total > 0) 100.0 * v.second / total else 0.0, 2),
                )
            }
            // The total row's tolerance is 0.005 ha.
            fila(
                Valor.Texto(
                    if (haLimite == null) "(total)" else {
                        // El total es la suma de las áreas, no la del límite;
                        // pero los dos deberían cuadrar.
                        if (kotlin.math.abs(total - haLimite) < 0.005) {
                            "(total) cuadra con el límite"
                        } else {
                            "(total) no cuadra: el límite mide ${"%.4f".format(Locale.US, haLimite)} ha"
                        }
                    },
                ),
                Valor.Entero(porClase.values.sumOf { it.first }), redondo(total), Valor.Numero(100.0),
            )
        }
    }
}
