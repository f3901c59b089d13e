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
    /** Restaura el último estado guardado; sin estados guardados no hace nada. */
    fun restaurar()
    /** Concatena [t] a la transformación actual. No toca la pila; el llamador
     *  es responsable de `guardar`/`restaurar`. */
    fun transformar(t: AffineTransform)
    /**
     * Recorta todo lo que se dibuje después a la [forma] (intersección con el
     * recorte actual). El llamador es responsable de `guardar`/`restaurar` para
     * acotarlo.
     */
    fun recortar(forma: Shape)

    /** Rellena [forma] con [color] sólido. */
    fun rellenar(forma: Shape, color: Color)
    /** Traza el contorno de [forma] con [trazo]. */
    fun trazar(forma: Shape, trazo: Trazo)
    /** Pinta [texto] con su línea base en ([x], [y]) mm de mundo, con la
     *  [fuente] y el [color] dados. */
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

    /**
     * Pinta la imagen [img] bajo la transformación [deImagen] (píxel de imagen →
     * coordenadas de mundo) con la [opacidad] dada (0–1).
     */
    fun imagen(img: BufferedImage, deImagen: AffineTransform, opacidad: Double = 1.0, comoFoto: Boolean = false)

    /**
     * Abre una sección nombrada de la composición. No cambia nada visible; por
     * omisión no hace nada.
     */
    fun empezarGrupo(nombre: String) {}
    /** Termina el grupo abierto con [empezarGrupo]. Por defecto no hace nada. */
    fun terminarGrupo() {}

    /** px/mm del medio destino. */
    val pixelesPorMm: Double

    /** Si el motor pinta en pantalla. */
    val esPantalla: Boolean get() = false

}

/** Copia del color con su alfa multiplicado por [opacidad] (acotada a 0..1). */
fun Color.conOpacidad(opacidad: Double): Color =
    Color(red, green, blue, (alpha * opacidad.coerceIn(0.0, 1.0)).toInt().coerceIn(0, 255))

/** Color desde `RRGGBB` o `AARRGGBB` (con o sin `#`); `null` si no se puede leer. */
fun colorDeHex(hex: String?): Color? {
    // A null string gives null; surrounding spaces and one leading # are dropped before the length
    // check.
    val h = hex?.trim()?.removePrefix("#") ?: return null
    // Non-hex characters make the parse throw, which runCatching turns into null, the same result
    // as any length other than 6 or 8.
    return runCatching {
        when (h.length) {
            // Six digits give an opaque color: "FF8000" reads as red 255, green 128, blue 0, alpha
            // 255.
            6 -> Color(h.toInt(16))
            8 -> {
                // Parsed as Long because an alpha of 0x80 or more overflows Int: "80FF0000" is
                // 2164195328.
                val v = h.toLong(16)
                // Alpha is taken from the top byte, the same order aHex writes, so a color
                // survives the round trip.
                Color(
                    (v shr 16 and 0xffL).toInt(),
                    (v shr 8 and 0xffL).toInt(),
                    (v and 0xffL).toInt(),
                    (v shr 24 and 0xffL).toInt(),
                )
            }
            else -> null
        }
    }.getOrNull()
}

/** `#RRGGBB` si el color es opaco; si no, `#AARRGGBB`. */
fun Color.aHex(): String =
    if (alpha == 255) "#%02X%02X%02X".format(red, green, blue)
    else "#%02X%02X%02X%02X".format(alpha, red, green, blue)
