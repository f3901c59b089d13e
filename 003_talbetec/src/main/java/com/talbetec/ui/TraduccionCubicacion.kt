/*
 * Supplies English and Portuguese texts for the log-scaling screen, keyed by the exact Spanish
 * text. It covers the summary headings, the gross and net volume notes, the solid board-feet
 * conversion, the Doyle, Scribner and International rules and the bark warning. The Unicode
 * escapes in the keys produce the same characters as typed accents. The strings spell out the
 * arithmetic they describe: 2.0 m³ gross with 10 % defect nets 2.0 × 0.9 = 1.8 m³, which is 1.8 ×
 * 423.776 ≈ 762.8 solid board feet. Doyle with D2 = 12 in and L = 16 ft gives ((12 − 4)² × 16) /
 * 16 = 64. The Portuguese text writes 423,776 with a decimal comma.
 */
package com.talbetec.ui

/**
 * Textos de la cubicación de trozas.
 */
internal val TRADUCCION_CUBICACION: List<Pair<String, Traduccion>> = listOf(
    "BelleNo - Cubicaci\u00f3n de trozas" to t("BelleNo - Log scaling", "BelleNo - Cubagem de toras"),
    "RESUMEN DEL C\u00c1LCULO" to t("CALCULATION SUMMARY", "RESUMO DO C\u00c1LCULO"),
    "M\u00e9todo aplicado" to t("Method applied", "M\u00e9todo aplicado"),
    "Ecuaci\u00f3n aplicada" to t("Equation applied", "Equa\u00e7\u00e3o aplicada"),
    "Unidades de entrada" to t("Input units", "Unidades de entrada"),
    "Condici\u00f3n de los di\u00e1metros" to t("Diameter condition", "Condi\u00e7\u00e3o dos di\u00e2metros"),
    "Variables geom\u00e9tricas" to t("Geometric variables", "Vari\u00e1veis geom\u00e9tricas"),
    "A1, AM y A2 son las \u00e1reas circulares calculadas con D1, DM y D2; L es la longitud." to
        t("A1, AM and A2 are the circular areas from D1, DM and D2; L is the length.", "A1, AM e A2 s\u00e3o as \u00e1reas circulares calculadas com D1, DM e D2; L \u00e9 o comprimento."),
    "C\u00d3MO INTERPRETAR LOS RESULTADOS" to t("HOW TO READ THE RESULTS", "COMO INTERPRETAR OS RESULTADOS"),
    "Volumen s\u00f3lido calculado por el m\u00e9todo seleccionado, antes del descuento por defecto." to
        t("Solid volume from the chosen method, before the defect deduction.", "Volume s\u00f3lido calculado pelo m\u00e9todo escolhido, antes do desconto por defeito."),
    "Volumen bruto \u00d7 (1 - defecto/100). Si una f\u00f3rmula personalizada usa DEF, no se vuelve a descontar." to
        t("Gross volume \u00d7 (1 - defect/100). If a custom formula uses DEF, it is not deducted twice.",
            "Volume bruto \u00d7 (1 - defeito/100). Se uma f\u00f3rmula personalizada usar DEF, n\u00e3o se desconta de novo."),
    "PT s\u00f3lidos equivalentes" to t("Equivalent solid board feet", "PT s\u00f3lidos equivalentes"),
    "Conversi\u00f3n geom\u00e9trica del volumen neto: 1 m\u00b3 = 423.776 pt s\u00f3lidos. No representa rendimiento de aserr\u00edo." to
        t("Geometric conversion of net volume: 1 m\u00b3 = 423.776 solid board feet. It is not a sawmill yield.",
            "Convers\u00e3o geom\u00e9trica do volume l\u00edquido: 1 m\u00b3 = 423,776 pt s\u00f3lidos. N\u00e3o representa rendimento de serraria."),
    "Estimaci\u00f3n de madera aserrable con D2 sin corteza en pulgadas y longitud en pies: ((D2 - 4)\u00b2 \u00d7 L) / 16." to
        t("Sawtimber estimate with bark-free D2 in inches and length in feet: ((D2 - 4)\u00b2 \u00d7 L) / 16.",
            "Estimativa de madeira serr\u00e1vel com D2 sem casca em polegadas e comprimento em p\u00e9s: ((D2 - 4)\u00b2 \u00d7 L) / 16."),
    "Estimaci\u00f3n aproximada con D2 sin corteza y longitud; cada troza se redondea al m\u00faltiplo de 10 pt m\u00e1s cercano." to
        t("Approximate estimate from bark-free D2 and length; each log rounds to the nearest 10 board feet.",
            "Estimativa aproximada com D2 sem casca e comprimento; cada tora arredonda para o m\u00faltiplo de 10 pt mais pr\u00f3ximo."),
    "Estimaci\u00f3n que considera aserr\u00edo y ahusamiento; cada troza se redondea al m\u00faltiplo de 5 pt m\u00e1s cercano." to
        t("Estimate accounting for saw kerf and taper; each log rounds to the nearest 5 board feet.",
            "Estimativa que considera serragem e afilamento; cada tora arredonda para o m\u00faltiplo de 5 pt mais pr\u00f3ximo."),
    "Comparaci\u00f3n Smalian / Huber / Newton" to t("Smalian / Huber / Newton comparison", "Compara\u00e7\u00e3o Smalian / Huber / Newton"),
    "Son estimaciones de volumen s\u00f3lido basadas en puntos de medici\u00f3n distintos. Newton usa D1, DM y D2; las diferencias son esperables." to
        t("These are solid-volume estimates from different measuring points. Newton uses D1, DM and D2; differences are expected.",
            "S\u00e3o estimativas de volume s\u00f3lido a partir de pontos de medi\u00e7\u00e3o distintos. Newton usa D1, DM e D2; as diferen\u00e7as s\u00e3o esperadas."),
    "Advertencia de corteza" to t("Bark warning", "Aviso de casca"),
    "Doyle, Scribner e International requieren D2 medido sin corteza. Con medidas sobre corteza sus resultados son orientativos." to
        t("Doyle, Scribner and International need D2 measured without bark. With over-bark measurements their results are indicative only.",
            "Doyle, Scribner e International exigem D2 medido sem casca. Com medidas sobre casca, os resultados s\u00e3o apenas indicativos."),
    "Doyle" to t("Doyle", "Doyle"),
    "Scribner Decimal C" to t("Scribner Decimal C", "Scribner Decimal C"),
)

/**
 * Builds a Traduccion with English first and Portuguese second, passed by position. Swapping the
 * two arguments at any entry above would file each text under the other language without any
 * compile error, since both are plain strings. Because it is private at top level, it is visible
 * only inside this file. That is what lets each translation file declare its own t with the same
 * signature without a clash.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
