/*
 * Maps each "modulo:proyecto" key to one lock object, created on first use and never removed, so
 * blocks for the same pair run one at a time within this process.
 */
package com.talbetec.data.claude

import java.util.concurrent.ConcurrentHashMap

/** Serializa lecturas y reemplazos del mismo documento dentro del proceso. */
object EdicionDelModulo {
    @PublishedApi
    internal val llaves = ConcurrentHashMap<String, Any>()
    fun clave(modulo: String, proyecto: String) = "$modulo:$proyecto"
    inline fun <T> serializar(modulo: String, proyecto: String, bloque: () -> T): T = synchronized(llaves.getOrPut(clave(modulo, proyecto)) { Any() }, bloque)
    /**
     * Reads run without the lock; only writes wait for it.
     */
    inline fun <T> serializarSi(escritura: Boolean, modulo: String, proyecto: String, bloque: () -> T): T =
        if (escritura) serializar(modulo, proyecto, bloque) else bloque()
}
