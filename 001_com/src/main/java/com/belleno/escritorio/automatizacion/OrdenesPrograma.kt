/*
 * Registers the "programa" orders in Catalogo. Each order is a Catalogo.registrar call that gives
 * a name, summary, parameters, return description and example, plus a lambda that gets the parsed
 * arguments and returns a Valor. The listing and help orders call Catalogo.todas, buscar and
 * parecidas when they run, so they see every order registered by then. programa.historia reads
 * Historia and keeps only the entries flagged modifica. The save and reload orders act on
 * Inventarios and are the only ones here that pass modifica = true.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.Inventarios

internal fun registrarOrdenesDelPrograma() {
    Catalogo.registrar(
        nombre = "programa.version",
        resumen = "Versión del programa y donde guarda los datos.",
        devuelve = "Registro con versión, carpeta de datos y archivo de inventarios",
        ejemplo = "programa.version()",
    ) {
        // The version and program name are fixed literals. The Java version comes from a system
        // property, and orEmpty turns a missing property into an empty text.
        Valor.registro(
            "version" to Valor.Texto("0.59.2"),
            "programa" to Valor.Texto("BelleNo Desktop Professional"),
            "carpeta_datos" to Valor.Texto(Anfitrion.carpetaDeDatos.absolutePath),
            "archivo_inventarios" to Valor.Texto(Inventarios.rutaDelArchivo()),
            "java" to Valor.Texto(System.getProperty("java.version").orEmpty()),
        )
    }
    Catalogo.registrar(
        nombre = "programa.ordenes",
        resumen = "Todo lo que el programa sabe hacer, con sus argumentos.",
        argumentos = listOf(
            Parametro("area", Parametro.Tipo.TEXTO,
                "Solo las de un área: inventario, parcela, conteo, etc.", false),
        ),
        devuelve = "Tabla con orden, área, que hace, argumentos y si modifica datos",
        ejemplo = "programa.ordenes(area=\"parcela\")",
    ) { a ->
        val area = a.textoOpcional("area")?.takeIf { it.isNotBlank() }
        // A missing or blank "area" becomes null through takeIf, and null keeps every order. The
        // match ignores case, so "Parcela" selects orders in area "parcela".
        val filas = Catalogo.todas()
            .filter { area == null || it.area.equals(area, ignoreCase = true) }
        // Only a filter that matches nothing raises an error. An empty catalogue with no filter
        // gives an empty table. The message lists the known areas without duplicates and in sorted
        // order.
        if (filas.isEmpty() && area != null)
            throw ErrorDeOrden("No hay órdenes del área \"$area\". Las áreas son: " +
                Catalogo.todas().map { it.area }.distinct().sorted().joinToString(", ") + ".")
        // The argumentos column holds only the parameter names joined with " · ", for example
        // "origen · destino". Types and defaults are shown by programa.ayuda.
        tabla(arrayOf("orden", "area", "hace", "argumentos", "modifica")) {
            filas.forEach { o ->
                fila(
                    Valor.Texto(o.nombre), Valor.Texto(o.area), Valor.Texto(o.resumen),
                    Valor.Texto(o.parametros.joinToString(" · ") { p -> p.nombre }),
                    Valor.Booleano(o.modifica),
                )
            }
        }
    }
    Catalogo.registrar(
        nombre = "programa.ayuda",
        resumen = "Explica una orden: para qué sirve y qué espera recibir.",
        argumentos = listOf(Parametro("orden", Parametro.Tipo.TEXTO,
            "Nombre de la orden, por ejemplo conteo.sumar")),
        devuelve = "Registro con la firma, la explicación y la lista de argumentos",
        ejemplo = "programa.ayuda(\"conteo.sumar\")",
    ) { a ->
        val nombre = a.texto("orden")
        // An unknown name throws ErrorDeOrden. The " Quizá ..." suggestion is added only when
        // Catalogo.parecidas returns something, with the candidates joined by " o ".
        val o = Catalogo.buscar(nombre)
            ?: throw ErrorDeOrden(buildString {
                append("No existe la orden \"$nombre\".")
                val parecidas = Catalogo.parecidas(nombre)
                if (parecidas.isNotEmpty()) append(" Quizá ${parecidas.joinToString(" o ")}.")
            })
        Valor.registro(
            "orden" to Valor.Texto(o.nombre),
            "firma" to Valor.Texto(o.firma()),
            "hace" to Valor.Texto(o.resumen),
            "devuelve" to Valor.Texto(o.devuelve),
            "modifica_datos" to Valor.Booleano(o.modifica),
            "ejemplo" to Valor.Texto(o.ejemplo),
            "argumentos" to tabla(arrayOf("nombre", "tipo", "obligatorio", "por_defecto", "explicacion")) {
                // Required parameters get an empty por_defecto cell, and porDefectoTexto is read
                // only for optional ones.
                o.parametros.forEach { arg ->
                    fila(
                        Valor.Texto(arg.nombre), Valor.Texto(arg.tipo.etiqueta), Valor.Booleano(arg.obligatorio),
                        Valor.Texto(if (arg.obligatorio) "" else arg.porDefectoTexto()), Valor.Texto(arg.ayuda),
                    )
                }
            },
        )
    }
    // The lenguaje value is lowercased before require checks it, so "R" and "Python" are accepted.
    // Any other value makes require throw IllegalArgumentException with the given message.
    Catalogo.registrar(
        nombre = "programa.historia",
        resumen = "Las órdenes que han modificado datos en esta sesión, listas para copiar a un guion.",
        argumentos = listOf(Parametro("lenguaje", Parametro.Tipo.TEXTO,
            "python o r", false, Valor.Texto("python"))),
        devuelve = "Tabla con la hora y la llamada escrita",
        ejemplo = "programa.historia()",
    ) { a ->
        val lenguaje = a.textoOpcional("lenguaje", "python")!!.lowercase()
            .also { l -> require(l == "python" || l == "r") { "El lenguaje es python o r." } }
        // Entries from orders that don't modify data are dropped. If none remain, the order throws
        // instead of returning an empty table.
        val filas = Historia.todo().filter { it.modifica }
        if (filas.isEmpty())
            throw ErrorDeOrden("Todavía no has modificado datos: la historia empezará en cuanto uses órdenes que añaden o cambian algo.")
        // Each row renders the same history entry as an R call through erre() or as a Python call
        // through python(), depending on lenguaje.
        tabla(arrayOf("hora", "llamada")) {
            filas.forEach { h ->
                fila(Valor.Texto(h.hora), Valor.Texto(if (lenguaje == "r") h.erre() else h.python()))
            }
        }
    }
    Catalogo.registrar(
        nombre = "programa.guardar",
        resumen = "Escribe en disco los inventarios. Normalmente no hace falta: se guarda solo.",
        modifica = true,
        devuelve = "Ruta del archivo",
        ejemplo = "programa.guardar()",
    ) { _ ->
        Inventarios.guardar()
        // The path is read after guardar returns and is given back as plain text.
        Valor.Texto(Inventarios.rutaDelArchivo())
    }
    // The count comes from Inventarios.lista after cargar returns, so it reflects the reloaded
    // state.
    Catalogo.registrar(
        nombre = "programa.recargar",
        resumen = "Vuelve a leer los inventarios del disco, descartando lo que haya en memoria.",
        modifica = true,
        devuelve = "Cuántos inventarios se leyeron",
        ejemplo = "programa.recargar()",
    ) { _ -> Inventarios.cargar(); Valor.de(Inventarios.lista.size) }
}
