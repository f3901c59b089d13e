/*
 * Registers the square-plot inventory commands in Catalogo and supplies private handlers for them.
 * Each registration gives a name, description, result label, example and typed parameters, and
 * binds a handler that receives the parsed Argumentos and returns a Valor. Most handlers first
 * resolve the target inventory through ContextoCuadradas, and plot-level commands also resolve the
 * plot inside it. Changes go through InventariosCuadrados.actualizar, which applies a
 * copy-transform lambda to the inventory record and returns the updated record. In the handlers
 * written here, every check throws ErrorDeOrden before actualizar runs, so a rejected command
 * leaves the stored inventory as it was; tablaDeCeldas turns loose cell values into a Valor.Tabla.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * Inventarios por parcelas cuadradas: la cabecera, el estrato y el cuaderno.
 */
internal fun registrarOrdenesCuadradas() {

    // ── Inventarios ─────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.listar",
        descripcion = "Los inventarios por parcelas cuadradas que hay guardados.",
        resultado = "Tabla de inventarios",
        ejemplo = "cuadrada.listar()",
    ) { a -> listarCuadradas(a) }

    // Flagged muta even though it edits no inventory data: opening changes which inventory is the
    // current one. The single nombre parameter accepts either a name or a position number, as its
    // description says.
    Catalogo.registrar(
        nombre = "cuadrada.abrir",
        descripcion = "Abre un inventario cuadrado y lo deja como el actual.",
        resultado = "Ficha del inventario abierto",
        muta = true,
        ejemplo = "cuadrada.abrir(nombre=\"Rodal 7\")",
        parametros = listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                "Nombre del inventario, o su número de posición",
            ),
        ),
    ) { a -> AbrirInventarioCuadrado(a) }

    // Read-only, so there is no muta flag. Like the other per-inventory commands, it takes the
    // shared inventory parameter from ContextoCuadradas instead of declaring its own.
    Catalogo.registrar(
        nombre = "cuadrada.ficha",
        descripcion = "Todos los datos de cabecera de un inventario cuadrado.",
        resultado = "Registro con la cabecera completa",
        ejemplo = "cuadrada.ficha()",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
    ) { a -> FichaInventarioCuadrado(a) }

    // Every parameter except nombre has a por_defecto. With the default 20 m side, every plot is
    // 400 m². Class width 10 cm and origin 0 cm make the first diameter class start at 0 cm, and
    // the next one at 10 cm. Confianza must lie between 0 and 1.
    Catalogo.registrar(
        nombre = "cuadrada.crear",
        descripcion = "Crea un inventario por parcelas cuadradas y lo deja abierto.",
        resultado = "Ficha del inventario creado",
        muta = true,
        ejemplo = "cuadrada.crear(nombre=\"Rodal 7\", lado_m=20)",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro(
                "lado_m", Parametro.Tipo.NUMERO,
                "Lado de la parcela cuadrada, en metros. Todas las parcelas miden igual.",
                false,
                por_defecto = Valor.Numero(20.0),
            ),
            Parametro(
                "objetivo", Parametro.Tipo.TEXTO,
                "\"existencias\" para volumen y área basal, o \"diversidad\" para índices e IVI",
                false,
                por_defecto = Valor.Texto("existencias"),
            ),
            Parametro(
                "amplitud_clase_cm", Parametro.Tipo.NUMERO,
                "Ancho de cada clase diamétrica, en centímetros",
                false,
                por_defecto = Valor.Numero(10.0),
            ),
            Parametro(
                "origen_clase_cm", Parametro.Tipo.NUMERO,
                "Donde empieza la primera clase diamétrica, en centímetros",
                false,
                por_defecto = Valor.Numero(0.0),
            ),
            Parametro(
                "confianza", Parametro.Tipo.NUMERO,
                "Confianza del intervalo, entre 0 y 1. Por defecto 0,95.",
                false,
                por_defecto = Valor.Numero(0.95),
            ),
        ),
    ) { a -> CrearInventarioCuadrado(a) }

    // Every field after the inventory is optional and has no por_defecto. This lets an omitted
    // field be told apart from a passed one, so only the fields actually given are changed.
    Catalogo.registrar(
        nombre = "cuadrada.editar",
        descripcion = "Cambia la cabecera de un inventario cuadrado. Solo lo que se pasa.",
        resultado = "Ficha del inventario ya cambiado",
        muta = true,
        ejemplo = "cuadrada.editar(tecnico=\"M. Serrano\", fecha=\"2026-09-04\")",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", false),
            Parametro("lado_m", Parametro.Tipo.NUMERO, "Lado de la parcela, en metros", false),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" o \"diversidad\"", false),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de clase diamétrica en cm", false),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Inicio de la primera clase en cm", false),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1", false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio", false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien levanto el inventario", false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", false),
            Parametro("datum", Parametro.Tipo.TEXTO, "Sistema de referencia de las coordenadas", false),
            Parametro("observaciones", Parametro.Tipo.TEXTO, "Notas del trabajo", false),
        ),
    ) { a -> ActualizarInventarioCuadrado(a) }

    // Takes an explicit nombre instead of the shared inventory parameter. Deleting therefore never
    // falls back to whatever inventory happens to be open. Its plots and trees go with it.
    Catalogo.registrar(
        nombre = "cuadrada.borrar",
        descripcion = "Borra un inventario cuadrado con todas sus parcelas y árboles.",
        resultado = "Cuántas parcelas y árboles se borraron",
        muta = true,
        ejemplo = "cuadrada.borrar(nombre=\"Rodal de prueba\")",
        parametros = listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                "Nombre del inventario, o su número de posición",
            ),
        ),
    ) { a -> BorrarInventarioCuadrado(a) }

    // ── Estratos ────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.area_estrato",
        descripcion = "Fija la superficie de un estrato, en hectáreas. Es su peso al ponderar.",
        resultado = "Las superficies de todos los estratos después del cambio",
        muta = true,
        ejemplo = "cuadrada.area_estrato(estrato=\"Denso\", hectareas=40)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro(
                "estrato", Parametro.Tipo.TEXTO,
                "Nombre del estrato, tal como está en las parcelas",
            ),
            Parametro("hectareas", Parametro.Tipo.NUMERO, "Superficie del estrato en el rodal"),
        ),
    ) { a -> RegistrarSuperficieEstrato(a) }

    // ── Parcelas ────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.parcelas",
        descripcion = "Las parcelas de un inventario cuadrado, con lo que lleva cada una.",
        resultado = "Tabla de parcelas",
        ejemplo = "cuadrada.parcelas()",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
    ) { a -> tablaParcelas(a) }

    // The plot number must be unique within the inventory. Estrato defaults to empty text, which
    // marks a homogeneous stand with no strata.
    Catalogo.registrar(
        nombre = "cuadrada.parcela_crear",
        descripcion = "Añade una parcela al inventario cuadrado abierto.",
        resultado = "Registro de la parcela creada",
        muta = true,
        ejemplo = "cuadrada.parcela_crear(numero=1, estrato=\"Denso\")",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("numero", Parametro.Tipo.ENTERO, "Número de la parcela. No se puede repetir."),
            Parametro(
                "estrato", Parametro.Tipo.TEXTO,
                "Estrato al que pertenece. Vacío si el rodal es homogéneo.",
                false,
                por_defecto = Valor.Texto(""),
            ),
            Parametro("coordenada", Parametro.Tipo.TEXTO, "Coordenada de la parcela", false),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la parcela", false),
        ),
    ) { a -> registroParcela(a) }

    // The handler is written inline here. It removes the plot and its trees in a single update.
    Catalogo.registrar(
        nombre = "cuadrada.parcela_borrar",
        descripcion = "Borra una parcela del inventario cuadrado, con sus árboles.",
        resultado = "Cuántos árboles se fueron con ella",
        muta = true,
        ejemplo = "cuadrada.parcela_borrar(parcela=3)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
        ),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        // The plot is looked up inside the inventory already resolved on the previous line, so the
        // plot number is only matched within that inventory.
        val parcela = ContextoCuadradas.parcela(inv, a)
        // The tree count is taken from the inventory before the update. After the filter below
        // removes those trees, it would read zero.
        val conArboles = InventariosCuadrados.arbolesDe(inv, parcela).size

        // Both lists are filtered by the plot's id, not its number, in one copy. This ensures no
        // tree is left pointing at a plot that no longer exists.
        val actualizado = InventariosCuadrados.actualizar(inv) { it.copy(plots = it.plots.filter { q -> q.id != parcela.id }, trees = it.trees.filter { t -> t.plotId != parcela.id }) }
        // The remaining count comes from the record returned by actualizar. For example, an
        // inventory with 5 plots reports 4 after one is removed.
        Valor.registro(
            "parcela" to Valor.de(parcela.number),
            "arboles_que_se_fueron" to Valor.de(conArboles),
            "parcelas_que_quedan" to Valor.de(actualizado.plots.size),
        )
    }

    // ── Cuaderno ────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.arboles",
        descripcion = "Los árboles anotados, de una parcela o de todo el inventario.",
        resultado = "Tabla de árboles",
        ejemplo = "cuadrada.arboles(parcela=1)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro(
                "parcela", Parametro.Tipo.ENTERO,
                "Número de parcela. Si se omite, salen los de todas.",
                false,
            ),
        ),
    ) { a -> ListaParcelasOrden(a) }

    // The lists are matched by position: the i-th dap, altura and edad all belong to tree i. A
    // single especie is applied to every tree. Reemplazar defaults to true, so loading the same
    // plot twice replaces the first load instead of doubling it.
    Catalogo.registrar(
        nombre = "cuadrada.arboles_cargar",
        descripcion = "Carga árboles en una parcela por columnas: especie, dap, altura, edad.",
        resultado = "Cuántos árboles quedaron en la parcela",
        muta = true,
        ejemplo = "cuadrada.arboles_cargar(parcela=1, especie=\"PINUOO\", dap=[14.2, 18.0], altura=[11, 14])",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
            Parametro(
                "especie", Parametro.Tipo.LISTA,
                "Códigos de especie. Si se pasa uno solo, vale para todos los árboles.",
            ),
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetros a 1,30 m en centímetros"),
            Parametro(
                "altura", Parametro.Tipo.LISTA,
                "Alturas en metros. Se puede omitir, o dejar huecos donde no se midió.",
                false,
            ),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años. Opcional.", false),
            Parametro(
                "reemplazar", Parametro.Tipo.LOGICO,
                "true borra los árboles que ya tenía la parcela; false los conserva y añade.",
                false,
                por_defecto = Valor.Booleano(true),
            ),
        ),
    ) { a -> RegistroArbolesCuadradas(a) }

    // Only the trees are removed; the plot record and its number stay in the inventory.
    Catalogo.registrar(
        nombre = "cuadrada.arboles_borrar",
        descripcion = "Vacía de árboles una parcela, sin borrar la parcela.",
        resultado = "Cuántos árboles se borraron",
        muta = true,
        ejemplo = "cuadrada.arboles_borrar(parcela=3)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
        ),
    ) { a -> BorrarArbolesCuadradas(a) }
}

// Lo que solo traía la otra copia de estas órdenes.

/** Los inventarios cuadrados guardados, uno por fila. */
private val listarCuadradas: (Argumentos) -> Valor = {
        tabla("nombre", "parcelas", "arboles", "especies", "estratos", "parcela_m2", "confianza") {
            // One row per stored inventory, in the order InventariosCuadrados.lista holds them.
            for (inv in InventariosCuadrados.lista) {
                // The cells must follow the seven column names above in the same order. Plot area
                // and confianza are rounded to 2 decimals, so 0.95 shows as 0.95 and a 400 m² plot
                // as 400.0.
                fila(
                    Valor.Texto(InventariosCuadrados.nombreDe(inv)),
                    Valor.de(inv.plots.size),
                    Valor.de(inv.trees.size),
                    Valor.de(InventariosCuadrados.especiesDe(inv).size),
                    Valor.de(InventariosCuadrados.estratosDe(inv).size),
                    Valor.redondo(inv.geometry.areaM2, 2),
                    Valor.redondo(InventariosCuadrados.confianzaDe(inv), 2),
                )
            }
        }
    }

/** Las parcelas del inventario abierto, con sus arboles, especies y area basal. */
private val tablaParcelas: (Argumentos) -> Valor = { args ->
    val inventario = ContextoCuadradas.inventario(args)
    tabla(
        "numero", "estrato", "arboles", "especies", "area_basal_m2", "coordenada", "notas",
    ) {
        // Rows are ordered by plot number, not by the order the plots were added. A plot numbered
        // 2 and added after plot 5 still appears before it.
        for (parcela in inventario.plots.sortedBy { it.number }) {
            // The trees are gathered per plot. A plot without trees gives 0 trees, 0 species and a
            // basal area sum of 0.
            val arboles = InventariosCuadrados.arbolesDe(inventario, parcela)
            // Species are counted by distinct speciesKey, so three trees with the same key count
            // as one species. Basal area is the sum of areaBasalDe over each tree's dbhCm, rounded
            // to 4 decimals.
            fila(
                Valor.de(parcela.number),
                Valor.Texto(parcela.stratum),
                Valor.de(arboles.size),
                Valor.de(arboles.map { it.speciesKey }.distinct().size),
                Valor.redondo(arboles.sumOf { areaBasalDe(it.dbhCm) }, 4),
                Valor.Texto(parcela.coordinate),
                Valor.Texto(parcela.notes),
            )
        }
    }
}

/** Registra una parcela numerada en el inventario abierto. */
private val registroParcela: (Argumentos) -> Valor = { args ->
    val inventario = ContextoCuadradas.inventario(args)
    val numero = args.entero("numero")
    if (numero <= 0) throw ErrorDeOrden("numero: tiene que ser un entero mayor que cero.")
    if (inventario.plots.any { it.number == numero }) {
        // Duplicates are detected by plot number, not id, because the number is what users pass to
        // address a plot. Numbers of zero or below were already rejected just above.
        throw ErrorDeOrden(
            "Ya hay una parcela con el numero $numero en \"${InventariosCuadrados.nombreDe(inventario)}\".",
        )
    }
    val registro = SquarePlotRecord(
        number = numero,
        stratum = args.textoOpcional("estrato", "")!!.trim(),
        coordinate = args.textoOpcional("coordenada", "")!!.trim(),
        notes = args.textoOpcional("notas", "")!!.trim(),
    )
    InventariosCuadrados.actualizar(inventario) { it.copy(plots = it.plots + registro) }
    Valor.registro("numero" to Valor.de(registro.number), "estrato" to Valor.Texto(registro.stratum), "coordenada" to Valor.Texto(registro.coordinate))
}

/** Borra una parcela con sus arboles. */
private val borrarParcelaCuadrada: (Argumentos) -> Valor = { din ->
        val inv = ContextoCuadradas.inventario(din)
        val p = ContextoCuadradas.parcela(inv, din)
        val cuantos = InventariosCuadrados.arbolesDe(inv, p).size
        InventariosCuadrados.actualizar(inv) {
            // The plot and its trees are removed in one copy, both matched by the plot's id. The
            // tree count was taken before this update for the same reason as in the inline
            // handler.
            it.copy(
                plots = it.plots.filter { q -> q.id != p.id },
                trees = it.trees.filter { a -> a.plotId != p.id },
            )
        }
        Valor.registro("parcela" to Valor.de(p.number), "arboles_borrados" to Valor.de(cuantos))
    }

// Las otras formas de estas órdenes. Cada orden corre la que hace más.

/** Otra forma de cuadrada.listar; la orden corre [listarCuadradas], que hace más. */
private val cuadradaListar: (Argumentos) -> Valor = {
        tablaDeCeldas(InventariosCuadrados.lista.map { inv ->
            listOf<Any?>(
                InventariosCuadrados.nombreDe(inv),
                inv.geometry.sideM,
                inv.plots.size,
                inv.trees.size,
                InventariosCuadrados.estratosDe(inv).size,
            )
        }, listOf("nombre", "lado_m", "parcelas", "arboles", "estratos"))
    }

/** Otra forma de cuadrada.abrir; la orden corre [AbrirInventarioCuadrado], que hace más. */
private val cuadradaAbrir: (Argumentos) -> Valor = { a ->
        val inv = ContextoCuadradas.resolver(a.texto("nombre"))
        InventariosCuadrados.abrir(inv)
        fichaCuadrada(inv)
    }

/** Otra forma de cuadrada.ficha; la orden corre [FichaInventarioCuadrado], que hace más. */
private val cuadradaFicha: (Argumentos) -> Valor = { a -> fichaCuadrada(ContextoCuadradas.inventario(a)) }

/** Otra forma de cuadrada.crear; la orden corre [CrearInventarioCuadrado], que hace más. */
private val cuadradaCrear: (Argumentos) -> Valor = { a ->
        // objetivoDe refuses anything but the allowed values.
        val objetivo = objetivoDe(a.textoOpcional("objetivo", "existencias")!!)
        val creado = InventariosCuadrados.actualizar(
            InventariosCuadrados.nuevo(a.texto("nombre").trim(), a.numeroOpcional("lado_m", 20.0)!!, objetivo),
        ) {
            // Class width and origin are set in a second copy because nuevo only receives name,
            // side and objetivo. Confianza is then set on the returned record, and only after that
            // is the inventory opened. The defaults repeat the por_defecto values declared at
            // registration.
            it.copy(
                diameterClassWidthCm = a.numeroOpcional("amplitud_clase_cm", 10.0)!!,
                diameterClassOriginCm = a.numeroOpcional("origen_clase_cm", 0.0)!!,
            )
        }
        InventariosCuadrados.fijarConfianza(creado, a.numeroOpcional("confianza", 0.95)!!)
        InventariosCuadrados.abrir(creado)
        fichaCuadrada(creado)
    }

/** Otra forma de cuadrada.editar; la orden corre [ActualizarInventarioCuadrado], que hace más. */
private val cuadradaEditar: (Argumentos) -> Valor = { a ->
        val editado = InventariosCuadrados.actualizar(
            ContextoCuadradas.inventario(a),
            ActualizarCamposInventario(a),
        )
        fichaCuadrada(editado)
    }

/** Otra forma de cuadrada.borrar; la orden corre [BorrarInventarioCuadrado], que hace más. */
private val cuadradaBorrar: (Argumentos) -> Valor = { a ->
        val borrado = ContextoCuadradas.resolver(a.texto("nombre"))
        InventariosCuadrados.borrar(borrado)
        Valor.registro(
            "eliminado" to Valor.Booleano(true),
            "parcelas" to Valor.de(borrado.plots.size),
            "arboles" to Valor.de(borrado.trees.size),
        )
    }

/** Otra forma de cuadrada.area_estrato; la orden corre [RegistrarSuperficieEstrato], que hace más. */
private val cuadradaAreaEstrato: (Argumentos) -> Valor = { a ->
        val inv = ContextoCuadradas.inventario(a)
        val estrato = a.texto("estrato").trim()
        val ha = a.numero("hectareas")
        if (ha <= 0) {
            // Zero is rejected along with negative values. The area is the stratum's weight in the
            // weighted mean, so a zero would make the stratum drop out silently.
            throw ErrorDeOrden("hectáreas: la superficie de un estrato tiene que ser mayor que cero. Es el peso con el que entra en la media ponderada.")
        }

        val existentes = InventariosCuadrados.estratosDe(inv)
        if (estrato !in existentes) {
            // The hint lists the strata that actually appear in the plots, quoted, so the user can
            // see the valid spellings. When no plot has a stratum, it says so instead.
            val que = if (existentes.isEmpty()) {
                "Este inventario no tiene estratos escritos en sus parcelas."
            } else {
                "Los que hay son: ${existentes.joinToString(", ", transform = ComillasTexto)}"
            }
            // The trimmed name must match a stratum found in the plots exactly. An area cannot be
            // set for a stratum that has no plots yet.
            throw ErrorDeOrden("No hay ninguna parcela del estrato \"$estrato\". $que")
        }

        val actualizado = InventariosCuadrados.actualizar(inv) {
            // Adding a pair to the map replaces any earlier area for the same stratum. Setting
            // Denso to 40 and then to 35 leaves 35.
            it.copy(stratumAreasHa = it.stratumAreasHa + (estrato to ha))
        }
        Valor.Registro(
            actualizado.stratumAreasHa.mapValues { Valor.redondo(it.value, 4) },
        )
    }

/** Otra forma de cuadrada.parcelas; la orden corre [tablaParcelas], que hace más. */
private val cuadradaParcelas: (Argumentos) -> Valor = { a ->
        val inv = ContextoCuadradas.inventario(a)
        val porParcela = inv.trees.groupingBy { it.plotId }.eachCount()
        tablaDeCeldas(inv.plots.map { p ->
            listOf<Any?>(
                p.number,
                ComillasTexto(p.stratum),
                p.coordinate,
                porParcela[p.id] ?: 0,
                Valor.redondo(InventariosCuadrados.arbolesDe(inv, p).sumOf { areaBasalDe(it.dbhCm) } * inv.geometry.expansionFactorHa, 4),
            )
        }, listOf("numero", "estrato", "coordenada", "arboles", "g_m2_ha"))
    }

/** Otra forma de cuadrada.parcela_crear; la orden corre [registroParcela], que hace más. */
private val cuadradaParcelaCrear: (Argumentos) -> Valor = { a ->
        val inv = ContextoCuadradas.inventario(a)
        val numero = a.entero("numero")
        if (numero <= 0) {
            // Plot numbers start at 1. Zero and negative numbers are refused before the duplicate
            // check runs.
            throw ErrorDeOrden("número: tiene que ser un entero mayor que cero.")
        }
        if (inv.plots.any { it.number == numero }) {
            // Same duplicate rule as registroParcela, matched by number within this inventory
            // only.
            throw ErrorDeOrden("Ya hay una parcela con el número $numero en \"${InventariosCuadrados.nombreDe(inv)}\".")
        }

        val parcela = SquarePlotRecord(
            number = numero,
            stratum = a.textoOpcional("estrato", "")!!.trim(),
            coordinate = a.textoOpcional("coordenada", "")!!.trim(),
            notes = a.textoOpcional("notas", "")!!.trim(),
        )
        InventariosCuadrados.actualizar(inv) { it.copy(plots = it.plots + parcela) }
        Valor.registro(
            "numero" to Valor.de(parcela.number),
            "estrato" to Valor.Texto(parcela.stratum),
            "coordenada" to Valor.Texto(parcela.coordinate),
        )
    }

/** Otra forma de cuadrada.arboles; la orden corre [ListaParcelasOrden], que hace más. */
private val cuadradaArboles: (Argumentos) -> Valor = { a ->
        val inv = ContextoCuadradas.inventario(a)
        val id = (if (a.tiene("parcela")) ContextoCuadradas.parcela(inv, a) else null)?.id
        val arboles = if (id == null) inv.trees else inv.trees.filter { it.plotId == id }

        // Número y estrato de cada parcela, buscados por su id.
        val numeroDe = inv.plots.associate { it.id to it.number }
        val estratoDe = inv.plots.associate { it.id to it.stratum }

        tablaDeCeldas(arboles.mapIndexed { i, t ->
            listOf<Any?>(
                numeroDe[t.plotId] ?: Valor.Nulo,
                estratoDe[t.plotId]?.let { Valor.Texto(ComillasTexto(it).toString()) } ?: Valor.Nulo,
                i + 1,
                t.speciesCode,
                t.dbhCm,
                t.heightM ?: Valor.Nulo,
            )
        }, listOf("parcela", "estrato", "arbol", "especie", "dap_cm", "altura_m"))
    }

/** Otra forma de cuadrada.arboles_cargar; la orden corre [RegistroArbolesCuadradas], que hace más. */
private val cuadradaArbolesCargar: (Argumentos) -> Valor = { a ->
        val inv = ContextoCuadradas.inventario(a)
        val parcela = ContextoCuadradas.parcela(inv, a)

        val dap = a.lista("dap").map { numeroDeColumna(it, "dap") }
        if (dap.isEmpty()) {
            // The dap list sets how many trees are loaded, so an empty list is rejected before any
            // of the other columns are checked.
            throw ErrorDeOrden("dap: no llego ningún diámetro.")
        }
        val especies = a.lista("especie").map { textoDeColumna(it) }
        if (especies.size != 1 && especies.size != dap.size) {
            // Especie must have either one entry or exactly one per diameter. With 3 diameters, 1
            // or 3 species are accepted and 2 are refused.
            throw ErrorDeOrden("especie: llegaron ${especies.size} y ${dap.size} diámetros. Pasa una especie por árbol, o una sola para todos.")
        }
        val alturas = a.listaOpcional("altura").map(::numeroOpcionalDeColumna)
        if (alturas.isNotEmpty() && alturas.size != dap.size) {
            // An omitted altura gives an empty list and means no heights at all. Otherwise the
            // list must match dap in length, and blank entries become null through
            // numeroOpcionalDeColumna.
            throw ErrorDeOrden("altura: llegaron ${alturas.size} y ${dap.size} diámetros. Tienen que ir a la par; deja el hueco vacío donde no se midió.")
        }
        val edades = a.listaOpcional("edad").map(::numeroOpcionalDeColumna)
        if (edades.isNotEmpty() && edades.size != dap.size) {
            // Same rule as altura: either no ages at all, or one entry per diameter, with blanks
            // allowed.
            throw ErrorDeOrden("edad: llegaron ${edades.size} y ${dap.size} diámetros. Tienen que ir a la par.")
        }

        val nuevos = dap.mapIndexed { i, d ->
            if (d <= 0) {
                // All trees are built and validated inside this mapping before actualizar is
                // called. The first bad tree throws and aborts the whole load, so no partial set
                // is stored. Tree positions in messages are 1-based.
                throw ErrorDeOrden("dap: el árbol ${i + 1} tiene diámetro $d.")
            }
            // With a single species, index 0 is used for every tree; otherwise the tree's own
            // entry is used. The code is trimmed before it is checked.
            val codigo = (if (especies.size == 1) especies[0] else especies[i]).trim()
            // A code that is blank after trimming is refused, even when it was passed as a single
            // code shared by all trees.
            if (codigo.isBlank()) {
                // The message names the tree by its 1-based position in the columns.
                throw ErrorDeOrden("especie: el árbol ${i + 1} se quedó sin especie.")
            }
            // getOrNull yields null both when no heights were passed at all and when this tree's
            // entry was blank.
            val altura = alturas.getOrNull(i)
            // Null passes as "not measured". Any measured height must be above zero.
            if (altura != null && altura <= 0) {
                // Zero is refused instead of being stored, so that it cannot be read as a real
                // measured height.
                throw ErrorDeOrden("altura: el árbol ${i + 1} tiene altura $altura. Déjala vacía si no se midió; un cero se confundiría con una altura medida.")
            }
            // Ages follow the same null rules as heights.
            val edad = edades.getOrNull(i)
            // Unlike height, an age of zero is accepted; only negative ages are refused.
            if (edad != null && edad < 0) {
                // The message names the tree by its 1-based position in the columns.
                throw ErrorDeOrden("edad: el árbol ${i + 1} tiene edad negativa.")
            }
            // The scientific name is copied from CommercialSpeciesCatalog when the code is found
            // there. An unknown code still loads, with an empty name.
            SquareTreeRecord(
                plotId = parcela.id,
                speciesCode = codigo,
                speciesName = CommercialSpeciesCatalog.detailOf(codigo)?.scientificName ?: "",
                dbhCm = d,
                heightM = altura,
                ageYears = edad,
            )
        }

        val reemplazar = a.logico("reemplazar", true)
        val actualizado = InventariosCuadrados.actualizar(inv) { actual ->
            // Con reemplazar, los árboles que ya tenía la parcela se quitan antes de añadir.
            val quedan = if (reemplazar) actual.trees.filter { it.plotId != parcela.id } else actual.trees
            // The new trees are appended after the ones that remain. With reemplazar false, a plot
            // holding 4 trees that receives 2 reports 6 in arboles_en_la_parcela.
            actual.copy(trees = quedan + nuevos)
        }
        val enParcela = actualizado.trees.count { it.plotId == parcela.id }
        Valor.registro(
            "parcela" to Valor.de(parcela.number),
            "arboles_cargados" to Valor.de(nuevos.size),
            "arboles_en_la_parcela" to Valor.de(enParcela),
        )
    }

/** Otra forma de cuadrada.arboles_borrar; la orden corre [BorrarArbolesCuadradas], que hace más. */
private val cuadradaArbolesBorrar: (Argumentos) -> Valor = { a ->
        val inv = ContextoCuadradas.inventario(a)
        val parcela = ContextoCuadradas.parcela(inv, a)

        val conArboles = InventariosCuadrados.arbolesDe(inv, parcela).size
        InventariosCuadrados.actualizar(inv, BorradoArbolesParcela(parcela))
        Valor.registro(
            "parcela" to Valor.de(parcela.number),
            "arboles_borrados" to Valor.de(conArboles),
        )
    }

/**
 * Una tabla de filas con celdas sueltas: texto, números, lógicos o un [Valor] ya hecho. Una
 * celda nula queda vacía.
 */
private fun tablaDeCeldas(filas: List<List<Any?>>, columnas: List<String>): Valor.Tabla =
    Valor.Tabla(columnas, filas.map { fila ->
        fila.map { celda ->
            when (celda) {
                // Branch order matters. A ready-made Valor passes through unchanged. Int and Long
                // go through Valor.de before the general Number case, so whole numbers keep their
                // integer form, while Double and other numbers become Valor.Numero. Anything else
                // becomes text through toString.
                null -> Valor.Nulo
                is Valor -> celda
                is Int -> Valor.de(celda)
                is Long -> Valor.de(celda)
                is Number -> Valor.Numero(celda.toDouble())
                is Boolean -> Valor.Booleano(celda)
                else -> Valor.Texto(celda.toString())
            }
        }
    })
