/*
 * Registers five carbon commands in Catalogo that turn the trees of a forest inventory into
 * biomass, carbon and CO2 equivalent figures using CarbonoEngine. Four of them share one path:
 * muestraDe picks the inventory, parametrosDe builds the engine parameters from the arguments, and
 * resultadoDe runs the engine once for that command. carbono.excel does not call the engine
 * itself. It re-runs three of those commands through Ejecutor with the caller's arguments and
 * writes each result as one sheet of a workbook.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.modulos.carbono.CarbonoDelInventario
import com.talbetec.data.CarbonoEngine
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Las órdenes que calculan biomasa y carbono del inventario con el motor
 * CarbonoEngine.
 */
fun registrarOrdenesDeCarbono() {

    Catalogo.registrar(
        "carbono.resumen",
        "Biomasa, carbono y CO2 equivalente del inventario abierto.",
        listOf(parametroOrigen()) + parametrosDeCalculo(),
        "Registro con las cifras y el nivel metodologico alcanzado",
        false,
        "carbono.resumen(modulo=\"censo\")",
    ) { a ->
        val (muestra, r) = resultadoDe(a)
        // These key names become the "campo" column of the Resumen sheet in carbono.excel, because
        // comoFichaDeDosColumnas turns this record into rows, so renaming a key also changes the
        // spreadsheet.
        Valor.registro(
            "inventario"           to Valor.Texto(muestra.fuente),
            "arboles_con_volumen"  to Valor.de(r.arbolesConVolumen),
            "arboles_sin_volumen"  to Valor.de(r.arbolesSinVolumen),
            "volumen_m3"           to Valor.redondo(r.volumenM3, 4),
            "biomasa_aerea_t"      to Valor.redondo(r.biomasaAereaT, 4),
            "biomasa_subterranea_t" to Valor.redondo(r.biomasaSubterraneaT, 4),
            "biomasa_total_t"      to Valor.redondo(r.biomasaTotalT, 4),
            "carbono_t"            to Valor.redondo(r.carbonoT, 4),
            "co2e_t"               to Valor.redondo(r.co2eT, 4),
            "co2e_ha_t"            to Valor.redondo(r.co2ePorHa, 4),
            "superficie_ha"        to Valor.redondo(r.superficieHa, 4),
            "nivel"                to Valor.Texto(r.nivel()),
        )
    }

    Catalogo.registrar(
        "carbono.por_especie",
        "Cuanto carbono aporta cada especie, de la que mas a la que menos.",
        listOf(parametroOrigen()) + parametrosDeCalculo(),
        "Tabla con una fila por especie",
        false,
        "carbono.por_especie(modulo=\"cuadrada\")",
    ) { a ->
        val r = resultadoDe(a).second
        tabla(
            "especie", "arboles", "volumen_m3", "densidad_t_m3",
            "densidad_propia", "biomasa_aerea_t", "carbono_t", "co2e_t",
        ) {
            // Rows follow r.porEspecie exactly as the engine returns it; nothing is sorted or
            // filtered in this loop.
            for (e in r.porEspecie) {
                fila(
                    Valor.Texto(e.especie),
                    Valor.de(e.arboles),
                    Valor.redondo(e.volumenM3, 4),
                    Valor.redondo(e.densidadAplicada, 3),
                    Valor.de(e.densidadEsDeLaEspecie),
                    Valor.redondo(e.biomasaAereaT, 4),
                    Valor.redondo(e.carbonoT, 4),
                    Valor.redondo(e.co2eT, 4),
                )
            }
        }
    }

    Catalogo.registrar(
        "carbono.supuestos",
        "Con que densidad, factor y fraccion se calculo el carbono.",
        listOf(parametroOrigen()) + parametrosDeCalculo(),
        "Tabla de supuesto, valor y unidad",
        false,
        "carbono.supuestos()",
    ) { a ->
        val r = resultadoDe(a).second
        val p = r.parametros
        // The values listed are the parameters the engine actually received, so an argument the
        // caller omitted shows up here as its default.
        tabla("supuesto", "valor", "unidad") {
            fila(Valor.Texto("densidad_conifera"),     Valor.redondo(p.densidadConifera, 4),     Valor.Texto("t/m3"))
            fila(Valor.Texto("densidad_latifoliada"),  Valor.redondo(p.densidadLatifoliada, 4),  Valor.Texto("t/m3"))
            fila(Valor.Texto("expansion"),             Valor.redondo(p.factorDeExpansion, 4),    Valor.Texto("del fuste al arbol aereo"))
            fila(Valor.Texto("fraccion_carbono"),      Valor.redondo(p.fraccionDeCarbono, 4),    Valor.Texto("t C por t seca"))
            // When no root-to-shoot ratio was given, the value is null and the unit column
            // explains that below-ground biomass was not estimated.
            fila(
                Valor.Texto("raiz_vastago"),
                Valor.redondo(p.razonRaizVastago, 4),
                Valor.Texto(if (p.razonRaizVastago == null) "no se estima la biomasa subterranea"
                            else "t raiz por t aerea"),
            )
            // This is a fixed conversion rather than a parameter: 44/12 rounded to six decimals
            // gives 3.666667.
            fila(Valor.Texto("carbono_a_co2"),         Valor.redondo(44.0 / 12.0, 6),            Valor.Texto("44/12"))
            // This row has no number; the methodological level goes in the unit column and the
            // value is Valor.Nulo.
            fila(Valor.Texto("nivel"),                 Valor.Nulo,                               Valor.Texto(r.nivel()))
        }
    }

    Catalogo.registrar(
        "carbono.avisos",
        "Lo que hay que revisar antes de usar las cifras de carbono.",
        listOf(parametroOrigen()) + parametrosDeCalculo(),
        "Tabla de gravedad, aviso y detalle",
        false,
        "carbono.avisos(modulo=\"censo\")",
    ) { a ->
        val r = resultadoDe(a).second
        tabla("clave", "gravedad", "aviso", "detalle") {
            // Warnings are derived from the same result that the other commands show. The severity
            // is written as the enum constant's name in lower case.
            for (aviso in CarbonoEngine.avisosDe(r)) {
                fila(
                    Valor.Texto(aviso.clave),
                    Valor.Texto(aviso.gravedad.name.lowercase()),
                    Valor.Texto(aviso.titulo),
                    Valor.Texto(aviso.detalle),
                )
            }
        }
    }

    Catalogo.registrar(
        "carbono.excel",
        "Las tablas de biomasa y carbono en un libro de Excel, una hoja cada una.",
        listOf(parametroOrigen(), parametroFuente()) + parametrosDeCalculo() + listOf(
            Parametro(
                "destino", Parametro.Tipo.TEXTO,
                "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.",
            ),
        ),
        "Registro con la ruta, las hojas y las filas escritas",
        true,
        "carbono.excel(modulo=\"censo\", destino=\"C:/informes/carbono.xlsx\")",
    ) { a ->
        val muestra = muestraDe(a)
        // A blank destino counts as omitted. The default path is "<nombreDeArchivo>.xlsx" inside
        // Anfitrion.carpetaDeDatos, so muestraDe runs first, which also fails early when no
        // inventory is available.
        val destinoTexto = a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
            ?: File(Anfitrion.carpetaDeDatos, "${muestra.nombreDeArchivo}.xlsx").absolutePath
        val destino = File(destinoTexto)

        // Los argumentos dados se pasan tal cual a cada orden que genera una hoja.
        val comunes = linkedMapOf<String, Valor>()
        a.textoOpcional("modulo")?.takeIf { it.isNotBlank() }?.let { comunes["modulo"] = Valor.Texto(it) }
        a.textoOpcional("fuente")?.takeIf { it.isNotBlank() }?.let { comunes["fuente"] = Valor.Texto(it) }
        for (n in listOf("densidad_conifera", "densidad_latifoliada", "expansion",
                         "fraccion_carbono", "raiz_vastago")) {
            a.numeroOpcional(n)?.let { comunes[n] = Valor.Numero(it) }
        }

        // Each sub-command gets its own copy of comunes, and each one runs the engine again, once
        // per sheet. The Resumen record is not a table, so it is reshaped into two columns. Any
        // Fallo stops the export with that message.
        val hojas = listOf(
            "carbono.resumen"     to "Resumen",
            "carbono.por_especie" to "Por especie",
            "carbono.supuestos"   to "Supuestos",
        ).map { (orden, titulo) ->
            when (val r = Ejecutor.ejecutar(orden, LinkedHashMap(comunes))) {
                is Resultado.Bien -> comoHoja(titulo, (r.valor as? Valor.Tabla)
                    ?: comoFichaDeDosColumnas(r.valor), orden)
                is Resultado.Fallo -> throw ErrorDeOrden(r.mensaje)
            }
        }

        // The workbook is written only after all three sheets were built, so a failing sub-command
        // leaves no partial file.
        LibroXlsx.escribir(destino, hojas)
        // The byte count is read from the file just written, so it reflects what is on disk.
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas"   to Valor.de(hojas.size),
            "filas"   to Valor.de(hojas.sumOf { it.filas.size }),
            "bytes"   to Valor.de(destino.length()),
        )
    }
}

/**
 * Pasa un registro a una tabla de dos columnas, campo y valor, para que tenga
 * también su hoja.
 */
fun comoFichaDeDosColumnas(valor: Valor): Valor.Tabla {
    // Any value other than a record is rejected with ErrorDeOrden, which in carbono.excel aborts
    // the whole export.
    val registro = valor as? Valor.Registro
        ?: throw ErrorDeOrden("Se esperaba un registro y llego otra cosa.")
    // Each entry becomes one row of key text and its value unchanged, for example "co2e_t"
    // followed by its rounded number.
    return Valor.Tabla(
        columnas = listOf("campo", "valor"),
        filas = registro.v.map { (clave, v) -> listOf(Valor.Texto(clave), v) },
    )
}

// ════════════════════════════════════════════════════════════════════════════
//  Piezas compartidas
// ════════════════════════════════════════════════════════════════════════════

private fun parametroOrigen(): Parametro = Parametro(
    nombre = "modulo",
    tipo = Parametro.Tipo.TEXTO,
    descripcion = "De donde salen los arboles: cuadrada, circular, censo o ahusamiento.",
    obligatorio = false,
    porDefecto = Valor.Texto("censo"),
)

/**
 * Only carbono.excel declares this parameter. It is forwarded to the sub-commands through the
 * shared argument map.
 */
private fun parametroFuente(): Parametro = Parametro(
    nombre = "fuente",
    tipo = Parametro.Tipo.TEXTO,
    descripcion = "Clave del inventario concreto: modulo:id. Si se omite, el abierto de ese modulo.",
)

/**
 * The defaults declared here are written again as literals in parametrosDe, so a change to one
 * must be repeated in the other. raiz_vastago has no default, so leaving it out yields null.
 */
private fun parametrosDeCalculo(): List<Parametro> = listOf(
    Parametro(
        "densidad_conifera", Parametro.Tipo.NUMERO,
        descripcion = "Densidad de madera de las coniferas, en t/m3.",
        porDefecto = Valor.Numero(0.45),
    ),
    Parametro(
        "densidad_latifoliada", Parametro.Tipo.NUMERO,
        descripcion = "Densidad de madera de las latifoliadas, en t/m3.",
        porDefecto = Valor.Numero(0.6),
    ),
    Parametro(
        "expansion", Parametro.Tipo.NUMERO,
        descripcion = "Factor de expansion de biomasa: del fuste al arbol aereo completo.",
        porDefecto = Valor.Numero(1.3),
    ),
    Parametro(
        "fraccion_carbono", Parametro.Tipo.NUMERO,
        descripcion = "Toneladas de carbono por tonelada de materia seca.",
        porDefecto = Valor.Numero(0.47),
    ),
    Parametro(
        "raiz_vastago", Parametro.Tipo.NUMERO,
        descripcion = "Razon raiz-vastago. Sin ella NO se estima la biomasa subterranea.",
    ),
)

/** Resuelve de dónde salen los árboles, con un mensaje que orienta al usuario. */
private fun muestraDe(a: Argumentos): CarbonoDelInventario.Muestra {
    // A non-blank fuente takes precedence and modulo is then ignored. The key is trimmed for the
    // lookup, but the error message quotes it as typed.
    val clave = a.textoOpcional("fuente")?.takeIf { it.isNotBlank() }
    if (clave != null) {
        return CarbonoDelInventario.muestra(clave.trim())
            ?: throw ErrorDeOrden(
                "No hay ningun inventario con la clave \"$clave\". " +
                "Puede que se haya borrado; vuelve a elegirlo en la lista."
            )
    }
    // The module is matched by prefix after trimming and lowering case, so "Censo " and
    // "cuadradas" both resolve; the default is "censo".
    val modulo = (a.textoOpcional("modulo", "censo") ?: "").trim().lowercase()
    val muestra = when {
        modulo.startsWith("cuadrada")     -> CarbonoDelInventario.deCuadradas()
        modulo.startsWith("circular")     -> CarbonoDelInventario.deCirculares()
        modulo.startsWith("censo")        -> CarbonoDelInventario.deCenso()
        modulo.startsWith("ahusamiento")  -> CarbonoDelInventario.deAhusamiento()
        else -> throw ErrorDeOrden(
            "modulo: se esperaba cuadrada, circular, censo o ahusamiento, " +
            "y llego \"$modulo\"."
        )
    }
    // A null sample means the module was recognised but has no inventory open.
    return muestra ?: throw ErrorDeOrden(
        "No hay ningun inventario de $modulo abierto. " +
        "Abrelo primero con $modulo.abrir(...)."
    )
}

/**
 * The !! relies on numeroOpcional returning its default when the argument is absent. The ratio has
 * no default and stays nullable.
 */
private fun parametrosDe(a: Argumentos): CarbonoEngine.Parametros {
    return CarbonoEngine.Parametros(
        densidadConifera = a.numeroOpcional("densidad_conifera", 0.45)!!,
        densidadLatifoliada = a.numeroOpcional("densidad_latifoliada", 0.6)!!,
        factorDeExpansion = a.numeroOpcional("expansion", 1.3)!!,
        fraccionDeCarbono = a.numeroOpcional("fraccion_carbono", 0.47)!!,
        razonRaizVastago = a.numeroOpcional("raiz_vastago"),
    )
}

/** Todo lo que calcula CarbonoEngine, calculado una sola vez por orden. */
private fun resultadoDe(
    a: Argumentos,
): Pair<CarbonoDelInventario.Muestra, CarbonoEngine.Resultado> {
    // The surface area is passed alongside the trees, and the inventory is returned with the
    // result so carbono.resumen can report its fuente.
    val muestra = muestraDe(a)
    return muestra to CarbonoEngine.de(
        muestra.arboles,
        parametrosDe(a),
        muestra.superficieHa,
    )
}
