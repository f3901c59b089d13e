package com.belleno.escritorio.ui

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.Point2D
import javax.swing.JPanel
import kotlin.random.Random

/**
 * Fondo que imita una corteza: placas irregulares, cada una con su tono,
 * sobre un fondo oscuro que hace de fisura entre ellas.
 *
 * Si la paleta del tema no pide textura de corteza, se pinta solo un
 * degradado llano.
 *
 * Las placas se generan con semilla fija y se rehacen solo al cambiar el
 * tamaño. Encima va un degradado horizontal muy suave que oscurece hacia la
 * derecha.
 */
open class PanelCorteza : JPanel() {

    /**
     * Together with cacheAlto, this is the size the plates were last generated for; zero forces
     * generation on the first paint.
     */
    private var cacheAncho = 0
    private var cacheAlto = 0
    private var placas: List<Placa> = emptyList()

    private class Placa(val forma: Path2D.Double, val tono: Color)

    init {
        isOpaque = true
        background = Tema.CORTEZA
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        // Draw on a copy so the antialiasing hint and paints set here never reach the Graphics
        // that Swing passes on.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            // sin textura: degradado llano en diagonal
            if (!Tema.paleta.texturaDeCorteza) {
                g2.paint = LinearGradientPaint(
                    Point2D.Float(0f, 0f), Point2D.Float(width.toFloat(), height.toFloat()),
                    floatArrayOf(0f, 1f), arrayOf(Tema.CORTEZA_PLACA, Tema.CORTEZA_FISURA)
                )
                g2.fillRect(0, 0, width, height)
                // Returning inside try still runs the finally, so the copy is disposed.
                return
            }

            // la grieta al fondo: lo que asoma entre placa y placa
            g2.paint = LinearGradientPaint(
                Point2D.Float(0f, 0f), Point2D.Float(width.toFloat(), height.toFloat()),
                floatArrayOf(0f, 1f),
                arrayOf(Tema.CORTEZA_FISURA, Tema.CORTEZA_FISURA.darker())
            )
            g2.fillRect(0, 0, width, height)

            // Because the seed is fixed, the same size always gives the same plates; only a resize
            // needs new ones.
            if (width != cacheAncho || height != cacheAlto) {
                cacheAncho = width
                cacheAlto = height
                placas = generarPlacas(width, height)
            }
            placas.forEach {
                g2.color = it.tono
                g2.fill(it.forma)
            }

            // degradado horizontal: un brillo tenue a la izquierda que
            // oscurece hacia la derecha
            g2.paint = LinearGradientPaint(
                Point2D.Float(0f, 0f), Point2D.Float(width.toFloat(), 0f),
                floatArrayOf(0f, 1f),
                arrayOf(Color(255, 240, 220, 10), Color(0, 0, 0, 70))
            )
            g2.fillRect(0, 0, width, height)
        } finally {
            g2.dispose()
        }
    }

    /**
     * Reparte el área en columnas de ancho variable y cada columna en placas
     * de alto variable, con un pequeño hueco entre ellas.
     */
    private fun generarPlacas(ancho: Int, alto: Int): List<Placa> {
        // determinista: reabrir la app no cambia la corteza
        val azar = Random(20260902)
        val salida = ArrayList<Placa>()
        // The loops start before the edge and go 12 past it so the jittered borders still cover
        // both sides.
        var x = -12.0
        while (x < ancho + 12) {
            // Column width falls in [19, 42).
            val anchoCol = 26.0 + azar.nextDouble(-7.0, 16.0)
            // Each column starts at a random offset in [-40, 0) so the joints of neighbouring
            // columns do not line up.
            var y = azar.nextDouble(-40.0, 0.0)
            while (y < alto + 30) {
                // Plate height falls in [28, 90).
                val altoPlaca = 44.0 + azar.nextDouble(-16.0, 46.0)
                val forma = Path2D.Double()
                // seis vértices con un poco de ruido para que el borde no sea recto
                forma.moveTo(x + variacionX(azar), y + variacionY(azar))
                forma.lineTo(x + anchoCol + variacionX(azar), y + variacionY(azar))
                forma.lineTo(x + anchoCol + variacionX(azar), y + altoPlaca * 0.55 + variacionY(azar))
                forma.lineTo(x + anchoCol + variacionX(azar), y + altoPlaca + variacionY(azar))
                forma.lineTo(x + anchoCol * 0.45 + variacionX(azar), y + altoPlaca + variacionY(azar))
                forma.lineTo(x + variacionX(azar), y + altoPlaca + variacionY(azar))
                forma.closePath()

                // tono de placa: unas pocas claras, un tercio de placa y el
                // resto del color base, cada una algo aclarada u oscurecida
                val mezcla = azar.nextDouble()
                // Roughly 12% of plates get the light tone, 34% the plate tone and 54% the base.
                val base = when {
                    mezcla < 0.12 -> Tema.CORTEZA_ALTA
                    mezcla < 0.46 -> Tema.CORTEZA_PLACA
                    else -> Tema.CORTEZA
                }
                // The upper bound is exclusive, so the shift is -16..8 and mostly darkens.
                val variacion = azar.nextInt(-16, 9)
                salida.add(Placa(forma, aclarar(base, variacion)))
                // The gap of 2.2 to 4.6 leaves the fissure background showing between plates.
                y += altoPlaca + 2.2 + azar.nextDouble(0.0, 2.4)
            }
            x += anchoCol + 2.4 + azar.nextDouble(0.0, 2.2)
        }
        return salida
    }

    /** Desplaza el color: entero en el rojo, tres cuartos en el verde y la mitad en el azul. */
    private fun aclarar(c: Color, delta: Int): Color = Color(
        (c.red + delta).coerceIn(0, 255),
        (c.green + delta * 3 / 4).coerceIn(0, 255),
        (c.blue + delta / 2).coerceIn(0, 255)
    )

    override fun isOptimizedDrawingEnabled(): Boolean = Math.abs(width) > 0

    private fun variacionX(azar: Random): Double = azar.nextDouble(-2.6, 2.6)
    private fun variacionY(azar: Random): Double = azar.nextDouble(-2.2, 2.2)
}
