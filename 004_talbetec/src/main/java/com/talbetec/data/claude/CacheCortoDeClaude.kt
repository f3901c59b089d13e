package com.talbetec.data.claude

/** Caché pequeño en orden de acceso que descarta la entrada más antigua al superar [limite]. */
class CacheCortoDeClaude<T : Any>(private val limite: Int = 2) {
    /**
     * The third argument true puts the map in access order, so eviction drops the least recently
     * used key.
     */
    private val entradas = object : LinkedHashMap<String, T>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: Map.Entry<String, T>?) = size > limite
    }

    @Synchronized
    fun obtener(clave: String, calcular: () -> T): T =
        entradas.getOrPut(clave, calcular)
}
