package com.talbetec.data.georref

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/** Malla de vértices en WGS84 que aproxima una función exacta de píxel a coordenadas. */
class MallaGeorreferenciada(
    val columnas: Int,
    val filas: Int,
    /** (filas+1)*(columnas+1)*2 valores [lat0,lon0,lat1,lon1,…] por vértice, en grados. */
    val latLon: DoubleArray,
    /** Error lineal máximo de la interpolación respecto a la función exacta, en metros sobre el terreno. */
    val errorMaximoMetros: Double,
) {
    /** Vértice (columna, fila) como [lat, lon]. */
    fun vertice(columna: Int, fila: Int): DoubleArray {
        // Vertices are stored row by row, with columnas+1 per row. With columnas 4, vertex (1,2)
        // starts at (2*5+1)*2 = 22.
        val i = (fila * (columnas + 1) + columna) * 2
        return doubleArrayOf(latLon[i], latLon[i + 1])
    }

    /** Las cuatro esquinas como [lat, lon], en orden (0,0) → (columnas,0) → (columnas,filas) → (0,filas). */
    fun esquinas(): List<DoubleArray> = listOf(
        vertice(0, 0),
        vertice(columnas, 0),
        vertice(columnas, filas),
        vertice(0, filas),
    )

    companion object {
        private const val RADIO = 6_378_137.0

        private fun mercator(lat: Double, lon: Double) = doubleArrayOf(
            RADIO * Math.toRadians(lon),
            RADIO * ln(tan(Math.PI / 4 + Math.toRadians(lat) / 2)),
        )

        /**
         * Teselación adaptativa: parte de `minimo` celdas por lado y duplica hasta que el error medido en el centro
         * (y en la arista superior) de cada celda quede por debajo de la tolerancia, o hasta tocar `maximo`.
         * El error se mide en coordenadas proyectadas Mercator y multiplicadas por coseno de la latitud, que es el
         * factor de escala local de esa proyección, así queda en metros sobre el terreno.
         */
        fun construir(
            ancho: Double,
            alto: Double,
            funcion: DePixelAWgs84,
            toleranciaMetros: Double = 0.02,
            minimo: Int = 4,
            maximo: Int = 64,
        ): MallaGeorreferenciada {
            var n = minimo
            while (true) {
                val malla = calcular(ancho, alto, n, funcion)
                // Once n reaches maximo, the mesh is returned even above tolerance.
                // errorMaximoMetros then reports the real error.
                if (malla.errorMaximoMetros <= toleranciaMetros || n >= maximo) return malla
                // With the defaults, n goes 4, 8, 16, 32, 64, so there are at most five passes. A
                // maximo such as 48 clamps the last step.
                n = min(maximo, n * 2)
            }
        }

        // Both sides get n cells even when ancho and alto differ.
        private fun calcular(ancho: Double, alto: Double, n: Int, funcion: DePixelAWgs84): MallaGeorreferenciada {
            val latLon = DoubleArray((n + 1) * (n + 1) * 2)
            for (j in 0..n) {
                for (i in 0..n) {
                    // Samples include the far edges x = ancho and y = alto.
                    val g = funcion.convertir((ancho * i) / n, (alto * j) / n)
                    val k = (j * (n + 1) + i) * 2
                    latLon[k] = g[0]; latLon[k + 1] = g[1]
                }
            }
            fun merc(i: Int, j: Int): DoubleArray {
                val k = (j * (n + 1) + i) * 2
                return mercator(latLon[k], latLon[k + 1])
            }
            var peor = 0.0
            fun medir(exacto: DoubleArray, interpolado: DoubleArray) {
                val m = mercator(exacto[0], exacto[1])
                val escala = cos(Math.toRadians(exacto[0]))
                // cos(lat) is the Mercator scale factor, so at 60° one projected metre is 0.5 m on
                // the ground.
                peor = max(peor, hypot(m[0] - interpolado[0], m[1] - interpolado[1]) * escala)
            }
            for (j in 0 until n) {
                for (i in 0 until n) {
                    val tl = merc(i, j); val tr = merc(i + 1, j)
                    val bl = merc(i, j + 1); val br = merc(i + 1, j + 1)
                    // Centro de celda frente al punto medio de cada diagonal, y punto medio de la arista superior.
                    val centro = funcion.convertir((ancho * (i + 0.5)) / n, (alto * (j + 0.5)) / n)
                    // Interpolation is judged in Mercator, not in degrees, so the error is the
                    // straight-line distance to the exact point.
                    medir(centro,
                        doubleArrayOf((tr[0] + bl[0]) / 2, (tr[1] + bl[1]) / 2))
                    medir(centro,
                        doubleArrayOf((tl[0] + br[0]) / 2, (tl[1] + br[1]) / 2))
                    medir(funcion.convertir((ancho * (i + 0.5)) / n, (alto * j) / n),
                        doubleArrayOf((tl[0] + tr[0]) / 2, (tl[1] + tr[1]) / 2))
                }
            }
            return MallaGeorreferenciada(n, n, latLon, peor)
        }
    }
}
