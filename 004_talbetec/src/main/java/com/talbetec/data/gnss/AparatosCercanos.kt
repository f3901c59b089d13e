package com.talbetec.data.gnss

/**
 * Clasifica los aparatos que encuentra el buscador según puedan ser un receptor GNSS,
 * y traduce la fuerza de su señal a barras y a un texto corto.
 */
object AparatosCercanos {

    /** De más a menos interesante; en este orden se colocan en la lista. */
    enum class Tipo { RECEPTOR, POSIBLE, OTRO, SIN_NOMBRE }

    data class Aparato(
        val direccion: String,
        val nombre: String,
        val rssi: Int? = null,
        /** Major Device Class del Bluetooth Clásico. Null si no se conoce. */
        val claseMayor: Int? = null,
    ) {
        /** Null si el aparato NO es de ninguna marca que la app conozca. */
        val marca: String? get() = MarcasDeReceptores.porNombre(nombre)?.nombre
    }

    // Major Device Class del CoD del Bluetooth Clásico.
    private const val COMPUTADORA = 0x0100
    private const val TELEFONO = 0x0200
    private const val AUDIO_Y_VIDEO = 0x0400
    private const val PERIFERICO = 0x0500
    private const val IMAGEN = 0x0600
    private const val RELOJ = 0x0700
    private const val JUGUETE = 0x0800
    private const val SALUD = 0x0900

    /** Clases mayores que no son de un receptor. */
    private val CLASES_QUE_NO_SON_RECEPTOR =
        setOf(
            COMPUTADORA,
            TELEFONO,
            AUDIO_Y_VIDEO,
            PERIFERICO,
            IMAGEN,
            RELOJ,
            JUGUETE,
            SALUD,
        )

    /**
     * Sin nombre, clase que no es de receptor, marca conocida o posible receptor,
     * comprobado en ese orden.
     */
    fun tipo(a: Aparato): Tipo = when {
        // A blank name always goes last, whatever its class or brand.
        a.nombre.isBlank() -> Tipo.SIN_NOMBRE
        // The class is checked before the brand, so a phone whose name matches a known brand still
        // counts as OTRO. An unknown (null) class falls through to the name.
        a.claseMayor != null && a.claseMayor in CLASES_QUE_NO_SON_RECEPTOR -> Tipo.OTRO
        a.marca != null -> Tipo.RECEPTOR
        else -> Tipo.POSIBLE
    }

    /** Barras de señal (0..4) a partir del RSSI en dBm. */
    fun barras(rssi: Int?): Int = when {
        // Both null and anything below -90 give 0 bars; textoDeSenal tells them apart.
        rssi == null -> 0
        // Thresholds are inclusive: -60 dBm gives 4 bars, -61 gives 3.
        rssi >= -60 -> 4
        rssi >= -70 -> 3
        rssi >= -80 -> 2
        rssi >= -90 -> 1
        else -> 0
    }

    /** Lo que se lee debajo de las barras. */
    fun textoDeSenal(rssi: Int?): String = when (barras(rssi)) {
        4 -> "Muy cerca"
        3 -> "Cerca"
        2 -> "Señal media"
        1 -> "Señal débil"
        else -> if (rssi == null) "" else "Muy lejos"
    }

    /**
     * Junta el aparato nuevo con el que ya había con la misma dirección: lo que falte
     * en el nuevo se toma del viejo. Si no cambia nada, devuelve la misma lista.
     */
    fun sumar(lista: List<Aparato>, nuevo: Aparato): List<Aparato> {
        // Addresses match ignoring case, and the merged entry keeps the old entry's spelling.
        val i = lista.indexOfFirst { it.direccion.equals(nuevo.direccion, ignoreCase = true) }
        // A new address goes at the end; ordenar puts the list in order.
        if (i < 0) return lista + nuevo
        val viejo = lista[i]
        val junto =
            viejo.copy(
                nombre = nuevo.nombre.ifBlank { viejo.nombre },
                rssi = nuevo.rssi ?: viejo.rssi,
                claseMayor = nuevo.claseMayor ?: viejo.claseMayor,
            )
        // Returning the same list lets callers spot "no change" by identity.
        if (junto == viejo) return lista
        return lista.toMutableList().apply {
            this[i] = junto
        }
    }

    /** Lo que merece la atención, arriba y con la mejor señal. */
    fun ordenar(lista: List<Aparato>): List<Aparato> =
        lista.sortedWith(
            compareBy<Aparato> { tipo(it).ordinal }
                .thenByDescending { it.rssi ?: Int.MIN_VALUE }
                .thenBy { it.nombre.lowercase() },
        )
}
