/*
 * Registers the circular-inventory commands in Catalogo, one registrar call each, all named with
 * the "circular." prefix. Each call gives a description, a parameter list, the shape of the
 * result, an example invocation, and a trailing lambda that passes its argument to a handler
 * function. Every command except excel and revisar takes both the inventory and the confidence
 * parameter.
 */
package com.belleno.escritorio.automatizacion

/**
 * Makes eleven registrar calls. Beyond name, text and handler, they differ only in their parameter
 * lists and in whether lectura is set.
 */
fun registrarOrdenesCircularesCalculo() {
    Catalogo.registrar(
        "circular.calcular",
        "Calcula el inventario circular y devuelve el resumen.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Registro con las cifras del inventario",
        ejemplo = """circular.calcular()""",
    ) { calcularResumen(it) }
    Catalogo.registrar(
        "circular.precision",
        "La variación entre parcelas: media, desviación, error y su intervalo.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Tabla con una fila por magnitud",
        ejemplo = """circular.precision()""",
    ) { calcularPrecision(it) }
    Catalogo.registrar(
        "circular.estratos",
        "La estadística de cada estrato por separado. Vacía si no hay estratos.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Tabla con una fila por estrato",
        ejemplo = """circular.estratos()""",
    ) { calcularEstratos(it) }
    // By their descriptions, estratos returns an empty table when there are no strata, and
    // ponderado does so when no stratum has an area. Callers should expect zero rows rather than
    // an error in those cases.
    Catalogo.registrar(
        "circular.ponderado",
        "La estimación ponderada del rodal. Vacía si no hay estratos con superficie.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Tabla con una fila por magnitud",
        ejemplo = """circular.ponderado()""",
    ) { calcularPonderado(it) }
    Catalogo.registrar(
        "circular.especies",
        "Composición por especie con abundancia, frecuencia, dominancia e IVI.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Tabla con una fila por especie",
        ejemplo = """circular.especies()""",
    ) { calcularEspecies(it) }
    Catalogo.registrar(
        "circular.diversidad",
        "Riqueza, Shannon, las cuatro formas de Simpson y Pielou.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Registro con los índices",
        ejemplo = """circular.diversidad()""",
    ) { calcularDiversidad(it) }
    Catalogo.registrar(
        "circular.clases",
        "Distribución por clase diamétrica, con las clases del inventario.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Tabla con una fila por clase",
        ejemplo = """circular.clases()""",
    ) { calcularClases(it) }
    Catalogo.registrar(
        "circular.resultado_parcelas",
        "El resultado de cada parcela: lo que entra en la estadística entre parcelas.",
        listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        "Tabla con una fila por parcela",
        ejemplo = """circular.resultado_parcelas()""",
    ) { calcularResultadoParcelas(it) }
    // Of the eleven, only the PDF and Excel exports set lectura = true. Their destino parameter is
    // TEXTO with a trailing false, and its text says that leaving it out writes the file beside
    // the data, named after the inventory.
    Catalogo.registrar(
        "circular.pdf",
        "El informe completo del inventario circular, en PDF con formato APA.",
        listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroConfianza(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .pdf. Si se omite, junto a los datos con el nombre del inventario.", false),
        ),
        "Registro con la ruta y el tamaño del documento",
        lectura = true,
        ejemplo = """circular.pdf(destino="C:/informes/latifoliado3.pdf")""",
    ) { generarPdf(it) }
    // Unlike the PDF export, this command declares no confidence parameter, so none is offered to
    // generarExcel.
    Catalogo.registrar(
        "circular.excel",
        "Todas las tablas del inventario circular en un libro de Excel, una hoja cada una.",
        listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.", false),
        ),
        "Registro con la ruta, las hojas y las filas escritas",
        lectura = true,
        ejemplo = """circular.excel(destino="C:/informes/latifoliado3.xlsx")""",
    ) { generarExcel(it) }
    // Declares only the inventory parameter. The result is a list of sentences naming what is
    // missing, and an empty list means the inventory can be computed.
    Catalogo.registrar(
        "circular.revisar",
        "Que le falta al inventario para poder calcularse. Lista vacía si está listo.",
        listOf(ContextoCirculares.parametroInventario()),
        "Lista de frases con lo que falta",
        ejemplo = """circular.revisar()""",
    ) { revisarInventario(it) }
}
