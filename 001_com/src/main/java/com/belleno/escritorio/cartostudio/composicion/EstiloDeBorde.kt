package com.belleno.escritorio.cartostudio.composicion

/** Estilo de trazo de borde (marcos, rectángulos, cajas). */
enum class EstiloDeBorde(val clave: String, val nombre: String) {
    CONTINUO("continuo", "Continuo"),
    DISCONTINUO("discontinuo", "Discontinuo"),
    RAYA_PUNTO("raya_punto", "Raya y punto"),
    PUNTEADO("punteado", "Punteado"),
    DOBLE("doble", "Doble"),
    RAYA_DOS_PUNTOS("raya_dos_puntos", "Raya y dos puntos"),
    RAYA_LARGA("raya_larga", "Rayas largas"),
    FINO_GRUESO("fino_grueso", "Fino por fuera y grueso por dentro"),
    TRIPLE("triple", "Triple"),
    ESQUINAS("esquinas", "Solo las esquinas");

    /**
     * An unknown or null key falls back to CONTINUO.
     */
    companion object { fun deClave(c: String?): EstiloDeBorde = entries.firstOrNull { it.clave == c } ?: CONTINUO }

    /** Patrón de raya según el grosor (mínimo 0,15 mm). [CONTINUO], [DOBLE], [FINO_GRUESO],
     *  [TRIPLE] y [ESQUINAS] no tienen patrón y devuelven null. */
    fun raya(grosorMm: Double): DoubleArray? {
        // The 0.15 mm floor keeps patterns from collapsing at zero or negative widths: a width of
        // 0 still gives DISCONTINUO lengths of 1.5 and 0.75.
        val g = grosorMm.coerceAtLeast(0.15)
        return when (this) {
            CONTINUO -> null
            // Lengths scale with the width: at 0.4 mm this gives 4 and 2.
            DISCONTINUO -> doubleArrayOf(g * 10, g * 5)
            RAYA_PUNTO -> doubleArrayOf(g * 12, g * 4, g * 1.5, g * 4)
            PUNTEADO -> doubleArrayOf(g * 1.5, g * 3)
            DOBLE -> null
            RAYA_DOS_PUNTOS -> doubleArrayOf(g * 12, g * 3.5, g * 1.5, g * 3.5, g * 1.5, g * 3.5)
            RAYA_LARGA -> doubleArrayOf(g * 22, g * 6)
            FINO_GRUESO -> null
            TRIPLE -> null
            ESQUINAS -> null
        }
    }
}
