/*
 * Registers two commands in Catalogo that work on a table read from a file: one lists its columns
 * with a sample of values, the other runs a chosen Laboratorio analysis on it. Both commands read
 * the table through tablaDe, which turns a missing file or a read failure into ErrorDeOrden. The
 * analysis command maps the analisis text to an enum value and builds a Laboratorio.Peticion from
 * the arguments. It then calls Laboratorio.calcular and returns only the first section's title,
 * indicators and first table as a Valor.Registro.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.modulos.estadistica.Laboratorio
import java.io.File

/** Las órdenes que leen y ajustan una tabla. */
fun registrarOrdenesDeEstadistica() {
    // Keys are the accepted names for the analisis argument. The lookup trims and lowercases the
    // input first, so "Mixto " matches "mixto". An unknown name fails with these keys listed in
    // map order.
    val analisis = mapOf(
        "regresion" to Laboratorio.Analisis.REGRESION,
        "ponderada" to Laboratorio.Analisis.PONDERADA,
        "mixto" to Laboratorio.Analisis.MIXTO,
        "weibull" to Laboratorio.Analisis.WEIBULL,
        "bitterlich" to Laboratorio.Analisis.BITTERLICH,
        "conglomerados" to Laboratorio.Analisis.CONGLOMERADOS,
        "dos_fases" to Laboratorio.Analisis.DOS_FASES,
        "dos_fases_regresion" to Laboratorio.Analisis.DOS_FASES_REGRESION,
        "razon" to Laboratorio.Analisis.RAZON,
        "regresion_media" to Laboratorio.Analisis.REGRESION_MEDIA,
        "sistematico" to Laboratorio.Analisis.SISTEMATICO,
    )

    // Shows the header names, which the y, x, varianza, grupo, diametro and volumen arguments of
    // estadistica.analizar refer to.
    Catalogo.registrar(
        nombre = "estadistica.columnas",
        descripcion = "Las columnas de una tabla, para elegir las del análisis.",
        parametros = listOf(
            Parametro("archivo", Parametro.Tipo.TEXTO, "Ruta de la tabla: Excel, CSV, texto o DBF."),
        ),
        devuelve = "Tabla con el nombre de cada columna y sus primeros valores",
        ejemplo = "estadistica.columnas(archivo=\"C:/datos/arboles.xlsx\")",
    ) { a ->
        val t = tablaDe(a)
        tabla("columna", "muestra") {
            // Gives one row per header. The sample joins the cells at that column index from the
            // first three rows, and a row shorter than the header adds an empty string; with no
            // rows the sample is empty.
            t.encabezados.forEachIndexed { i, e ->
                fila(Valor.Texto(e), Valor.Texto(t.filas.take(3).joinToString(", ") { f -> f.getOrNull(i) ?: "" }))
            }
        }
    }

    // The defaults declared here for amplitud, fab, fraccion and confianza are repeated in the
    // numeroOpcional calls below, so changing one means changing both.
    Catalogo.registrar(
        nombre = "estadistica.analizar",
        descripcion = "Regresión, modelo mixto, Weibull o un diseño de muestreo sobre una tabla de un archivo.",
        parametros = listOf(
            Parametro("archivo", Parametro.Tipo.TEXTO, "Ruta de la tabla."),
            Parametro("analisis", Parametro.Tipo.TEXTO, "regresion, ponderada, mixto, weibull, bitterlich, conglomerados, dos_fases, dos_fases_regresion, razon, regresion_media o sistematico."),
            Parametro("y", Parametro.Tipo.TEXTO, "La respuesta o el valor.", requerido = false),
            Parametro("x", Parametro.Tipo.LISTA, "Las variables explicativas, o la auxiliar.", requerido = false),
            Parametro("ln_y", Parametro.Tipo.LOGICO, "Logaritmo de la respuesta.", requerido = false, por_defecto = Valor.Booleano(false)),
            Parametro("ln_x", Parametro.Tipo.LOGICO, "Logaritmo de las variables.", requerido = false, por_defecto = Valor.Booleano(false)),
            Parametro("varianza", Parametro.Tipo.TEXTO, "En la ponderada, la variable de la que crece la varianza.", requerido = false),
            Parametro("grupo", Parametro.Tipo.TEXTO, "El grupo del mixto, el punto de Bitterlich, el conglomerado o el estrato.", requerido = false),
            Parametro("diametro", Parametro.Tipo.TEXTO, "La columna de los diámetros (Weibull y Bitterlich).", requerido = false),
            Parametro("volumen", Parametro.Tipo.TEXTO, "El volumen de cada árbol, en Bitterlich.", requerido = false),
            Parametro("amplitud", Parametro.Tipo.NUMERO, "Amplitud de clase de Weibull, en cm.", requerido = false, por_defecto = Valor.Numero(5.0)),
            Parametro("fab", Parametro.Tipo.NUMERO, "Factor de área basal de Bitterlich, en m²/ha.", requerido = false, por_defecto = Valor.Numero(4.0)),
            Parametro("media_auxiliar", Parametro.Tipo.NUMERO, "Media de la variable auxiliar en la población.", requerido = false),
            Parametro("fraccion", Parametro.Tipo.NUMERO, "Fracción muestreada n/N.", requerido = false, por_defecto = Valor.Numero(0.0)),
            Parametro("primera_fase", Parametro.Tipo.TEXTO, "Unidades de la primera fase por estrato: «A=60; B=40».", requerido = false),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo.", requerido = false, por_defecto = Valor.Numero(0.95)),
        ),
        devuelve = "Registro con los indicadores y la tabla principal del resultado",
        ejemplo = "estadistica.analizar(archivo=\"C:/datos/arboles.xlsx\", analisis=\"ponderada\", y=\"V\", x=[\"D2H\"], varianza=\"D2H\")",
    ) { a ->
        val t = tablaDe(a)
        val nombre = a.texto("analisis").trim().lowercase()
        val tipo = analisis[nombre] ?: throw ErrorDeOrden(
            "analisis: se esperaba uno de ${analisis.keys.joinToString(", ")}, y llegó \"$nombre\".",
        )
        // Una confianza de 95 se lee como 0,95.
        val confianza = a.numeroOpcional("confianza", 0.95)!!.let { c -> if (c > 1) c / 100 else c }

        // Absent text arguments become empty strings, while mediaAuxiliar is read without a
        // default and may stay null. Each item of x contributes its text, or its toString() when
        // it is not Valor.Texto.
        val peticion = Laboratorio.Peticion(
            analisis = tipo,
            y = a.textoOpcional("y") ?: "",
            x = a.listaOpcional("x").map { (it as? Valor.Texto)?.v ?: it.toString() },
            logY = a.logico("ln_y"),
            logX = a.logico("ln_x"),
            varianza = a.textoOpcional("varianza") ?: "",
            grupo = a.textoOpcional("grupo") ?: "",
            diametro = a.textoOpcional("diametro") ?: "",
            volumen = a.textoOpcional("volumen") ?: "",
            amplitud = a.numeroOpcional("amplitud", 5.0)!!,
            fab = a.numeroOpcional("fab", 4.0)!!,
            mediaAuxiliar = a.numeroOpcional("media_auxiliar"),
            fraccion = a.numeroOpcional("fraccion", 0.0)!!,
            primeraFase = (a.textoOpcional("primera_fase") ?: "").split(';').mapNotNull { trozo ->
                val p = trozo.split('=')
                // For "A=60; B=40", splitting on ';' gives "A=60" and " B=40", which become A→60
                // and B→40. A piece without exactly one '=', or with a count that is not an
                // integer, is dropped. An empty argument gives an empty map, and toMap keeps the
                // last count of a repeated stratum.
                if (p.size == 2) p[1].trim().toIntOrNull()?.let { p[0].trim() to it } else null
            }.toMap(),
            confianza = confianza,
        )

        // Un fallo del cálculo se devuelve como error de la orden, con su mensaje.
        val secciones = runCatching { Laboratorio.calcular(t, peticion) }
            .getOrElse { throw ErrorDeOrden(it.message ?: "") }

        // Only the first section and its first table are returned. Both must exist, because
        // first() throws on an empty list.
        val principal = secciones.first().tablas.first()
        buildMap {
            put("analisis", Valor.Texto(secciones.first().titulo))
            // buildMap keeps insertion order and put replaces values, so an indicator named
            // "analisis" overwrites the title, and one named "tabla" is overwritten by the table.
            for ((k, v) in secciones.first().indicadores) put(k, Valor.Texto(v))
            put(
                "tabla",
                Valor.Tabla(
                    principal.columnas,
                    principal.filas.map { fila ->
                        fila.map { v -> when (v) {
                            is Double -> Valor.redondo(v, 6)
                            is Int -> Valor.de(v)
                            // A null cell becomes Nulo. A value of any other type is parsed from
                            // its text, so the string "12.5" becomes Numero 12.5, while "A1" stays
                            // Texto.
                            null -> Valor.Nulo
                            else -> v.toString().toDoubleOrNull()?.let(Valor::Numero) ?: Valor.Texto(v.toString())
                        } }
                    },
                ),
            )
        }.let { Valor.Registro(it) }
    }
}

/**
 * Checks that the path names an existing regular file, so a missing path or a directory fails with
 * its absolute path. Any exception from Laboratorio.leer becomes ErrorDeOrden with its message, or
 * an empty message if it has none.
 */
private fun tablaDe(a: Argumentos): Laboratorio.Tabla {
    val f = File(a.texto("archivo"))
    if (!f.isFile) throw ErrorDeOrden("No existe el archivo ${f.absolutePath}.")
    return runCatching { Laboratorio.leer(f) }
        .getOrElse { throw ErrorDeOrden(it.message ?: "") }
}
