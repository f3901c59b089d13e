package com.belleno.escritorio.cartostudio.analisis

import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.simbologia.Simbologia

/**
 * Resumen de una selección: cuántos elementos son, su área (polígonos) y longitud
 * (líneas), y por cada campo numérico suma, media, mínimo y máximo (solo para los
 * elementos seleccionados).
 */
data class Estadisticas(
    val capa: String,
    val elementos: Int,
    val areaHa: Double,
    val longitudM: Double,
    val campos: List<Campo>,
) {
    /**
     * cuantos counts only values read as numbers, so it can be below elementos.
     */
    data class Campo(val nombre: String, val cuantos: Int, val suma: Double, val media: Double, val minimo: Double, val maximo: Double)

    companion object {
        /**
         * La versión barata: solo superficie y longitud totales, sin recorrer los
         * atributos ni calcular media/mín/máx por campo.
         */
        fun medidas(capa: CapaCarto, indices: Collection<Int>): Estadisticas = de(capa, indices, conCampos = false)

        /**
         * Indices are not deduplicated, so a repeated index counts twice in the area, length,
         * element count and sums. Indices outside the layer are skipped.
         */
        fun de(capa: CapaCarto, indices: Collection<Int>, conCampos: Boolean = true): Estadisticas {
            var area = 0.0
            var longitud = 0.0
            val geometrias = GeometriasEnCache.enWgs84(capa)
            // The cached WGS84 geometries are read with the same indices as capa.elementos.
            for (geom in indices.mapNotNull { geometrias.getOrNull(it) }) {
                when (Geometria.claseDe(geom)) {
                    Geometria.Clase.POLIGONO -> area += MedidasGeodesicas.areaHa(geom)
                    // Points and other classes add nothing. Line length is added through
                    // perimetroM.
                    Geometria.Clase.LINEA -> longitud += MedidasGeodesicas.perimetroM(geom)
                    else -> {}
                }
            }
            val elegidos = indices.mapNotNull { capa.elementos.getOrNull(it) }
            if (!conCampos) return Estadisticas(capa.nombre, elegidos.size, area, longitud, emptyList())
            // solo campos declarados numéricos, calculados sobre los elegidos
            val numericos = PerfilesDeCapa.de(capa).campos.filter { it.tipo == TipoDeCampo.NUMERO }
            val campos = numericos.mapNotNull { campo ->
                val vals = elegidos.mapNotNull { Simbologia.numero(CapaCarto.camposDe(it)[campo.nombre]) }
                // Fields with no numeric value among the chosen are left out, which keeps min()
                // and max() off empty lists.
                if (vals.isEmpty()) null
                else Campo(campo.nombre, vals.size, vals.sum(), vals.average(), vals.min(), vals.max())
            }
            return Estadisticas(capa.nombre, elegidos.size, area, longitud, campos)
        }
    }
}
