/*
 * Registers the catalog commands that manage product price lists and work out how to buck a tree
 * into logs for the most value. The list commands load, change and save lists through
 * ListasDeProductos, and the last list opened there is shared state: any later command that omits
 * lista= falls back to it. The log commands first resolve a list and a taper study with its curve.
 * They then call OptimizacionDeTrozas.optimizar with the study's stump height. The Excel command
 * does not compute anything itself: it re-runs other registered commands through ejecutarValor and
 * writes their tables as sheets. registrarOrdenesDeTrozas must therefore run before those nested
 * calls can find their commands.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeProductosPdf
import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.ListaDeProductos
import com.belleno.escritorio.proyecto.ListasDeProductos
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.OptimizacionDeTrozas
import com.talbetec.calc.ProductoDeMadera
import com.talbetec.calc.TroceoDelArbol
import com.talbetec.data.LibroXlsx
import java.io.File
import kotlin.math.abs

/**
 * Órdenes de listas de productos y de troceo del árbol: las listas de precios, la optimización de
 * las trozas con [OptimizacionDeTrozas] y los informes en PDF y Excel.
 */
fun registrarOrdenesDeTrozas() {
// cargar is called before the table is built, so the table is made after the stored lists have
// been loaded.
Catalogo.registrar(
    nombre = "productos.listar",
    descripcion = "Las listas de productos guardadas, con cuántos productos tiene cada una.",
    devuelve = "Tabla de listas",
    ejemplo = "productos.listar()",
) { ListasDeProductos.cargar(); TablaDeListas(it) }

Catalogo.registrar(
    nombre = "productos.abrir",
    descripcion = "Deja abierta una lista de productos para las órdenes siguientes.",
    parametros = listOf(
        Parametro("lista", Parametro.Tipo.TEXTO, "Nombre de la lista"),
    ),
    devuelve = "Ficha de la lista",
    modifica = true,
    ejemplo = "productos.abrir(\"Aserradero del norte\")",
) { a ->
    ListasDeProductos.cargar()
    // listaPorNombre throws with the names of the existing lists when none matches. The list is
    // opened before guardar, so commands that omit lista= pick it up later through listaAbierta.
    val l = listaPorNombre(a.texto("lista"))
    ListasDeProductos.abrir(l)
    ListasDeProductos.guardar()
    fichaDeLista(l)
}

Catalogo.registrar(
    nombre = "productos.crear",
    descripcion = "Crea una lista de productos vacía, o con los tres productos de ejemplo.",
    parametros = listOf(
        Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama la lista"),
        Parametro("moneda", Parametro.Tipo.TEXTO, "En que se escriben los precios", obligatorio = false),
        Parametro("nota", Parametro.Tipo.TEXTO, "A quien se le vende, u otra nota", obligatorio = false),
        Parametro("con_ejemplo", Parametro.Tipo.LOGICO,
            "Añade tres productos corrientes de aserrio, con precio cero.", obligatorio = false),
    ),
    devuelve = "Ficha de la lista creada",
    modifica = true,
    ejemplo = "productos.crear(nombre=\"Aserradero del norte\", moneda=\"L\", con_ejemplo=true)",
) { CrearListaDeTrozas(it) }

Catalogo.registrar(
    nombre = "productos.borrar",
    descripcion = "Borra una lista de productos entera.",
    parametros = listOf(
        Parametro("lista", Parametro.Tipo.TEXTO, "Nombre de la lista"),
    ),
    devuelve = "Confirmación",
    modifica = true,
    ejemplo = "productos.borrar(\"Aserradero del norte\")",
) { a ->
    ListasDeProductos.cargar()
    val l = listaPorNombre(a.texto("lista"))
    // The name is read before borrar so that the confirmation can still quote it.
    val nombre = ListasDeProductos.nombreDe(l)
    ListasDeProductos.borrar(l)
    Valor.Texto("Borrada la lista \"$nombre\".")
}

// The arguments are positional here (name, description, parameters), unlike the named form used by
// the other registrations.
Catalogo.registrar(
    "productos.detalle",
    "Los productos de una lista, con sus medidas y su precio.",
    listOf(parametroLista()),
    devuelve = "Tabla de productos",
    ejemplo = "productos.detalle()",
) { TablaDeProductos(it) }

Catalogo.registrar(
    nombre = "productos.guardar",
    descripcion = "Añade un producto a la lista, o cambia el que ya tenía ese nombre.",
    parametros = listOf(
        Parametro("producto", Parametro.Tipo.TEXTO, "Como se llama el producto"),
        Parametro("diametro_minimo_punta_cm", Parametro.Tipo.NUMERO, "Punta delgada mínima"),
        Parametro("largo_minimo_m", Parametro.Tipo.NUMERO, "Largo comercial mínimo"),
        Parametro("largo_maximo_m", Parametro.Tipo.NUMERO, "Largo comercial máximo"),
        Parametro("paso_largo_m", Parametro.Tipo.NUMERO, "De cuánto en cuanto van los largos"),
        Parametro("precio_m3", Parametro.Tipo.NUMERO, "Precio por metro cúbico", obligatorio = false),
        Parametro("precio_pieza", Parametro.Tipo.NUMERO, "Precio por pieza", obligatorio = false),
        Parametro("diametro_maximo_punta_cm", Parametro.Tipo.NUMERO, "Tope de punta, para postes y puntales", obligatorio = false),
        Parametro("diametro_maximo_base_cm", Parametro.Tipo.NUMERO, "Lo que admite la maquina por el extremo grueso", obligatorio = false),
        Parametro("sobremedida_m", Parametro.Tipo.NUMERO, "Lo que se corta de más y no se paga", obligatorio = false),
        parametroLista(),
    ),
    devuelve = "Ficha de la lista",
    modifica = true,
    ejemplo = "productos.guardar(producto=\"Aserrio\", diametro_minimo_punta_cm=25, " +
        "largo_minimo_m=2.5, largo_maximo_m=5, paso_largo_m=0.5, precio_m3=1200)",
) { AnadirProducto(it) }

// Unlike productos.abrir, this uses listaAbierta, so an explicit lista= wins and otherwise the
// open list is used.
Catalogo.registrar(
    nombre = "productos.quitar",
    descripcion = "Quita un producto de la lista.",
    parametros = listOf(
        Parametro("producto", Parametro.Tipo.TEXTO, "Como se llama el producto"),
        parametroLista(),
    ),
    devuelve = "Ficha de la lista",
    modifica = true,
    ejemplo = "productos.quitar(\"Lena\")",
) { a ->
    val l = listaAbierta(a)
    // The name is trimmed, so " Lena " matches a product called "lena" because the comparison
    // ignores case.
    val producto = a.texto("producto").trim()
    // When nothing matches, the error lists the products the list has, so the caller can correct
    // the name.
    if (l.productos.none { it.nombre.equals(producto, ignoreCase = true) })
        throw ErrorDeOrden("En \"${ListasDeProductos.nombreDe(l)}\" no hay ningún producto llamado \"$producto\". " +
            "Hay: ${l.productos.joinToString(", ") { it.nombre }}.")
    // filterNot drops every product whose name matches ignoring case, so two entries that differ
    // only in letter case are both removed. The list returned by actualizar is the one shown in
    // the record.
    val actualizada = ListasDeProductos.actualizar(l) { lista ->
        lista.copy(productos = lista.productos.filterNot { it.nombre.equals(producto, ignoreCase = true) })
    }
    fichaDeLista(actualizada)
}

// This shares its four parameters with trozas.resumen, so trozas.excel can pass both commands the
// same argument map.
Catalogo.registrar(
    nombre = "trozas.optimizar",
    descripcion = "Como conviene trocear UN árbol para sacarle el mayor valor.",
    parametros = listOf(
        Parametro("dap_cm", Parametro.Tipo.NUMERO, "Diámetro normal del árbol"),
        Parametro("altura_total_m", Parametro.Tipo.NUMERO, "Altura total del árbol"),
        ContextoAhusamiento.parametroEstudio(),
        parametroLista(),
    ),
    devuelve = "Tabla de trozas, con su producto, su posición en el fuste y su valor",
    ejemplo = "trozas.optimizar(dap_cm=38, altura_total_m=22)",
) { TablaDeTrozas(it) }

Catalogo.registrar(
    nombre = "trozas.resumen",
    descripcion = "El valor, el volumen aprovechado y lo que se queda en el monte de UN árbol.",
    parametros = listOf(
        Parametro("dap_cm", Parametro.Tipo.NUMERO, "Diámetro normal del árbol"),
        Parametro("altura_total_m", Parametro.Tipo.NUMERO, "Altura total del árbol"),
        ContextoAhusamiento.parametroEstudio(),
        parametroLista(),
    ),
    devuelve = "Registro con valor, volúmenes y aprovechamiento",
    ejemplo = "trozas.resumen(dap_cm=38, altura_total_m=22)",
) { ResumenDeTrozas(it) }

// altura_a and altura_b must be given together or not at all; relacionAltura rejects a single one.
Catalogo.registrar(
    "trozas.por_producto",
    "Cuánto sale de cada producto en un rango de tamaños de árbol.",
    listOf(
        Parametro("dap_minimo_cm", Parametro.Tipo.NUMERO, "Primer diámetro de la tabla"),
        Parametro("dap_maximo_cm", Parametro.Tipo.NUMERO, "Último diámetro de la tabla"),
        Parametro("paso_cm", Parametro.Tipo.NUMERO, "De cuánto en cuanto", obligatorio = false),
        Parametro("altura_a", Parametro.Tipo.NUMERO,
            "Altura = a + b * DAP. Sin esto se usa la relación de los árboles del estudio.", obligatorio = false),
        Parametro("altura_b", Parametro.Tipo.NUMERO, "Pendiente de esa relación", obligatorio = false),
        ContextoAhusamiento.parametroEstudio(),
        parametroLista(),
    ),
    devuelve = "Tabla de clases diamétricas con su valor y su volumen por producto",
    ejemplo = "trozas.por_producto(dap_minimo_cm=20, dap_maximo_cm=60, paso_cm=5)",
) { ColumnasDeTrozas(it) }

Catalogo.registrar(
    "trozas.pdf",
    "El informe de productos y trozas, en PDF con formato APA.",
    listOf(
        ContextoAhusamiento.parametroEstudio(),
        parametroLista(),
        Parametro("destino", Parametro.Tipo.TEXTO,
            "Ruta del .pdf. Si se omite, junto a los datos con el nombre de la lista.", obligatorio = false),
    ),
    devuelve = "Registro con la ruta y el tamaño del documento",
    modifica = true,
    ejemplo = "trozas.pdf(destino=\"C:/informes/productos.pdf\")",
) {
    // The product check runs before any study work, so an empty list fails with the message about
    // adding products.
    val lista = listaAbierta(it)
    exigirProductos(lista)
    val estudio = ContextoAhusamiento.estudio(it)
    val curva = ContextoAhusamiento.curva(estudio)

    // Only trees with a positive DAP and a total height above 1.3 m are optimized. Each tree is
    // bucked with the study's own stump height.
    val porTamano = estudio.arboles.filter { a -> a.dapCm > 0 && a.alturaTotalM > 1.3 }.map { a ->
        InformeProductosPdf.PorTamano(
            dapCm = a.dapCm,
            alturaM = a.alturaTotalM,
            troceo = OptimizacionDeTrozas.optimizar(
                curva, a.dapCm, a.alturaTotalM, lista.productos, estudio.datos.alturaToconM,
            ),
        )
    }
    // If the filter above leaves nothing, no document is written.
    if (porTamano.isEmpty())
        throw ErrorDeOrden("El estudio no tiene árboles con DAP y altura.")

    // A missing or blank destino puts the file in the data folder. Characters outside the regex
    // class are stripped from the list name, so "Año 1/2" gives "productos-Ao 12.pdf".
    val destino = File(it.textoOpcional("destino")?.takeIf { p -> p.isNotBlank() }
        ?: File(Anfitrion.carpetaDeDatos,
            "productos-${lista.nombre.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim()}.pdf").absolutePath)
    // The last argument is the tree with the highest bucking value. maxByOrNull cannot be null
    // here because the empty case has already thrown.
    InformeProductosPdf.generar(destino, lista, InventariosAhusamiento.nombreDe(estudio), porTamano,
        porTamano.maxByOrNull { t -> t.troceo.valor })
    // The record returns the path and the size of the file just written.
    Valor.registro(
        "archivo" to Valor.Texto(destino.absolutePath),
        "bytes" to Valor.de(destino.length()),
    )
}

// Las hojas repiten las órdenes que ya existen, así el Excel sale con los mismos números que las
// tablas que se piden en pantalla. Con "dap_tipo_cm" se añaden además el troceo y el resumen de ese
// árbol; su altura, si no se da, sale de la relación altura-DAP.
Catalogo.registrar(
    "trozas.excel",
    "Las tablas de productos y trozas en un libro de Excel, una hoja cada una.",
    listOf(
        Parametro("dap_minimo_cm", Parametro.Tipo.NUMERO, "Primer diámetro de la tabla"),
        Parametro("dap_maximo_cm", Parametro.Tipo.NUMERO, "Último diámetro de la tabla"),
        Parametro("paso_cm", Parametro.Tipo.NUMERO, "De cuánto en cuanto", obligatorio = false),
        Parametro("altura_a", Parametro.Tipo.NUMERO,
            "Altura = a + b * DAP. Sin esto se usa la relación de los árboles del estudio.", obligatorio = false),
        Parametro("altura_b", Parametro.Tipo.NUMERO, "Pendiente de esa relación", obligatorio = false),
        Parametro("dap_tipo_cm", Parametro.Tipo.NUMERO,
            "Árbol representativo del que se detalla el troceo. Sin esto, no se añade esa hoja.", obligatorio = false),
        Parametro("altura_tipo_m", Parametro.Tipo.NUMERO,
            "Altura de ese árbol. Sin esto se calcula con la relación altura-diámetro.", obligatorio = false),
        ContextoAhusamiento.parametroEstudio(),
        parametroLista(),
        Parametro("destino", Parametro.Tipo.TEXTO,
            "Ruta del .xlsx. Si se omite, junto a los datos con el nombre de la lista.", obligatorio = false),
    ),
    devuelve = "Registro con la ruta, las hojas y las filas escritas",
    modifica = true,
    ejemplo = "trozas.excel(dap_minimo_cm=20, dap_maximo_cm=60, paso_cm=5)",
) { a ->
    val lista = listaAbierta(a)
    // The products are checked up front, so an empty list fails before any sub-command runs or any
    // file is written.
    exigirProductos(lista)

    // Same naming rule as trozas.pdf, with the .xlsx extension.
    val destino = File(a.textoOpcional("destino")?.takeIf { p -> p.isNotBlank() }
        ?: File(Anfitrion.carpetaDeDatos,
            "productos-${lista.nombre.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim()}.xlsx").absolutePath)

    // Los argumentos comunes se pasan a cada orden, que toma solo los que acepta.
    val comunes = buildMap<String, Valor> {
        // Only numbers the caller actually gave are copied, so a sub-command sees a missing
        // argument and applies its own default.
        for (n in listOf("dap_minimo_cm", "dap_maximo_cm", "paso_cm", "altura_a", "altura_b")) {
            a.numeroOpcional(n)?.let { put(n, Valor.Numero(it)) }
        }
        // Blank estudio or lista values are left out, so the sub-commands fall back to the open
        // list and the current study.
        for (n in listOf("estudio", "lista")) {
            a.textoOpcional(n)?.takeIf { it.isNotBlank() }?.let { put(n, Valor.Texto(it)) }
        }
    }

    // Sheets are written in the order they are added: the list, the per-product table, and then,
    // optionally, the two sheets for the typical tree.
    val hojas = buildList<LibroXlsx.Hoja> {
        add(comoHoja("Lista de productos", ejecutarTabla("productos.detalle", comunes),
            "productos.detalle"))
        add(comoHoja("Por producto", ejecutarTabla("trozas.por_producto", comunes),
            "trozas.por_producto"))

        // Con dap_tipo_cm se añaden el troceo y el resumen de ese árbol.
        val dapTipo = a.numeroOpcional("dap_tipo_cm")
        if (dapTipo != null) {
            // A copy is made so that comunes is not changed. The range keys are dropped because
            // the single-tree commands take dap_cm and altura_total_m instead.
            val cc = LinkedHashMap(comunes).apply {
                remove("dap_minimo_cm"); remove("dap_maximo_cm"); remove("paso_cm")
                put("dap_cm", Valor.Numero(dapTipo))
                val alturaDada = a.numeroOpcional("altura_tipo_m")
                // Without altura_tipo_m, the height comes from the height-DAP line. For example,
                // altura_a=5, altura_b=0.4 and dap_tipo_cm=38 give 5 + 15.2 = 20.2 m.
                put("altura_total_m", Valor.Numero(alturaDada
                    ?: relacionAltura(a, ContextoAhusamiento.estudio(a))(dapTipo)))
            }
            add(comoHoja("Árbol tipo", ejecutarTabla("trozas.optimizar", cc),
                "trozas.optimizar"))
            // trozas.resumen returns a record rather than a table, so it is turned into a
            // two-column sheet before it is added.
            add(comoHoja("Resumen del árbol tipo",
                comoFichaDeDosColumnas(ejecutarValor("trozas.resumen", cc)),
                "trozas.resumen"))
        }
    }

    // The result reports 2 sheets, or 4 when dap_tipo_cm is given, plus the total row count across
    // all sheets.
    LibroXlsx.escribir(destino, hojas)
    Valor.registro(
        "archivo" to Valor.Texto(destino.absolutePath),
        "hojas" to Valor.de(hojas.size),
        "filas" to Valor.de(hojas.sumOf { hoja -> hoja.filas.size }),
        "bytes" to Valor.de(destino.length()),
    )
}
}

/**
 * A sub-command that succeeds but returns anything other than a table is turned into an error that
 * names that command.
 */
internal fun ejecutarTabla(orden: String, argumentos: Map<String, Valor>): Valor.Tabla =
    ejecutarValor(orden, argumentos) as? Valor.Tabla
        ?: throw ErrorDeOrden("$orden no devolvió una tabla.")

// Ejecuta otra orden del catálogo pasándole solo los argumentos que esa orden acepta.
internal fun ejecutarValor(orden: String, argumentos: Map<String, Valor>): Valor {
    // acepta is null when the command is not in the catalog. In that case the whole map is passed
    // on unfiltered.
    val acepta = Catalogo.buscar(orden)?.parametros?.map { it.nombre }?.toSet()
    val propios = if (acepta == null) argumentos else argumentos.filterKeys { it in acepta }
    // A failed nested run becomes an ErrorDeOrden carrying its message, so the outer command fails
    // with the inner reason.
    return when (val salida = Ejecutor.ejecutar(orden, LinkedHashMap(propios))) {
        is Resultado.Bien -> salida.valor
        is Resultado.Fallo -> throw ErrorDeOrden(salida.mensaje)
    }
}

/**
 * When no lists exist, the message says "ninguna todavía" instead of ending in an empty list of
 * names.
 */
internal fun listaPorNombre(nombre: String): ListaDeProductos =
    ListasDeProductos.buscar(nombre)
        ?: throw ErrorDeOrden("No hay ninguna lista de productos llamada \"$nombre\". Hay: " +
            ListasDeProductos.lista.joinToString(", ") { ListasDeProductos.nombreDe(it) }
                .ifBlank { "ninguna todavía" } + ".")

/**
 * Shared optional parameter. Leaving it out makes listaAbierta use the open list.
 */
fun parametroLista(): Parametro =
    Parametro("lista", Parametro.Tipo.TEXTO,
        "Lista de productos. Si se omite, la que esté abierta.", obligatorio = false)

/**
 * An explicit lista= always takes priority over the open list. The lookup error here does not list
 * the available names.
 */
fun listaAbierta(a: Argumentos): ListaDeProductos {
    if (a.tiene("lista")) {
        val nombre = a.texto("lista")
        return ListasDeProductos.buscar(nombre)
            ?: throw ErrorDeOrden("No hay ninguna lista de productos llamada \"$nombre\".")
    }
    return ListasDeProductos.actual
        ?: throw ErrorDeOrden("No hay ninguna lista de productos abierta. Crea una con productos.crear(nombre=\"Trozas 2026\") o indica cuál con lista=.")
}

/**
 * A blank currency is shown as "sin declarar" instead of an empty string.
 */
fun fichaDeLista(l: ListaDeProductos): Valor = Valor.registro(
    "lista" to Valor.Texto(ListasDeProductos.nombreDe(l)),
    "moneda" to Valor.Texto(l.moneda.ifBlank { "sin declarar" }),
    "productos" to Valor.de(l.productos.size),
    "nota" to Valor.Texto(l.nota),
)

// Curva de ahusamiento fija con la que se comprueba que un producto nuevo es válido.
internal fun curvaDeMuestra(): Ahusamiento =
    Ahusamiento(-3.0257, 1.4586, -1.4464, 39.1081, 0.7431, 0.1125, 0.0, 0, 0)

/**
 * Every optimizing path calls this first, because OptimizacionDeTrozas receives the product list
 * as its only source of prices.
 */
internal fun exigirProductos(l: ListaDeProductos) {
    if (l.productos.isEmpty())
        throw ErrorDeOrden("La lista \"${ListasDeProductos.nombreDe(l)}\" no tiene productos. Sin lista de precios no hay nada que optimizar: añade productos con productos.guardar.")
}

/**
 * The study, the curve and the list are resolved outside runCatching, so their errors pass through
 * as they are. Only failures inside optimizar are wrapped, falling back to a fixed message when
 * they carry none.
 */
internal fun trocear(a: Argumentos, dap: Double, altura: Double): TroceoDelArbol {
    val estudio = ContextoAhusamiento.estudio(a)
    val curva = ContextoAhusamiento.curva(estudio)
    val lista = listaAbierta(a)
    exigirProductos(lista)
    return runCatching {
        OptimizacionDeTrozas.optimizar(curva, dap, altura, lista.productos, estudio.datos.alturaToconM)
    }.getOrElse { throw ErrorDeOrden(it.message ?: "No se pudo trocear.") }
}

// Altura en función del DAP: la recta dada con altura_a y altura_b, o la que se ajusta por mínimos
// cuadrados con los árboles del estudio.
internal fun relacionAltura(a: Argumentos, estudio: EstudioAhusamiento): (Double) -> Double {
    // Either the caller gives both coefficients and they are used as a fixed line, with no clamp,
    // or neither is given and a line is fitted.
    val aDada = a.numeroOpcional("altura_a")
    val bDada = a.numeroOpcional("altura_b")
    if (aDada != null && bDada != null) return { dap -> aDada + bDada * dap }
    if (aDada == null && bDada == null) {
        // The filter matches the one used for the PDF report. At least 3 usable trees are needed
        // before a fit is attempted.
        val puntos = estudio.arboles.filter { it.dapCm > 0.0 && it.alturaTotalM > 1.3 }
        if (puntos.size < 3)
            throw ErrorDeOrden("Para una tabla por clases hace falta saber que altura tiene cada diámetro. El estudio \"" +
                InventariosAhusamiento.nombreDe(estudio) + "\" tiene " + puntos.size +
                " árboles con altura, y hacen falta 3 para ajustar la relación. Da la recta con altura_a y altura_b, o añade árboles al estudio.")
        val n = puntos.size
        val sx = puntos.sumOf { it.dapCm }
        val sy = puntos.sumOf { it.alturaTotalM }
        val sxx = puntos.sumOf { it.dapCm * it.dapCm }
        val sxy = puntos.sumOf { it.dapCm * it.alturaTotalM }
        // den is n·Σx² − (Σx)², which is zero when every DAP is equal. For (20,15), (30,20),
        // (40,25): n=3, Σx=90, Σx²=2900, so den = 8700 − 8100 = 600.
        val den = n * sxx - sx * sx
        if (abs(den) < 1e-9)
            throw ErrorDeOrden("Todos los árboles del estudio tienen el mismo diámetro, así que no hay relación altura-diámetro que ajustar. Da la recta con altura_a y altura_b.")
        // With the same points, Σxy=1900 and Σy=60, so b = (5700 − 5400)/600 = 0.5 and a = (60 −
        // 45)/3 = 5, giving altura = 5 + 0.5·DAP.
        val b = (n * sxy - sx * sy) / den
        val aRecta = (sy - b * sx) / n
        // Only the fitted line is clamped to at least 1.4 m, which keeps an extrapolated height
        // above the 1.3 m cutoff used to filter trees.
        return { dap -> (aRecta + b * dap).coerceAtLeast(1.4) }
    }
    // Reached only when exactly one of altura_a and altura_b was given.
    throw ErrorDeOrden("altura_a y altura_b van juntas: con una sola no hay recta.")
}
