package com.belleno.escritorio.cuenta

import java.io.File
import kotlin.math.ceil

/** La prueba gratuita: siete días enteros, una sola vez. Su control vive en una
 *  carpeta propia y su caducidad se mide con [Reloj]. */
object PruebaGratuita {
    private const val CLAVE = "prueba"
    private const val UN_DIA_MS = 24L * 60 * 60 * 1000
    /** La prueba dura siete días enteros. */
    const val DIAS = 7

    /**
     * Stays null until usarCarpeta runs.
     */
    private var carpetaPropia: File? = null

    /** Dónde vive el control de la prueba. */
    fun usarCarpeta(destino: File?) {
        carpetaPropia = destino
        // El reloj de confianza usa la misma carpeta: en él se apoya la caducidad
        // de la prueba, para que no se reinicie retrasando el reloj del sistema.
        Reloj.usarCarpeta(destino)
    }

    /** En qué momento de la prueba anda el usuario. */
    enum class Estado { SIN_ESTRENAR, EN_MARCHA, GASTADA }

    /** Cuándo se inició la prueba, o 0 si aún no se estrenó. */
    fun empezoEl(): Long = Huellas.leerMarca(carpetaPropia, CLAVE)

    /** En qué momento anda la prueba. */
    fun estado(): Estado {
        val inicio = empezoEl()
        // A start mark of 0 or less means the trial has not been started yet.
        if (inicio <= 0L) return Estado.SIN_ESTRENAR
        return if (diasQueQuedan() > 0) Estado.EN_MARCHA else Estado.GASTADA
    }

    /** Cuántos días de los siete quedan (0 si se agotó, 7 si aún no se estrenó).
     *  Sólo se mide por días enteros empezados: queda algo, y da por hecho el día. */
    fun diasQueQuedan(): Int {
        val inicio = empezoEl()
        if (inicio <= 0L) return DIAS
        // For example, a start at 0 ends at 7 × 86 400 000 = 604 800 000 ms.
        val fin = inicio + DIAS.toLong() * UN_DIA_MS
        // Con el reloj de confianza, retrasar el del sistema no alarga la prueba.
        val restante = fin - Reloj.ahora()
        if (restante <= 0L) return 0
        // Rounds any started day up: 1.5 days left (129 600 000 ms) gives 2; never more than DIAS.
        return ceil(restante.toDouble() / UN_DIA_MS).toInt().coerceAtMost(DIAS)
    }

    /** Cuándo se acaba la prueba (epoch-ms), o 0 si aún no se estrenó. */
    fun terminaEl(): Long {
        val inicio = empezoEl()
        return if (inicio <= 0L) 0L else inicio + DIAS.toLong() * UN_DIA_MS
    }

    /** La prueba está viva ahora mismo. */
    fun activa() = estado() == Estado.EN_MARCHA

    /** Estrena la prueba, anotando la hora. Una sola vez: si ya se estrenó, no vuelve
     *  a contar. Devuelve true si entonces empezó la cuenta. */
    fun estrenar(): Boolean {
        // Any stored start blocks a second one, so the seven days are counted only once.
        if (empezoEl() > 0L) return false
        Huellas.escribirMarca(carpetaPropia, CLAVE, Reloj.ahora())
        return true
    }
}
