package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.geo.Escalas
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa

import java.awt.geom.AffineTransform
import java.awt.geom.Point2D

import org.locationtech.jts.geom.Envelope

/** Vista de un marco de mapa: convierte entre unidades mundo (unidades del CRS del mapa) y puntos de la página. */
class VistaDeMarco(val marco: Elemento.MarcoDeMapa) {

    val sistema = SistemaDeMapa.de(marco.sistema)

    /** Milímetros de página por unidad mundo. 1/escala = mm de página por mm del mundo, convertido a unidades del CRS. */
    val mmPorUnidad: Double = (1000.0 / marco.escala.coerceAtLeast(1.0)) * sistema.metrosPorUnidad(marco.centroY)

    /** Unidades mundo por milímetro de página (útil para desplazamientos de etiquetas). */
    val unidadesPorMm: Double get() = 1.0 / mmPorUnidad

    /** Transformación afín de mundo a página: (centroX, centroY) va al centro del marco; norte hacia arriba. */
    val transformacion: AffineTransform = AffineTransform().apply {
        translate(marco.x + marco.ancho / 2, marco.y + marco.alto / 2)
        // Negative y scale flips the axis so that north is up, because page y grows downward. The
        // steps apply to a point bottom-up: shift by the centre, scale, then move to the frame's
        // middle.
        scale(mmPorUnidad, -mmPorUnidad)
        translate(-marco.centroX, -marco.centroY)
    }

    /**
     * For example, at 0.1 mm per unit, a frame 200 mm wide spans 2000 world units centred on
     * centroX.
     */
    val extension: Envelope = Envelope(
        marco.centroX - marco.ancho / 2 * unidadesPorMm, marco.centroX + marco.ancho / 2 * unidadesPorMm,
        marco.centroY - marco.alto / 2 * unidadesPorMm, marco.centroY + marco.alto / 2 * unidadesPorMm,
    )

    fun aPagina(x: Double, y: Double): Point2D.Double =
        Point2D.Double(
            marco.x + marco.ancho / 2 + (x - marco.centroX) * mmPorUnidad,
            marco.y + marco.alto / 2 - (y - marco.centroY) * mmPorUnidad,
        )

    /**
     * This is the exact inverse of aPagina.
     */
    fun aMundo(px: Double, py: Double): DoubleArray = doubleArrayOf(
        marco.centroX + (px - marco.x - marco.ancho / 2) * unidadesPorMm,
        marco.centroY - (py - marco.y - marco.alto / 2) * unidadesPorMm,
    )

    /** Extensión (lon/lat WGS84) aproximada, muestreando los bordes del rectángulo en coordenadas del mapa. */
    fun extensionWgs84(): Envelope {
        val extWgs84 = Envelope()
        val n = 16
        // The range 0..n is inclusive, so each edge gets 17 samples, corners included. Projected
        // edges may curve in lon/lat, so corners alone would not be enough.
        for (i in 0..n) {
            val t = i.toDouble() / n
            for ((x, y) in listOf(
                extension.minX + t * extension.width to extension.minY,
                extension.minX + t * extension.width to extension.maxY,
                extension.minX to extension.minY + t * extension.height,
                extension.maxX to extension.minY + t * extension.height,
            )) {
                val ll = sistema.desproyectar(x, y)
                // Points that do not unproject to finite values are skipped. If none do, the
                // returned envelope stays null.
                if (ll[0].isFinite() && ll[1].isFinite()) extWgs84.expandToInclude(ll[0], ll[1])
            }
        }
        return extWgs84
    }

    val centroWgs84: DoubleArray get() = sistema.desproyectar(marco.centroX, marco.centroY)

    companion object {
        /**
         * Ajusta centro y escala del marco para encuadrar [extension] (unidades mundo del CRS del marco), con holgura.
         * @param fina si es true, usa el redondeo fino en vez del redondeo hacia arriba.
         */
        fun encuadrar(marco: Elemento.MarcoDeMapa, extension: Envelope, margen: Double = 0.06,
                      redondear: Boolean = true, fina: Boolean = false): Elemento.MarcoDeMapa {
            // An empty extent leaves the frame unchanged.
            if (extension.isNull) return marco
            val s = SistemaDeMapa.de(marco.sistema)
            val m = s.metrosPorUnidad(extension.centre().y)
            // The 1e-9 floor avoids a zero size. The margin applies on both sides, so 0.06
            // enlarges the box by 12%.
            val anchoM = maxOf(extension.width, 1e-9) * m * (1 + 2 * margen)
            val altoM = maxOf(extension.height, 1e-9) * m * (1 + 2 * margen)
            val exacta = Escalas.exactaParaEncuadrar(anchoM, altoM, marco.ancho, marco.alto)
            val escala = when {
                !redondear -> exacta
                fina -> Escalas.redondearFino(exacta).toDouble()
                else -> Escalas.redondearHaciaArriba(exacta).toDouble()
            }
            // Un solo punto (entidad única): escala mínima legible en vez de encuadrar a 0 m de extensión.
            val escalaFinal = if (extension.width < 1e-9 && extension.height < 1e-9) maxOf(escala, 2500.0) else escala
            return marco.copy(centroX = extension.centre().x, centroY = extension.centre().y, escala = escalaFinal)
        }
    }
}
