/*
 * Decodes PackBits data lazily, one byte per read() call. literales counts bytes still to copy
 * straight from the input, and repetir counts copies of valorRepetido still to emit. Pending work
 * is drained before the next control byte is fetched.
 */
package com.talbetec.data.georref

import java.io.InputStream

/**
 * Descompresión PackBits sobre un flujo de entrada: cada octeto de control indica
 * una tanda de literales o la repetición de un único valor.
 */
class FlujoPackBits(
    private val entrada: InputStream,
) : InputStream() {

    private var repetir = 0
    private var valorRepetido = 0
    private var literales = 0

    override fun read(): Int {
        while (true) {
            if (literales > 0) {
                literales--
                return entrada.read()
            }
            if (repetir > 0) {
                repetir--
                return valorRepetido
            }
            val octeto = entrada.read()
            if (octeto < 0) return -1
            // The control byte is read as signed. 0x02 becomes 2, so 3 literal bytes follow. 0xFE
            // becomes -2, so the next byte is emitted 3 times.
            val signado = octeto.toByte().toInt()
            when {
                signado >= 0 -> literales = signado + 1

                // -128 no hace nada
                signado == -128 -> Unit
                else -> {
                    val valor = entrada.read()
                    if (valor < 0) return -1
                    valorRepetido = valor
                    // For example, signado -2 gives repetir 3, and the loop then emits
                    // valorRepetido three times.
                    repetir = 1 - signado
                }
            }
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var n = 0
        while (n < len) {
            val valor = read()
            if (valor < 0) break
            b[off + n++] = valor.toByte()
        }
        // Returns -1 only when nothing could be read; otherwise it returns the partial count.
        return if (n == 0) -1 else n
    }

    override fun close() = entrada.close()
}
