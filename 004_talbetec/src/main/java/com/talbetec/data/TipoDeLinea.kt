package com.talbetec.data

/**
 * Estilo de trazo de una línea, agrupado en rayas, figuras y formas.
 */
enum class TipoDeLinea(
    val clave: String,
    val nombre: String,
    val grupo: GrupoDeLinea,
    /** Qué se pinta sobre el trazo; `null` cuando no lleva decoración. */
    val decoracion: DecoracionDeLinea? = null,
    /**
     * De qué manera se dibuja el trazo. Solo `NORMAL` usa el patrón de rayas de [patron].
     *
     * @see FormaDeTrazo
     */
    val forma: FormaDeTrazo = FormaDeTrazo.NORMAL
) {
    // PATRONES DE RAYAS
    CONTINUA("continua", "Continua", GrupoDeLinea.RAYAS),
    DISCONTINUA("discontinua", "Discontinua", GrupoDeLinea.RAYAS),
    RAYAS_CORTAS("rayas_cortas", "Rayas cortas", GrupoDeLinea.RAYAS),
    RAYAS_LARGAS("rayas_largas", "Rayas largas", GrupoDeLinea.RAYAS),
    PUNTEADA("punteada", "Punteada", GrupoDeLinea.RAYAS),
    /** Puntos dibujados como decoración, sin trazo. */
    PUNTOS_GRANDES("puntos_grandes", "Puntos grandes", GrupoDeLinea.RAYAS, DecoracionDeLinea.PUNTO, forma = FormaDeTrazo.SIN_TRAZO),
    RAYA_PUNTO("raya_punto", "Raya y punto", GrupoDeLinea.RAYAS),
    RAYA_DOS_PUNTOS("raya_dos_puntos", "Raya y dos puntos", GrupoDeLinea.RAYAS),

    // EL TRAZO ES CONTINUO Y LLEVA UN SÍMBOLO ENCIMA
    CON_FLECHAS("flechas", "Con flechas", GrupoDeLinea.FIGURAS, DecoracionDeLinea.FLECHA),
    /** Una sola flecha al final de la línea. */
    FLECHA_FINAL("flecha_final", "Flecha al final", GrupoDeLinea.FIGURAS, DecoracionDeLinea.FLECHA_FINAL),
    CERCA("cerca", "Cerca", GrupoDeLinea.FIGURAS, DecoracionDeLinea.EQUIS),
    CON_MARCAS("marcas", "Con marcas", GrupoDeLinea.FIGURAS, DecoracionDeLinea.MARCA),
    CON_DIENTES("dientes", "Con dientes", GrupoDeLinea.FIGURAS, DecoracionDeLinea.DIENTE),
    CON_TRIANGULOS("triangulos", "Con triángulos", GrupoDeLinea.FIGURAS, DecoracionDeLinea.TRIANGULO),
    CON_CIRCULOS("circulos", "Con círculos", GrupoDeLinea.FIGURAS, DecoracionDeLinea.CIRCULO),

    // LA FORMA DEL TRAZO CAMBIA
    DOBLE("doble", "Doble", GrupoDeLinea.FORMAS, forma = FormaDeTrazo.DOBLE),
    CON_CONTORNO("contorno", "Con contorno", GrupoDeLinea.FORMAS, forma = FormaDeTrazo.CON_CONTORNO),
    ZIGZAG("zigzag", "Zigzag", GrupoDeLinea.FORMAS, forma = FormaDeTrazo.ZIGZAG),
    ONDULADA("ondulada", "Ondulada", GrupoDeLinea.FORMAS, forma = FormaDeTrazo.ONDULADA);

    /**
     * El patrón de rayas del trazo, o `null` cuando no lleva patrón.
     *
     * Las rayas se calculan a partir del grosor, para que sean proporcionales.
     */
    fun patron(grosorPx: Float): FloatArray? {
        // Las formas especiales se dibujan sin patrón.
        if (forma != FormaDeTrazo.NORMAL) return null
        // A zero or negative width is raised to 1, so every length stays positive.
        val g = grosorPx.coerceAtLeast(1f)
        // La raya nunca baja de un tamaño mínimo.
        val raya = (3.5f * g).coerceAtLeast(12f)
        // The gap grows with width on top of its floor. For example, g = 2 gives raya = 12 and
        // hueco = 7 + 2 = 9, while g = 10 gives raya = 35 and hueco = 18 + 10 = 28.
        val hueco = (1.8f * g).coerceAtLeast(7f) + g

        // Un punto es una raya de longitud casi nula.
        val punto = PUNTO_PX
        // The when is used as an expression over the enum, so a new entry will not compile until
        // it is listed here.
        return when (this) {
            DISCONTINUA -> floatArrayOf(raya, hueco)
            RAYAS_CORTAS -> floatArrayOf((1.6f * g).coerceAtLeast(6f), (1.4f * g).coerceAtLeast(5f) + g)
            PUNTEADA -> floatArrayOf(punto, (1.4f * g).coerceAtLeast(5f) + g)
            // Each array alternates dash and gap, starting with a dash, so it always has an even
            // length.
            RAYA_PUNTO -> floatArrayOf(raya, hueco, punto, hueco)
            RAYA_DOS_PUNTOS -> floatArrayOf(raya, hueco, punto, hueco, punto, hueco)
            RAYAS_LARGAS -> floatArrayOf((8f * g).coerceAtLeast(28f), (2.5f * g).coerceAtLeast(9f) + g)

            // Sin patrón de rayas.
            CONTINUA, CERCA, FLECHA_FINAL, CON_FLECHAS, CON_DIENTES,
            CON_TRIANGULOS, CON_CIRCULOS, CON_MARCAS, PUNTOS_GRANDES,
            DOBLE, CON_CONTORNO, ZIGZAG, ONDULADA -> null
        }
    }

    companion object {
        /** Longitud de la raya que se dibuja como punto en los patrones. */
        const val PUNTO_PX = 0.01f

        /** `CONTINUA` para cualquier clave que no reconozcamos. */
        fun deClave(clave: String?): TipoDeLinea =
            entries.firstOrNull { it.clave == clave?.trim() } ?: CONTINUA

        /** Las variantes de un grupo, en su orden. */
        fun deGrupo(grupo: GrupoDeLinea): List<TipoDeLinea> =
            entries.filter { it.grupo == grupo }
    }
}
