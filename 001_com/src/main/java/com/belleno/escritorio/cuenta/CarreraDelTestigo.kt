package com.belleno.escritorio.cuenta

/**
 * La carrera por el testigo de renovación entre dos copias del programa abiertas a la vez: la
 * que renueva primero deja en el disco el testigo nuevo, y el viejo ya no vale.
 */
internal object CarreraDelTestigo {

    /** Otra copia ya lo renovó: el testigo del disco no está en blanco y no es el [mio]. */
    fun otroLoRoto(mio: String, enDisco: String): Boolean = enDisco.isNotBlank() && enDisco != mio
}
