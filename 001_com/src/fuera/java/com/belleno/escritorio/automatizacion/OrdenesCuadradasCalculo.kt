/*
 * Registers eleven commands in Catalogo, each named with the prefix "cuadrada.". Every
 * registration pairs a name, description, parameter list, return description and usage example
 * with a lambda that passes its arguments unchanged to a handler named after the command. Nothing
 * is computed here; all work happens in those handlers. Most commands declare the inventory and
 * confidence parameters built by ContextoCuadradas. The two file exports add an optional
 * destination and set requiereSistema, and the readiness check declares only the inventory.
 */
package com.belleno.escritorio.automatizacion

/**
 * Calcular, explorar y publicar el documento de las parcelas cuadradas.
 */
internal fun registrarOrdenesCuadradasCalculo() {

    // The inventory-then-confidence pair declared here is repeated in the next eight
    // registrations, the PDF one with an extra parameter, so a change to the shared parameters has
    // to be made in each of them.
    Catalogo.registrar(
        nombre = "cuadrada.calcular",
        descripcion = "Calcula el inventario cuadrado y devuelve el resumen.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Registro con las cifras del inventario",
        ejemplo = "cuadrada.calcular()"
    ) { args -> calcularCuadrada(args) }

    // Unlike calcular, which returns a single record, this command returns a table with one row
    // per magnitude.
    Catalogo.registrar(
        nombre = "cuadrada.precision",
        descripcion = "La variación entre parcelas: media, desviación, error y su intervalo.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Tabla con una fila por magnitud",
        ejemplo = "cuadrada.precision()"
    ) { args -> precisionCuadrada(args) }

    // The empty result when there are no strata comes from estratosCuadrada; this registration
    // only states it in its description.
    Catalogo.registrar(
        nombre = "cuadrada.estratos",
        descripcion = "La estadística de cada estrato por separado. Vacía si no hay estratos.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Tabla con una fila por estrato",
        ejemplo = "cuadrada.estratos()"
    ) { args -> estratosCuadrada(args) }

    // Likewise, ponderadoCuadrada is what produces the empty table when no stratum has an area;
    // the registration only declares it.
    Catalogo.registrar(
        nombre = "cuadrada.ponderado",
        descripcion = "La estimación ponderada del rodal. Vacía si no hay estratos con superficie.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Tabla con una fila por magnitud",
        ejemplo = "cuadrada.ponderado()"
    ) { args -> ponderadoCuadrada(args) }

    // Returns one row per species.
    Catalogo.registrar(
        nombre = "cuadrada.especies",
        descripcion = "Composición por especie con abundancia, frecuencia, dominancia e IVI.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Tabla con una fila por especie",
        ejemplo = "cuadrada.especies()"
    ) { args -> especiesCuadrada(args) }

    // Returns a single record of indices rather than a table.
    Catalogo.registrar(
        nombre = "cuadrada.diversidad",
        descripcion = "Riqueza, Shannon, las cuatro formas de Simpson y Pielou.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Registro con los índices",
        ejemplo = "cuadrada.diversidad()"
    ) { args -> diversidadCuadrada(args) }

    // Returns one row per diameter class.
    Catalogo.registrar(
        nombre = "cuadrada.clases",
        descripcion = "Distribución por clase diamétrica, con las clases del inventario.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Tabla con una fila por clase",
        ejemplo = "cuadrada.clases()"
    ) { args -> clasesCuadrada(args) }

    // Exposes the per-plot values that feed the between-plot statistics.
    Catalogo.registrar(
        nombre = "cuadrada.resultado_parcelas",
        descripcion = "El resultado de cada parcela: lo que entra en la estadística entre parcelas.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza()
        ),
        devuelve = "Tabla con una fila por parcela",
        ejemplo = "cuadrada.resultado_parcelas()"
    ) { args -> resultadoParcelasCuadrada(args) }

    // The fourth Parametro argument is false, matching the description that destino may be
    // omitted. The example is a raw string, so its inner quotes need no escaping.
    Catalogo.registrar(
        nombre = "cuadrada.pdf",
        descripcion = "El informe completo del inventario cuadrado, en PDF con formato APA.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .pdf. Si se omite, junto a los datos con el nombre del inventario.", false)
        ),
        devuelve = "Registro con la ruta y el tamaño del documento",
        requiereSistema = true,
        ejemplo = """cuadrada.pdf(destino="C:/informes/rodal7.pdf")"""
    ) { args -> pdfCuadrada(args) }

    // Unlike the PDF export, this command declares no confidence parameter, only the inventory and
    // the optional destination.
    Catalogo.registrar(
        nombre = "cuadrada.excel",
        descripcion = "Todas las tablas del inventario cuadrado en un libro de Excel, una hoja cada una.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.", false)
        ),
        devuelve = "Registro con la ruta, las hojas y las filas escritas",
        requiereSistema = true,
        ejemplo = """cuadrada.excel(destino="C:/informes/rodal7.xlsx")"""
    ) { args -> excelCuadrada(args) }

    // Declares only the inventory and does not set requiereSistema, unlike the two exports. An
    // empty list means nothing is missing.
    Catalogo.registrar(
        nombre = "cuadrada.revisar",
        descripcion = "Que le falta al inventario para poder calcularse. Lista vacía si está listo.",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
        devuelve = "Lista de frases con lo que falta",
        ejemplo = "cuadrada.revisar()"
    ) { args -> revisarCuadrada(args) }
}
