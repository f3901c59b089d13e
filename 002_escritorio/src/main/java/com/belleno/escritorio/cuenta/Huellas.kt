package com.belleno.escritorio.cuenta

import com.belleno.escritorio.Anfitrion
import java.io.File
import java.util.prefs.Preferences

/**
 * Las huellas que el escritorio lleva recordadas.
 *
 * ─────────────────────────────────────────────────────────────────────────────
 *  DOS SITIOS Y NO UNO: un archivo cifrado y el registro de preferencias.
 * ─────────────────────────────────────────────────────────────────────────────
 *
 * Si uno de los dos se pierde, el otro conserva la marca y la vuelve a
 * escribir en el primero.
 */
object Huellas {

    /**
     * Rama propia del registro para los datos de las pruebas, que se borra con
     * [borrarRamaDePruebas].
     */
    @Volatile private var rama: String? = null
    fun usarRamaDePruebas(nombre: String?) { rama = nombre }

    private fun archivo(carpeta: File?, clave: String): File =
        File(carpeta ?: Anfitrion.carpetaDeDatos, "equipo.${clave}")

    // El nodo del registro, o null si no se puede abrir.
    private fun registro(): Preferences? =
        try {
            Preferences.userRoot().node(rama?.let { "${NODO}/$it" } ?: NODO)
        } catch (e: Throwable) { null }

    /** Tira la rama de pruebas entera, para que no quede del ensayo. */
    fun borrarRamaDePruebas() {
        try { if (rama != null) registro()?.removeNode() } catch (e: Throwable) { }
    }

    /**
     * Lee la marca guardada. Si los dos sitios discrepan se queda con la mas
     * antigua, o con la mas nueva si [ganaLaMasAntigua] es false, y la
     * reescribe en los dos.
     */
    fun leerMarca(carpeta: File?, clave: String, ganaLaMasAntigua: Boolean = true): Long {
        val enArchivo = Bodega.leer(archivo(carpeta, clave))?.trim()?.toLongOrNull() ?: 0L
        val enRegistro = try { registro()?.getLong(clave, 0L) ?: 0L } catch (e: Throwable) { 0L }
        val validas = listOf(enArchivo, enRegistro).filter { it > 0L }
        if (validas.isEmpty()) return 0L
        val marca = if (ganaLaMasAntigua) validas.min() else validas.max()
        if (enArchivo != marca || enRegistro != marca) escribirMarca(carpeta, clave, marca)
        return marca
    }

    /**
     * Guarda una marca en los dos sitios, cada uno por su lado, porque cada uno
     * puede fallar por su cuenta.
     */
    fun escribirMarca(carpeta: File?, clave: String, valor: Long) {
        Bodega.guardar(archivo(carpeta, clave), valor.toString())
        try { registro()?.let { it.putLong(clave, valor); it.flush() } } catch (e: Throwable) { }
    }

    /** Olvida la marca en los dos sitios, para que no vuelva. */
    fun olvidar(carpeta: File?, clave: String) {
        Bodega.borrar(archivo(carpeta, clave))
        try { registro()?.let { it.remove(clave); it.flush() } } catch (e: Throwable) { }
    }

    private const val NODO = "com/belleno/escritorio"
}
