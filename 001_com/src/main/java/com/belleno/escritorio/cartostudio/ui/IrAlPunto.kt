package com.belleno.escritorio.cartostudio.ui

/** Va a una coordenada y quita el alfiler. */
private class IrAlPunto(private val vista: VistaDeMapa, private val ll: DoubleArray) : () -> Unit {
    override fun invoke() {
        // ll needs at least two values, or indexing throws.
        vista.irA(ll[0], ll[1])
        vista.quitarAlfiler()
    }
}
