package com.belleno.escritorio.cartostudio.render

import java.awt.Color
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage

/**
 * Superficie de dibujo agnóstica del medio; cada motor de salida la implementa.
 *
 * Coordenadas en milímetros: origen arriba-izquierda, X a la derecha, Y hacia abajo.
 */
interface Superficie {
    /**
     * Each `guardar` must be matched by one `restaurar`. `Rosas` nests them and relies on each
     * restore undoing only its own transforms.
     */
    fun guardar()
    fun restaurar()
    fun transformar(t: AffineTransform)
    fun recortar(forma: Shape)

    fun rellenar(forma: Shape, color: Color)
    fun trazar(forma: Shape, trazo: Trazo)
    fun texto(texto: String, x: Double, y: Double, fuente: FuenteMapa, color: Color)

    fun halo(texto: String, x: Double, y: Double, fuente: FuenteMapa, color: Color, grosorMm: Double) {
        // Empty text, a non-positive width or a fully transparent colour draws nothing.
        if (texto.isEmpty() || grosorMm <= 0 || color.alpha == 0) return
        // The null transform is the identity, so the outline comes out in the font's own units.
        // The two flags turn on antialiasing and fractional metrics.
        val gv = fuente.awtEnMm().createGlyphVector(FontRenderContext(null, true, true), texto)
        val contorno = gv.getOutline(x.toFloat(), y.toFloat())
        // El ancho de un trazo se tiende parejo a IZQUIERDA y DERECHA del borde:
        // para que el contorno exterior mida [grosorMm], el ancho total es 2×grosor.
        trazar(contorno, Trazo(grosorMm * 2.0, color, union = Trazo.Union.REDONDA))
    }

    fun imagen(img: BufferedImage, deImagen: AffineTransform, opacidad: Double = 1.0, comoFoto: Boolean = false)

    /**
     * Abre una sección nombrada de la composición. No cambia nada visible; por
     * omisión no hace nada.
     */
    fun empezarGrupo(nombre: String) {}
    fun terminarGrupo() {}

    /** px/mm del medio destino. */
    val pixelesPorMm: Double

    /** Si el motor pinta en pantalla. */
    val esPantalla: Boolean get() = false

}
