package com.belleno.escritorio.datos

// Convierte un byte de la huella en dos dígitos hexadecimales.
internal object HuellaHexadecimal : (Byte) -> CharSequence {
    /**
     * Negative bytes also give two digits; for example, -1 yields "ff".
     */
    override fun invoke(byte: Byte) = "%02x".format(byte)
}
