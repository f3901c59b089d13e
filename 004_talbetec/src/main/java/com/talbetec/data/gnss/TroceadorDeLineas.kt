package com.talbetec.data.gnss

/**
 * Recompone frases NMEA que empiezan por '$' o '!' a partir de un flujo de bytes
 * crudo, entregado en trozos de cualquier tamaño. Las frases pueden llegar partidas
 * entre trozos. Tolera \r\n y basura inicial; un byte no imprimible o una frase
 * más larga que [largoMaximo] descartan lo acumulado.
 */
class TroceadorDeLineas(private val largoMaximo: Int = 512) {
    /**
     * The buffer persists between calls, so a sentence split across chunks is completed later.
     */
    private val actual = StringBuilder()

    fun alimentar(bytes: ByteArray, cuantos: Int = bytes.size): List<String> {
        val salida = ArrayList<String>()
        for (i in 0 until cuantos) {
            val b = bytes[i].toInt() and 0xFF
            when (b) {
                // With CR followed by LF, the LF finds an empty buffer and emits no empty line.
                0x0A, 0x0D -> {
                    if (actual.isNotEmpty()) salida += actual.toString()
                    actual.setLength(0)
                }

                // A new start character drops any unterminated partial sentence.
                0x24, 0x21 -> {
                    actual.setLength(0)
                    actual.append(b.toChar())
                }

                else -> {
                    if (b in 0x20..0x7E) {
                        // Bytes before the first start character are ignored.
                        if (actual.isNotEmpty()) {
                            actual.append(b.toChar())
                        }
                        // A line is kept up to largoMaximo characters. Any later bytes are dropped
                        // until the next start character.
                        if (actual.length > largoMaximo) actual.setLength(0)
                    } else {
                        actual.setLength(0)
                    }
                }
            }
        }
        return salida
    }
}
