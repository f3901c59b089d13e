/*
 * Runs one named vector geoprocess on layers from the arguments and returns its result layers. The
 * invoke method reads operacion, resolves the layers that operation needs, and calls the matching
 * Geoprocesos function. Single-layer operations read capa, two-layer ones also read otra, and
 * multi-layer ones read capas. Each missing argument raises ErrorDeOrden naming the operation.
 * Operations that give a single result are wrapped in a one-element list, so resultados always
 * receives a list.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geoprocesos

/**
 * Geoprocesos vectoriales sobre las capas indicadas en los argumentos;
 * devuelve las capas resultado.
 */
internal object OperacionCartoStudio : (Argumentos) -> Valor {
    override fun invoke(argumentos: Argumentos): Valor {
        // Trimmed and lowercased, so " Franja " selects franja; topologia is accepted with or
        // without the accent.
        val operacion = argumentos.texto("operacion").trim().lowercase()
        // Each branch sets its own default for this distance: 1.0 for simplificar, 0.5 for ajustar
        // and topologia, and none for franja.
        val metros = argumentos.numeroOpcional("metros")
        // The huecos and topologia branches fall back to 500.0 for hueco_maximo_m2 both as the
        // lookup default and when the lookup returns null.
        val resultado: List<Geoprocesos.Resultado> = when (operacion) {
            "intersectar" -> listOf(
                Geoprocesos.intersectar(capaArgumento(argumentos, operacion), otraArgumento(argumentos, operacion))
            )
            "borrar" -> listOf(
                Geoprocesos.borrar(capaArgumento(argumentos, operacion), otraArgumento(argumentos, operacion))
            )
            "simplificar" -> listOf(
                Geoprocesos.simplificar(capaArgumento(argumentos, operacion), metros ?: 1.0)
            )
            "franja" -> {
                val capa = capaArgumento(argumentos, operacion)
                // The capa argument is resolved first, so a missing capa is reported before a
                // missing metros; franja has no default width.
                listOf(Geoprocesos.franja(capa, metros ?: throw ErrorDeOrden("franja necesita metros.")))
            }
            "huecos" -> Geoprocesos.rellenarHuecos(
                variasArgumento(argumentos, operacion),
                argumentos.numeroOpcional("hueco_maximo_m2", 500.0) ?: 500.0,
                argumentos.textoOpcional("limite")?.let { capaDe(it) },
            )
            "ajustar" -> {
                val capas = variasArgumento(argumentos, operacion)
                // Gives one result per input layer; for capas A, B and C, A is adjusted against B,
                // C and the optional limite layer.
                capas.map { actual ->
                    val otras = capas.filter { it.id != actual.id }
                    Geoprocesos.ajustar(
                        actual, otras + listOfNotNull(argumentos.textoOpcional("limite")?.let { capaDe(it) }),
                        metros ?: 0.5,
                    )
                }
            }
            "recortar" -> listOf(
                Geoprocesos.recortar(capaArgumento(argumentos, operacion), otraArgumento(argumentos, operacion))
            )
            "limpiar" -> listOf(Geoprocesos.limpiar(capaArgumento(argumentos, operacion)))
            "disolver" -> listOf(
                Geoprocesos.disolver(capaArgumento(argumentos, operacion), argumentos.textoOpcional("campo"))
            )
            "topologia", "topología" -> Geoprocesos.arreglarTopologia(
                variasArgumento(argumentos, operacion),
                metros ?: 0.5,
                argumentos.numeroOpcional("hueco_maximo_m2", 500.0) ?: 500.0,
                argumentos.textoOpcional("limite")?.let { capaDe(it) },
            )
            "superposiciones" -> Geoprocesos.quitarSuperposiciones(variasArgumento(argumentos, operacion))
            else -> throw ErrorDeOrden("Operación desconocida: $operacion.")
        }
        // Every branch yields a list, so every operation is returned through the same path.
        return resultados(resultado)
    }

    /**
     * Looks up the layer named by capa through capaDe; a missing argument raises ErrorDeOrden
     * naming op.
     */
    private fun capaArgumento(argumentos: Argumentos, op: String): CapaCarto =
        capaDe(argumentos.textoOpcional("capa") ?: throw ErrorDeOrden("$op necesita el argumento capa."))

    /**
     * Same as capaArgumento, but for the second operand, otra.
     */
    private fun otraArgumento(argumentos: Argumentos, op: String): CapaCarto =
        capaDe(argumentos.textoOpcional("otra") ?: throw ErrorDeOrden("$op necesita el argumento otra."))

    /**
     * An empty list from capasDe counts as missing, so capas must resolve to at least one layer.
     */
    private fun variasArgumento(argumentos: Argumentos, op: String): List<CapaCarto> =
        capasDe(argumentos, "capas").ifEmpty { throw ErrorDeOrden("$op necesita el argumento capas.") }
}
