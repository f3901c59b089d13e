package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Los inventarios guardados, uno por fila, en el orden de la lista. */
private fun circularListar(a: Argumentos): Valor =
    // Header order must match the value order in each fila below. Radius and confidence are
    // rounded to two decimals for display only.
    tabla("nombre", "parcelas", "con_centro", "arboles", "especies", "estratos", "radio_m", "confianza") {
        // One row per saved inventory, in the order of InventariosCirculares.lista. With no
        // inventories the table gets no rows.
        for (inventory in InventariosCirculares.lista) {
            // Eight values for the eight header columns, in the same order. Plots and trees
            // are raw counts, while species and strata are counts of distinct entries.
            fila(
                Valor.Texto(InventariosCirculares.nombreDe(inventory)),
                Valor.de(inventory.plots.size),
                Valor.de(InventariosCirculares.conCentro(inventory)),
                Valor.de(inventory.trees.size),
                Valor.de(InventariosCirculares.especiesDe(inventory).size),
                Valor.de(InventariosCirculares.estratosDe(inventory).size),
                Valor.redondo(inventory.geometry.radiusM, 2),
                Valor.redondo(InventariosCirculares.confianzaDe(inventory), 2),
            )
        }
    }

/** Registra las órdenes del inventario circular. */
fun registrarOrdenesCirculares() {
    Catalogo.registrar(
        "circular.listar", "Los inventarios por parcelas circulares que hay guardados.",
        resultado = "Tabla de inventarios",
        ejemplo = "circular.listar()"
    ) { a -> circularListar(a) }

    // It is marked as modifying because it changes which inventory is current, even though no data
    // is written.
    Catalogo.registrar(
        "circular.abrir", "Abre un inventario circular y lo deja como el actual.",
        parametros = listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su número de posición")),
        resultado = "Ficha del inventario abierto",
        ejemplo = "circular.abrir(nombre=\"Latifoliado 3\")", modifica = true
    ) { a -> AbrirInventarioCircular(a) }

    Catalogo.registrar(
        "circular.ficha", "Todos los datos de cabecera de un inventario circular.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        resultado = "Registro con la cabecera completa",
        ejemplo = "circular.ficha()"
    ) { a -> FichaInventarioCircular(a) }

    // The defaults declared here (11.28, "diversidad", 10.0, 0.0, 0.95) must stay in step with the
    // fallbacks used in `circularCrear`.
    Catalogo.registrar(
        "circular.crear", "Crea un inventario por parcelas circulares y lo deja abierto.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio de la parcela circular, en metros. Todas las parcelas miden igual.",
                false, Valor.Numero(11.28)),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" para volumen y área basal, o \"diversidad\" para índices e IVI",
                false, Valor.Texto("diversidad")),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de cada clase diamétrica, en centímetros", false, Valor.Numero(10.0)),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Donde empieza la primera clase diamétrica, en centímetros", false, Valor.Numero(0.0)),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1. Por defecto 0,95.", false, Valor.Numero(0.95))
        ),
        resultado = "Ficha del inventario creado",
        ejemplo = "circular.crear(nombre=\"Latifoliado 3\", radio_m=11.28)", modifica = true
    ) { a -> CrearInventarioCircular(a) }

    Catalogo.registrar(
        "circular.editar", "Cambia la cabecera de un inventario circular. Solo lo que se pasa.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", false),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio de la parcela, en metros", false),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" o \"diversidad\"", false),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de clase diamétrica en cm", false),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Inicio de la primera clase en cm", false),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1", false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio", false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien levanto el inventario", false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", false),
            Parametro("datum", Parametro.Tipo.TEXTO, "Sistema de referencia de las coordenadas", false),
            Parametro("observaciones", Parametro.Tipo.TEXTO, "Notas del trabajo", false)
        ),
        resultado = "Ficha del inventario ya cambiado",
        ejemplo = "circular.editar(tecnico=\"J. Ramos\", fecha=\"2026-09-04\")", modifica = true
    ) { a -> FichaInventarioCircular.FichaInventarioCircular(a) }

    Catalogo.registrar(
        "circular.borrar", "Borra un inventario circular con todas sus parcelas y árboles.",
        parametros = listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su número de posición")),
        resultado = "Cuántas parcelas y árboles se borraron",
        ejemplo = "circular.borrar(nombre=\"Inventario de prueba\")", modifica = true
    ) { a -> BorradoInventarioCircular(a) }

    Catalogo.registrar(
        "circular.area_estrato", "Fija la superficie de un estrato, en hectáreas. Es su peso al ponderar.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Nombre del estrato, tal como está en las parcelas"),
            Parametro("hectareas", Parametro.Tipo.NUMERO, "Superficie del estrato en el rodal")
        ),
        resultado = "Las superficies de todos los estratos después del cambio",
        ejemplo = "circular.area_estrato(estrato=\"Ribera\", hectareas=40)", modifica = true
    ) { a -> EstratoInventarioCircular(a) }

    Catalogo.registrar(
        "circular.parcelas", "Las parcelas de un inventario circular, con su centro y lo que lleva cada una.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        resultado = "Tabla de parcelas",
        ejemplo = "circular.parcelas()"
    ) { a -> TablaParcelasCirculares(a) }

    Catalogo.registrar(
        "circular.parcela_crear", "Añade una parcela al inventario circular abierto.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("numero", Parametro.Tipo.ENTERO, "Número de la parcela. No se puede repetir."),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Estrato al que pertenece. Vacío si el rodal es homogéneo.", false, Valor.Texto("")),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la parcela", false)
        ),
        resultado = "Registro de la parcela creada",
        ejemplo = "circular.parcela_crear(numero=1, estrato=\"Ribera\")", modifica = true
    ) { a -> RegistrarOrdenCircular(a) }

    Catalogo.registrar(
        "circular.centro",
        "Pone el centro de una parcela circular, en geográfica o en UTM.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
            Parametro("latitud", Parametro.Tipo.NUMERO, "Latitud en grados decimales, WGS84", false),
            Parametro("longitud", Parametro.Tipo.NUMERO, "Longitud en grados decimales, WGS84", false),
            Parametro("este", Parametro.Tipo.NUMERO, "Coordenada Este UTM, en metros", false),
            Parametro("norte", Parametro.Tipo.NUMERO, "Coordenada Norte UTM, en metros", false),
            Parametro("zona", Parametro.Tipo.ENTERO, "Zona UTM, de 1 a 60", false),
            Parametro("hemisferio", Parametro.Tipo.TEXTO, "\"N\" o \"S\". Por defecto N.", false, Valor.Texto("N"))
        ),
        resultado = "El centro guardado, en las dos representaciones",
        ejemplo = "circular.centro(parcela=1, este=512340, norte=1611200, zona=16)", modifica = true
    ) { a -> RegistrarCentroCircular(a) }

    Catalogo.registrar(
        "circular.parcela_borrar", "Borra una parcela del inventario circular, con sus árboles.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela()
        ),
        resultado = "Cuántos árboles se fueron con ella",
        ejemplo = "circular.parcela_borrar(parcela=3)", modifica = true
    ) { a -> RegistrarBorradoCircular(a) }

    Catalogo.registrar(
        "circular.arboles", "Los árboles anotados, de una parcela o de todo el inventario.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("parcela", Parametro.Tipo.ENTERO, "Número de parcela. Si se omite, salen los de todas.", false)
        ),
        resultado = "Tabla de árboles",
        ejemplo = "circular.arboles(parcela=1)"
    ) { a -> RegistrarTablaCircular(a) }

    // Passing one species code applies it to every diameter, as `circularArbolesCargar` allows.
    Catalogo.registrar(
        "circular.arboles_cargar", "Carga árboles en una parcela por columnas: especie, dap, altura, edad.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
            Parametro("especie", Parametro.Tipo.LISTA, "Códigos de especie. Si se pasa uno solo, vale para todos los árboles."),
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetros a 1,30 m en centímetros"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros. Se puede omitir, o dejar huecos donde no se midió.", false),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años. Opcional.", false),
            Parametro("reemplazar", Parametro.Tipo.LOGICO, "true borra los árboles que ya tenía la parcela; false los conserva y añade.", false, Valor.Booleano(true))
        ),
        resultado = "Cuántos árboles quedaron en la parcela",
        ejemplo = "circular.arboles_cargar(parcela=1, especie=\"SWIEMA\", dap=[14.2, 18.0], altura=[11, 14])", modifica = true
    ) { a -> RegistroArbolesCirculares(a) }

    Catalogo.registrar(
        "circular.arboles_borrar", "Vacía de árboles una parcela, sin borrar la parcela.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela()
        ),
        resultado = "Cuántos árboles se borraron",
        ejemplo = "circular.arboles_borrar(parcela=3)", modifica = true
    ) { a -> BorradoArbolesCirculares(a) }
}
