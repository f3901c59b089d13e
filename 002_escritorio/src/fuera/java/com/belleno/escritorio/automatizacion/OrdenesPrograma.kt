/*
 * Registers the program-level commands in Catalogo, each as a name, summary, return description,
 * optional parameter list and example, paired with a lambda that receives the parsed arguments and
 * returns a Valor. The listing and help commands read back from Catalogo itself, so they show
 * whatever is registered when they run, not only the commands in this file. The history command
 * reads Historia, while the save and reload commands call Inventarios. In this file only those
 * last two are flagged with modifica = true.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.automatizacion.Parametro.Tipo.TEXTO
import com.belleno.escritorio.automatizacion.Valor.Booleano
import com.belleno.escritorio.automatizacion.Valor.Texto
import com.belleno.escritorio.proyecto.Inventarios

/** Ordenes sobre el propio programa: version, catalogo, ayuda, historia y guardado. */
internal fun registrarOrdenesDelPrograma() {

    Catalogo.registrar(
        "programa.version",
        "Version del programa y donde guarda los datos.",
        devuelve = "Registro con version, carpeta de datos y archivo de inventarios",
        ejemplo = "programa.version()"
    ) {
        // The java entry falls back to an empty string when the java.version system property is
        // null.
        Valor.registro(
            "version" to Texto("0.44.0"),
            "programa" to Texto("BelleNo Desktop Professional"),
            "carpeta_datos" to Texto(Anfitrion.carpetaDeDatos.absolutePath),
            "archivo_inventarios" to Texto(Inventarios.rutaDelArchivo()),
            "java" to Texto(System.getProperty("java.version") ?: "")
        )
    }

    Catalogo.registrar(
        "programa.ordenes",
        "Todo lo que el programa sabe hacer, con sus argumentos.",
        devuelve = "Tabla con orden, area, que hace, argumentos y si modifica datos",
        parametros = listOf(Parametro("area", TEXTO, "Solo las de un area: inventario, parcela, conteo...", false)),
        ejemplo = "programa.ordenes(area=\"parcela\")"
    ) { a ->
        val area = a.textoOpcional("area")?.trim()?.lowercase()
        // The area filter is trimmed and lowercased first, so "  Parcela " selects the same
        // commands as "parcela"; a missing or blank value lists every command.
        val ordenes = if (area.isNullOrBlank()) Catalogo.todas() else Catalogo.deArea(area)
        tabla(
            "orden", "area", "hace", "argumentos", "devuelve", "modifica", "ejemplo"
        ) {
            // The arguments column joins parameter names and marks each non-required one with a
            // trailing "?", so a required orden plus an optional area gives "orden, area?".
            for (o in ordenes) fila(
                Texto(o.nombre),
                Texto(o.area),
                Texto(o.resumen),
                Texto(o.parametros.joinToString(", ") { p ->
                    p.nombre + if (p.obligatorio) "" else "?"
                }),
                Texto(o.devuelve),
                Booleano(o.modifica),
                Texto(o.ejemplo)
            )
        }
    }

    Catalogo.registrar(
        "programa.ayuda",
        "Explica una orden: para que sirve y que espera recibir.",
        devuelve = "Registro con la firma, la explicacion y la lista de argumentos",
        parametros = listOf(Parametro("orden", TEXTO, "Nombre de la orden, por ejemplo conteo.sumar")),
        ejemplo = "programa.ayuda(\"conteo.sumar\")"
    ) { a ->
        val nombre = a.texto("orden")
        // An unknown name becomes an ErrorDeOrden, with suggestions from Catalogo.parecidas joined
        // by " o ": matches a and b add " Quiza a o b.", and no matches add nothing.
        val o = Catalogo.buscar(nombre)
            ?: throw ErrorDeOrden(
                "No existe la orden \"$nombre\"." +
                    Catalogo.parecidas(nombre).let {
                        if (it.isEmpty()) "" else " Quiza ${it.joinToString(" o ")}."
                    }
            )
        Valor.registro(
            "orden" to Texto(o.nombre),
            "firma" to Texto(o.firma()),
            "hace" to Texto(o.resumen),
            "devuelve" to Texto(o.devuelve),
            "modifica_datos" to Booleano(o.modifica),
            "ejemplo" to Texto(o.ejemplo),
            "argumentos" to tabla(
                "nombre", "tipo", "obligatorio", "por_defecto", "explicacion"
            ) {
                // The default column is left empty for required parameters; only the others show
                // porDefectoTexto().
                for (p in o.parametros) fila(
                    Texto(p.nombre),
                    Texto(p.tipo.etiqueta),
                    Booleano(p.obligatorio),
                    Texto(if (p.obligatorio) "" else p.porDefectoTexto()),
                    Texto(p.ayuda)
                )
            }
        )
    }

    Catalogo.registrar(
        "programa.historia",
        "Las ordenes que han modificado datos en esta sesion, listas para copiar a un guion.",
        devuelve = "Tabla con la hora y la llamada escrita",
        parametros = listOf(Parametro("lenguaje", TEXTO, "python o r", false, Texto("python"))),
        ejemplo = "programa.historia()"
    ) { a ->
        val lenguaje = a.textoOpcional("lenguaje", "python")!!.lowercase()
        tabla("hora", "orden", "llamada") {
            // The language defaults to python, and only exactly "r" after lowercasing selects
            // erre(); any other value, such as "julia", still gets the Python form.
            for (linea in Historia.todo()) fila(
                Texto(linea.hora),
                Texto(linea.orden),
                Texto(if (lenguaje == "r") linea.erre() else linea.python())
            )
        }
    }

    Catalogo.registrar(
        "programa.guardar",
        "Escribe en disco los inventarios. Normalmente no hace falta: se guarda solo.",
        devuelve = "Ruta del archivo",
        modifica = true,
        ejemplo = "programa.guardar()"
    ) { _ ->
        Inventarios.guardar()
        // The path is built only after guardar() completes; if guardar() throws, no path is
        // returned.
        Texto(Inventarios.rutaDelArchivo())
    }

    Catalogo.registrar(
        "programa.recargar",
        "Vuelve a leer los inventarios del disco, descartando lo que haya en memoria.",
        devuelve = "Cuantos inventarios se leyeron",
        modifica = true,
        ejemplo = "programa.recargar()"
    ) { _ ->
        Inventarios.cargar()
        // The size is read after cargar(), so it counts the list that was just loaded.
        Valor.de(Inventarios.lista.size)
    }
}
