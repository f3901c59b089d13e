package com.talbetec.data

/**
 * Elige el dato bajo un toque sobre el mapa, con PRIORIDAD por forma: puntos > líneas/vértices >
 * interior de polígonos.
 *
 * Cada candidato trae sus vértices en pixeles de pantalla ya proyectados.
 */
object SeleccionAlTocar {

    /** Margen de toque en dp. */
    const val MARGEN_DP = 24.0

    enum class Forma { PUNTO, LINEA, POLIGONO }

    /**
     * Un candidato a seleccionar. [dato] es lo que se devuelve; [forma] rige la prioridad; [xs]/[ys] son
     * los vértices en pixeles de PANTALLA. [altoIconoPx] = alto del ícono del punto, que se extiende
     * hacia ARRIBA desde el ancla; 0 = punto sin ícono.
     */
    class Candidato<T>(
        val dato: T,
        val forma: Forma,
        val xs: DoubleArray,
        val ys: DoubleArray,
        val altoIconoPx: Double = 0.0,
    )

    /**
     * Elige el dato bajo el toque según PRIORIDAD por forma: puntos > líneas/vértices > interior de
     * polígonos. Dentro de cada grupo gana el más cercano (o, para interiores, el polígono más chico).
     * Los candidatos sin vértices o con [Candidato.xs]/[Candidato.ys] de distinto largo se ignoran.
     */
    fun <T> elegir(
        candidatos: List<Candidato<T>>,
        x: Double,
        y: Double,
        margenPx: Double,
    ): T? {
        var mejorPunto: Candidato<T>? = null; var dP = Double.MAX_VALUE
        var mejorTrazo: Candidato<T>? = null; var dT = Double.MAX_VALUE
        var mejorInterior: Candidato<T>? = null; var areaMin = Double.MAX_VALUE
        for (c in candidatos) {
            val n = c.xs.size
            if (n == 0 || n != c.ys.size) continue
            if (c.forma == Forma.PUNTO) {
                val anclaX = c.xs[0]; val anclaY = c.ys[0]
                // Distancia al tramo vertical que va del ancla hasta la punta del ícono (dibujado arriba).
                val d = distanciaASegmento(x, y, anclaX, anclaY, anclaX, anclaY - c.altoIconoPx)
                // Using <= means that on equal distance the later candidate in the list wins. The
                // same holds for outlines and areas.
                if (d <= margenPx && d <= dP) { dP = d; mejorPunto = c }
            } else {
                val dist = distanciaATrazo(x, y, c.xs, c.ys, c.forma == Forma.POLIGONO)
                if (dist <= margenPx && dist <= dT) { dT = dist; mejorTrazo = c }
                // Fewer than 3 vertices encloses nothing, but such a polygon can still be picked
                // by its outline above.
                if (c.forma == Forma.POLIGONO && n >= 3 && contiene(x, y, c.xs, c.ys)) {
                    val a = area(c.xs, c.ys)
                    if (a <= areaMin) { areaMin = a; mejorInterior = c }
                }
            }
        }
        /**
         * Priority is strict: any point within the margin beats a closer line, and a polygon
         * interior wins only when no point or outline is within the margin.
         */
        return (mejorPunto ?: mejorTrazo ?: mejorInterior)?.dato
    }

    /** Distancia mínima (px) de (x,y) a la polilínea [xs]/[ys]; si [cerrar], también al segmento de cierre. */
    fun distanciaATrazo(x: Double, y: Double, xs: DoubleArray, ys: DoubleArray, cerrar: Boolean): Double {
        // A single vertex has no segments, so the loop below would leave Double.MAX_VALUE.
        if (xs.size == 1) return Math.hypot(x - xs[0], y - ys[0])
        var dMin = Double.MAX_VALUE
        for (i in 0 until xs.size - 1) {
            val d = distanciaASegmento(x, y, xs[i], ys[i], xs[i + 1], ys[i + 1])
            if (d < dMin) dMin = d
        }
        if (cerrar) {
            val i = xs.size - 1
            val dCierre = distanciaASegmento(x, y, xs[i], ys[i], xs[0], ys[0])
            if (dCierre < dMin) dMin = dCierre
        }
        return dMin
    }

    /** Distancia de (px,py) al segmento (ax,ay)-(bx,by); degenerado (mismo punto) → a ese punto. */
    fun distanciaASegmento(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double {
        val vx = bx - ax; val vy = by - ay
        val l2 = vx * vx + vy * vy
        if (l2 == 0.0) return Math.hypot(px - ax, py - ay)
        // Clamping makes points beyond an end measure to that endpoint. For a=(0,0), b=(10,0),
        // p=(15,3): t=1.5 becomes 1, so the distance is hypot(5,3) ≈ 5.83.
        val t = (((px - ax) * vx + (py - ay) * vy) / l2).coerceIn(0.0, 1.0)
        return Math.hypot(px - (ax + t * vx), py - (ay + t * vy))
    }

    /** ¿(x,y) cae ADENTRO del polígono cerrado [xs]/[ys]? Ray casting (par-impar), en pixeles de pantalla. */
    fun contiene(x: Double, y: Double, xs: DoubleArray, ys: DoubleArray): Boolean {
        var dentro = false
        val n = xs.size
        var j = n - 1
        for (i in 0 until n) {
            if ((ys[i] > y) != (ys[j] > y)) {
                // The condition guarantees ys[j] != ys[i], so this never divides by zero.
                // Horizontal edges are skipped.
                val xCruce = (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]
                if (x < xCruce) dentro = !dentro
            }
            j = i
        }
        return dentro
    }

    /** Área del polígono (fórmula del cordón); sirve para elegir el interior más chico. */
    fun area(xs: DoubleArray, ys: DoubleArray): Double {
        var s = 0.0
        val n = xs.size
        var j = n - 1
        for (i in 0 until n) {
            s += (xs[j] + xs[i]) * (ys[j] - ys[i])
            j = i
        }
        // The sign depends on winding order, so abs drops it. For a 2×2 square s=-8, giving area
        // 4.
        return kotlin.math.abs(s) / 2.0
    }
}
