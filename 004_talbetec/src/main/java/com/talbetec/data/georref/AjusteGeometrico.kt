package com.talbetec.data.georref

/**
 * Ajuste geométrico (por mínimos cuadrados) de una [Transformacion2D] a
 * partir de un conjunto de pares de puntos conjugados origen→destino.
 * Solo se usan los primeros min(origen.size, destino.size) pares.
 */
object AjusteGeometrico {

    /**
     * Semejanza directa [4 parámetros: escala isótropa + rotación + 2
     * traslaciones, centrada en los centroides] por mínimos cuadrados.
     * Requiere ≥ 2 pares. Null si los puntos de origen coinciden todos
     * (dispersión nula).
     */
    fun semejanza(origen: List<DoubleArray>, destino: List<DoubleArray>): Transformacion2D? {
        // Only the first n pairs are used; any extra entries in the longer list are ignored.
        val n = minOf(origen.size, destino.size)
        if (n < 2) return null
        var mx = 0.0; var my = 0.0; var ux = 0.0; var uy = 0.0
        for (i in 0 until n) {
            mx += origen[i][0]; my += origen[i][1]
            ux += destino[i][0]; uy += destino[i][1]
        }
        // Centring on the centroids separates the translation from the linear part, so rotation
        // and scale are fitted alone.
        mx /= n; my /= n; ux /= n; uy /= n
        var sa = 0.0; var sb = 0.0; var norma = 0.0
        for (i in 0 until n) {
            val dx = origen[i][0] - mx; val dy = origen[i][1] - my
            val du = destino[i][0] - ux; val dv = destino[i][1] - uy
            sa += dx * du + dy * dv
            sb += dx * dv - dy * du
            norma += dx * dx + dy * dy
        }
        if (norma <= 0.0) return null
        // a = s·cosθ and b = s·sinθ. Example: origin (0,0),(1,0) and destination (0,0),(0,2) give
        // sa=0, sb=1, norma=0.5, so a=0 and b=2 (scale 2, rotated 90°).
        val a = sa / norma; val b = sb / norma
        // The translation makes the origin centroid map exactly onto the destination centroid.
        return Transformacion2D(a, -b, ux - (a * mx - b * my), b, a, uy - (b * mx + a * my))
    }

    /**
     * Afín [6 parámetros: rotación no ortogonal + escalas X/Y distintas +
     * cizalla + 2 traslaciones] por mínimos cuadrados, ajustando u y v por
     * separado con regresión lineal centrada en las coordenadas de origen.
     * Requiere ≥ 3 pares; con exactamente 3 el ajuste es exacto (tres
     * conjugados definen una afín). Null si los puntos de origen son
     * colineales (sistema normal singular).
     */
    fun afin(origen: List<DoubleArray>, destino: List<DoubleArray>): Transformacion2D? {
        val n = minOf(origen.size, destino.size)
        if (n < 3) return null
        var mx = 0.0; var my = 0.0; var ux = 0.0; var uy = 0.0
        for (i in 0 until n) {
            mx += origen[i][0]; my += origen[i][1]
            ux += destino[i][0]; uy += destino[i][1]
        }
        mx /= n; my /= n; ux /= n; uy /= n
        var sxx = 0.0; var sxy = 0.0; var syy = 0.0
        var sxu = 0.0; var syu = 0.0; var sxv = 0.0; var syv = 0.0
        for (i in 0 until n) {
            val x = origen[i][0] - mx; val y = origen[i][1] - my
            val u = destino[i][0] - ux; val v = destino[i][1] - uy
            sxx += x * x; sxy += x * y; syy += y * y
            sxu += x * u; syu += y * u; sxv += x * v; syv += y * v
        }
        val det = sxx * syy - sxy * sxy
        // Puntos de origen colineales: sistema normal singular (umbral
        // relativo a la dispersión de los puntos).
        if (kotlin.math.abs(det) <= 1e-12 * (sxx * syy).coerceAtLeast(1e-300)) return null
        // Cramer's rule on the normal matrix [[sxx,sxy],[sxy,syy]], fitting u = a·x + b·y; d and e
        // do the same for v.
        val a = (sxu * syy - syu * sxy) / det
        val b = (syu * sxx - sxu * sxy) / det
        val d = (sxv * syy - syv * sxy) / det
        val e = (syv * sxx - sxv * sxy) / det
        return Transformacion2D(a, b, ux - a * mx - b * my, d, e, uy - d * mx - e * my)
    }
}
