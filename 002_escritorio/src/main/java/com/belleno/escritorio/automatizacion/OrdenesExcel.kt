package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.LibroXlsx
import java.io.File
import java.util.Locale
import kotlin.math.abs

/**
 * Las órdenes que llevan el resultado a un libro de Excel.
 */


/** Las tablas que se llevan a hojas cuando no se piden órdenes concretas. */
val TABLAS_DEL_RESULTADO = listOf(
    "calculo.ordenacion", "calculo.distribucion", "calculo.curvas", "calculo.incremento",
    "calculo.dasometria", "calculo.estadisticas_clases", "calculo.estadisticas_tipo",
    "calculo.parcelas", "calculo.estratos", "calculo.tabla_rodal",
    "ecuacion.listar", "conteo.listar", "arbol_tipo.listar", "regeneracion.listar", "parcela.listar",
)

fun registrarOrdenesDeExcel() {

    Catalogo.registrar(
        nombre = "archivo.excel",
        resumen = "Escribe en un libro de Excel el resultado de las ordenes que se le pasen, una hoja cada una.",
        parametros = listOf(
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del archivo .xlsx a escribir"),
            Parametro("ordenes", Parametro.Tipo.LISTA,
                "Ordenes que devuelven tabla. Si se omite, todas las tablas del resultado del inventario.",
                obligatorio = false),
            Contexto.parametroInventario(),
        ),
        devuelve = "Registro con la ruta, las hojas y las filas escritas",
        escribe = true,
        ejemplo = "archivo.excel(destino=\"C:/salida/resultados.xlsx\")",
    ) { a ->
        // The inventory is resolved only for the default sheets and the orders that take a
        // pre-sampling one; census and plot orders run on their own open inventory.
        val inv by lazy { Contexto.inventario(a) }
        // One non-text entry rejects the whole list.
        val pedidas = a.listaOpcional("ordenes").map { (it as? Valor.Texto)?.v
            ?: throw ErrorDeOrden("ordenes es una lista de nombres de orden") }

        // An empty list behaves like an omitted one.
        val nombres = if (pedidas.isNotEmpty()) pedidas else {
            // The strata sheet is only useful when there is more than one stratum.
            val base = if (inv.estratos.size >= 2) TABLAS_DEL_RESULTADO
                       else TABLAS_DEL_RESULTADO.filterNot { it == "calculo.estratos" }
            // An empty area map is passed as null.
            val avisos = AvisosDelInventario.dePremuestreo(
                inv.parcelas, inv.areasEstratoHa.takeIf { it.isNotEmpty() })
            // The warnings sheet goes first, and only when pre-sampling produced warnings.
            if (avisos.isEmpty()) base else listOf("inventario.avisos") + base
        }
        val destino = File(a.texto("destino"))

        // La distribución, con dos o más estratos, sale en una hoja por estrato.
        val hojas = nombres.flatMap { nombre ->
            if (nombre == "calculo.distribucion" && inv.estratos.size >= 2) {
                // With two or more strata, there is one distribution sheet per stratum, titled
                // with the stratum name.
                inv.estratos.map { estrato -> Triple(nombre, mapOf<String, Valor>("estrato" to Valor.Texto(estrato)), estrato) }
            } else {
                listOf(Triple(nombre, emptyMap<String, Valor>(), null as String?))
            }
        }.map { (nombre, extra, estrato) ->
            val orden = Catalogo.buscar(nombre) ?: throw ErrorDeOrden("No existe la orden \"$nombre\".")
            val delInventario = if (orden.parametros.any {
                    it.nombre == "inventario" && it.ayuda == Contexto.parametroInventario().ayuda }) inv else null
            // Extra arguments are added after the inventory one and win on a key clash; only
            // "estrato" is ever added.
            when (val r = Ejecutor.ejecutar(nombre, delInventario?.let { mapOf("inventario" to Valor.Texto(it.nombre)) }.orEmpty() + extra)) {
                is Resultado.Bien -> {
                    val t = r.valor as? Valor.Tabla
                        ?: throw ErrorDeOrden("$nombre no devuelve una tabla, asi que no se puede llevar a una hoja")
                    val titulo = tituloDeHoja(orden.nombre) +
                        if (estrato.isNullOrBlank()) "" else " $estrato"
                    comoHoja(titulo, t, orden.nombre, delInventario)
                }
                is Resultado.Fallo -> throw ErrorDeOrden(r.mensaje)
            }
        }

        // The file is written only after every sheet is built, so a failing or non-table order
        // leaves no partial workbook.
        LibroXlsx.escribir(destino, hojas)
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(hojas.sumOf { it.filas.size }),
            "bytes" to Valor.de(destino.length()),
        )
    }

    // Atajo de `archivo.excel`: sin `destino`, junto a los datos con el nombre del inventario.
    Catalogo.registrar(
        nombre = "informe.excel",
        resumen = "Todas las tablas del resultado del inventario en un libro de Excel.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.",
                obligatorio = false),
        ),
        devuelve = "Registro con la ruta y las hojas escritas",
        escribe = true,
        ejemplo = "informe.excel(destino=\"C:/informes/finca.xlsx\")",
    ) { a ->
        val inv = Contexto.inventario(a)
        // A blank destination is treated as omitted.
        val destino = a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
            ?: File(Anfitrion.carpetaDeDatos, nombreDeArchivo(inv) + ".xlsx").absolutePath
        // No "ordenes" is passed, so the delegated call writes the default tables. A failure is
        // rethrown with its message.
        Ejecutor.ejecutar("archivo.excel", linkedMapOf("destino" to Valor.Texto(destino), "inventario" to Valor.Texto(inv.nombre)))
            .let { r -> when (r) { is Resultado.Bien -> r.valor; is Resultado.Fallo -> throw ErrorDeOrden(r.mensaje) } }
    }
}

/** El nombre de la hoja, en castellano. */
internal fun tituloDeHoja(orden: String): String = when (orden) {
    "calculo.dasometria" -> "Dasométricas por estrato"
    "calculo.estadisticas_tipo" -> "Altura y edad de árboles tipo"
    "calculo.curvas" -> "Curvas altura-diámetro"
    "calculo.distribucion" -> "Distribución diamétrica"
    "calculo.incremento" -> "Incremento (IMA)"
    "calculo.estratos" -> "Estratos"
    "calculo.estadisticas_clases" -> "Estadísticas por clases"
    "calculo.ordenacion" -> "Ordenación"
    "calculo.tabla_rodal" -> "Tabla de rodal"
    "calculo.parcelas" -> "Volumen por parcela"
    "parcela.listar" -> "Parcelas"
    "conteo.listar" -> "Conteo por clases"
    "arbol_tipo.listar" -> "Árboles tipo"
    "ecuacion.listar" -> "Ecuaciones"
    "regeneracion.listar" -> "Regeneración"
    "inventario.avisos" -> "Advertencias"
    else -> orden
}

/** Lleva una tabla del mundo Valor al del libro, conservando las marcas de gravedad de `inventario.avisos`. */
fun comoHoja(nombre: String, tabla: Valor.Tabla, orden: String = "",
             inv: Inventarios.Inventario? = null): LibroXlsx.Hoja {
    // La clave es un identificador interno; no tiene por qué llegar al papel.
    val t = if (orden.endsWith(".avisos")) sinColumna(tabla, "clave") else tabla
    val titulos = t.columnas.map {
        // La rotulación de las clases la da el diseño del inventario, si lo hay.
        if (it == "clase_cm" && inv != null) inv.disenoClases.tituloDeColumna()
        else PresentacionDeTablas.titulo(it)
    }
    val hoja = LibroXlsx.Hoja(nombre, titulos)
    // La gravedad se lee de la tabla original, con sus columnas completas.
    val colGravedad = tabla.columnas.indexOf("gravedad")
    for ((i, fila) in t.filas.withIndex()) {
        // Gravedad comes from the original table because `t` may have lost the "clave" column. Row
        // `i` is the same row in both, since removing a column keeps row count and order.
        val papel = if (colGravedad < 0) LibroXlsx.Papel.DATO
            else papelDeGravedad((tabla.filas[i].getOrNull(colGravedad) as? Valor.Texto)?.v)
        // A row with more cells than titled columns gets an empty column name for the extra cells,
        // so they get no column-specific presentation.
        hoja.fila(fila.mapIndexed { j, v -> celdaDe(v, t.columnas.getOrElse(j) { "" }) }, papel)
    }
    pieDeTotales(hoja, t, orden)
    return hoja
}

/**
 * The ROOT locale keeps the match independent of the system language. Unknown or missing gravedad
 * is written as an ordinary data row.
 */
private fun papelDeGravedad(gravedad: String?): LibroXlsx.Papel = when (gravedad?.lowercase(Locale.ROOT)) {
    "nota" -> LibroXlsx.Papel.AVISO_NOTA
    "grave" -> LibroXlsx.Papel.AVISO_GRAVE
    "revisar" -> LibroXlsx.Papel.AVISO_REVISAR
    else -> LibroXlsx.Papel.DATO
}

/** Quita la columna de nombre `columna`, si la hay. */
private fun sinColumna(t: Valor.Tabla, columna: String) = t.columnas.indexOf(columna).let { i ->
    if (i < 0) t else Valor.Tabla(
        t.columnas.filterIndexed { j, _ -> j != i },
        t.filas.map { fila -> fila.filterIndexed { j, _ -> j != i } })
}

/**
 * El pie de las tablas que tienen resumen: una fila vacía y después la de totales, con los
 * valores escritos en sus celdas.
 */
private fun pieDeTotales(hoja: LibroXlsx.Hoja, t: Valor.Tabla, orden: String) {
    // No footer is written for an empty table or for an order without a summary. The footer is a
    // blank separator row followed by the totals row.
    if (t.filas.isEmpty() || !PresentacionDeTablas.tieneResumen(orden)) return

    hoja.fila(t.columnas.map { LibroXlsx.Celda.Vacia })

    val pie = t.columnas.mapIndexed { i, columna ->
        val numeros = t.filas.mapNotNull { numeroDe(it[i]) }
        when (PresentacionDeTablas.resumenDe(orden, columna)) {
            PresentacionDeTablas.Resumen.SUMA -> if (numeros.isEmpty()) LibroXlsx.Celda.Vacia
                else celdaNumerica(numeros.sum(), t.filas.map { it[i] })
            PresentacionDeTablas.Resumen.MEDIA -> if (numeros.isEmpty()) LibroXlsx.Celda.Vacia
                else LibroXlsx.Celda.Numero(numeros.average(), 4)
            PresentacionDeTablas.Resumen.NADA -> LibroXlsx.Celda.Vacia
        }
    }
    // The first cell always holds the footer label, which replaces any total computed for the
    // first column.
    hoja.fila(pie.toMutableList().apply {
        this[0] = LibroXlsx.Celda.Texto(PresentacionDeTablas.etiquetaDelPie(orden))
    }, papel = LibroXlsx.Papel.TOTAL)
}

/** Una suma es un entero solo si lo eran las cifras que se suman. */
private fun celdaNumerica(valor: Double, columna: List<Valor>): LibroXlsx.Celda =
    if (columna.all { it is Valor.Entero || it is Valor.Nulo }) LibroXlsx.Celda.Entero(valor.toLong())
    else LibroXlsx.Celda.Numero(valor, if (abs(valor) < 1.0) 4 else 2)

/**
 * NaN and infinities are dropped so that a sum or mean in the footer stays finite.
 */
private fun numeroDe(v: Valor): Double? = when (v) {
    is Valor.Numero -> v.v.takeIf { it.isFinite() }
    is Valor.Entero -> v.v.toDouble()
    else -> null
}

/**
 * Una celda del libro a partir de un valor; los textos pasan por la presentación de su columna.
 */
private fun celdaDe(v: Valor, columna: String = ""): LibroXlsx.Celda = when (v) {
    is Valor.Nulo -> LibroXlsx.Celda.Vacia
    is Valor.Texto -> LibroXlsx.Celda.Texto(PresentacionDeTablas.valorDeCelda(columna, v.v))
    is Valor.Entero -> LibroXlsx.Celda.Entero(v.v)
    is Valor.Numero -> LibroXlsx.Celda.Numero(v.v, if (abs(v.v) < 1.0) 4 else 2)
    is Valor.Booleano -> LibroXlsx.Celda.Texto(if (v.v) "si" else "no")
    is Valor.Lista -> LibroXlsx.Celda.Texto(v.v.joinToString(", ") { textoPlano(it) })
    is Valor.Registro -> LibroXlsx.Celda.Texto(v.v.entries.joinToString("; ") { "${it.key}=${textoPlano(it.value)}" })
    is Valor.Tabla -> LibroXlsx.Celda.Texto("(tabla)")
}

/**
 * Nulls, nested lists, records and tables become an empty string here.
 */
internal fun textoPlano(v: Valor): String = when (v) {
    is Valor.Texto -> v.v
    is Valor.Numero -> v.v.toString()
    is Valor.Entero -> v.v.toString()
    is Valor.Booleano -> if (v.v) "si" else "no"
    else -> ""
}
