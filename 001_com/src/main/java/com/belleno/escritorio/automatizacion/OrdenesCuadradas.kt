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

    Catalogo.registrar(
        nombre = "cuadrada.ficha",
        descripcion = "Todos los datos de cabecera de un inventario cuadrado.",
        resultado = "Registro con la cabecera completa",
        ejemplo = "cuadrada.ficha()",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
    ) { a -> FichaInventarioCuadrado(a) }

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
    ) { a -> borrarParcelaCuadrada(a) }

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
        // The seven headers must stay in the same order as the seven values passed to each row
        // below.
        tabla("nombre", "parcelas", "arboles", "especies", "estratos", "parcela_m2", "confianza") {
            for (inv in InventariosCuadrados.lista) {
                // Area and confidence are rounded to two decimals for display only. The other
                // columns are list sizes, so an inventory with no plots shows zeros rather than
                // failing.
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
        // Rows are sorted by number, so the table order does not depend on the order plots were
        // registered.
        for (parcela in inventario.plots.sortedBy { it.number }) {
            val arboles = InventariosCuadrados.arbolesDe(inventario, parcela)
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
    // Zero and negative numbers are rejected.
    if (numero <= 0) throw ErrorDeOrden("numero: tiene que ser un entero mayor que cero.")
    // Numbers must be unique across the whole inventory. The check runs before anything is built,
    // so a repeated number is rejected and the inventory stays unchanged.
    if (inventario.plots.any { it.number == numero }) {
        throw ErrorDeOrden(
            "Ya hay una parcela con el numero $numero en \"${InventariosCuadrados.nombreDe(inventario)}\".",
        )
    }
    // Optional texts are trimmed, so surrounding spaces never reach the record.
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
        // The count is taken before the update, because once the plot and its trees are filtered
        // out there would be nothing left to count.
        val cuantos = InventariosCuadrados.arbolesDe(inv, p).size
        InventariosCuadrados.actualizar(inv) {
            // The plot and its trees go in one copy, so no tree is left pointing at a plot that no
            // longer exists. Both filters compare the internal id, not the number the user typed.
            it.copy(
                plots = it.plots.filter { q -> q.id != p.id },
                trees = it.trees.filter { a -> a.plotId != p.id },
            )
        }
        // The reply names the plot by its user-facing number, since its id is gone from the
        // inventory by now.
        Valor.registro("parcela" to Valor.de(p.number), "arboles_borrados" to Valor.de(cuantos))
    }
