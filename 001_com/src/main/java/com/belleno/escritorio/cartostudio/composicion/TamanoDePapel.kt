package com.belleno.escritorio.cartostudio.composicion

// ═══════════════════════════════════════════════════════════════════════
//  TAMAÑOS DE PAPEL — la composición del mapa
//  Medidas reales del papel, en milímetros.
// ═══════════════════════════════════════════════════════════════════════

enum class TamanoDePapel(
    val clave: String,
    val nombre: String,
    /** Ancho medido en milímetros reales (unidad de diseño). */
    val anchoMm: Double,
    val altoMm: Double,
) {
    // ── Familia “carta” (Norteamérica) ──
    CARTA("carta", "Carta (8.5 × 11 in)", 215.9, 279.4),
    /**
     * Inch sizes at 25.4 mm per inch: 8.5 in gives 215.9 mm and 13 in gives 330.2 mm.
     */
    OFICIO("oficio", "Oficio (8.5 × 13 in)", 215.9, 330.2),
    LEGAL("legal", "Legal (8.5 × 14 in)", 215.9, 355.6),
    TABLOIDE("tabloide", "Tabloide (11 × 17 in)", 279.4, 431.8),

    // ── Familia “A” (ISO) ──
    A4("a4", "A4 (210 × 297 mm)", 210.0, 297.0),
    A3("a3", "A3 (297 × 420 mm)", 297.0, 420.0),
    A2("a2", "A2 (420 × 594 mm)", 420.0, 594.0),
    A1("a1", "A1 (594 × 841 mm)", 594.0, 841.0),
    A0("a0", "A0 (841 × 1189 mm)", 841.0, 1189.0),

    /** Tamaño a la medida: sus medidas fijas quedan en 0. */
    PERSONALIZADO("personalizado", "Tamaño personalizado", 0.0, 0.0);

    /**
     * A null or unknown key yields CARTA, never PERSONALIZADO, so an unreadable key never produces
     * a page with zero measurements.
     */
    companion object {
        /** Busca el tamaño por su clave; si no hay, carta. */
        fun deClave(c: String?) = entries.find { it.clave == c } ?: CARTA
    }
}
