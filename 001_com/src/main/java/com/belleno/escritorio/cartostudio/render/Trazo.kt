package com.belleno.escritorio.cartostudio.render

import java.awt.BasicStroke
import java.awt.Color

/**
 * Estilo de trazo: grosor, color, patrón de raya, fase, extremo y unión.
 *
 * `grosorMm` y `raya` están en milímetros de mundo; la
 * superficie los usa tal cual.
 */
data class Trazo(
    val grosorMm: Double,
    val color: Color,
    val raya: DoubleArray? = null,
    val fase: Double = 0.0,
    val extremo: Extremo = Extremo.REDONDO,
    val union: Union = Union.REDONDA,
) {
    enum class Extremo { PLANO, REDONDO, CUADRADO }
    enum class Union { INGLETE, REDONDA, BISEL }

    /** Convierte [Trazo] al [BasicStroke] equivalente.
     *
     *  Un `grosorMm` no positivo se sube a un mínimo (0.001) en vez de
     *  generar un `BasicStroke` de ancho 0. */
    fun comoStroke(): BasicStroke {
        // A width of 0 becomes 0.001 mm; BasicStroke rejects negative widths.
        val ancho = grosorMm.toFloat().coerceAtLeast(0.001f)
        val cap = when (extremo) {
            Extremo.PLANO -> BasicStroke.CAP_BUTT
            Extremo.REDONDO -> BasicStroke.CAP_ROUND
            Extremo.CUADRADO -> BasicStroke.CAP_SQUARE
        }
        val join = when (union) {
            Union.INGLETE -> BasicStroke.JOIN_MITER
            Union.REDONDA -> BasicStroke.JOIN_ROUND
            Union.BISEL -> BasicStroke.JOIN_BEVEL
        }
        // The miter limit only takes effect with INGLETE; BasicStroke requires it to be at least
        // 1.
        val miter = 4f
        // Una raya vacía o con algún tramo no positivo se pinta sólida.
        val dash = raya?.takeIf { it.isNotEmpty() && it.all { v -> v > 0 } }?.map { it.toFloat() }?.toFloatArray()
        // When a dash pattern survives the filter, BasicStroke throws IllegalArgumentException for
        // a negative fase.
        return BasicStroke(ancho, cap, join, miter, dash, fase.toFloat())
    }

    /** Compara la raya por contenido, no por referencia. */
    override fun equals(other: Any?): Boolean =
        other is Trazo && other.grosorMm == grosorMm && other.color == color &&
            (other.raya?.contentEquals(raya) ?: (raya == null)) &&
            other.fase == fase && other.extremo == extremo && other.union == union

    /**
     * Only grosorMm and color are hashed, so traces that differ just in raya, fase, extremo or
     * union share a hash; equals still tells them apart.
     */
    override fun hashCode(): Int = grosorMm.hashCode() * 31 + color.hashCode()
}
