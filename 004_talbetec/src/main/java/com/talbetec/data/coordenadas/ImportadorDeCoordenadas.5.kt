package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast

object ImportadorDeCoordenadas {

    // Advertencias de integridad (lo atípico, no lo legítimo)
    private fun avisosDeLejania(puntos: List<PuntoImportado>, contexto: ContextoDeCoordenadas): List<Mensaje> {
        if (puntos.isEmpty()) return emptyList()
        val avisos = mutableListOf<Mensaje>()
        // The centre uses medians, so a few stray rows cannot drag it away as they would an
        // average.
        val centro = GeoPoint(mediana(puntos.map { it.punto.lat }), mediana(puntos.map { it.punto.lon }))

        // ¿La zona entera cae lejos del trabajo?
        contexto.referencia?.let { ref ->
            val km = distanciaSegura(centro, ref) / 1000.0
            if (km > 300) avisos += Mensaje(
                "Los puntos quedan a %s km de tu zona de trabajo. Revisa el sistema de coordenadas.",
                listOf(String.format(Locale.ROOT, "%.0f", km))
            )
        }
        // ¿Hay puntos sueltos, lejos del resto (error de tecleo)?
        if (puntos.size >= 5) {
            val distancias = puntos.map { distanciaSegura(it.punto, centro) }
            val tipica = mediana(distancias)
            // The limit is at least 5 km or 20 times the median distance. For example, a median of
            // 1 km gives 20 km, and a median of 100 m gives 5 km.
            val limite = Math.max(5_000.0, tipica * 20.0)
            val lejos = puntos.filterIndexed { i, _ -> distancias[i] > limite }
            // Warns only when the far rows are fewer than a fifth of the total: with 10 points
            // that means 1 row, with 20 up to 3. More than that suggests a spread-out layer, not
            // typos.
            if (lejos.isNotEmpty() && lejos.size * 5 < puntos.size) {
                avisos += Mensaje(
                    "Filas %s: quedan muy lejos del resto. Revisa si les sobra o les falta un dígito.",
                    listOf(lejos.take(8).joinToString(", ") { (it.fila + 1).toString() })
                )
            }
        }
        return avisos
    }

    private fun geometriaSugerida(puntos: List<PuntoImportado>, lectura: Lectura):
        Pair<GeometriaImportada, Mensaje?> {
        fun cerrado(lista: List<PuntoImportado>): Boolean = vuelveAlInicio(lista)

        if (puntos.isEmpty()) return GeometriaImportada.PUNTOS to null
        val grupos = puntos.groupBy { it.grupo }
        val hayGrupos = grupos.keys.any { it != null }

        if (hayGrupos) {
            val titulo = lectura.tituloDeGrupo ?: ""
            val sugerencia = ColumnasDeCoordenadas.sugerenciaDeGrupo(titulo)
            val conVarios = grupos.values.filter { it.size >= 3 }
            val cerrados = conVarios.count { cerrado(it) }
            return when {
                // Branch order matters: a hint from the group column title beats the geometric
                // checks below.
                sugerencia == ColumnasDeCoordenadas.SugerenciaDeGrupo.POLIGONO && conVarios.isNotEmpty() ->
                    GeometriaImportada.POLIGONOS to Mensaje("Un polígono por cada valor de «%s».", listOf(titulo))
                sugerencia == ColumnasDeCoordenadas.SugerenciaDeGrupo.LINEA && grupos.values.any { it.size >= 2 } ->
                    GeometriaImportada.LINEAS to Mensaje("Una línea por cada valor de «%s».", listOf(titulo))
                // Polygons when at least half of the groups with 3 or more points close. For
                // example, 2 closed out of 4 is enough.
                conVarios.isNotEmpty() && cerrados * 2 >= conVarios.size ->
                    GeometriaImportada.POLIGONOS to Mensaje("Cada grupo vuelve a su primer vértice: son polígonos.")
                lectura.gruposPorBloque && conVarios.isNotEmpty() ->
                    // Cada bloque de la hoja se toma como un polígono.
                    GeometriaImportada.POLIGONOS to Mensaje("Un polígono por cada cuadro de la hoja.")
                else -> GeometriaImportada.PUNTOS to null
            }
        }
        if (cerrado(puntos)) {
            return GeometriaImportada.POLIGONOS to
                Mensaje("El último vértice repite el primero: es un polígono.")
        }
        return GeometriaImportada.PUNTOS to null
    }

    /** ¿El primer y el último vértice coinciden? Entonces la línea cierra un área. */
    private fun vuelveAlInicio(lista: List<PuntoImportado>): Boolean {
        // A single point cannot close an area.
        if (lista.size <= 1) return false
        return distanciaSegura(lista.first().punto, lista.last().punto) < 0.5
    }

    private fun ordenar(lista: List<PuntoImportado>): List<PuntoImportado> {
        val hayOrden = lista.any { it.orden != null }
        // Rows without an order go last. The sort is stable, so ties keep their sheet order.
        return if (hayOrden) lista.sortedWith(compareBy(nullsLast()) { it.orden })
        else lista
    }

    /** Convierte filas planas en elementos del tipo pedido. */
    private fun elementos(
        puntos: List<PuntoImportado>,
        geometria: GeometriaImportada,
        nombreCapa: String,
        lectura: Lectura
    ): Pair<List<ElementoImportado>, List<Mensaje>> {
        if (geometria == GeometriaImportada.PUNTOS) {
            val puntosSalida = puntos.map {
                ElementoImportado(GeometriaImportada.PUNTOS, it.nombre, listOf(it.punto), listOf(it.z), it.atributos)
            }
            return puntosSalida to emptyList()
        }

        val (elementos, omitidos) = puntos.groupBy { it.grupo }.map { (grupo, lista) ->
            var orden = ordenar(lista).fold(mutableListOf<PuntoImportado>()) { acc, p ->
                if (acc.isEmpty() || distanciaSegura(acc.last().punto, p.punto) > 0) acc.add(p)
                acc
            }
            // ¿Repite el primero? Se quita el duplicado: el polígono lo cierra él solo.
            if (geometria == GeometriaImportada.POLIGONOS && orden.size > 1 &&
                distanciaSegura(orden.first().punto, orden.last().punto) < 0.5
            ) {
                // The closing repeat is removed before the minimum check, so 4 rows ending on the
                // first one give 3 vertices.
                orden = orden.dropLast(1).toMutableList()
            }
            val minimo = if (geometria == GeometriaImportada.POLIGONOS) 3 else 2
            val nombre = grupo ?: nombreCapa
            if (orden.size < minimo) {
                val patron = if (geometria == GeometriaImportada.POLIGONOS)
                    "«%s» tiene %d vértices: no alcanza para un polígono."
                else "«%s» tiene %d vértice: no alcanza para una línea."
                // A group that is too small becomes a message, not an element.
                return@map null to Mensaje(patron, listOf(nombre, orden.size))
            }
            ElementoImportado(
                geometria, nombre, orden.map { it.punto },
                orden.map { it.z },
                atributosComunes(lista, lectura)
            ) to null
        }.unzip()

        return elementos.filterNotNull() to omitidos.filterNotNull()
    }
}
