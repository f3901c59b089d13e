package com.talbetec.data.georref

/** Una hoja: sus cajas y su orientación, ya saneadas. */
class PaginaPdf(
    val indice: Int,
    val diccionario: DiccionarioPdf,
    val cajaMedia: DoubleArray,     // x0, y0, x1, y1
    val cajaRecorte: DoubleArray?,
    rotacionDeclarada: Int,
) {

    /** Rotación normalizada a 0, 90, 180 o 270. */
    val rotacion: Int = run {
        // Integer division truncates toward zero, so 100 gives 90 and -90 gives q = -1. The second
        // modulo then turns that into 270.
        val q = rotacionDeclarada / 90
        ((q % 4) + 4) % 4 * 90
    }

    /** La caja visible: la de recorte acotada por la de medios, si la trae y no queda vacía. */
    val cajaVisible: DoubleArray = run {
        // Both boxes are normalized first, because a PDF rectangle may list its corners in any
        // order.
        val m = normalizar(cajaMedia)
        val r = cajaRecorte?.let(::normalizar)
        if (r == null) m
        else {
            val x0 = maxOf(m[0], r[0]); val y0 = maxOf(m[1], r[1])
            val x1 = minOf(m[2], r[2]); val y1 = minOf(m[3], r[3])
            // An empty or inverted intersection falls back to the media box.
            if (x1 > x0 && y1 > y0) doubleArrayOf(x0, y0, x1, y1) else m
        }
    }

    /** Ancho y alto como los ve el usuario, ya con la rotación aplicada. */
    val anchoVisual: Double get() = if (rotacion == 90 || rotacion == 270)
        /**
         * At 90 or 270 the page is turned, so the PDF height becomes the visual width.
         */
        cajaVisible[3] - cajaVisible[1] else cajaVisible[2] - cajaVisible[0]

    val altoVisual: Double get() = if (rotacion == 90 || rotacion == 270)
        cajaVisible[2] - cajaVisible[0] else cajaVisible[3] - cajaVisible[1]

    /**
     * Del sistema PDF (origen abajo-izquierda, sin rotar) al visual (origen
     * arriba-izquierda, con rotación).
     */
    fun aVisual(x: Double, y: Double): DoubleArray {
        val x0 = cajaVisible[0]; val y0 = cajaVisible[1]
        val x1 = cajaVisible[2]; val y1 = cajaVisible[3]
        return when (rotacion) {
            // Each rotation here must match its inverse in desdeVisual. For example, at 90 (y -
            // y0, x - x0) returns to (x0 + yv, y0 + xv).
            90 -> doubleArrayOf(y - y0, x - x0)
            180 -> doubleArrayOf(x1 - x, y - y0)
            // At 270 both axes are measured from the upper-right corner (x1, y1).
            270 -> doubleArrayOf(y1 - y, x1 - x)
            else -> doubleArrayOf(x - x0, y1 - y)
        }
    }

    /** Del visual al sistema PDF. */
    fun desdeVisual(xv: Double, yv: Double): DoubleArray {
        val x0 = cajaVisible[0]; val y0 = cajaVisible[1]
        val x1 = cajaVisible[2]; val y1 = cajaVisible[3]
        return when (rotacion) {
            90 -> doubleArrayOf(x0 + yv, y0 + xv)
            180 -> doubleArrayOf(x1 - xv, y0 + yv)
            270 -> doubleArrayOf(x1 - yv, y1 - xv)
            else -> doubleArrayOf(x0 + xv, y1 - yv)
        }
    }

    private fun normalizar(r: DoubleArray) = doubleArrayOf(
        minOf(r[0], r[2]), minOf(r[1], r[3]), maxOf(r[0], r[2]), maxOf(r[1], r[3])
    )
}
