/*
 * Keeps a fixed gallery of ready-made styles for points, lines and polygons, and copies one of
 * them into a layer's symbology. Each gallery entry fills in only the part of its style that
 * matches its geometry. para picks the gallery for a geometry class. aplicar swaps that single
 * part of an existing style and leaves the other parts as they were. aplicarASimbologia runs
 * aplicar over every style in a symbology; for per-class symbologies it then puts each class's own
 * main color back, taken from colorPrincipal, so categories keep their distinct tones.
 */
package com.belleno.escritorio.cartostudio.simbologia

import com.belleno.escritorio.cartostudio.datos.Geometria
import java.awt.Color

/**
 * ✨ ESTILOS RÁPIDOS — galería de simbología lista para usar.
 *
 * 18 puntos, 26 líneas y 16 polígonos con colores crudos `0xRRGGBB`. `aplicar*` reemplaza el
 * estilo de una clase según la geometría y conserva el resto del estilo.
 */
object EstilosRapidos {

    /** Estilo rápido con nombre (para el menú). */
    data class Rapido(val nombre: String, val estilo: EstiloDeElemento)

    // Color crudo 0xRRGGBB.
    private fun colorDesdeHex(hex: Int): Color = Color(hex)
    /**
     * Used as the glyph color inside filled plates and as the halo color of some lines. It is
     * declared above the three lists because object properties are initialized top to bottom, and
     * each list reads it while it is being built.
     */
    private val BLANCO = Color.WHITE

    // — Helpers de construcción compacta (un estilo base + una parte sobreescrita) —
    private fun punto(nombre: String, p: EstiloDePunto) = Rapido(nombre, EstiloDeElemento(punto = p))
    /**
     * Line entries set only the linea part. If such an entry is applied with the PUNTO class,
     * aplicar copies r.estilo.punto, which is the default point and not anything defined in
     * LINEAS.
     */
    private fun linea(nombre: String, l: EstiloDeLinea) = Rapido(nombre, EstiloDeElemento(linea = l))
    /**
     * Polygon entries set only the poligono part. Their contour is carried inside the polygon
     * style itself, so applying one replaces the outline too, and not just the fill.
     */
    private fun poligono(nombre: String, p: EstiloDePoligono) = Rapido(nombre, EstiloDeElemento(poligono = p))

    // =====================================================================
    // PUNTOS (18)
    // =====================================================================
    val PUNTOS: List<Rapido> = listOf(
        // — Vegetación —
        punto("Árbol en placa verde",
            EstiloDePunto(simbolo = "arbol", tamanoMm = 4.2,
                color = BLANCO, borde = colorDesdeHex(0x1B3A20), grosorBordeMm = 0.15,
                placa = PlacaDePunto.CIRCULO, colorPlaca = colorDesdeHex(0x2E7D32),
                efecto = EfectoDePunto.SOMBRA)),
        punto("Conífera con halo",
            EstiloDePunto(simbolo = "conifera", tamanoMm = 3.8,
                color = colorDesdeHex(0x1B5E20), borde = colorDesdeHex(0x0D2B12), grosorBordeMm = 0.12,
                efecto = EfectoDePunto.HALO)),
        punto("Árbol semillero",
            EstiloDePunto(simbolo = "arbol_semillero", tamanoMm = 4.0,
                color = colorDesdeHex(0x2E7D32), borde = colorDesdeHex(0x1B3A20), grosorBordeMm = 0.12,
                efecto = EfectoDePunto.HALO)),
        // — Marcadores —
        punto("Marcador rojo",
            EstiloDePunto(simbolo = "circulo", tamanoMm = 5.0,
                color = BLANCO, borde = colorDesdeHex(0x7F1D1D), grosorBordeMm = 0.15,
                placa = PlacaDePunto.MARCADOR, colorPlaca = colorDesdeHex(0xC62828),
                efecto = EfectoDePunto.SOMBRA_Y_BRILLO)),
        punto("Punto azul con halo",
            EstiloDePunto(simbolo = "circulo", tamanoMm = 2.6,
                color = colorDesdeHex(0x1565C0), borde = colorDesdeHex(0x0D2A4D), grosorBordeMm = 0.15,
                efecto = EfectoDePunto.HALO)),
        punto("Estrella dorada",
            EstiloDePunto(simbolo = "estrella", tamanoMm = 4.2,
                color = colorDesdeHex(0xF9A825), borde = colorDesdeHex(0x5D4037), grosorBordeMm = 0.15,
                efecto = EfectoDePunto.SOMBRA_Y_BRILLO)),
        // — Fotografía y agua —
        punto("Fotografía en placa azul",
            EstiloDePunto(simbolo = "camara", tamanoMm = 4.2,
                color = BLANCO, borde = colorDesdeHex(0x0D2A4D), grosorBordeMm = 0.12,
                placa = PlacaDePunto.CIRCULO, colorPlaca = colorDesdeHex(0x1565C0),
                efecto = EfectoDePunto.SOMBRA)),
        punto("Punto de agua",
            EstiloDePunto(simbolo = "gota", tamanoMm = 3.8,
                color = colorDesdeHex(0x1E88E5), borde = colorDesdeHex(0x0D47A1), grosorBordeMm = 0.12,
                efecto = EfectoDePunto.HALO)),
        // — Acopio e incendio —
        punto("Patio de acopio",
            EstiloDePunto(simbolo = "patio_acopio", tamanoMm = 4.0,
                color = colorDesdeHex(0x8D6E63), borde = colorDesdeHex(0x3E2723), grosorBordeMm = 0.12,
                efecto = EfectoDePunto.SOMBRA)),
        punto("Incendio",
            EstiloDePunto(simbolo = "incendio", tamanoMm = 4.0,
                color = colorDesdeHex(0xFFD54F), borde = colorDesdeHex(0x6D2C00), grosorBordeMm = 0.10,
                efecto = EfectoDePunto.HALO)),
        // — Control —
        punto("Punto de control",
            EstiloDePunto(simbolo = "diana", tamanoMm = 3.4,
                color = colorDesdeHex(0xC62828), borde = colorDesdeHex(0x4A0E0E), grosorBordeMm = 0.12,
                efecto = EfectoDePunto.HALO)),
        // — Casa e información —
        punto("Casa en escudo",
            EstiloDePunto(simbolo = "casa", tamanoMm = 4.4,
                color = BLANCO, borde = colorDesdeHex(0x263238), grosorBordeMm = 0.12,
                placa = PlacaDePunto.ESCUDO, colorPlaca = colorDesdeHex(0x455A64),
                efecto = EfectoDePunto.SOMBRA)),
        punto("Información con relieve",
            EstiloDePunto(simbolo = "informacion", tamanoMm = 4.0,
                color = colorDesdeHex(0x1565C0), borde = colorDesdeHex(0x0D2A4D), grosorBordeMm = 0.12,
                efecto = EfectoDePunto.RELIEVE)),
        // — Seguridad, muestreo y fauna —
        punto("Peligro",
            EstiloDePunto(simbolo = "peligro", tamanoMm = 4.0,
                color = colorDesdeHex(0xF9A825), borde = colorDesdeHex(0x3E2723), grosorBordeMm = 0.15,
                efecto = EfectoDePunto.SOMBRA)),
        punto("Parcela de muestreo",
            EstiloDePunto(simbolo = "parcela_circular", tamanoMm = 3.4,
                color = colorDesdeHex(0x6D4C41), borde = colorDesdeHex(0x3E2723), grosorBordeMm = 0.12,
                efecto = EfectoDePunto.HALO)),
        punto("Fauna en placa",
            EstiloDePunto(simbolo = "fauna", tamanoMm = 4.2,
                color = BLANCO, borde = colorDesdeHex(0x3E2723), grosorBordeMm = 0.12,
                placa = PlacaDePunto.CIRCULO, colorPlaca = colorDesdeHex(0x6D4C41),
                efecto = EfectoDePunto.SOMBRA)),
        // — Símbolos en placa —
        punto("Mirador en rombo",
            EstiloDePunto(simbolo = "mirador", tamanoMm = 4.4,
                color = BLANCO, borde = colorDesdeHex(0x1A237E), grosorBordeMm = 0.12,
                placa = PlacaDePunto.ROMBO, colorPlaca = colorDesdeHex(0x3949AB),
                efecto = EfectoDePunto.SOMBRA)),
        punto("Campamento en cuadro",
            EstiloDePunto(simbolo = "campamento", tamanoMm = 4.2,
                color = BLANCO, borde = colorDesdeHex(0x33691E), grosorBordeMm = 0.12,
                placa = PlacaDePunto.CUADRADO, colorPlaca = colorDesdeHex(0x689F38),
                efecto = EfectoDePunto.SOMBRA_Y_BRILLO))
    )

    // =====================================================================
    // LÍNEAS (26)
    // =====================================================================
    val LINEAS: List<Rapido> = listOf(
        // — Red vial y senderos —
        linea("Carretera pavimentada",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CARRETERA, color = colorDesdeHex(0x5D4037),
                grosorMm = 0.5, colorSecundario = colorDesdeHex(0xF9D96E), marcador = MarcadorDeLinea())),
        linea("Autopista",
            EstiloDeLinea(tipo = TipoDeLineaCarto.AUTOPISTA, color = colorDesdeHex(0xEF6C00),
                grosorMm = 0.55, marcador = MarcadorDeLinea())),
        linea("Calle",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CALLE, color = colorDesdeHex(0x9E9E9E),
                grosorMm = 0.45)),
        linea("Camino forestal",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CAMINO_FORESTAL, color = colorDesdeHex(0x6D4C41),
                grosorMm = 0.45)),
        linea("Camino de tierra",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CAMINO, color = colorDesdeHex(0x8D6E63),
                grosorMm = 0.4)),
        linea("Sendero",
            EstiloDeLinea(tipo = TipoDeLineaCarto.SENDERO, color = colorDesdeHex(0x5D4037),
                grosorMm = 0.5, halo = BLANCO, grosorHaloMm = 0.25)),
        linea("Vía de arrastre",
            EstiloDeLinea(tipo = TipoDeLineaCarto.VIA_DE_ARRASTRE, color = colorDesdeHex(0x795548),
                grosorMm = 0.45)),
        // — Agua —
        linea("Río",
            EstiloDeLinea(tipo = TipoDeLineaCarto.RIO_ANCHO, color = colorDesdeHex(0x1E88E5),
                grosorMm = 0.6)),
        linea("Quebrada o arroyo",
            EstiloDeLinea(tipo = TipoDeLineaCarto.QUEBRADA, color = colorDesdeHex(0x1E88E5),
                grosorMm = 0.45)),
        linea("Arroyo intermitente",
            EstiloDeLinea(tipo = TipoDeLineaCarto.ARROYO_INTERMITENTE, color = colorDesdeHex(0x42A5F5),
                grosorMm = 0.45)),
        linea("Canal",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CANAL, color = colorDesdeHex(0x1976D2),
                grosorMm = 0.45)),
        // — Topografía —
        linea("Curva de nivel",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CURVA_DE_NIVEL, color = colorDesdeHex(0xA1887F),
                grosorMm = 0.4)),
        linea("Curva de nivel maestra",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CURVA_MAESTRA, color = colorDesdeHex(0x8D6E63),
                grosorMm = 0.4)),
        // — Infraestructura y linderos —
        linea("Brecha cortafuego",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CORTAFUEGO, color = colorDesdeHex(0xE64A19),
                grosorMm = 0.5)),
        linea("Línea eléctrica",
            EstiloDeLinea(tipo = TipoDeLineaCarto.LINEA_ELECTRICA, color = colorDesdeHex(0x424242),
                grosorMm = 0.35)),
        linea("Cerca",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CERCA, color = colorDesdeHex(0x5D4037),
                grosorMm = 0.3)),
        linea("Cerca viva",
            EstiloDeLinea(tipo = TipoDeLineaCarto.CERCA_VIVA, color = colorDesdeHex(0x388E3C),
                grosorMm = 0.35)),
        linea("Límite de propiedad",
            EstiloDeLinea(tipo = TipoDeLineaCarto.LIMITE, color = colorDesdeHex(0x212121),
                grosorMm = 0.4, halo = BLANCO, grosorHaloMm = 0.3)),
        linea("Límite de área protegida",
            EstiloDeLinea(tipo = TipoDeLineaCarto.AREA_PROTEGIDA, color = colorDesdeHex(0x2E7D32),
                grosorMm = 0.5)),
        linea("Lindero con mojones",
            EstiloDeLinea(tipo = TipoDeLineaCarto.LINDERO_CON_MOJONES, color = colorDesdeHex(0x212121),
                grosorMm = 0.35)),
        linea("Divisoria de aguas",
            EstiloDeLinea(tipo = TipoDeLineaCarto.DIVISORIA, color = colorDesdeHex(0x6D4C41),
                grosorMm = 0.4)),
        linea("Escarpe o talud",
            EstiloDeLinea(tipo = TipoDeLineaCarto.ESCARPE, color = colorDesdeHex(0x5D4037),
                grosorMm = 0.35)),
        // — Especiales —
        linea("Ruta con flechas",
            EstiloDeLinea(tipo = TipoDeLineaCarto.RUTA, color = colorDesdeHex(0xC62828),
                grosorMm = 0.45, marcador = MarcadorDeLinea())),
        linea("Recorrido de GPS",
            EstiloDeLinea(tipo = TipoDeLineaCarto.TRACK_GPS, color = colorDesdeHex(0x7B1FA2),
                grosorMm = 0.4)),
        linea("Resaltada con brillo",
            EstiloDeLinea(tipo = TipoDeLineaCarto.RESALTADA, color = colorDesdeHex(0xFFB300),
                grosorMm = 0.6)),
        linea("Con flecha al final",
            EstiloDeLinea(tipo = TipoDeLineaCarto.FLECHA_FINAL, color = colorDesdeHex(0x37474F),
                grosorMm = 0.45))
    )

    // =====================================================================
    // POLÍGONOS (16)
    // =====================================================================

    // Contorno oscuro reutilizado (debe ser un val ANTES de POLIGONOS: inicialización en orden).
    private val CONTORNO_VERDE = EstiloDeLinea(
        tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0x1B5E20), grosorMm = 0.35
    )

    /**
     * Every entry sets its own fill type, fill color and opacity, which ranges here from 0.0 to
     * 0.60, plus a contour line style. Three entries (Bosque de coníferas, Bosque latifoliado and
     * Rodal) point to the same CONTORNO_VERDE instance, not to separate copies. Patterned fills
     * also set colorTrama, and the PERSONALIZADO fills name their pattern through simboloPatron.
     * "Límite sin relleno" pairs SIN_RELLENO with opacity 0.0, which leaves its contour as the
     * only visible part.
     */
    val POLIGONOS: List<Rapido> = listOf(
        // — Vegetación (patrones + contorno) —
        poligono("Bosque de coníferas",
            EstiloDePoligono(relleno = TipoDeRelleno.BOSQUE, color = colorDesdeHex(0x66BB6A),
                opacidad = 0.35, colorTrama = colorDesdeHex(0x1B5E20), contorno = CONTORNO_VERDE,
                )),
        poligono("Bosque latifoliado",
            EstiloDePoligono(relleno = TipoDeRelleno.PERSONALIZADO, color = colorDesdeHex(0x81C784),
                opacidad = 0.35, colorTrama = colorDesdeHex(0x2E7D32), separacionMm = 3.0,
                simboloPatron = "latifoliada", contorno = CONTORNO_VERDE)),
        poligono("Agua",
            EstiloDePoligono(relleno = TipoDeRelleno.AGUA, color = colorDesdeHex(0x90CAF9),
                opacidad = 0.60, colorTrama = colorDesdeHex(0x1976D2),
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0x1976D2), grosorMm = 0.3))),
        poligono("Pasto o matorral",
            EstiloDePoligono(relleno = TipoDeRelleno.PASTO, color = colorDesdeHex(0xC5E1A5),
                opacidad = 0.55, colorTrama = colorDesdeHex(0x689F38),
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0x689F38), grosorMm = 0.25))),
        poligono("Cultivos",
            EstiloDePoligono(relleno = TipoDeRelleno.DIAGONAL, color = colorDesdeHex(0xFFF59D),
                opacidad = 0.60, colorTrama = colorDesdeHex(0xF9A825),
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0xF9A825), grosorMm = 0.25))),
        // — Áreas de manejo y protección —
        poligono("Zona de protección",
            EstiloDePoligono(relleno = TipoDeRelleno.DIAGONAL, color = colorDesdeHex(0x81D4FA),
                opacidad = 0.30, colorTrama = colorDesdeHex(0x0277BD),
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.DISCONTINUA, color = colorDesdeHex(0x0277BD), grosorMm = 0.35))),
        poligono("Área protegida",
            EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = colorDesdeHex(0x2E7D32),
                opacidad = 0.15,
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.AREA_PROTEGIDA, color = colorDesdeHex(0x2E7D32), grosorMm = 0.5))),
        poligono("Área de corta",
            EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = colorDesdeHex(0xFFB74D),
                opacidad = 0.45,
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0xE65100), grosorMm = 0.4),
                )),
        poligono("Rodal",
            EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = colorDesdeHex(0xA5D6A7),
                opacidad = 0.50, contorno = CONTORNO_VERDE)),
        // — Sin relleno, sombreado y otros —
        poligono("Límite sin relleno",
            EstiloDePoligono(relleno = TipoDeRelleno.SIN_RELLENO, color = colorDesdeHex(0xFFFFFF), opacidad = 0.0,
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.LIMITE, color = colorDesdeHex(0x212121),
                    grosorMm = 0.45, halo = BLANCO, grosorHaloMm = 0.3))),
        poligono("Área con sombra",
            EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = colorDesdeHex(0x90A4AE),
                opacidad = 0.50, sombra = true,
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0x455A64), grosorMm = 0.3))),
        poligono("Suelo desnudo",
            EstiloDePoligono(relleno = TipoDeRelleno.PUNTOS, color = colorDesdeHex(0xD7CCC8),
                opacidad = 0.60, colorTrama = colorDesdeHex(0x8D6E63),
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0x8D6E63), grosorMm = 0.25))),
        poligono("Zona urbana",
            EstiloDePoligono(relleno = TipoDeRelleno.CRUZADA, color = colorDesdeHex(0xBDBDBD),
                opacidad = 0.50, colorTrama = colorDesdeHex(0x616161),
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0x616161), grosorMm = 0.3))),
        poligono("Humedal",
            EstiloDePoligono(relleno = TipoDeRelleno.PERSONALIZADO, color = colorDesdeHex(0xB2DFDB),
                opacidad = 0.55, colorTrama = colorDesdeHex(0x00796B),
                simboloPatron = "humedal",
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0x00796B), grosorMm = 0.25))),
        poligono("Resaltado",
            EstiloDePoligono(relleno = TipoDeRelleno.SOLIDO, color = colorDesdeHex(0xFFEB3B),
                opacidad = 0.30,
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.RESALTADA, color = colorDesdeHex(0xF57F17), grosorMm = 0.4))),
        poligono("Área quemada",
            EstiloDePoligono(relleno = TipoDeRelleno.DIAGONAL_INVERSA, color = colorDesdeHex(0xFFCCBC),
                opacidad = 0.50, colorTrama = colorDesdeHex(0xBF360C),
                contorno = EstiloDeLinea(tipo = TipoDeLineaCarto.CONTINUA, color = colorDesdeHex(0xBF360C), grosorMm = 0.35)))
    )

    /** Rápidos de una clase de geometría. */
    fun para(clase: Geometria.Clase): List<Rapido> = when (clase) {
        // A PUNTO class gets the point gallery.
        Geometria.Clase.PUNTO -> PUNTOS
        // A LINEA class gets the line gallery. Every other class value falls to the else branch
        // and gets POLIGONOS, the same split that colorPrincipal and aplicar use.
        Geometria.Clase.LINEA -> LINEAS
        else -> POLIGONOS
    }

    // =====================================================================
    // APLICAR (reemplaza el estilo de la clase, conservando lo demás)
    // =====================================================================

    /** Color principal de un elemento según su geometría (para alinear COLORES de CLASES). */
    fun colorPrincipal(e: EstiloDeElemento, clase: Geometria.Clase): Color = when (clase) {
        // When a point has a plate, the plate color counts as the main color, because gallery
        // entries with a plate draw the glyph in BLANCO. For example, "Marcador rojo" gives
        // 0xC62828, its plate color, and not white. A point with PlacaDePunto.NINGUNA gives its
        // glyph color instead.
        Geometria.Clase.PUNTO -> if (e.punto.placa != PlacaDePunto.NINGUNA) e.punto.colorPlaca else e.punto.color
        // For lines the main color is the stroke color. Halo and colorSecundario play no part in
        // it.
        Geometria.Clase.LINEA -> e.linea.color
        else -> e.poligono.color
    }

    /** Aplica el rápido a TODA la simbología, sustituyendo los COLORES del rápido por los de cada
     *  clase (en la geometría) para conservar los tonos por categoría. */
    fun aplicarASimbologia(s: Simbologia, r: Rapido, clase: Geometria.Clase): Simbologia = when (s) {
        is Simbologia.Unica -> Simbologia.Unica(aplicar(s.estilo, r, clase))
        is Simbologia.ComoEnElTelefono -> Simbologia.ComoEnElTelefono(aplicar(s.base, r, clase))
        is Simbologia.Categorias -> s.copy(clases = s.clases.map {
            // Aplica el rápido y luego alinea el color principal con el de la clase.
            it.copy(estilo = aplicar(it.estilo, r, clase).enColor(colorPrincipal(it.estilo, clase)))
        })
        is Simbologia.Graduada -> s.copy(clases = s.clases.map {
            // Graduada follows the same path as Categorias. colorPrincipal reads the class's style
            // from before the change, so the tone that each class had is the value passed to
            // enColor. For example, a class whose line was 0x212121 gets the "Río" line style, and
            // 0x212121 is then handed back to enColor in place of 0x1E88E5. Unica and
            // ComoEnElTelefono skip this step and keep the entry's own colors. The when has no
            // else branch, so a new Simbologia subtype will not compile until it is handled here.
            it.copy(estilo = aplicar(it.estilo, r, clase).enColor(colorPrincipal(it.estilo, clase)))
        })
    }

    /** Reemplaza la parte de [clase] del estilo [actual] por la del rápido, conservando lo demás. */
    fun aplicar(actual: EstiloDeElemento, r: Rapido, clase: Geometria.Clase): EstiloDeElemento =
        when (clase) {
            // copy swaps in the whole point style from the entry, so every point setting in actual
            // is replaced, including plate, effect and size. The line and polygon parts of actual
            // carry over unchanged.
            Geometria.Clase.PUNTO -> actual.copy(punto = r.estilo.punto)
            // Only the line part is taken from the entry. The clase argument must match the
            // gallery that r came from, or the copied part will be the entry's default and not the
            // style shown in the menu.
            Geometria.Clase.LINEA -> actual.copy(linea = r.estilo.linea)
            else -> actual.copy(poligono = r.estilo.poligono)
        }
}
