package com.belleno.escritorio.cartostudio.datos

import com.talbetec.data.GeoFeature

/** Estado de la sincronía escritorio ↔ teléfono. */
data class Sincronia(
    /** Huella del paquete aplicado. Vacía si no se ha aplicado ninguno. */
    val huellaBase: String = "",
    /** Cuándo se recibió ese paquete (epoch ms). */
    val recibidaMs: Long = 0L,
    /** Nombre del aparato de donde salió el paquete. */
    val aparato: String = "",
    /** Nombre del proyecto que venía del teléfono. */
    val proyectoDelTelefono: String = "",
    /** Datos que llegaron y esperan aplicarse. */
    val pendiente: List<GeoFeature>? = null,
    val pendienteRecibidaMs: Long = 0L,
    /** Si la última recepción trajo cambios. */
    val ultimaRecepcionCambio: Boolean = false,
    /** Resumen de la última recepción aplicada. */
    val ultimoCambio: ResumenDeCambios? = null
)
