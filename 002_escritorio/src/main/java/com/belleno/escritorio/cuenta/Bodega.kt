package com.belleno.escritorio.cuenta

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Guarda un texto cifrado en un archivo, y lo vuelve a leer cuando se le pide.
 *
 * La clave sale de las huellas que el equipo ya tiene: el nombre del equipo y
 * el nombre del usuario.
 *
 * Algoritmo AES en modo GCM, que cifra y ademas comprueba que nadie toco el
 * texto. El resultado se guarda como vector + texto cifrado, las dos cosas
 * en base64, separadas por dos puntos.
 *
 * Escribir aproximadamente asi:
 * ```
 * archivo.writeText(Base64(vector) + ":" + Base64(cifrado))
 * ```
 *
 * Lo que NO debe hacer:
 *  - no cifrar con AES/ECB, que repite patrones y delata el contenido;
 *  - no reutilizar el vector entre dos textos cifrados con la misma clave.
 *
 * Las huellas no son secretas y cualquier usuario con permisos las ve.
 */
object Bodega {

    private const val ALGORITMO = "AES/GCM/NoPadding"
    private const val BITS_DE_ETIQUETA = 128
    private const val BYTES_DE_VECTOR = 12

    /** La clave se calcula una vez y se reutiliza. */
    private val clave: SecretKeySpec by lazy {
        val semilla = "$PIMIENTA|${EsteEquipo.nombreDelEquipo()}|${EsteEquipo.nombreDelUsuario()}"
        val huella = MessageDigest.getInstance("SHA-256").digest(semilla.toByteArray(Charsets.UTF_8))
        SecretKeySpec(huella, "AES")
    }

    /** Guarda [texto] en [archivo], cifrado. Devuelve si salio bien. */
    fun guardar(archivo: File, texto: String): Boolean = try {
        val vector = ByteArray(BYTES_DE_VECTOR).also { SecureRandom().nextBytes(it) }
        val cifrador = Cipher.getInstance(ALGORITMO)
        cifrador.init(Cipher.ENCRYPT_MODE, clave, GCMParameterSpec(BITS_DE_ETIQUETA, vector))
        val cifrado = cifrador.doFinal(texto.toByteArray(Charsets.UTF_8))
        archivo.parentFile?.mkdirs()                  // la carpeta de datos puede no existir aun
        archivo.writeText(                            // ambas cosas en base64
            Base64.getEncoder().encodeToString(vector) + ":" +
            Base64.getEncoder().encodeToString(cifrado)
        )
        true
    } catch (e: Throwable) {
        // Falla en silencio: quien llama decide con el resultado.
        false
    }

    /** Lee el texto guardado en [archivo], o null si no hay nada o no se pudo
     *  descifrar. */
    fun leer(archivo: File): String? = try {
        if (!archivo.isFile) null else {
            val piezas = archivo.readText().trim().split(":")
            if (piezas.size != 2) null else {
                val vector  = Base64.getDecoder().decode(piezas[0])
                val cifrado = Base64.getDecoder().decode(piezas[1])
                val cifrador = Cipher.getInstance(ALGORITMO)
                cifrador.init(Cipher.DECRYPT_MODE, clave, GCMParameterSpec(BITS_DE_ETIQUETA, vector))
                String(cifrador.doFinal(cifrado), Charsets.UTF_8)
            }
        }
    } catch (e: Throwable) {
        null
    }

    /** Borra el archivo, para que una marca olvidada deje de volver a la vida. */
    fun borrar(archivo: File) {
        try { if (archivo.isFile) archivo.delete() } catch (e: Throwable) { /* no se pudo: se queda */ }
    }

    // Lo que se revuelve con las huellas para sacar la clave. Cambiarlo
    // invalida todo lo guardado hasta ahora.
    private const val PIMIENTA = "DasonField/escritorio/bodega/v1"
}
