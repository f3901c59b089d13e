package com.belleno.escritorio.automatizacion

/**
 * El catálogo de las órdenes que el programa sabe obedecer.
 *
 * Las órdenes se registran desde los archivos de cada área, una por una.
 * Este archivo solo guarda lo que se registró y sabe buscar: por nombre
 * ("parcela.visitar"), por alias (un nombre de antes que sigue valiendo)
 * y por área.
 */
object Catalogo {

    private val porNombre = LinkedHashMap<String, Orden>()
    private val porAlias = LinkedHashMap<String, Orden>()
    private var registrado = false

    /** Registra una orden. Si el nombre no tiene la forma área.verbo, si ya
     *  está registrado o si un alias ya está ocupado, lanza un error. */
    fun registrar(orden: Orden) {
        // Names must be lowercase letters or underscores, with exactly one dot. "parcela.visitar"
        // passes; "Parcela.visitar" and "parcela.visitar.ya" do not.
        require(Regex("[a-z_]+\\.[a-z_]+").matches(orden.nombre)) {
            "Nombre de orden inválido: ${orden.nombre}. Se escribe área.verbo en minúsculas."
        }
        // A name that matches an earlier alias is not rejected here. buscar then returns the order
        // with that name.
        require(!porNombre.containsKey(orden.nombre)) {
            "La orden ${orden.nombre} ya estaba registrada"
        }
        porNombre[orden.nombre] = orden
        orden.alias.forEach { viejo ->
            require(!porNombre.containsKey(viejo) && !porAlias.containsKey(viejo)) {
                "El alias $viejo ya estaba ocupado"
            }
            porAlias[viejo] = orden
        }
    }

    fun registrar(
        nombre: String = "",
        resumen: String = "",
        parametros: List<Parametro> = emptyList(),
        devuelve: String = "",
        modifica: Boolean = false,
        ejemplo: String = "",
        alias: List<String> = emptyList(),
        // Los otros nombres con que las áreas registran sus órdenes.
        id: String = nombre,
        descripcion: String = resumen,
        argumentos: List<Parametro> = parametros,
        resultado: String = devuelve,
        salida: String = resultado,
        escribe: Boolean = modifica,
        muta: Boolean = escribe,
        accion: ((Argumentos) -> Valor)? = null,
        ejecutar: ((Argumentos) -> Valor)? = accion,
    ) = registrar(Orden(id, descripcion, argumentos, salida, muta, ejemplo, alias,
        requireNotNull(ejecutar) { "La orden $id no dice qué hace" }))

    /** Registra las órdenes una sola vez. Seguro de llamar dos veces. */
    @Synchronized
    fun instalar() {
        if (registrado) return
        // The flag is set before the calls below, so if one of them throws, later calls still
        // return early and do not retry.
        registrado = true
        // Registration order only decides which of two colliding registrations throws. todas sorts
        // by name.
        registrarOrdenesDelPrograma()
        registrarOrdenesDeInventario()
        registrarOrdenesDeParcela()
        registrarOrdenesDeConteo()
        registrarOrdenesDeEcuacion()
        registrarOrdenesDeCalculo()
        registrarOrdenesCuadradas()
        registrarOrdenesCuadradasCalculo()
        registrarOrdenesCirculares()
        registrarOrdenesCircularesCalculo()
        registrarOrdenesDeEspecie()
        registrarOrdenesDeCenso()
        registrarOrdenesDeAhusamiento()
        registrarOrdenesDeArchivo()
        registrarOrdenesDeLote()
        registrarOrdenesDePantalla()
        registrarOrdenesDeExcel()
        registrarOrdenesDeAvisos()
        registrarOrdenesDeTrozas()
        registrarOrdenesDeCarbono()
        registrarOrdenesDeCrecimiento()
        registrarOrdenesDeEstadistica()
        registrarOrdenesDeValidacion()
        registrarOrdenesDeCartoStudio()
        registrarOrdenesDeCartoStudioAutomatico()
    }

    /**
     * Sorted by name, so listings never depend on the order of registration.
     */
    fun todas(): List<Orden> = porNombre.values.sortedBy { it.nombre }

    fun areas(): List<String> = todas().map { it.area }.distinct().sorted()

    fun deArea(area: String): List<Orden> = todas().filter { it.area == area }

    /** Encuentra una orden por su nombre o por un alias suyo. */
    fun buscar(nombre: String): Orden? = porNombre[nombre.trim()] ?: porAlias[nombre.trim()]

    /** Si el nombre dado es un alias, dice cuál es el canónico. */
    fun nombreActualDe(nombre: String): String? = porAlias[nombre.trim()]?.nombre

    /**
     * Órdenes con un nombre parecido, para sugerirlas cuando se llama a una
     * que no existe. Vale la que está a pocos cambios de distancia, la que
     * contiene el nombre dado y la cuya segunda parte aparece en él.
     */
    fun parecidas(nombre: String, cuantas: Int = 3): List<String> {
        val n = nombre.trim().lowercase()
        if (n.isBlank()) return emptyList()
        return todas()
            .map { it.nombre to distancia(n, it.nombre) }
            .filter { (caso, lejos) ->
                lejos <= 4 || caso.contains(n) || n.contains(caso.substringAfter('.'))
            }
            .sortedBy { it.second }
            .take(cuantas)
            .map { it.first }
    }

    /** Cuántos cambios hacen falta para convertir una palabra en otra. */
    private fun distancia(a: String, b: String): Int {
        // Keeps only two rows of the edit-distance table, so memory is b.length + 1. If a is
        // empty, the result is b.length. "casa" to "caso" gives 1.
        val fila = IntArray(b.length + 1) { it }
        val nueva = IntArray(b.length + 1)
        for (i in 1..a.length) {
            nueva[0] = i
            for (j in 1..b.length) {
                val coste = if (a[i - 1] == b[j - 1]) 0 else 1
                nueva[j] = minOf(nueva[j - 1] + 1, fila[j] + 1, fila[j - 1] + coste)
            }
            nueva.copyInto(fila)
        }
        return fila[b.length]
    }

    /** Deja el catálogo de nuevo en blanco. */
    internal fun vaciar() {
        // Clears the flag too, so the next instalar registers everything again.
        porNombre.clear(); porAlias.clear(); registrado = false
    }
}
