/*
 * Answers read-only inventory questions without modifying data. Explanation and action wording is
 * turned away first. A plan is then obtained from the router, the named catalog order is run and a
 * count, maximum, minimum, mean or sum is applied to its table. Every answer built from a query
 * result ends with a source footer. The numbers an answer cites are collected in object-level
 * state, `ultimasCifras` and `ultimaOrden`, and returned together with the text in `ConCifras`.
 */
package com.belleno.escritorio.analisis

import com.belleno.escritorio.automatizacion.Catalogo
import com.belleno.escritorio.automatizacion.PresentacionDeTablas
import com.belleno.escritorio.automatizacion.Valor

/**
 * Responde consultas de lectura por un canal determinista: no interpreta la intención (eso lo hace
 * el enrutador), solo ejecuta la orden del catálogo que indica el plan y materializa una operación
 * sobre el resultado. Las preguntas de explicación y las peticiones de acción quedan fuera.
 */
object RespuestaDelMotorAi {

    /**
     * Same path as responderConCifras, but only the text is kept and the cited numbers are
     * dropped.
     */
    fun responder(
        pregunta: String,
        estado: ContextoDeLaPantalla.Estado,
    ): String? = responderConCifras(pregunta, estado)?.texto

    fun responderConCifras(
        pregunta: String,
        estado: ContextoDeLaPantalla.Estado,
    ): ConCifras? {
        // Seeds the list with the screen's counts so that figures already visible to the user are
        // credited alongside the query's own numbers.
        ultimasCifras.clear()
        ultimasCifras.addAll(estado.conteos.values.map { it.toDouble() })
        val texto = armar(pregunta, estado, ultimasCifras) ?: return null
        // toList copies the figures before the clear below, so the returned list keeps them while
        // the shared state is reset for the next call.
        return ConCifras(texto, ultimasCifras.toList(), ultimaOrden).also {
            ultimasCifras.clear()
            ultimaOrden = ""
        }
    }

    /**
     * Numbers gathered during one call; armar receives this same list as cifras.
     */
    private val ultimasCifras = mutableListOf<Double>()
    /**
     * Name of the catalog order whose result was cited; it stays empty when the answer did not
     * come from a table or value.
     */
    private var ultimaOrden = ""

    private fun armar(
        pregunta: String,
        estado: ContextoDeLaPantalla.Estado,
        cifras: MutableList<Double>,
    ): String? {
        val q = Texto.plano(pregunta)

        // A null return leaves explanation questions to another channel; the words here are
        // unaccented and are matched against the Texto.plano form of the question.
        if (Regex("""\b(como|explica|explicame|ayuda|significa|ejemplo|opcion|aviso)\b""")
                .containsMatchIn(q)
        ) return null
        // Action verbs also return null, so this channel only ever reads.
        if (Regex("""\b(borra|elimina|guarda|ejecuta|importa|exporta|corrige)\b""")
                .containsMatchIn(q)
        ) return null

        val plan = EnrutadorDePreguntas.plan(q, estado.ambito) ?: return null

        // When there is a plan but no data, a text answer is still returned rather than null.
        if (!estado.hayDatos) {
            return "${estado.enUnaLinea()} Abre un inventario con datos para consultarlo."
        }

        // The catalog is installed before the lookup, so buscar sees its orders.
        Catalogo.instalar()
        val orden = Catalogo.buscar(plan.orden)
            ?: return "La consulta ${plan.orden} no está disponible en esta versión."
        // Each parameter is accepted under its name and all its aliases; plan arguments under any
        // other key are discarded.
        val aceptados = orden.parametros.flatMap { (listOf(it.nombre) + it.alias) }.toSet()
        // The current inventory is injected whenever the order accepts it; the `!!` throws if
        // estado.inventario is null.
        val args = plan.argumentos.filterKeys { it in aceptados} +
            if ("inventario" in aceptados) mapOf("inventario" to Valor.Texto(estado.inventario!!)) else emptyMap()
        val consulta = ConsultaDelCatalogo.consultar(plan.orden, args)
        val fuente = "\n\nFuente: ${consulta.comoSeEscribe()}\n${estado.enUnaLinea()}\nConsulta de este turno; no he modificado datos."
        // A failed query returns early with the footer and records no figures.
        consulta.fallo?.let { return "No pude obtener el resultado: $it$fuente" }

        // A non-table result takes this path: its numbers are extracted recursively and the value
        // is described directly.
        val tabla = consulta.tabla ?: run {
            val v = consulta.valor ?: Valor.Nulo
            cifras.addAll(numerosDe(v))
            ultimaOrden = plan.orden
            return describir(v) + fuente
        }
        // For an empty table no figures are cited and ultimaOrden stays empty.
        if (tabla.filas.isEmpty()) return "La consulta no contiene filas.$fuente"
        cifras.addAll(VerificadorDeCifras.citadasDe(tabla))
        ultimaOrden = plan.orden
        // A column is resolved only when the plan names a magnitude.
        val columna = plan.magnitud?.let { OperacionesSobreTabla.columnaDe(tabla, it, plan.orden) }
        val respuesta = when (plan.operacion) {
            // Counts every row, not only the 12 that describir shows.
            EnrutadorDePreguntas.Operacion.CUANTAS ->
                "La tabla contiene ${tabla.filas.size} filas (${plan.intencion})."
            EnrutadorDePreguntas.Operacion.NINGUNA -> describir(tabla)
            else -> {
                // With no unambiguous column, the whole table is shown along with the refusal.
                columna ?: return "No hay una columna inequívoca para esa magnitud.\n${describir(tabla)}$fuente"
                when (plan.operacion) {
                    EnrutadorDePreguntas.Operacion.MAYOR, EnrutadorDePreguntas.Operacion.MENOR -> {
                        val i = if (plan.operacion == EnrutadorDePreguntas.Operacion.MAYOR) {
                            OperacionesSobreTabla.mayorPor(tabla, columna)
                        } else {
                            OperacionesSobreTabla.menorPor(tabla, columna)
                        }
                        if (i != null) "${i.rotuloPresentado()}: ${i.celdaCitada.titulo} = ${i.celdaCitada.texto()}\nColumna: $columna"
                        else "No hay valores numéricos disponibles en $columna."
                    }
                    EnrutadorDePreguntas.Operacion.MEDIA -> {
                        // A null mean produces a refusal rather than a computed average.
                        val m = OperacionesSobreTabla.mediaDe(tabla, columna, plan.orden)
                        if (m != null) "Media de ${m.titulo}: ${m.texto()}\nColumna: $columna"
                        else "No promedio $columna: esa columna no declara una media al pie de su tabla."
                    }
                    else -> {
                        // This branch serves the sum and any other operation; when totalDe is
                        // null, a declared mean is offered instead as the estimator for
                        // per-hectare values.
                        val s = OperacionesSobreTabla.totalDe(tabla, columna, plan.orden)
                        if (s != null) "Suma de ${s.titulo}: ${s.texto()}\nColumna: $columna"
                        else OperacionesSobreTabla.mediaDe(tabla, columna, plan.orden)?.let { m ->
                            "No sumo ${m.titulo}: son valores por hectárea de unidades distintas y su suma no es el total del rodal. El estimador de ese caso es la media: ${m.texto()}.\nColumna: $columna"
                        } ?: "No sumo $columna: no admite una suma válida o no tiene números. Consulta el estimador del módulo."
                    }
                }
            }
        }
        return respuesta + fuente
    }

    // Extrae recursivamente los números atómicos de cualquier forma del motor para que la
    // verificación determinista de cifras les dé crédito.
    private fun numerosDe(v: com.belleno.escritorio.automatizacion.Valor): List<Double> =
        when (v) {
            is com.belleno.escritorio.automatizacion.Valor.Numero -> listOf(v.v)
            is com.belleno.escritorio.automatizacion.Valor.Entero -> listOf(v.v.toDouble())
            is com.belleno.escritorio.automatizacion.Valor.Lista -> v.v.flatMap { numerosDe(it) }
            is com.belleno.escritorio.automatizacion.Valor.Registro -> v.v.values.flatMap { numerosDe(it) }
            is com.belleno.escritorio.automatizacion.Valor.Tabla -> v.filas.flatten().flatMap { numerosDe(it) }
            else -> emptyList()
        }.filter { it.isFinite() }

    /** Presenta un valor como texto: hasta 12 filas o elementos, 25 campos y 12000 caracteres. */
    internal fun describir(
        v: Valor,
        profundidad: Int = 0,
    ): String {
        // Levels 0 to 3 are rendered; a value nested four levels deep becomes this placeholder.
        if (profundidad > 3) return "(detalle anidado; consulta el módulo)"
        val texto = when (v) {
            is Valor.Tabla -> {
                val filas = v.filas.take(12)
                val txt = filas.joinToString("\n") { f ->
                    v.columnas.zip(f).joinToString(" · ") { (k, x) ->
                        "${PresentacionDeTablas.titulo(k)}: ${PresentacionDeTablas.valorDeCelda(k, describir(x, profundidad + 1))}"
                    }
                }
                // Warns that only 12 rows are shown, for example "12 de 40 filas", while the
                // operations above run over all rows.
                val omitidas = if (v.filas.size > 12) "\nVista parcial: 12 de ${v.filas.size} filas. El cálculo usa todas." else ""
                txt + omitidas
            }
            is Valor.Registro ->
                v.v.entries
                    .take(25)
                    .joinToString("\n") { (k, x) ->
                        "${PresentacionDeTablas.titulo(k)}: ${describir(x, profundidad + 1)}"
                    }

            is Valor.Lista -> v.v.take(12).joinToString("\n") { describir(it, profundidad + 1) }

            else -> OperacionesSobreTabla.textoDe(v)
        }
        // Each nesting level is cut to 12000 characters, including the outermost.
        return texto.take(12000)
    }

    /**
     * Text of the answer, the numbers it may cite, and the order that produced them.
     */
    data class ConCifras(
        val texto: String,
        val citadas: List<Double>,
        val orden: String,
    )
}
