package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.ui.Idiomas
import java.awt.Color
import java.util.Locale
import kotlin.math.abs

/**
 * Cálculo de rupturas de graduada y agrupación de categorías. Métodos:
 *  · Intervalos Iguales (cortes equiespaciados en el rango).
 *  · Cuantiles (cada clase con el mismo número de observaciones).
 *  · Cortes Naturales / Jenks (minimiza la varianza intra-clase).
 * Rotulado tipo "190 – 1,821" (la clase inicial en mayor o igual, el resto mayor).
 */
object Clasificacion {

    /** Cortes ordenados (lista de límites) para [clases] rangos. */
    fun cortes(valores: List<Double>, clases: Int, metodo: MetodoDeClases): List<Double> {
        val v = valores.filter { it.isFinite() }.sorted()
        // No finite values means no cuts and therefore no classes.
        if (v.isEmpty()) return emptyList()
        val n = clases.coerceIn(1, 12)
        val minimo = v.first(); val maximo = v.last()
        // With no more distinct values than classes, the distinct values themselves are the cuts.
        // For example, values 1, 2, 3 asked for 5 classes give cuts 1, 2, 3, which is two classes.
        // A single repeated value gives [v, v].
        if (minimo == maximo || v.distinct().size <= n) {
            val distintos = v.distinct()
            return if (distintos.size <= 1) listOf(minimo, maximo) else listOf(distintos.first()) + distintos.drop(1)
        }
        return when (metodo) {
            MetodoDeClases.INTERVALOS_IGUALES -> (0..n).map { minimo + (maximo - minimo) * it / n }
            // Repeated values can yield equal cuts, and distinct merges them, so there may be
            // fewer classes than requested.
            MetodoDeClases.CUANTILES -> (0..n).map { k ->
                if (k == 0) minimo else if (k == n) maximo else {
                    // cuantil con interpolación lineal
                    val pos = k.toDouble() * (v.size - 1) / n
                    // Linear interpolation between neighbours. With 11 values, n=4 and k=1, pos is
                    // 2.5, so the cut is halfway between v[2] and v[3].
                    val i = pos.toInt(); val f = pos - i
                    v[i] + (v[minOf(i + 1, v.lastIndex)] - v[i]) * f
                }
            }.distinct()
            MetodoDeClases.CORTES_NATURALES -> jenks(v, n)
        }
    }

    /** Algoritmo de Jenks (rupturas naturales). [ordenados] ordenados ascendente. Coste O(n²·k); se usan hasta 2000 valores. */
    private fun jenks(ordenados: List<Double>, clases: Int): List<Double> {
        // Above 2000 values the data is subsampled to 2000 so the O(n²·k) tables stay bounded. The
        // Long product avoids Int overflow, and the first and last values are always kept.
        val datos = if (ordenados.size > 2000) {
            // submuestreo uniforme para conjuntos muy grandes
            (0 until 2000).map { ordenados[(it.toLong() * (ordenados.size - 1) / 1999).toInt()] }
        } else ordenados
        val n = datos.size
        val k = clases
        // matrices 1-indexed
        val limites = Array(n + 1) { IntArray(k + 1) }
        // Starting at MAX_VALUE means the first candidate always replaces the unset entry.
        val varianza = Array(n + 1) { DoubleArray(k + 1) { Double.MAX_VALUE } }
        for (j in 1..k) { limites[1][j] = 1; varianza[1][j] = 0.0 }
        for (l in 2..n) {
            var s1 = 0.0; var s2 = 0.0; var w = 0.0; var vv = 0.0
            for (m in 1..l) {
                val i3 = l - m + 1
                val valor = datos[i3 - 1]
                s2 += valor * valor; s1 += valor; w += 1.0
                // vv is the sum of squared deviations of datos[i3-1 .. l-1], the candidate last
                // class.
                vv = s2 - (s1 * s1) / w
                val i4 = i3 - 1
                if (i4 != 0) {
                    for (j in 2..k) {
                        if (varianza[l][j] >= (vv + varianza[i4][j - 1])) {
                            limites[l][j] = i3
                            varianza[l][j] = vv + varianza[i4][j - 1]
                        }
                    }
                }
            }
            limites[l][1] = 1; varianza[l][1] = vv
        }
        val cortes = DoubleArray(k + 1)
        cortes[k] = datos[n - 1]; cortes[0] = datos[0]
        var kk = n
        for (j in k downTo 2) {
            // The break is the last value of the class before, at 0-based index limites−2. maxOf
            // keeps the index from going below 0.
            val id = limites[kk][j] - 2
            cortes[j - 1] = datos[maxOf(id, 0)]
            kk = limites[kk][j] - 1
        }
        return cortes.toList().distinct()
    }

    /** Construye clases graduadas sobre [campo] de [capa] con [rampa] y [base] como estilo base. */
    fun graduada(capa: CapaCarto, campo: String, clases: Int, metodo: MetodoDeClases,
                 rampa: Rampas, base: EstiloDeElemento, tamanoProporcional: Boolean = false): Simbologia.Graduada {
        val valores = capa.elementos.mapNotNull { f -> Simbologia.numero(Simbologia.valorDe(f, CapaCarto.camposDe(f), campo)) }
        val cut = cortes(valores, clases, metodo)
        val tramos = cut.zipWithNext() // [(min,max), ...]
        val colores = rampa.colores(tramos.size.coerceAtLeast(1))
        val geom = capa.elementos.map { Geometria.claseDe(Geometria.deGeoJson(it.geometryJson)) }
        val esPunto = Geometria.claseComun(geom) == Geometria.Clase.PUNTO
        val outClases = tramos.mapIndexed { i, (a, b) ->
            var estilo = base.enColor(colores[i])
            if (tamanoProporcional && esPunto) {
                // Point size scales from 0.7 to 1.6 times the base size. With 5 classes, i=2 gives
                // 1.15.
                val frac = i.toDouble() / maxOf(1, tramos.size - 1)
                estilo = estilo.copy(punto = estilo.punto.copy(tamanoMm = base.punto.tamanoMm * (0.7 + 0.9 * frac)))
            }
            Simbologia.Graduada.Clase(a, b, rotuloDeClase(a, b, i == 0), estilo)
        }
        return Simbologia.Graduada(campo, metodo, outClases, rampa.clave, tamanoProporcional)
    }

    /** Rótulo estilo Carto: "190 – 1,821" (la primera con ≥, el resto con >). */
    fun rotuloDeClase(desde: Double, hasta: Double, primera: Boolean): String {
        // número con separador de miles y [d] decimales
        fun formatearNumero(d: Int, x: Double): String = String.format(Locale.US, "%,.${d}f", x)
        // Both ends use the finer precision. For 5 and 250 this gives 2 decimals.
        val d = maxOf(decimalesPara(desde), decimalesPara(hasta))
        return (if (primera) "" else "> ") + formatearNumero(d, desde) + " – " + formatearNumero(d, hasta)
    }

    private fun decimalesPara(v: Double): Int =
        if (abs(v) >= 100) 0 else if (abs(v) >= 10) 1 else 2

    /** Construye categorías únicas por valor de [campo] (máx. [maximo]) con paleta cualitativa. */
    fun categorias(capa: CapaCarto, campo: String, base: EstiloDeElemento, maximo: Int = 60): Simbologia.Categorias {
        val conteo = LinkedHashMap<String, Int>()
        for (f in capa.elementos) {
            val s = Simbologia.valorDe(f, CapaCarto.camposDe(f), campo)
            conteo[s] = (conteo[s] ?: 0) + 1
        }
        // Blank values sort last, the rest case-insensitively. Only the first maximo are kept.
        val valores = conteo.entries.sortedWith(compareBy({ it.key.isBlank() }, { it.key.lowercase() }))
            .map { it.key }.take(maximo)
        val cats = valores.mapIndexed { i, v ->
            val etiqueta = if (v.isBlank()) Idiomas.t("(vacío)") else v
            Simbologia.Categorias.Categoria(v, etiqueta, base.enColor(Paletas.CATEGORICA[i % Paletas.CATEGORICA.size]))
        }
        // Grey for the remainder only when there are more distinct values than maximo.
        val otros = if (conteo.size > maximo) base.enColor(Color(0x9E, 0x9E, 0x9E)) else null
        return Simbologia.Categorias(campo, cats, otros)
    }
}
