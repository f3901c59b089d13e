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
     * By esOscuro this ink is dark: 0.299·31 + 0.587·27 + 0.114·22 ≈ 27.6, below 110. The "Placa
     * oscura" background, 0x263238, gives about 47.1, while white gives 255.
     */
    private val TINTA = Color(31, 27, 22)

    /**
     * The single-int constructor reads the low 24 bits as RGB and is always opaque. For example,
     * 0xC9C2B6 gives red 201, green 194 and blue 182.
     */
    private fun c(hex: Int) = Color(hex)

    /** Punto de partida neutro: opaco, sin segundo color, borde continuo, sin sombra. Las demás parten de aquí. */
    private fun base(r: Recuadro) = r.copy(
        fondoSecundario = null, opacidadFondo = 1.0, estiloBorde = EstiloDeBorde.CONTINUO,
        grosorBorde = 0.0, sombra = false
    )

    /**
     * Every preset starts from base(r), so any field it doesn't set keeps the current box's value.
     * For example, only "Degradado tierra" sets degradado, so the other two-colour presets keep
     * whatever direction the box already had. Only the heading preset touches encabezado.
     */
    val TODAS: List<Rapida> = listOf(
        Rapida("Sin fondo ni borde") { r, _ ->
            base(r).copy(fondo = null, colorBorde = null)
        },
        Rapida("Tarjeta blanca con sombra") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, colorBorde = c(0xC9C2B6), opacidadBorde = 0.2,
                grosorBorde = 1.5, sombra = true
            )
        },
        Rapida("Recuadro fino") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, colorBorde = TINTA, opacidadBorde = 0.25
            )
        },
        Rapida("Recuadro doble") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, colorBorde = TINTA, opacidadBorde = 0.6,
                estiloBorde = EstiloDeBorde.DOBLE
            )
        },
        Rapida("Triple clásico") { r, _ ->
            base(r).copy(
                fondo = c(0xFBF7EC), colorBorde = c(0x5A2E1A), opacidadBorde = 0.5,
                estiloBorde = EstiloDeBorde.TRIPLE
            )
        },
        Rapida("Raya y punto") { r, _ ->
            base(r).copy(
                fondo = c(0xE6F5C0), colorBorde = c(0x262626), opacidadBorde = 0.35,
                estiloBorde = EstiloDeBorde.RAYA_PUNTO
            )
        },
        Rapida("Placa oscura") { r, _ ->
            base(r).copy(
                fondo = c(0x263238), fondoSecundario = c(0x37474F),
                colorBorde = null, grosorBorde = 1.2, sombra = true
            )
        },
        Rapida("Degradado verde") { r, _ ->
            base(r).copy(
                fondo = c(0xE8F5E9), fondoSecundario = c(0xA5D6A7),
                colorBorde = c(0x2E7D32), opacidadBorde = 0.3, grosorBorde = 1.0
            )
        },
        Rapida("Degradado azul") { r, _ ->
            base(r).copy(
                fondo = c(0xE3F2FD), fondoSecundario = c(0x90CAF9),
                colorBorde = c(0x1565C0), opacidadBorde = 0.3, grosorBorde = 1.0
            )
        },
        Rapida("Degradado tierra") { r, _ ->
            base(r).copy(
                fondo = c(0xFFF8E1), fondoSecundario = c(0xD7CCC8), degradado = DireccionDeDegradado.DIAGONAL,
                colorBorde = c(0x6D4C41), opacidadBorde = 0.3
            )
        },
        Rapida("Papel crema") { r, _ ->
            base(r).copy(
                fondo = c(0xFBF7EC), colorBorde = c(0x8D6E63), opacidadBorde = 0.35,
                estiloBorde = EstiloDeBorde.FINO_GRUESO
            )
        },
        Rapida("Esquinas marcadas") { r, _ ->
            base(r).copy(
                fondo = null, colorBorde = TINTA, opacidadBorde = 0.4,
                estiloBorde = EstiloDeBorde.ESQUINAS
            )
        },
        Rapida("Discontinuo suave") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, opacidadFondo = 0.9, colorBorde = c(0x757575), opacidadBorde = 0.25,
                estiloBorde = EstiloDeBorde.DISCONTINUO, grosorBorde = 2.0
            )
        },
        Rapida("Translúcido sobre el mapa") { r, _ ->
            base(r).copy(
                fondo = Color.WHITE, opacidadFondo = 0.82, colorBorde = null, grosorBorde = 1.5, sombra = true
            )
        },
        Rapida("Con encabezado de color") { r, nombre ->
            val titulo = r.encabezado.ifBlank { nombre }
            // A heading the box already has is kept. Only a blank one falls back to the name
            // passed as the second argument.
            base(r).copy(
                fondo = Color.WHITE, colorBorde = c(0x2E5E3A), opacidadBorde = 0.3,
                grosorBorde = 1.0,
                encabezado = titulo, colorEncabezado = c(0x2E5E3A), colorTextoEncabezado = Color.WHITE
            )
        }
    )

    /** Un color es oscuro si su luminancia percibida queda por debajo de 110. */
    fun esOscuro(c: Color?): Boolean = c != null &&
        (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) < 110
}
