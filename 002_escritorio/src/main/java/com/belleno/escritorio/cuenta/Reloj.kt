package com.belleno.escritorio.cuenta

import java.io.File
import kotlin.math.max

/** Un reloj que el usuario no puede dar marcha atrás.
 *
 *  Sólo avanza y nunca retrocede: guarda el mayor instante que vio como marca en
 *  [Huellas] y nunca devuelve menos que él. */
object Reloj {
    private const val CLAVE = "reloj"
    /** Cada cuánto se anota un avance: una hora. */
    private const val CADA_MS = 60L * 60 * 1000

    @Volatile private var vista = 0L      // el instante para juzgar, el mayor conocido
    @Volatile private var guardada = 0L   // el último que se escribió en la marca
    @Volatile private var carpeta: File? = null

    /** Dónde vive el reloj; vuelve a leerlo de ahí la próxima vez. */
    fun usarCarpeta(destino: File?) {
        carpeta = destino
        // Zero makes the next ahora() reread the mark from the new folder instead of keeping the
        // old value.
        vista = 0L
        guardada = 0L
    }

    /** «Hoy», en milisegundos como `System.currentTimeMillis`, pero que nadie puede
     *  hacer retroceder: nunca vale menos que ningún instante anterior. */
    fun ahora(): Long {
        if (vista == 0L) {
            // La primera vez parte de lo último que se guardó.
            vista = Huellas.leerMarca(carpeta, CLAVE, false)
            guardada = vista
        }
        // Taking the maximum keeps the value from going back when the system clock is set earlier.
        vista = max(vista, System.currentTimeMillis())
        // Se anota como mucho una vez por hora, para no escribir en cada lectura.
        if (vista - guardada >= CADA_MS) {
            Huellas.escribirMarca(carpeta, CLAVE, vista)
            guardada = vista
        }
        return vista
    }

    /** El reloj del sistema va por detrás del de confianza en más de un minuto. */
    fun vaAtrasado(): Boolean =
        ahora() > System.currentTimeMillis() + 60_000L
}
