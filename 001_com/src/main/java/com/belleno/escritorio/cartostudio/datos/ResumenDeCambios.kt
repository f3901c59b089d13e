package com.belleno.escritorio.cartostudio.datos

/** Qué cambió al aplicar una recepción: nuevos / quitados / cambiados. */
data class ResumenDeCambios(val nuevos: Int = 0, val quitados: Int = 0, val cambiados: Int = 0) {
    /**
     * A positive sum means something changed; all three zero means nothing did.
     */
    val hayCambios get() = nuevos + quitados + cambiados > 0
}
