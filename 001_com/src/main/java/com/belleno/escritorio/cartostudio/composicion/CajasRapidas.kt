/*
 * Provides a fixed catalogue of named box styles, each of which restyles a Recuadro by copying it
 * rather than changing it. Every entry first passes the box through base, which clears the second
 * colour, resets opacity, border style, border width and shadow. It then sets its own colours and
 * options on top, so fields an entry does not name, such as position or text, come through as they
 * were. Each transformation receives the box and a name, and only the header style reads the name.
 * A helper decides whether a colour is dark from its weighted luminance.
 */
package com.belleno.escritorio.cartostudio.composicion

import java.awt.Color

/**
 * Combinaciones de estilo con nombre. Cada una toma el recuadro que hay ahora y lo
 * transforma, así solo cambia el aspecto y el resto de sus datos se conserva.
 */
object CajasRapidas {

    /** Nombre + transformación. Función pura, sin estado ni efectos. */
    class Rapida(val nombre: String, val aplicar: (Recuadro, String) -> Recuadro)

    /**
     * Dark ink shared by the thin, double and corner-marked styles; its weighted luminance is
     * 0.299·31 + 0.587·27 + 0.114·22 ≈ 27.6, so esOscuro treats it as dark.
     */
    private val TINTA = Color(31, 27, 22)

    /**
     * Takes a packed 0xRRGGBB value and yields an opaque colour; for example, 0xC9C2B6 gives red
     * 201, green 194, blue 182.
     */
    private fun c(hex: Int) = Color(hex)

    /** Punto de partida neutro: opaco, sin segundo color, borde continuo, sin sombra. Las demás parten de aquí. */
    private fun base(r: Recuadro) = r.copy(
        fondo2 = null, opacidadFondo = 1.0, estiloBorde = EstiloDeBorde.CONTINUO,
        grosorBordeMm = 0.0, sombra = false
    )

    /**
     * base resets neither direccion, encabezado nor the header colours, so only the entries that
     * set them change them. For example, the green and blue gradients keep whatever gradient
     * direction the box already had, and a header set earlier survives switching to any other
     * style.
     */
    val TODAS: List<Rapida> = listOf(
        Rapida("Sin fondo ni borde") { r, _ ->
            base(r).copy(fondo = null, borde = null)
        },
        Rapida("Tarjeta blanca con sombra") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, borde = c(0xC9C2B6),
                grosorBordeMm = 1.5, sombra = true
            )
        },
        Rapida("Recuadro fino") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, borde = TINTA
            )
        },
        Rapida("Recuadro doble") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, borde = TINTA,
                estiloBorde = EstiloDeBorde.DOBLE
            )
        },
        Rapida("Triple clásico") { r, _ ->
            base(r).copy(
                fondo = c(0xFBF7EC), borde = c(0x5A2E1A),
                estiloBorde = EstiloDeBorde.TRIPLE
            )
        },
        Rapida("Raya y punto") { r, _ ->
            base(r).copy(
                fondo = c(0xE6F5C0), borde = c(0x262626),
                estiloBorde = EstiloDeBorde.RAYA_PUNTO
            )
        },
        Rapida("Placa oscura") { r, _ ->
            base(r).copy(
                fondo = c(0x263238), fondo2 = c(0x37474F),
                borde = null, grosorBordeMm = 1.2, sombra = true
            )
        },
        Rapida("Degradado verde") { r, _ ->
            base(r).copy(
                fondo = c(0xE8F5E9), fondo2 = c(0xA5D6A7),
                borde = c(0x2E7D32), grosorBordeMm = 1.0
            )
        },
        Rapida("Degradado azul") { r, _ ->
            base(r).copy(
                fondo = c(0xE3F2FD), fondo2 = c(0x90CAF9),
                borde = c(0x1565C0), grosorBordeMm = 1.0
            )
        },
        Rapida("Degradado tierra") { r, _ ->
            base(r).copy(
                fondo = c(0xFFF8E1), fondo2 = c(0xD7CCC8), direccion = DireccionDeDegradado.DIAGONAL,
                borde = c(0x6D4C41)
            )
        },
        Rapida("Papel crema") { r, _ ->
            base(r).copy(
                fondo = c(0xFBF7EC), borde = c(0x8D6E63),
                estiloBorde = EstiloDeBorde.FINO_GRUESO
            )
        },
        Rapida("Esquinas marcadas") { r, _ ->
            base(r).copy(
                fondo = null, borde = TINTA,
                estiloBorde = EstiloDeBorde.ESQUINAS
            )
        },
        Rapida("Discontinuo suave") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, opacidadFondo = 0.9, borde = c(0x757575),
                estiloBorde = EstiloDeBorde.DISCONTINUO, grosorBordeMm = 2.0
            )
        },
        Rapida("Translúcido sobre el mapa") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, opacidadFondo = 0.82, borde = null, grosorBordeMm = 1.5, sombra = true
            )
        },
        Rapida("Con encabezado de color") { r, nombre ->
            val titulo = r.encabezado.ifBlank { nombre }
            // A header that already has visible text is kept. If it is empty or only whitespace,
            // the name passed as the second argument becomes the title instead.
            base(r).copy(
                fondo = Color.WHITE, borde = c(0x2E5E3A),
                grosorBordeMm = 1.0,
                encabezado = titulo, colorEncabezado = c(0x2E5E3A), colorTextoEncabezado = Color.WHITE
            )
        }
    )

    /** Un color es oscuro si su luminancia percibida queda por debajo de 110. */
    fun esOscuro(c: Color?): Boolean = c != null &&
        (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) < 110
}
