package com.belleno.escritorio.automatizacion

import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Historia: BelleNo recuerda lo que se le pidió.
 *
 * Toda orden que MODIFICA el documento queda anotada en una lista. Las de
 * lectura no.
 *
 * Lo que se anota es la orden EJECUTADA con sus argumentos en limpio.
 *
 * La lista se lee de tres maneras. [comoGuion] la entrega como archivo de
 * Python o R, para que el usuario repita su trabajo. [escuchar] la avisa a los
 * oyentes, y [limpiar] la vacía.
 *
 * Es en memoria: vive durante la sesión.
 */
object Historia {

    /** Una línea de la historia, ya en texto, lista para mostrar o guardar. */
    data class Linea(
        /** La hora con que se pidió (HH:mm:ss). */
        val hora: String,
        /** El nombre de la orden ejecutada, p. ej. "texto.insertar". */
        val orden: String,
        /** Los argumentos EN LIMPIO, en el orden canónico de los parámetros. */
        val argumentos: Map<String, Valor>,
        /** Siempre verdadero acá. */
        val modifica: Boolean,
    ) {
        /** Cómo quedaría en un guion de Python. */
        fun python(): String = orden + argumentos.entries.joinToString(", ", "(", ")") { (k, v) ->
            "$k=${literalPython(v)}"
        }

        /** Cómo quedaría en un guion de R. */
        fun erre(): String = orden + argumentos.entries.joinToString(", ", "(", ")") { (k, v) ->
            "$k=${DialectoR.escribir(v)}"
        }

        /** El valor como literal de Python: JSON, salvo por los nombres del bool y el nulo. */
        private fun literalPython(v: Valor): String = when (v) {
            is Valor.Nulo -> "None"
            is Valor.Booleano -> if (v.v) "True" else "False"
            is Valor.Lista -> v.v.joinToString(", ", "[", "]") { literalPython(it) }
            is Valor.Registro -> v.v.entries.joinToString(", ", "{", "}") { (k, x) ->
                "${DialectoJson.texto(k)}: ${literalPython(x)}"
            }
            else -> DialectoJson.escribir(v)
        }
    }

    private val RELOJ = DateTimeFormatter.ofPattern("HH:mm:ss")
    private const val MAXIMO = 500

    private val lineas = mutableListOf<Linea>()
    private val oyentes = mutableListOf<(Linea) -> Unit>()

    /**
     * Ordena los argumentos como están en el catálogo, para que una misma
     * orden se lea igual no importa en qué orden las escribió; los que no son
     * parámetros van al final, en su orden original.
     */
    private fun ordenar(orden: Orden, argumentos: Map<String, Valor>): Map<String, Valor> {
        val ordenados = LinkedHashMap<String, Valor>()
        // Catalog order comes first. A parameter that was not passed is left out, not filled with
        // its default.
        for (p in orden.parametros) argumentos[p.nombre]?.let { ordenados[p.nombre] = it }
        // Keys outside the catalog follow in the order the incoming map iterates them.
        for ((k, v) in argumentos) if (k !in ordenados) ordenados[k] = v
        return ordenados
    }

    /**
     * Anota una orden que acaba de ejecutarse. Las de solo lectura no se
     * anotan.
     */
    @Synchronized
    fun anotar(orden: Orden, argumentos: Map<String, Valor>) {
        // Read-only orders stop here, which is why every stored Linea has modifica true.
        if (!orden.modifica) return
        val linea = Linea(
            hora = LocalTime.now().format(RELOJ),
            orden = orden.nombre,
            argumentos = ordenar(orden, argumentos),
            modifica = orden.modifica,
        )
        lineas += linea
        // Keeps at most MAXIMO lines by dropping the oldest first, so after 501 changes the script
        // from comoGuion starts at the second one.
        while (lineas.size > MAXIMO) lineas.removeAt(0)
        // Iterates over a copy because a listener may call escuchar under this same lock and grow
        // the list mid-loop. A listener that throws is ignored, so the rest still run and anotar
        // does not fail. Listeners run while the lock is held.
        for (o in oyentes.toList()) runCatching { o(linea) }
    }

    /**
     * Anota una orden a partir del nombre, cuando solo se tiene su texto.
     *
     * Si el nombre no existe en el catálogo no anota nada.
     */
    fun anotarDeLaVentana(nombre: String, argumentos: Map<String, Valor>) {
        val orden = Catalogo.buscar(nombre) ?: return
        anotar(orden, argumentos)
    }

    /** La historia completa, en orden. */
    @Synchronized
    fun todo(): List<Linea> = lineas.toList()

    /** Vacía la historia. */
    @Synchronized
    fun limpiar() {
        // Listeners are not told about the clear.
        lineas.clear()
    }

    /** Se anota a los cambios de la historia. Va en el hilo que anota. */
    @Synchronized
    fun escuchar(oyente: (Linea) -> Unit) {
        oyentes += oyente
    }

    /**
     * La historia como guion listo para guardar. Se elige el dialecto con
     * [lenguaje]: "r" para R; cualquier otro valor da Python.
     */
    fun comoGuion(lenguaje: String): String {
        // Only the exact lowercase "r" selects R, so "R" gives Python.
        val cabecera = if (lenguaje == "r")
            "# Historia de BelleNo. Se ejecuta con:  BelleNo.exe guion este_archivo.R"
        else
            "# Historia de BelleNo. Se ejecuta con:  BelleNo.exe guion este_archivo.py"
        // Works on a snapshot, so lines added while the script is being built are not in it.
        val cuerpo = todo().joinToString(System.lineSeparator()) { linea ->
            if (lenguaje == "r") linea.erre() else linea.python()
        }
        return cabecera + System.lineSeparator() + System.lineSeparator() +
            cuerpo + System.lineSeparator()
    }
}
