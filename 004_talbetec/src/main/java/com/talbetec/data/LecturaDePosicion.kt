package com.talbetec.data

/**
 * Holds both a wall-clock and a monotonic "now". Null optional fields mean no value is known.
 */
data class LecturaDePosicion(
    val lat: Double,
    val lon: Double,
    /** Radio de incertidumbre declarado por el proveedor, si lo hay. */
    val precisionM: Double?,
    val fuente: FuenteDeLectura,
    val velocidadMps: Double?,
    /** Cuándo ocurrió la medida, en reloj de pared. */
    val horaDelFixMs: Long,
    val ahoraParedMs: Long,
    val ahoraMonoMs: Long,
    /** La dirección de la marcha en grados, si se conoce. */
    val rumboDeMarchaGrados: Double? = null,
    val dudaDelRumboDeMarchaGrados: Double? = null,
)
