/*
 * Registers the growth, mortality and yield commands in Catalogo, each with a name, a summary,
 * parameters, a return description and an example, plus either a named executor or an inline
 * lambda. Most commands take the optional estudio parameter, so they share estudioDe to resolve a
 * study from EstudiosDeCrecimiento: the one named, or otherwise the open one. The lambdas for
 * rendimiento and many executors then run the calculation through calculo. Both estudioDe and the
 * estudios listing load the stored studies lazily, and only when the in-memory list is empty.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.crecimiento.CalculoDeCrecimiento
import com.belleno.escritorio.proyecto.EstudioCrecimiento
import com.belleno.escritorio.proyecto.EstudiosDeCrecimiento

/**
 * Crecimiento, mortalidad y rendimiento desde el guion: crear estudios, traer las mediciones de
 * un archivo, y los cálculos —la matriz de Buongiorno y Michie, los índices de sitio con sus
 * modelos, y las tablas de rendimiento con su turno técnico— exportados a Excel o a PDF APA.
 */
fun registrarOrdenesDeCrecimiento() {

    // The lambda ignores its arguments and lists every loaded study. Because loading depends only
    // on an empty list, an empty store triggers cargar again on every call. Example: measurements
    // on plots P1, P1 and P2 give parcelas 2 and mediciones 3.
    Catalogo.registrar(
        nombre = "crecimiento.estudios",
        resumen = "Los estudios de crecimiento guardados, con sus parcelas y mediciones.",
        parametros = emptyList(),
        devuelve = "Tabla con una fila por estudio",
        ejemplo = "crecimiento.estudios()",
    ) { _ ->
        if (EstudiosDeCrecimiento.lista.isEmpty()) EstudiosDeCrecimiento.cargar()
        // minOfOrNull and maxOfOrNull give null for a study with no measurements, so the year
        // columns receive null rather than throwing.
        tabla("estudio", "parcelas", "mediciones", "primer_anio", "ultimo_anio", "abierto") {
            // The abierto column is true only for the study whose id matches the open study's id,
            // so at most the open study's rows show true.
            for (e in EstudiosDeCrecimiento.lista) fila(
                Valor.Texto(e.nombre),
                Valor.de(e.mediciones.map { m -> m.parcela }.distinct().size),
                Valor.de(e.mediciones.size),
                Valor.redondo(e.mediciones.minOfOrNull { m -> m.anio }, 2),
                Valor.redondo(e.mediciones.maxOfOrNull { m -> m.anio }, 2),
                Valor.de(EstudiosDeCrecimiento.actual?.id == e.id),
            )
        }
    }

    // Creation is handed to NuevoEstudioCrecimiento, which receives the required nombre parameter.
    Catalogo.registrar(
        nombre = "crecimiento.crear",
        resumen = "Crea un estudio de crecimiento vacío y lo deja abierto.",
        parametros = listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del estudio.")),
        devuelve = "Registro con el nombre que quedó",
        modifica = true,
        ejemplo = "crecimiento.crear(nombre=\"Parcelas permanentes Lepaterique\")",
        ejecutar = NuevoEstudioCrecimiento,
    )

    // superficie_m2 is optional and, per its description, applies only to plots whose surface the
    // file does not carry.
    Catalogo.registrar(
        nombre = "crecimiento.importar",
        resumen = "Añade al estudio las mediciones de un archivo: una fila por árbol y medición " +
            "(Excel, CSV, texto o DBF).",
        parametros = listOf(
            Parametro("archivo", Parametro.Tipo.TEXTO, "Ruta del archivo."),
            parametroEstudio(),
            Parametro(
                "superficie_m2", Parametro.Tipo.NUMERO,
                "Superficie de las parcelas que el archivo no trae, en m².",
                requerido = false,
            ),
        ),
        devuelve = "Registro con las mediciones añadidas y las filas que no entraron",
        modifica = true,
        ejemplo = "crecimiento.importar(archivo=\"C:/campo/remediciones.xlsx\", superficie_m2=1000)",
        ejecutar = OrdenRemedicion,
    )

    // The summary, interval, increment and matrix commands take only the optional study, so each
    // works on the open study when no name is given.
    Catalogo.registrar(
        nombre = "crecimiento.resumen",
        resumen = "Crecimiento, mortalidad e ingreso del estudio, por hectárea y año.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Registro con las tasas, los componentes de Beers y el incremento diamétrico medio",
        ejemplo = "crecimiento.resumen()",
        ejecutar = ResumenCrecimiento,
    )

    Catalogo.registrar(
        nombre = "crecimiento.intervalos",
        resumen = "Lo que pasó en cada parcela entre cada par de mediciones.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Tabla con una fila por parcela e intervalo",
        ejemplo = "crecimiento.intervalos()",
        ejecutar = TablaIntervalosCrecimiento,
    )

    Catalogo.registrar(
        nombre = "crecimiento.incremento",
        resumen = "El incremento diamétrico anual de los sobrevivientes, por clase diamétrica " +
            "y por especie.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Tabla con una fila por clase y por especie",
        ejemplo = "crecimiento.incremento()",
        ejecutar = TablaAgrupacionesCrecimiento,
    )

    Catalogo.registrar(
        nombre = "crecimiento.matriz",
        resumen = "La matriz de transición entre clases diamétricas (Buongiorno y Michie, 1980) " +
            "y su proyección.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Tabla con una fila por clase: base, permanencia, paso y mortalidad; " +
            "y las filas de la proyección",
        ejemplo = "crecimiento.matriz()",
        ejecutar = MatrizDeCrecimiento,
    )

    Catalogo.registrar(
        nombre = "crecimiento.sitio",
        resumen = "El índice de sitio de cada parcela y los modelos ajustados.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Tabla con una fila por parcela: edad, altura dominante, índice de sitio y clase",
        ejemplo = "crecimiento.sitio()",
        ejecutar = IndicesDeSitio,
    )

    Catalogo.registrar(
        nombre = "crecimiento.modelos_de_sitio",
        resumen = "Cada modelo de índice de sitio ajustado, con sus parámetros y su error.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Tabla con una fila por modelo",
        ejemplo = "crecimiento.modelos_de_sitio()",
        ejecutar = ModelosDeSitio,
    )

    Catalogo.registrar(
        nombre = "crecimiento.rendimiento",
        resumen = "Las tablas de rendimiento por clase de sitio: área basal, volumen, IMA e ICA " +
            "por edad, y el turno técnico.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Tabla con una fila por clase de sitio y edad",
        ejemplo = "crecimiento.rendimiento()",
    ) { a ->
        val c = calculo(a)
        // An empty set of tables is reported as an error instead of returning an empty table. The
        // message names the three inputs the yield system needs.
        if (c.tablas.isEmpty()) throw ErrorDeOrden(
            "El sistema de rendimiento necesita parcelas con edad, índice de sitio y volumen.",
        )
        tabla(
            "clase", "indice_de_sitio_m", "edad", "arboles_ha", "g_m2_ha", "dq_cm", "v_m3_ha",
            "ima", "ica", "turno",
        ) {
            // Emits one row per site class and simulated step. The turno column is true only where
            // the step's age equals sim.turno exactly. Example: steps at ages 5, 10 and 15 with
            // turno 10 mark only the middle row.
            for ((clase, sim) in c.tablas) for (p in sim.pasos) fila(
                Valor.Texto(clase.nombre), Valor.redondo(clase.centro, 2), Valor.redondo(p.edad, 1),
                Valor.redondo(p.arbolesHa, 1), Valor.redondo(p.areaBasalHa, 3), Valor.redondo(p.dqCm, 2),
                Valor.redondo(p.volumenHa, 2), Valor.redondo(p.imaHa, 3), Valor.redondo(p.icaHa, 3),
                Valor.de(p.edad == sim.turno),
            )
        }
    }

    Catalogo.registrar(
        nombre = "crecimiento.simulacion",
        resumen = "La evolución del rodal de sitio mediano con los raleos del estudio.",
        parametros = listOf(parametroEstudio()),
        devuelve = "Tabla con una fila por año",
        ejemplo = "crecimiento.simulacion()",
        ejecutar = TablaDeRaleos,
    )

    // destino is optional for both exports; the Excel and PDF executors receive the same study
    // parameter as the tables.
    Catalogo.registrar(
        nombre = "crecimiento.excel",
        resumen = "Las tablas de crecimiento y rendimiento en un libro de Excel, una hoja cada una.",
        parametros = listOf(
            parametroEstudio(),
            Parametro(
                "destino", Parametro.Tipo.TEXTO,
                "Ruta del .xlsx. Si se omite, junto a los datos.", requerido = false,
            ),
        ),
        devuelve = "Registro con la ruta, las hojas y las filas escritas",
        modifica = true,
        ejemplo = "crecimiento.excel(destino=\"C:/informes/crecimiento.xlsx\")",
        ejecutar = LibroDeCrecimiento,
    )

    Catalogo.registrar(
        nombre = "crecimiento.pdf",
        resumen = "El informe de crecimiento y rendimiento, en PDF con formato APA.",
        parametros = listOf(
            parametroEstudio(),
            Parametro(
                "destino", Parametro.Tipo.TEXTO,
                "Ruta del .pdf. Si se omite, junto a los datos.", requerido = false,
            ),
        ),
        devuelve = "Registro con la ruta y el tamaño del documento",
        modifica = true,
        ejemplo = "crecimiento.pdf(destino=\"C:/informes/crecimiento.pdf\")",
        ejecutar = ExportarPdfCrecimiento,
    )
}

/**
 * Builds a fresh optional estudio parameter for each command that uses it, so every command
 * describes the parameter the same way.
 */
private fun parametroEstudio() = Parametro(
    "estudio", Parametro.Tipo.TEXTO,
    "Nombre del estudio. Si se omite, el abierto.", requerido = false,
)

/** El estudio del cual se habla: el nombrado, o el abierto. Sin uno, el guion se explica. */
internal fun estudioDe(argumentos: Argumentos): EstudioCrecimiento {
    // The same lazy load as the listing command, so resolving a study works even if nothing has
    // been loaded yet.
    if (EstudiosDeCrecimiento.lista.isEmpty()) EstudiosDeCrecimiento.cargar()
    // Trimming makes a blank or whitespace-only name count as omitted. Example: "  " becomes empty
    // and falls back to the open study.
    val nombre = argumentos.textoOpcional("estudio")?.trim().orEmpty()
    // After finding the open or named study, the code swaps in the instance from lista with the
    // same id, so callers get the list's own object. A null at either step throws ErrorDeOrden.
    // Without a name, the message points to crecimiento.crear; with a name, it quotes the trimmed
    // name.
    return ((if (nombre.isEmpty()) EstudiosDeCrecimiento.actual else EstudiosDeCrecimiento.buscar(nombre))
        ?.let { e -> EstudiosDeCrecimiento.lista.firstOrNull { it.id == e.id } })
        ?: throw ErrorDeOrden(
            if (nombre.isEmpty())
                "No hay ningún estudio de crecimiento abierto. Créalo con crecimiento.crear."
            else "No hay ningún estudio de crecimiento llamado \"$nombre\".",
        )
}

/** Lo calculado con las mediciones del estudio. */
internal fun calculo(argumentos: Argumentos): CalculoDeCrecimiento.Calculo =
    CalculoDeCrecimiento.calcular(estudioDe(argumentos))
