/*
 * Registers commands in the Catalogo that manage saved product lists and work out how to buck
 * trees into logs of greatest value. Each command reads its arguments, resolves a product list
 * through listaAbierta and a taper study and curve through ContextoAhusamiento, and hands them to
 * OptimizacionDeTrozas. The result comes back as a Valor table or record. The shared state is the
 * set of lists in ListasDeProductos and its current list, which any command is given when no lista
 * argument is passed. trozas.excel composes the others by running trozas.por_producto and,
 * optionally, trozas.optimizar through Ejecutor, then writes both tables into one workbook. Every
 * failure reaches the user as an ErrorDeOrden with a readable message.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.ListaDeProductos
import com.belleno.escritorio.proyecto.ListasDeProductos
import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.OptimizacionDeTrozas
import com.talbetec.calc.TroceoDelArbol

/** Hoja de productos y optimizacion de trozas: productos.*, trozas.*. */
fun registrarOrdenesDeTrozas() {
    // Takes no parameters and only reads, so it is not marked as modifying the project; the work
    // is all in listarListas.
    Catalogo.registrar(
        nombre = "productos.listar",
        descripcion = "Las listas de productos guardadas, con cuantos productos tiene cada una.",
        devuelve = "Tabla de listas",
        ejemplo = "productos.listar()",
        accion = { listarListas() },
    )
    // The single lista argument is required here, unlike the optional one from parametroLista, and
    // the command is flagged as changing the project.
    Catalogo.registrar(
        nombre = "productos.abrir",
        descripcion = "Deja abierta una lista de productos para las ordenes siguientes.",
        parametros = listOf(Parametro("lista", Parametro.Tipo.TEXTO, descripcion = "Nombre de la lista")),
        devuelve = "Ficha de la lista",
        modificaProyecto = true,
        ejemplo = """productos.abrir("Aserradero del norte")""",
        accion = { a -> abrirLista(a) },
    )
    // Only nombre is required; the trailing false marks moneda, nota and con_ejemplo as optional,
    // and crearLista decides what an omitted value means.
    Catalogo.registrar(
        nombre = "productos.crear",
        descripcion = "Crea una lista de productos vacia, o con los tres productos de ejemplo.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, descripcion = "Como se llama la lista"),
            Parametro("moneda", Parametro.Tipo.TEXTO, descripcion = "En que se escriben los precios", false),
            Parametro("nota", Parametro.Tipo.TEXTO, descripcion = "A quien se le vende, u otra nota", false),
            Parametro("con_ejemplo", Parametro.Tipo.LOGICO,
                descripcion = "Anade tres productos corrientes de aserrio, con precio cero.", false),
        ),
        devuelve = "Ficha de la lista creada",
        modificaProyecto = true,
        ejemplo = """productos.crear(nombre="Aserradero del norte", moneda="L", con_ejemplo=true)""",
        accion = { a -> crearLista(a) },
    )
    // Deletes by a required name; what happens to the current list when it is the one deleted is
    // up to borrarLista.
    Catalogo.registrar(
        nombre = "productos.borrar",
        descripcion = "Borra una lista de productos entera.",
        parametros = listOf(Parametro("lista", Parametro.Tipo.TEXTO, descripcion = "Nombre de la lista")),
        devuelve = "Confirmacion",
        modificaProyecto = true,
        ejemplo = """productos.borrar("Aserradero del norte")""",
        accion = { a -> borrarLista(a) },
    )
    // Uses the optional lista parameter, so with no argument it describes whichever list is
    // current.
    Catalogo.registrar(
        nombre = "productos.detalle",
        descripcion = "Los productos de una lista, con sus medidas y su precio.",
        parametros = listOf(parametroLista()),
        devuelve = "Tabla de productos",
        ejemplo = "productos.detalle()",
        accion = { a -> detalleLista(a) },
    )
    // The minimum top diameter and the three length values are required; prices, the top and base
    // diameter caps and the oversize are optional. When the list already has a product of that
    // name, guardarProducto replaces it rather than adding a duplicate.
    Catalogo.registrar(
        nombre = "productos.guardar",
        descripcion = "Anade un producto a la lista, o cambia el que ya tenia ese nombre.",
        parametros = listOf(
            Parametro("producto", Parametro.Tipo.TEXTO, descripcion = "Como se llama el producto"),
            Parametro("diametro_minimo_punta_cm", Parametro.Tipo.NUMERO, descripcion = "Punta delgada minima"),
            Parametro("largo_minimo_m", Parametro.Tipo.NUMERO, descripcion = "Largo comercial minimo"),
            Parametro("largo_maximo_m", Parametro.Tipo.NUMERO, descripcion = "Largo comercial maximo"),
            Parametro("paso_largo_m", Parametro.Tipo.NUMERO, descripcion = "De cuanto en cuanto van los largos"),
            Parametro("precio_m3", Parametro.Tipo.NUMERO, descripcion = "Precio por metro cubico", false),
            Parametro("precio_pieza", Parametro.Tipo.NUMERO, descripcion = "Precio por pieza", false),
            Parametro("diametro_maximo_punta_cm", Parametro.Tipo.NUMERO,
                descripcion = "Tope de punta, para postes y puntales", false),
            Parametro("diametro_maximo_base_cm", Parametro.Tipo.NUMERO,
                descripcion = "Lo que admite la maquina por el extremo grueso", false),
            Parametro("sobremedida_m", Parametro.Tipo.NUMERO,
                descripcion = "Lo que se corta de mas y no se paga", false),
            parametroLista(),
        ),
        devuelve = "Ficha de la lista",
        modificaProyecto = true,
        ejemplo = """productos.guardar(producto="Aserrio", diametro_minimo_punta_cm=25, largo_minimo_m=2.5, largo_maximo_m=5, paso_largo_m=0.5, precio_m3=1200)""",
        accion = { a -> guardarProducto(a) },
    )
    // The product is found by name in the chosen list, or the current one when lista is omitted.
    Catalogo.registrar(
        nombre = "productos.quitar",
        descripcion = "Quita un producto de la lista.",
        parametros = listOf(
            Parametro("producto", Parametro.Tipo.TEXTO, descripcion = "Como se llama el producto"),
            parametroLista(),
        ),
        devuelve = "Ficha de la lista",
        modificaProyecto = true,
        ejemplo = """productos.quitar("Lena")""",
        accion = { a -> quitarProducto(a) },
    )
    // The study and curve are resolved here for aTabla, and again inside trocear from the same
    // arguments, so both steps use the same study. The stump height comes from estudio.datos
    // inside trocear.
    Catalogo.registrar(
        nombre = "trozas.optimizar",
        descripcion = "Como conviene trocear UN arbol para sacarle el mayor valor.",
        parametros = listOf(
            Parametro("dap_cm", Parametro.Tipo.NUMERO, descripcion = "Diametro normal del arbol"),
            Parametro("altura_total_m", Parametro.Tipo.NUMERO, descripcion = "Altura total del arbol"),
            ContextoAhusamiento.parametroEstudio(),
            parametroLista(),
        ),
        devuelve = "Tabla de trozas, con su producto, su posicion en el fuste y su valor",
        ejemplo = "trozas.optimizar(dap_cm=38, altura_total_m=22)",
        accion = { a ->
            val estudio = ContextoAhusamiento.estudio(a)
            val curva = ContextoAhusamiento.curva(estudio)
            val dap = a.numero("dap_cm")
            val altura = a.numero("altura_total_m")
            trocear(a, dap, altura).aTabla(curva, estudio.datos)
        },
    )
    // Needs no curve of its own, because the whole bucking, including the volumes left in the
    // forest, already sits in the TroceoDelArbol that aResumen summarises.
    Catalogo.registrar(
        nombre = "trozas.resumen",
        descripcion = "El valor, el volumen aprovechado y lo que se queda en el monte de UN arbol.",
        parametros = listOf(
            Parametro("dap_cm", Parametro.Tipo.NUMERO, descripcion = "Diametro normal del arbol"),
            Parametro("altura_total_m", Parametro.Tipo.NUMERO, descripcion = "Altura total del arbol"),
            ContextoAhusamiento.parametroEstudio(),
            parametroLista(),
        ),
        devuelve = "Registro con valor, volumenes y aprovechamiento",
        ejemplo = "trozas.resumen(dap_cm=38, altura_total_m=22)",
        accion = { a ->
            val troceo = trocear(a, a.numero("dap_cm"), a.numero("altura_total_m"))
            troceo.aResumen()
        },
    )
    // The order of steps sets which error the user sees first. An empty product list is reported
    // before a missing height-diameter relation, and both are reported before any table is built.
    Catalogo.registrar(
        nombre = "trozas.por_producto",
        descripcion = "Cuanto sale de cada producto en un rango de tamanos de arbol.",
        parametros = listOf(
            Parametro("dap_minimo_cm", Parametro.Tipo.NUMERO, descripcion = "Primer diametro de la tabla"),
            Parametro("dap_maximo_cm", Parametro.Tipo.NUMERO, descripcion = "Ultimo diametro de la tabla"),
            Parametro("paso_cm", Parametro.Tipo.NUMERO, descripcion = "De cuanto en cuanto", false),
            Parametro("altura_a", Parametro.Tipo.NUMERO,
                descripcion = "Altura = a + b * DAP. Sin esto se usa la relacion de los arboles del estudio.", false),
            Parametro("altura_b", Parametro.Tipo.NUMERO, descripcion = "Pendiente de esa relacion", false),
            ContextoAhusamiento.parametroEstudio(),
            parametroLista(),
        ),
        devuelve = "Tabla de clases diametricas con su valor y su volumen por producto",
        ejemplo = "trozas.por_producto(dap_minimo_cm=20, dap_maximo_cm=60, paso_cm=5)",
        accion = { a ->
            val estudio = ContextoAhusamiento.estudio(a)
            val curva = ContextoAhusamiento.curva(estudio)
            val lista = listaAbierta(a)
            exigirProductos(lista)
            val altura = relacionAltura(a, estudio)
            val tabla = runCatching {
                // paso_cm defaults to 5.0, so 20 to 60 cm gives classes every 5 cm. Any exception
                // from the optimiser is rethrown as an ErrorDeOrden carrying its message, or a
                // fixed text when the exception has none.
                OptimizacionDeTrozas.tablaPorClases(
                    curva, a.numero("dap_minimo_cm"), a.numero("dap_maximo_cm"),
                    a.numeroOpcional("paso_cm") ?: 5.0, lista.productos, altura,
                )
            }.getOrElse { throw ErrorDeOrden(it.message ?: "No se pudo armar la tabla por clases.") }
            tabla.aTabla()
        },
    )
    // Rebuilds the arguments for the internal commands with the study and list named explicitly.
    // Both sheets therefore use the same study and list as this call, even when the caller relied
    // on the current ones. The optional values are copied only when they were given, so the inner
    // command applies its own defaults.
    Catalogo.registrar(
        nombre = "trozas.excel",
        descripcion = "Las tablas de productos y trozas en un libro de Excel, una hoja cada una.",
        parametros = listOf(
            Parametro("dap_minimo_cm", Parametro.Tipo.NUMERO, descripcion = "Primer diametro de la tabla"),
            Parametro("dap_maximo_cm", Parametro.Tipo.NUMERO, descripcion = "Ultimo diametro de la tabla"),
            Parametro("paso_cm", Parametro.Tipo.NUMERO, descripcion = "De cuanto en cuanto", false),
            Parametro("altura_a", Parametro.Tipo.NUMERO,
                descripcion = "Altura = a + b * DAP. Sin esto se usa la relacion de los arboles del estudio.", false),
            Parametro("altura_b", Parametro.Tipo.NUMERO, descripcion = "Pendiente de esa relacion", false),
            Parametro("dap_tipo_cm", Parametro.Tipo.NUMERO,
                descripcion = "Arbol representativo del que se detalla el troceo. Sin esto, no se anade esa hoja.", false),
            Parametro("altura_tipo_m", Parametro.Tipo.NUMERO,
                descripcion = "Altura de ese arbol. Sin esto se calcula con la relacion altura-diametro.", false),
            ContextoAhusamiento.parametroEstudio(),
            parametroLista(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                descripcion = "Ruta del .xlsx. Si se omite, junto a los datos con el nombre de la lista.", false),
        ),
        devuelve = "Registro con la ruta, las hojas y las filas escritas",
        modificaProyecto = true,
        ejemplo = "trozas.excel(dap_minimo_cm=20, dap_maximo_cm=60, paso_cm=5)",
        accion = { a ->
            val estudio = ContextoAhusamiento.estudio(a)
            val nombreEstudio = InventariosAhusamiento.nombreDe(estudio)
            val nombre = ListasDeProductos.nombreDe(listaAbierta(a))
            val parametroEstudio = ContextoAhusamiento.parametroEstudio()
            val argumentosClases = linkedMapOf<String, Valor>(
                "dap_minimo_cm" to Valor.Numero(a.numero("dap_minimo_cm")),
                "dap_maximo_cm" to Valor.Numero(a.numero("dap_maximo_cm")),
                parametroEstudio.nombre to Valor.Texto(nombreEstudio),
                "lista" to Valor.Texto(nombre),
            )
            a.numeroOpcional("paso_cm")?.let { argumentosClases["paso_cm"] = Valor.Numero(it) }
            a.numeroOpcional("altura_a")?.let { argumentosClases["altura_a"] = Valor.Numero(it) }
            a.numeroOpcional("altura_b")?.let { argumentosClases["altura_b"] = Valor.Numero(it) }
            val tabclases = ejecutarTabla(
                orden = "trozas.por_producto",
                argumentos = argumentosClases,
            )
            val dapTipo = a.numeroOpcional("dap_tipo_cm")
            val tabtrozas = if (dapTipo != null && dapTipo > 0) {
                // Sin altura dada, la del arbol tipo sale de la relacion altura-diametro.
                val alturaTipo = a.numeroOpcional("altura_tipo_m") ?: relacionAltura(a, estudio)(dapTipo)
                // The single-tree sheet is added only for a positive dap_tipo_cm; zero, a negative
                // value or an omitted one leaves tabtrozas null.
                ejecutarTabla(
                    orden = "trozas.optimizar",
                    argumentos = mapOf(
                        "dap_cm" to Valor.Numero(dapTipo),
                        "altura_total_m" to Valor.Numero(alturaTipo),
                        parametroEstudio.nombre to Valor.Texto(nombreEstudio),
                        "lista" to Valor.Texto(nombre),
                    ),
                )
            } else {
                // A null troceo table tells Exportaciones.aExcel to write only the diameter-class
                // sheet.
                null
            }
            val ruta = destinoDelLibro(a, ".xlsx") { padre -> padre.resolve("$nombre.xlsx") }
            val r = Exportaciones.aExcel(tabclases, ruta, tabtrozas, nombre, nombreEstudio)
            Valor.registro(
                "ruta" to Valor.Texto(r.ruta.absolutePath),
                "hojas" to Valor.Texto(r.hojas.joinToString(", ")),
                "filas" to Valor.de(r.filas),
                "mensaje" to Valor.Texto(r.aviso),
            )
        },
    )
}

/** Ejecuta una orden interna y devuelve su tabla. */
private fun ejecutarTabla(orden: String, argumentos: Map<String, Valor>): Valor.Tabla {
    // Accepts any successful result but casts it with as?, so a command that returns a record or
    // text ends in an ErrorDeOrden instead of a ClassCastException.
    return ejecutarValor(orden, argumentos) as? Valor.Tabla
        ?: throw ErrorDeOrden("$orden no devolvio una tabla.")
}

/** Ejecuta una orden interna y devuelve el valor de su resultado. */
private fun ejecutarValor(orden: String, argumentos: Map<String, Valor>): Valor =
    when (val r = Ejecutor.ejecutar(orden, LinkedHashMap(argumentos))) {
        is Resultado.Bien -> r.valor
        is Resultado.Fallo -> throw ErrorDeOrden(r.mensaje)
    }

/** La lista de productos con ese nombre, o un error que dice cuales hay. */
private fun listaPorNombre(nombre: String): ListaDeProductos {
    ListasDeProductos.buscar(nombre)?.let { return it }
    val disponibles = ListasDeProductos.lista.joinToString(", ") { ListasDeProductos.nombreDe(it) }
    val hay = if (disponibles.isBlank()) "ninguna todavia" else disponibles
    throw ErrorDeOrden("No hay ninguna lista de productos llamada \"$nombre\". Hay: $hay.")
}

/**
 * Shared optional lista parameter; the trailing false makes it optional, and listaAbierta applies
 * the fallback to the current list.
 */
fun parametroLista() = Parametro(
    "lista", Parametro.Tipo.TEXTO,
    descripcion = "Lista de productos. Si se omite, la que este abierta.", false,
)

/** La lista sobre la que trabaja la orden: la nombrada, o la abierta; un error que lo explica si no hay. */
fun listaAbierta(a: Argumentos): ListaDeProductos {
    // An explicit lista always wins, even when another list is current. An unknown name fails at
    // once with no fallback to the current list.
    if (a.tiene("lista")) {
        val nombre = a.texto("lista")
        return ListasDeProductos.buscar(nombre)
            ?: throw ErrorDeOrden("No hay ninguna lista de productos llamada \"$nombre\".")
    }
    // Reached only when no lista argument was given; with no current list the message tells the
    // user both ways out.
    return ListasDeProductos.actual
        ?: throw ErrorDeOrden(
            "No hay ninguna lista de productos abierta. Crea una con productos.crear(nombre=\"...\") " +
                "o indica cual con lista=."
        )
}

/** La ficha de una lista: nombre, moneda, cuantos productos tiene y su nota. */
fun fichaDeLista(l: ListaDeProductos): Valor = Valor.registro(
    "lista" to Valor.Texto(ListasDeProductos.nombreDe(l)),
    "moneda" to Valor.Texto(l.moneda.ifBlank { "sin declarar" }),
    "productos" to Valor.de(l.productos.size),
    "nota" to Valor.Texto(l.nota),
)

/** Una curva de ahusamiento de muestra, con coeficientes fijos. */
private fun curvaDeMuestra(): Ahusamiento = Ahusamiento(
    a0 = -3.0257, a1 = 1.4586, a2 = -1.4464, b1 = 39.1081, b2 = 0.7431,
    junturaY = 0.1125, edadAnios = 0.0, materialCodigo = 0, formaCodigo = 0,
)

/** Falla con un mensaje claro si la lista no tiene productos que optimizar. */
private fun exigirProductos(l: ListaDeProductos) {
    // Checked before optimising, so an empty list yields this explanation rather than whatever the
    // optimiser would report for zero products.
    if (l.productos.isEmpty()) {
        throw ErrorDeOrden(
            "La lista \"${ListasDeProductos.nombreDe(l)}\" no tiene " +
                "productos. Sin lista de precios no hay nada que optimizar: anade productos con " +
                "productos.guardar(...)."
        )
    }
}

/** Troza el arbol de DAP y altura dados con la curva y la lista que el argumento nombra. */
private fun trocear(a: Argumentos, dap: Double, altura: Double): TroceoDelArbol {
    // Resolves study, curve and list from the arguments on every call. Callers that already
    // resolved them do not pass them in, so this lookup runs twice per command.
    val estudio = ContextoAhusamiento.estudio(a)
    val curva = ContextoAhusamiento.curva(estudio)
    val lista = listaAbierta(a)
    exigirProductos(lista)
    // runCatching catches every Throwable from optimizar and rethrows it as an ErrorDeOrden, using
    // a generic text when the exception has no message.
    return runCatching {
        OptimizacionDeTrozas.optimizar(
            curva, dap, altura, lista.productos,
            estudio.datos.alturaToconM,
        )
    }.getOrElse { throw ErrorDeOrden(it.message ?: "No se pudo trocear.") }
}

/**
 * La altura que se le presume a cada diametro.
 *
 * Da la recta entera o ninguna. Sin recta, el ajuste lineal se hace sobre los arboles
 * que si tienen altura en el estudio.
 */
private fun relacionAltura(a: Argumentos, estudio: EstudioAhusamiento):
        (Double) -> Double {
    // The user's line is used as given, with no floor, unlike the fitted one below.
    val aDada = a.numeroOpcional("altura_a")
    val bDada = a.numeroOpcional("altura_b")
    if (aDada != null && bDada != null) {
        return { dap -> aDada + bDada * dap }
    }
    // Exactly one of the two coefficients is an error; falling back to the study with only half a
    // line would silently drop the value the user gave.
    if (aDada != null || bDada != null) {
        throw ErrorDeOrden("altura_a y altura_b van juntas: con una sola no hay recta.")
    }
    // Only trees with a positive diameter and a total height above 1.3 m count as points, so trees
    // with no height recorded (zero) are left out.
    val puntos = estudio.arboles.filter { it.dapCm > 0 && it.alturaTotalM > 1.3 }
    // Fewer than three usable trees stops the fit. The message names the study and says how many
    // usable trees it has.
    if (puntos.size < 3) {
        throw ErrorDeOrden(
            "Para una tabla por clases hace falta saber que altura tiene cada diametro. El estudio " +
                "\"${InventariosAhusamiento.nombreDe(estudio)}\" tiene ${puntos.size} " +
                "arboles con altura, y hacen falta 3 para ajustar la relacion. Da la recta con " +
                "altura_a y altura_b, o anade arboles al estudio."
        )
    }
    // Regresion lineal a mano sobre los (DAP, altura) del estudio.
    val n = puntos.size
    // Ordinary least-squares sums over the (DAP, height) pairs: n, Σx, Σy, Σx² and Σxy.
    val sx = puntos.sumOf { it.dapCm }
    val sy = puntos.sumOf { it.alturaTotalM }
    val sxx = puntos.sumOf { it.dapCm * it.dapCm }
    val sxy = puntos.sumOf { it.dapCm * it.alturaTotalM }
    // den is n·Σx² − (Σx)², which is zero when every diameter is the same. For diameters 20, 30
    // and 40: Σx = 90 and Σx² = 2900, so den = 3·2900 − 8100 = 600.
    val den = n * sxx - sx * sx
    if (kotlin.math.abs(den) < 1e-9) {
        // Todos los arboles a un mismo diametro no permiten sacar pendiente. No se inventa una:
        // se pide la recta.
        throw ErrorDeOrden(
            "Todos los arboles del estudio tienen el mismo diametro, asi que no hay relacion " +
                "altura-diametro que ajustar. Da la recta con altura_a y altura_b."
        )
    }
    // Continuing the example with heights 15, 20 and 25: Σy = 60 and Σxy = 1900. Then b = (5700 −
    // 5400) / 600 = 0.5 and a = (60 − 45) / 3 = 5, so a 38 cm tree is given 24 m.
    val b = (n * sxy - sx * sy) / den
    val aRecta = (sy - b * sx) / n
    // The fitted height is floored at 1.4 m, so a negative intercept cannot give small diameters a
    // height at or below 1.3 m.
    return { dap -> (aRecta + b * dap).coerceAtLeast(1.4) }
}
