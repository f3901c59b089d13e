/*
 * Lists six synchronization states, each pairing a short label with a sentence shown to the user;
 * the enum holds no logic for picking a state.
 */
package com.belleno.escritorio.cartostudio.datos

// Estado de sincronización de un elemento, con su nombre visible y una explicación
// para el usuario.

enum class EstadoDeSincronizacion(val nombre: String, val explicacion: String) {
    SINCRONIZADO("Sincronizado", "Es igual a la última versión recibida del teléfono."),
    PENDIENTE(
        "Pendiente",
        "Hay una versión del teléfono esperando en tu cuenta que todavía no se ha recibido."
    ),
    ACTUALIZADO(
        "Actualizado",
        "La última recepción trajo cambios del teléfono y ya se aplicaron."
    ),
    MODIFICADO(
        "Modificado",
        "La cambiaste en el escritorio después de recibirla del teléfono."
    ),
    /**
     * Only state whose text asks the user to choose between versions.
     */
    CONFLICTO(
        "Conflicto",
        "Cambió en el teléfono y también en el escritorio: tú decides con cuál quedarte."
    ),
    /**
     * Only state describing an item not received from the phone.
     */
    SOLO_LOCAL(
        "Solo local",
        "No viene del teléfono: se importó de un archivo o de un inventario del escritorio."
    )
}
