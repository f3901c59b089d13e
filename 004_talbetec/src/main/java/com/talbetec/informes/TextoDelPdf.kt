package com.talbetec.informes

/**
 * Texto listo para un PDF con fuentes base en WinAnsi: cada carácter queda por
 * debajo de U+0100, para que el flujo se pueda escribir en ISO-8859-1 sin perder
 * nada.
 */
object TextoDelPdf {

    /** Caracteres de Unicode por encima de 255 que WinAnsi sitúa en los códigos 128–159. */
    private val ESPECIALES = mapOf(
        '€' to 128, '‚' to 130, 'ƒ' to 131, '„' to 132, '…' to 133, '†' to 134,
        '‡' to 135, 'ˆ' to 136, '‰' to 137, 'Š' to 138, '‹' to 139, 'Œ' to 140,
        'Ž' to 142, '‘' to 145, '’' to 146, '“' to 147, '”' to 148, '•' to 149,
        '–' to 150, '—' to 151, '˜' to 152, '™' to 153, 'š' to 154, '›' to 155,
        'œ' to 156, 'ž' to 158, 'Ÿ' to 159,
    )

    /**
     * Latin-1 se queda como está y los caracteres de [ESPECIALES] pasan a su código
     * WinAnsi. Algunos símbolos frecuentes se escriben antes como texto; lo demás
     * queda en '?'.
     */
    fun enLatin1(s: String): String {
        val limpio = s.replace("π", "pi").replace("≥", ">=").replace("≤", "<=")
            .replace("≈", "~").replace("→", "->").replace("−", "-")
        val sb = StringBuilder(limpio.length)
        for (c in limpio) sb.append(
            when {
                // 0x80–0x9F are WinAnsi's own glyphs, reached only through ESPECIALES.
                c.code < 0x80 || c.code in 0xA0..0xFF -> c
                c in ESPECIALES -> ESPECIALES.getValue(c).toChar()
                // Los subíndices numéricos (d₆, c₁) se escriben como la cifra: «d6».
                c in '₀'..'₉' -> '0' + (c - '₀')
                else -> '?'
            }
        )
        return sb.toString()
    }
}
