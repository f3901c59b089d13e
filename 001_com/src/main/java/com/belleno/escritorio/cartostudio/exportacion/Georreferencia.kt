package com.belleno.escritorio.cartostudio.exportacion

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D

/**
 * Georreferencia de un marco de mapa. Calcula, a partir del estado del diseño (en mm), el Viewport con
 * Measure GEO (ISO 32000), el diccionario LGIDict, los coeficientes afines de la imagen y el archivo de mundo.
 * Las coordenadas de página y los puntos del mundo se relacionan mediante una AffineTransform, así que
 * cualquier rotación del marco queda incluida.
 */
class Georreferencia(val marco: Elemento.MarcoDeMapa, val altoPaginaMm: Double) {

    val vista = VistaDeMarco(marco)
    val sistema: SistemaDeMapa get() = vista.sistema

    /** Transformación de coordenadas de página → coordenadas del mundo. */
    val paginaAMundo: AffineTransform = AffineTransform().apply {
        // The inverse throws if the frame's world-to-page transform is not invertible. Because
        // concatenate applies the later transform first, a page point is un-rotated about the
        // frame centre before this inverse.
        concatenate(vista.transformacion.createInverse())                     // mundo → página: se invierte
        if (marco.rotacion != 0.0) {
            concatenate(AffineTransform.getRotateInstance(
                -Math.toRadians(marco.rotacion), marco.x + marco.ancho / 2, marco.y + marco.alto / 2))
        }
    }

    /** Las cuatro esquinas del marco en coordenadas de página, mm (orden horario, empezando abajo a la izquierda). */
    fun esquinasEnPagina(): List<Point2D.Double> {
        val a = listOf(
            Point2D.Double(marco.x, marco.y + marco.alto),                    // abajo-izquierda
            Point2D.Double(marco.x, marco.y),                                  // arriba-izquierda
            Point2D.Double(marco.x + marco.ancho, marco.y),                    // arriba-derecha
            Point2D.Double(marco.x + marco.ancho, marco.y + marco.alto),       // abajo-derecha
        )
        if (marco.rotacion == 0.0) return a
        // This rotates by +rotacion about the same centre that paginaAMundo undoes with -rotacion,
        // so these corners map back onto the unrotated frame.
        val r = AffineTransform.getRotateInstance(Math.toRadians(marco.rotacion), marco.x + marco.ancho / 2, marco.y + marco.alto / 2)
        return a.map { Point2D.Double().also { d -> r.transform(it, d) } }
    }

    /** Convierte un punto de página (mm) a coordenadas del mundo. */
    fun aMundo(xMm: Double, yMm: Double): DoubleArray {
        val p = Point2D.Double()
        paginaAMundo.transform(Point2D.Double(xMm, yMm), p)
        return doubleArrayOf(p.x, p.y)
    }

    /** Convierte un punto de página (mm, eje y hacia abajo) a coordenadas del PDF (puntos, eje y hacia arriba). */
    private fun convPunto(p: Point2D.Double): DoubleArray {
        // 72/25.4 ≈ 2.8346, so 210 mm ≈ 595.28 pt.
        val ptsPorMm = 72.0 / 25.4
        return doubleArrayOf(p.x * ptsPorMm, (altoPaginaMm - p.y) * ptsPorMm)
    }

    /** El diccionario Viewport con Measure GEO (ISO 32000) de este marco, en puntos PDF. */
    fun viewportIso(nombre: String = marco.nombre): String {
        val lpts = esquinasEnPagina().map { convPunto(it) }
        val left = lpts.minOf { it[0] }; val bottom = lpts.minOf { it[1] }
        val right = lpts.maxOf { it[0] }; val top = lpts.maxOf { it[1] }
        // Each corner is scaled to 0..1 within the bounding box of the rotated frame. Unless
        // rotacion is a multiple of 90°, corners fall inside that range.
        val lptsN = lpts.flatMap { listOf((it[0] - left) / (right - left), (it[1] - bottom) / (top - bottom)) } // normalizado 0..1

        // Cada esquina del marco llevada al mundo y desproyectada; se invierte el orden de sus dos componentes.
        val gptsList = esquinasEnPagina().flatMap {
            val w = aMundo(it.x, it.y)
            val ll = sistema.desproyectar(w[0], w[1])
            // ISO 32000 GPTS pairs are latitude then longitude, so the second component of
            // desproyectar is written first.
            listOf(ll[1], ll[0])
        }

        val gcsTipo = if (sistema.esGeografico) "GEOGCS" else "PROJCS"
        val epsg = if (sistema.autoridad == "EPSG") " /EPSG ${sistema.numero}" else ""

        return buildString {
            append("<< /Type /Viewport /BBox [${n(left)} ${n(bottom)} ${n(right)} ${n(top)}]")
            append(" /Name ${DocumentoPdf.cadena(nombre)}")
            append(" /Measure << /Type /Measure /Subtype /GEO")
            // Bounds and LPTS use the same list, so the frame outline is both the region and the
            // reference points for GPTS.
            append(" /Bounds [${lptsN.joinToString(" ") { p(it) }}]")
            append(" /GPTS [${gptsList.joinToString(" ") { p(it) }}]")
            append(" /LPTS [${lptsN.joinToString(" ") { p(it) }}]")
            append(" /GCS << /Type /$gcsTipo /WKT ${DocumentoPdf.cadena(sistema.wktEsri)}$epsg >>")
            append(" /PDU [/M /SQM /DEG] >> >>")
        }
    }

    /** El diccionario LGIDict del marco. null si el sistema no tiene un tipo de proyección LGIDict conocido. */
    fun lgiDict(): String? {
        val proj = when {
            sistema.zonaUtm != null ->
                "/ProjectionType (UT) /Datum (WE) /Zone ${sistema.zonaUtm} /Hemisphere (${if (sistema.hemisferioNorte != false) "N" else "S"})"
            sistema.tipo == SistemaDeMapa.Tipo.TRANSVERSA_MERCATOR ->
                "/ProjectionType (TC) /Datum (WE) /CentralMeridian -90.5 /OriginLatitude 0 /ScaleFactor 0.9998 /FalseEasting 500000 /FalseNorthing 0"
            sistema.esGeografico ->
                "/ProjectionType (GEOGRAPHIC) /Datum (WE)"
            else -> return null  // sin tipo LGIDict conocido
        }
        // CTM: puntos PDF → mundo.
        val mmPorPunto = 25.4 / 72.0
        val t = AffineTransform(paginaAMundo)              // página mm (y abajo) → mundo
        // Concatenate applies this first: x_mm = pt·25.4/72 and y_mm = altoPaginaMm − pt·25.4/72.
        // With altoPaginaMm 297, PDF (0,0) becomes page (0, 297).
        t.concatenate(AffineTransform(mmPorPunto, 0.0, 0.0, -mmPorPunto, 0.0, altoPaginaMm))  // PDF pt (y arriba) → página mm (y abajo)
        // This order (m00 m10 m01 m11 m02 m12) matches the PDF matrix layout [a b c d e f].
        val ctm = listOf(t.scaleX, t.shearY, t.shearX, t.scaleY, t.translateX, t.translateY).joinToString(" ") { p(it) }
        // The neatline uses absolute PDF points, in the same corner order, not the normalized
        // values.
        val neat = esquinasEnPagina().flatMap { convPunto(it).toList() }.joinToString(" ") { n(it) }
        return "<< /Type /LGIDict /Version (2.1) /Neatline [$neat] /CTM [$ctm] " +
            "/Projection << /Type /Projection $proj >> >>"
    }

    /**
     * Afín píxel-imagen → mundo, para la imagen de mapa base:
     * x(px,py) = tx + a·px + c·py; y(px,py) = ty + b·px + d·py.
     * Devuelve {tx, a, c, ty, b, d}.
     */
    fun afinDeImagen(ppm: Double): DoubleArray {
        val t = AffineTransform(paginaAMundo)  // página(mm) → mundo
        // ppm is pixels per mm. With ppm 10, pixel 100 lands at 10 mm.
        t.concatenate(AffineTransform.getScaleInstance(1.0 / ppm, 1.0 / ppm)) // imagen(px) → página(mm)
        // [a c tx; b d ty] como AffineTransform usa m00=a, m01=c, m02=tx, m10=b, m11=d, m12=ty
        return doubleArrayOf(t.translateX, t.scaleX, t.shearX, t.translateY, t.shearY, t.scaleY)
    }

    /**
     * Archivo de mundo (world file) con el afín píxel→mundo como seis números, uno por línea:
     * a, b, c, d y las coordenadas del centro del primer píxel (columna 0, fila 0) en el mundo.
     */
    fun archivoDeMundo(ppm: Double): String {
        val t = afinDeImagen(ppm)         // [tx, a, c, ty, b, d]
        // Centro del píxel (col 0, fila 0) en mundo: desplaza la esquina por media celda en x y en y.
        val cx = t[0] + 0.5 * t[1] + 0.5 * t[2]
        val cy = t[3] + 0.5 * t[4] + 0.5 * t[5]
        // This is the world-file order: a, b, c, d, then the pixel-centre x and y.
        val lineas = listOf(t[1], t[4], t[2], t[5], cx, cy)
        // Every line ends in CRLF, including the last one.
        return lineas.joinToString("\r\n", postfix = "\r\n") { p(it) }
    }

    private fun n(v: Double) = DocumentoPdf.num(v)
    private fun p(v: Double) = DocumentoPdf.preciso(v)
}
