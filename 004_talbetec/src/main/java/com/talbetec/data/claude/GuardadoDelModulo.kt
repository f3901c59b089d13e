package com.talbetec.data.claude

/**
 * Compara el documento persistido y la marca remota justo antes de reemplazarlo. No elimina la
 * carrera entre procesos, pero rechaza una edición obsoleta en vez de hacer last-write-wins.
 */
class GuardadoDelModulo<T>(private val modulo: String, private val proyecto: String, inicial: T?,
    private val leer: () -> T, private val json: (T) -> String, private val escribir: (T) -> Unit,
    private val marcaRemota: () -> Long
) {
    data class MarcaDeEdicion(val remota: Long, val epoca: Long)
    private var ultimaRevision = revision(inicial)

    /**
     * Cuenta las recargas. No se deriva de la revisión: cambia en cada recarga aun cuando
     * el JSON leído sea idéntico.
     */
    @Volatile private var epoca = 0L

    private fun revision(dato: T?): String =
        dato?.let { SalidaParaClaude.revision(json(it)) } ?: "vacio"

    /**
     * Capture this when editing starts and pass it back to guardar.
     */
    fun marcaDeEdicion(): MarcaDeEdicion = MarcaDeEdicion(marcaRemota(), epoca)

    /** Relee bajo el mismo lock que Claude y señala la recarga avanzando la época. */
    fun recargar(): T? = EdicionDelModulo.serializar(modulo, proyecto) {
        leer().also {
            ultimaRevision = revision(it)
            // Incremented under the lock, so a save prepared before this reload fails even if the
            // JSON is unchanged.
            epoca++
        }
    }

    /** Compara-e-intercambia la marca completa y la revisión bajo el mismo lock de Claude. */
    fun guardar(dato: T, marcaAlEditar: MarcaDeEdicion) {
        EdicionDelModulo.serializar(modulo, proyecto) {
            // Any change to the remote mark, a reload, or a different persisted document rejects
            // the save.
            if (marcaRemota() != marcaAlEditar.remota || epoca != marcaAlEditar.epoca || revision(leer()) != ultimaRevision) {
                throw ArgumentoInvalido("Claude u otra pantalla modificó este inventario. Se recargaron los datos actuales; revisa la edición antes de guardarla.")
            }
            escribir(dato)
            // The next save from this instance is checked against what it just wrote.
            ultimaRevision = revision(dato)
        }
    }
}
