package com.belleno.escritorio.cartostudio.geo

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import org.locationtech.jts.geom.Envelope

/**
 * Generación de líneas de cuadrícula (grid) para el marco.
 *
 * Cada línea es una polilínea densificada en las coordenadas del mapa. Si el
 * sistema de la cuadrícula es el del mapa, las líneas son rectas a x=k·Δ e y=k·Δ
 * con orígenes configurables; si no, se muestrean y se reproyectan.
 * Las etiquetas se dan en metros, grados decimales o sexagesimales (GMS).
 */
object LineasDeCuadricula {

    /** Intervalos "bonitos" geográficos (grados) para escalas chicas. */
    val INTERVALOS_GEOGRAFICOS = listOf(
        5.0, 2.0, 1.0, 0.5, 20.0 / 60, 15.0 / 60, 10.0 / 60, 5.0 / 60, 2.0 / 60, 1.0 / 60,
        0.5 / 60, 20.0 / 3600, 15.0 / 3600, 10.0 / 3600, 5.0 / 3600, 2.0 / 3600, 1.0 / 3600
    )

    /**
     * Locale.US pins ',' as the thousands separator and '.' as the decimal mark whatever the
     * system locale is.
     */
    private val miles = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US))

    /**
     * Intervalo automático (en unidades de la CUADRÍCULA) tal que quepan ~[lineas]
     * divisiones sobre el lado corto de la ventana. Devuelve valor "redondo".
     */
    fun intervaloAutomatico(
        extension: Envelope,
        geografico: Boolean,
        lineas: Int = 5
    ): Double {
        val corto = min(extension.width, extension.height).coerceAtLeast(1e-12)
        val deseado = corto / lineas
        if (geografico) {
            // The list runs from largest to smallest, so this picks the largest interval not above
            // the target. For example, a 3° short side over 5 lines gives 0.6, which picks 0.5.
            // Below 1" it falls back to 1".
            return INTERVALOS_GEOGRAFICOS.firstOrNull { it <= deseado }
                ?: INTERVALOS_GEOGRAFICOS.last()
        }
        return Escalas.bonitoHaciaAbajo(deseado)
    }

    /**
     * Genera las líneas de cuadrícula que intersectan [extensionMapa],
     * mapeando de vuelta al sistema del mapa vía [mapa].
     *
     * @param origenX/Y ancla de la cuadrícula en unidades de cuadrícula.
     */
    fun calcular(
        mapa: SistemaDeMapa,
        cuadricula: SistemaDeMapa,
        extensionMapa: Envelope,
        intervalo: Double,
        origenX: Double = 0.0,
        origenY: Double = 0.0,
        maximo: Int = 400
    ): List<LineaDeCuadricula> {
        if (intervalo <= 0.0 || extensionMapa.isNull) return emptyList()
        val mismo = mapa == cuadricula

        // Ventana en coordenadas de cuadrícula (envolvente muestreada del marco).
        val enCuadricula = Envelope()
        val pasos = 24
        // Each edge is sampled at 25 points, not just the corners, because a reprojected edge need
        // not stay straight.
        for (i in 0..pasos) {
            val t = i.toDouble() / pasos
            for ((x, y) in listOf(
                extensionMapa.minX + t * extensionMapa.width to extensionMapa.minY,
                extensionMapa.minX + t * extensionMapa.width to extensionMapa.maxY,
                extensionMapa.minX to extensionMapa.minY + t * extensionMapa.height,
                extensionMapa.maxX to extensionMapa.minY + t * extensionMapa.height
            )) {
                val g = if (mismo) doubleArrayOf(x, y)
                else {
                    val ll = mapa.desproyectar(x, y)
                    cuadricula.proyectar(ll[0], ll[1])
                }
                // Points that reproject to NaN or infinity are skipped. If every point fails, the
                // check below returns no lines.
                if (g[0].isFinite() && g[1].isFinite()) enCuadricula.expandToInclude(g[0], g[1])
            }
        }
        if (enCuadricula.isNull) return emptyList()
        // Margen del 2 % alrededor de la ventana para el barrido de cada línea.
        val holgura = max(enCuadricula.width, enCuadricula.height) * 0.02
        val extendida = Envelope(enCuadricula).apply { expandBy(holgura) }

        // Primera línea múltiplo del intervalo (desde el ORIGEN, no desde 0) en
        // cada eje.
        val primeraX = origenX + ceil((enCuadricula.minX - origenX) / intervalo) * intervalo
        val primeraY = origenY + ceil((enCuadricula.minY - origenY) / intervalo) * intervalo
        // This counts the multiples in [primera, max]. It is zero or negative when none fit, which
        // is why the loops clamp with coerceAtLeast(0).
        val nX = floor((enCuadricula.maxX - primeraX) / intervalo).toInt() + 1
        val nY = floor((enCuadricula.maxY - primeraY) / intervalo).toInt() + 1
        // Si no cabe NINGUNA línea, o caben más que [maximo], no se genera nada.
        if (nX <= 0 && nY <= 0) return emptyList()
        // Going over the cap drops the whole grid instead of truncating it.
        if (nX + nY > maximo) return emptyList()

        fun aMapa(gx: Double, gy: Double): DoubleArray =
            if (mismo) doubleArrayOf(gx, gy)
            else {
                val ll = cuadricula.desproyectar(gx, gy)
                mapa.proyectar(ll[0], ll[1])
            }

        // When both systems are the same, lines are straight, so two endpoints are enough.
        // Otherwise 49 samples follow the curve.
        val muestras = if (mismo) 1 else 48
        val lineas = ArrayList<LineaDeCuadricula>()

        // Meridianos: x constante, barrido extenso en y.
        for (k in 0 until nX.coerceAtLeast(0)) {
            val x = limpio(primeraX + k * intervalo)
            val pts = (0..muestras).map { i ->
                val gy = extendida.minY + extendida.height * i / muestras
                aMapa(x, gy)
            }.filter { it[0].isFinite() && it[1].isFinite() }
            // Fewer than two finite points cannot form a polyline, so the line is skipped.
            if (pts.size >= 2) lineas.add(LineaDeCuadricula(x, true, pts))
        }
        // Paralelos: y constante, barrido extenso en x.
        for (k in 0 until nY.coerceAtLeast(0)) {
            val y = limpio(primeraY + k * intervalo)
            val pts = (0..muestras).map { i ->
                val gx = extendida.minX + extendida.width * i / muestras
                aMapa(gx, y)
            }.filter { it[0].isFinite() && it[1].isFinite() }
            if (pts.size >= 2) lineas.add(LineaDeCuadricula(y, false, pts))
        }
        return lineas
    }

    /** Elimina ruido binario (0.7000000001) manteniendo el valor "redondo". */
    private fun limpio(v: Double): Double {
        val r = (v * 1e9).roundToLong() / 1e9
        // The difference only exceeds 1e-6 when v·1e9 saturates the Long range, and then v is kept
        // unchanged.
        return if (kotlin.math.abs(r - v) < 1e-6) r else v
    }

    /**
     * Etiqueta de una coordenada de cuadrícula en el [formato] elegido.
     *  - METROS  → entero con separador de miles y sufijo E/N (p.ej. 440,000 E;
     *    decimales 5 → 440,000.00000 E).
     *  - DECIMAL → grados decimales con letra (40.1°N, 103.6°W).
     *  - GMS     → grados/min/sec con letra (96°05'23.07"W).
     */
    fun rotulo(
        valor: Double,
        esX: Boolean,
        formato: FormatoDeCoordenada,
        conLetra: Boolean = true,
        decimales: Int = 0
    ): String = when (formato) {
        FormatoDeCoordenada.METROS -> {
            // Sin decimales pedidos se redondea a enteros; si hay, a exactamente
            // [decimales].
            val base = if (decimales <= 0)
                miles.format(Math.round(valor))
            else
                DecimalFormat("#,##0." + "0".repeat(decimales), DecimalFormatSymbols(Locale.US)).format(valor)
            if (conLetra) base + (if (esX) " E" else " N") else base
        }
        FormatoDeCoordenada.DECIMAL -> {
            val g = DecimalFormat("0.#####", DecimalFormatSymbols(Locale.US)).format(abs(valor))
            "$g°" + (if (conLetra) letra(valor, esX) else if (valor < 0) "" else "")
        }
        FormatoDeCoordenada.GMS -> gms(valor, esX, conLetra)
    }.let {
        // Sin letra, el signo negativo se conserva para distinguir E/W, N/S.
        if (formato != FormatoDeCoordenada.METROS && !conLetra && valor < 0) "-$it" else it
    }

    private fun letra(valor: Double, esX: Boolean): String = when {
        esX && valor < 0 -> "W"
        esX -> "E"
        valor < 0 -> "S"
        else -> "N"
    }

    /** Grados decimales → "96°05'23.1\"" (con letra opcional al final). */
    fun gms(valor: Double, esX: Boolean, conLetra: Boolean = true): String {
        // Rounding to hundredths of a second before splitting lets 59.999" carry into the next
        // minute. For example, 96.0897417° gives 345923.07", which splits into 96°, 5' and 23.07".
        val total = (abs(valor) * 3600.0 * 100).roundToLong() / 100.0 // 0.01"
        val grados = floor(total / 3600).toLong()
        var resto = total - grados * 3600
        val minutos = floor(resto / 60).toLong()
        val segundos = resto - minutos * 60
        // Seconds within 0.005 of a whole number print without decimals, so 23.00 prints as "23".
        val segTexto = if (abs(segundos - Math.round(segundos)) < 0.005) {
            Math.round(segundos).toString()
        } else {
            DecimalFormat("0.##", DecimalFormatSymbols(Locale.US)).format(segundos)
        }
        val s = when {
            // Zero minutes and seconds give "96°". Zero seconds alone give "96°05'".
            minutos == 0L && segTexto == "0" -> "$grados°"
            segTexto == "0" -> "$grados°%02d'".format(minutos)
            else -> "$grados°%02d'".format(minutos) + (if (segundos < 10) "0" else "") + segTexto + "\""
        }
        return s + (if (conLetra) letra(valor, esX) else "")
    }
}
