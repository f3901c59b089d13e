package com.belleno.escritorio.automatizacion

import java.lang.reflect.InvocationTargetException
import javax.swing.SwingUtilities

/**
 * Busca una orden del catálogo, revisa sus argumentos y la ejecuta.
 */
object Ejecutor {

    /** Si es verdadero, las órdenes se ejecutan en el hilo de la ventana. */
    @Volatile
    var usarHiloDeVentana = true

    /**
     * Ejecuta la orden [nombre] con [argumentos] y devuelve el resultado o el motivo del fallo.
     */
    fun ejecutar(nombre: String, argumentos: Map<String, Valor>): Resultado {
        Catalogo.instalar()
        val orden = Catalogo.buscar(nombre) ?: return Resultado.Fallo(noExiste(nombre))

        val aceptados = orden.parametros
            .flatMap { listOf(it.nombre) + it.alias }
            .toSet()
        // A key is accepted by either its name or an alias.
        val desconocidos = argumentos.keys - aceptados
        if (desconocidos.isNotEmpty()) {
            val validos = orden.parametros.joinToString(", ") { it.nombre }
            return Resultado.Fallo(
                "${orden.nombre} no tiene el argumento ${desconocidos.joinToString(", ")}. " +
                    if (validos.isBlank()) "Esta orden no lleva argumentos." else "Los que acepta son: $validos"
            )
        }

        // Un obligatorio con valor nulo cuenta como ausente.
        val faltan = orden.parametros
            .filter { it.obligatorio }
            .filter { p -> (listOf(p.nombre) + p.alias).none { argumentos[it] != null && argumentos[it] != Valor.Nulo } }
            .map { it.nombre }
        if (faltan.isNotEmpty()) {
            return Resultado.Fallo(
                "${orden.nombre}: falta ${faltan.joinToString(", ")}. Se escribe asi: ${orden.firma()}"
            )
        }

        val args = Argumentos(argumentos, orden)
        // runCatching runs inside the block, so a failing order comes back as a Result and never
        // takes the rethrow path.
        val salida = enElHiloCorrecto { runCatching { orden.ejecutar(args) } }
        return salida.fold(
            onSuccess = {
                Historia.anotar(orden, argumentos)
                Resultado.Bien(it)
            },
            onFailure = { Resultado.Fallo(mensajeDe(orden, it)) }
        )
    }

    private fun noExiste(nombre: String): String {
        val cerca = Catalogo.parecidas(nombre)
        return "No existe la orden \"$nombre\"." +
            if (cerca.isEmpty()) " Escribe programa.ordenes() para ver la lista."
            else " Quiza querias ${cerca.joinToString(" o ")}."
    }

    /**
     * Desenvuelve el mensaje del error de arriba.
     */
    private fun mensajeDe(orden: Orden, error: Throwable): String {
        // A failure wrapped in InvocationTargetException is reported by its target exception.
        val causa = (error as? InvocationTargetException)?.targetException ?: error
        val arreglar = causa as? ErrorDeOrden
        return if (arreglar != null) {
            // An ErrorDeOrden message goes out as is, without the order name.
            causa.message ?: "Argumentos invalidos"
        } else {
            // A blank or missing message falls back to the class name, as in "x fallo:
            // NullPointerException".
            val detalle = causa.message?.takeIf { it.isNotBlank() } ?: causa.javaClass.simpleName
            "${orden.nombre} fallo: $detalle"
        }
    }

    /**
     * Corre [bloque] en el hilo de la ventana cuando así se pide, y relanza lo que haya fallado allí.
     */
    private fun <T> enElHiloCorrecto(bloque: () -> T): T {
        // invokeAndWait throws an Error when called from the event dispatch thread itself, so a
        // caller already on that thread runs the block directly.
        if (usarHiloDeVentana && !SwingUtilities.isEventDispatchThread()) {
            var salida: T? = null
            var error: Throwable? = null
            SwingUtilities.invokeAndWait {
                try {
                    salida = bloque()
                } catch (e: Throwable) {
                    error = e
                }
            }
            // A failure caught on the window thread is rethrown here in the caller's thread, so
            // invokeAndWait never sees it.
            error?.let { throw it }
            @Suppress("UNCHECKED_CAST")
            return salida as T
        }
        return bloque()
    }
}
