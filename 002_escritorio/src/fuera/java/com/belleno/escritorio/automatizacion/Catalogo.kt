/*
 * Keeps one shared registry of commands (Orden), keyed by canonical name and by alias, and filled
 * once when instalar calls each area's registration function. Lookups trim their input and try the
 * canonical name before the alias. parecidas ranks near names by edit distance. vaciar clears both
 * maps and the flag so that instalar runs again.
 */
package com.belleno.escritorio.automatizacion

object Catalogo {

    private val porNombre = mutableMapOf<String, Orden>()
    private val porAlias = mutableMapOf<String, Orden>()
    private var registrado = false

    fun registrar(orden: Orden) {
        // A name must be exactly two lowercase or underscore segments joined by one dot:
        // "parcela.crear" passes, while "Parcela.crear" and "crear" throw
        // IllegalArgumentException.
        require(orden.nombre.matches(Regex("[a-z_]+\\.[a-z_]+"))) {
            "Nombre de orden invalido: ${orden.nombre}. Se escribe area.verbo en minusculas."
        }
        require(porNombre[orden.nombre] == null) { "La orden ${orden.nombre} ya estaba registrada" }
        porNombre[orden.nombre] = orden
        // An alias is rejected if it matches a canonical name or alias already registered, so two
        // commands can never share an alias.
        orden.alias.forEach { viejo ->
            require(porNombre[viejo] == null && porAlias[viejo] == null) {
                "El alias $viejo ya estaba ocupado"
            }
            porAlias[viejo] = orden
        }
    }

    fun registrar(
        nombre: String,
        resumen: String,
        parametros: List<Parametro> = emptyList(),
        devuelve: String = "",
        modifica: Boolean = false,
        ejemplo: String = "",
        alias: List<String> = emptyList(),
        ejecutar: (Argumentos) -> Valor,
    ) {
        // Builds the Orden and runs it through the same name and alias checks.
        registrar(Orden(nombre, resumen, parametros, devuelve, modifica, ejemplo, alias, ejecutar))
    }

    @Synchronized
    fun instalar() {
        if (registrado) return
        registrado = true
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
    }

    /**
     * Sorts on every call, so areas and deArea also return their results in name order.
     */
    fun todas(): List<Orden> = porNombre.values.sortedBy { it.nombre }

    fun areas(): List<String> = todas().map { it.area }.distinct().sorted()

    fun deArea(area: String): List<Orden> = todas().filter { it.area == area }

    /**
     * A canonical name wins over an alias with the same text.
     */
    fun buscar(nombre: String): Orden? = porNombre[nombre.trim()] ?: porAlias[nombre.trim()]

    /**
     * Returns null when given a canonical name; it is non-null only for an alias.
     */
    fun nombreActualDe(nombre: String): String? = porAlias[nombre.trim()]?.nombre

    fun parecidas(nombre: String, cuantas: Int = 3): List<String> {
        val n = nombre.trim().lowercase()
        if (n.isBlank()) return emptyList()
        // Se acepta un candidato cercano en distancia o que contenga el texto buscado (o su verbo)
        return todas().map { it.nombre to distancia(n, it.nombre) }
            .filter { (candidato, d) ->
                d <= 4 || candidato.contains(n) || n.contains(candidato.substringAfter('.'))
            }
            .sortedBy { it.second }
            .take(cuantas)
            .map { it.first }
    }

    // Distancia de edicion (Levenshtein) entre dos textos
    private fun distancia(a: String, b: String): Int {
        // Two-row dynamic program; the first row holds 0..b.length, the cost of inserting b's
        // prefix. "gato" versus "pato" gives 1.
        var previo = IntArray(b.length + 1) { it }
        var actual = IntArray(b.length + 1)
        for (i in 1..a.length) {
            actual[0] = i
            for (j in 1..b.length) {
                val coste = if (a[i - 1] == b[j - 1]) 0 else 1
                actual[j] = minOf(actual[j - 1] + 1, previo[j] + 1, previo[j - 1] + coste)
            }
            // Copies the row forward so the next pass reads it as previo; an empty a skips the
            // loop and returns b.length.
            actual.copyInto(previo)
        }
        return previo[b.length]
    }

    internal fun vaciar() {
        porNombre.clear()
        porAlias.clear()
        registrado = false
    }
}
