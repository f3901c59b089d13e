/*
 * Renders a census inventory result into a Resultados report as a fixed sequence of sections: a
 * header built from the inventory metadata, the headline figures, where the volume comes from,
 * then breakdowns by unit, by commercial class with DAP ranges, by species, and finally the
 * diameter-class table. pintar is the only entry point; each private step reads the same
 * InventariosCenso.Resultado and writes to the same Resultados, so the order of calls in pintar
 * sets the order of the sections. Almost every figure arrives precomputed in the result; this code
 * only formats it and derives percentages, counts, sums for totals rows and a few differences for
 * the notices.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Resultados

/**
 * Pinta un [InventariosCenso.Resultado] en el [Resultados] del trabajo.
 */
object InformeCenso {

    fun pintar(r: Resultados, resultado: InventariosCenso.Resultado) {
        val inv = resultado.inventario

        // The subtitle keeps only the non-blank metadata fields, in the order site, municipality,
        // date, technician, and joins them with " · ". For example, a site "A" and a date "B" give
        // "A · B". When all four are blank the joined string is empty and takeIf turns it into
        // null.
        r.seccion(
            titulo = "Resultado de ${EtiquetasCenso.nombre(inv)}",
            subtitulo = listOf(
                inv.metadata.sitio.takeIf { it.isNotBlank() },
                inv.metadata.municipio.takeIf { it.isNotBlank() },
                inv.metadata.fecha.takeIf { it.isNotBlank() },
                inv.metadata.tecnico.takeIf { it.isNotBlank() },
            ).filterNotNull().joinToString(" · ").takeIf { it.isNotBlank() },
        )

        // Each helper receives the same r and resultado and returns nothing, so reordering these
        // calls reorders the report sections.
        cifrasPrincipales(r, resultado)
        deDondeSaleElVolumen(r, resultado)
        porRodal(r, resultado)
        porClase(r, resultado)
        porEspecie(r, resultado)
        tablaDeRodal(r, resultado)

        // Called once, after every section has been written.
        r.alPrincipio()
    }

    /**
     * Writes three rows of indicators (counts and volumes, per-hectare values, DAP and height) and
     * adds a warning when no unit has an area. The two-argument format calls use the default
     * locale, so the decimal separator follows the machine's locale.
     */
    private fun cifrasPrincipales(r: Resultados, resultado: InventariosCenso.Resultado) {
        val t = resultado.totales

        r.indicadores(
            "Arboles medidos" to t.arboles.toString(),
            "Especies" to t.especies.toString(),
            "Volumen total" to "%.2f m3".format(t.volumenTotalM3),
            "Volumen neto" to "%.2f m3".format(t.volumenNetoM3),
        )

        // Per-hectare figures are nullable in the totals; each null is shown as text instead of a
        // number, so the row always has all four entries.
        val superficie = if (t.hayArea) "%.2f ha".format(t.areaHa) else "sin poner"
        val densidad = t.densidadHa?.let { "%.0f arb/ha".format(it) } ?: "sin superficie"
        // The per-hectare basal area is appended only when it is non-null. For example, 12.345 and
        // 3.1 give "12.345 m2  (3.10 m2/ha)", and with no area the result is just "12.345 m2".
        val basal = "%.3f m2".format(t.areaBasalM2) +
            (t.areaBasalHa?.let { "  (%.2f m2/ha)".format(it) } ?: "")
        val porHa = t.volumenHa?.let { "%.2f m3/ha".format(it) } ?: "sin superficie"
        r.indicadores(
            "Superficie" to superficie,
            "Densidad" to densidad,
            "Area basal" to basal,
            "Volumen por hectarea" to porHa,
        )

        r.indicadores(
            "DAP medio" to "%.1f cm".format(t.dapMedioCm),
            "DAP menor" to "%.1f cm".format(t.dapMinCm),
            "DAP mayor" to "%.1f cm".format(t.dapMaxCm),
            "Altura media" to "%.1f m".format(t.alturaMediaM),
        )

        // This shows only when hayArea is false, which is the same condition that produced "sin
        // poner" above.
        if (!t.hayArea) {
            r.aviso(
                texto = "Ninguna unidad tiene superficie, asi que no hay valores por hectarea. " +
                    "El volumen y el recuento totales son correctos: lo que falta es entre cuantas " +
                    "hectareas repartirlos. Se pone en Datos de la unidad, en cada uno.",
                nivel = Resultados.Nivel.AVISO,
            )
        }
    }

    /** La ecuacion aplicada, la procedencia de cada altura y lo que queda fuera del volumen. */
    private fun deDondeSaleElVolumen(r: Resultados, resultado: InventariosCenso.Resultado) {
        val inv = resultado.inventario
        val t = resultado.totales

        r.seccion(
            titulo = "De donde sale el volumen",
            subtitulo = "La ecuacion aplicada y la procedencia de cada altura.",
        )

        ecuaciones(r, resultado)

        // Each percentage is taken over t.arboles through porcentaje, so 40 trees out of 200 gives
        // 20.0. When arboles is 0 every row shows 0.0 instead of dividing by zero.
        r.tabla(
            cabecera = listOf("Procedencia de la altura", "Arboles", "% del total"),
            filas = listOf(
                listOf("Medida en campo", t.conAlturaMedida, porcentaje(t.conAlturaMedida, t.arboles)),
                listOf("Estimada con la curva", t.conAlturaDeCurva, porcentaje(t.conAlturaDeCurva, t.arboles)),
                listOf("Sin altura: fuera del volumen", t.sinAltura, porcentaje(t.sinAltura, t.arboles)),
            ),
            ajusteColumnas = mapOf(2 to 1),
        )

        // The map is keyed by rodal.id, and the per-unit table below looks each unit up in it.
        val curvas = InventariosCenso.curvasPorRodal(inv)
        r.nota(
            "Las alturas que no se midieron salen de la curva diametro-altura, y CADA UNIDAD usa la suya: " +
                "cada unidad de corta es otro sitio y otra relacion entre diametro y altura. " +
                "La forma de curva es ${InventariosCenso.nombreDeLaCurva(inv)}. En los arboles de CLASE II la " +
                "altura de la tabla es la aprovechable y no la total, asi que tambien esos usan la curva y lo " +
                "que queda por encima se descuenta del neto.",
        )

        // Solo hace falta desglosarlo cuando hay varias unidades: con una ya se sabe.
        if (inv.rodales.size >= 2 && curvas.isNotEmpty()) {
            // The table is built only when there are at least two units and at least one curve. A
            // unit with no entry in the map still gets a row, showing 0 heights and "sin curva".
            r.tabla(
                cabecera = listOf("Unidad", "Alturas medidas", "Curva que usa"),
                filas = inv.rodales.map { rodal ->
                    val c = curvas[rodal.id]
                    listOf(
                        EtiquetasCenso.nombre(rodal),
                        c?.alturasUsadas ?: 0,
                        c?.comoSeObtuvo ?: "sin curva",
                    )
                },
            )
        }

        // The count of trees that do enter the volume is t.arboles minus t.sinAltura. For example,
        // 200 trees with 5 lacking height give "los otros 195".
        if (t.sinAltura > 0) {
            r.aviso(
                texto = "${t.sinAltura} arbol(es) se quedaron FUERA del volumen porque no tienen altura medida " +
                    "y la curva no puede darles una. El volumen de arriba es el de los otros " +
                    "${t.arboles - t.sinAltura}: esta por debajo del real, y por eso se dice aqui en vez de " +
                    "presentarlo como si estuviera completo.",
                nivel = Resultados.Nivel.ERROR,
            )
        }

        // This is a separate count from sinAltura: these trees have a height, but their volume was
        // left out of the total.
        if (t.sinVolumen > 0) {
            r.aviso(
                texto = "${t.sinVolumen} arbol(es) tienen altura pero se quedaron fuera del volumen: la " +
                    "ecuacion devuelve un valor negativo en diametros tan finos, o sea que se esta aplicando " +
                    "fuera del rango para el que se ajusto. No es que les falte un dato.",
                nivel = Resultados.Nivel.ERROR,
            )
        }

        // The model clause is added only when resultado.curva is non-null. Otherwise let yields
        // null, and orEmpty turns it into an empty string, so the sentence ends straight after
        // "inventario".
        if (resultado.volumenCompleto && t.conAlturaDeCurva > 0) {
            val curva = resultado.curva
            val modelo = curva?.let {
                ", ajustada con %d alturas medidas y con un error de %.2f m".format(
                    it.cobertura.nAlturas, it.rmseEnsamble,
                )
            }.orEmpty()
            r.nota(
                "Las ${t.conAlturaDeCurva} alturas estimadas salen de la curva diametro-altura de este mismo " +
                    "inventario$modelo. El detalle esta en el boton Curva de altura.",
            )
        }

        // Cuánta parte del volumen depende de alturas estimadas.
        resultado.banda?.let { banda ->
            r.seccion(
                titulo = "Cuanto se apoya el volumen en alturas estimadas",
                subtitulo = "Se midio la unidad entera, asi que esto es lo unico que puede mover la cifra.",
            )
            // The figures shown here are taken as they are from the banda object; nothing is
            // recomputed in this code.
            r.indicadores(
                "Volumen de curva" to "%.1f %%".format(banda.volumenConAlturaEstimadaPct),
                "Error de la curva" to "%.2f m".format(banda.errorDeLaCurvaM),
                "Margen del volumen" to "+-%.2f %%".format(banda.errorRelativoPct),
                "Banda del 95 %" to "%.1f a %.1f m3".format(banda.inferiorM3, banda.superiorM3),
            )
            r.nota(
                "${banda.conAlturaEstimada} de ${banda.arboles} arboles llevan altura de curva, y de ellos sale " +
                    "el %.1f %% del volumen. ".format(banda.volumenConAlturaEstimadaPct) +
                    "El margen se obtiene rehaciendo el inventario ${banda.repeticiones} veces con curvas " +
                    "reajustadas a partir de remuestreos de las alturas medidas, y anadiendo a cada altura " +
                    "estimada la dispersion que le queda a un arbol de ese diametro. No es un intervalo " +
                    "estadistico de una muestra -aqui se conto todo- sino cuanto puede moverse el numero por " +
                    "depender de un modelo.",
            )
            // Whether the band counts as wide is decided by the bandaAmplia flag in the result.
            // The threshold quoted in the text is not checked here.
            if (banda.bandaAmplia) {
                r.aviso(
                    texto = "El margen pasa del 10 %: con estas alturas medidas, el volumen no sostiene " +
                        "dos cifras. Medir mas alturas -sobre todo en los diametros que no tienen ninguna- lo " +
                        "estrecha mas que cualquier cambio de ecuacion.",
                    nivel = Resultados.Nivel.AVISO,
                )
            }
        }

        // Nota sobre el defecto cuando hay uno general o arboles con el suyo anotado.
        val defectoPropio = resultado.calculados.count { it.arbol.defectoPct != null }
        // This counts the trees whose defectoPct is non-null, including any set to zero. The note
        // appears when there is a general default above zero or at least one tree with its own
        // value. In the text, the general percentage uses %.0f and the count uses %d.
        if (inv.defectoGeneralPct > 0 || defectoPropio > 0) {
            r.nota(
                (
                    "El volumen neto descuenta el defecto, y no de la misma forma en todas las clases. " +
                        "En clases I y II se descuenta el del propio arbol; en clase III se descuenta por " +
                        "CLASE DIAMETRICA -el promedio de sus arboles mas el general del inventario, %.0f %%-, que " +
                        "es el criterio del censo. %d arbol(es) llevan defecto anotado."
                    ).format(inv.defectoGeneralPct, defectoPropio),
            )
        }
    }

    /** La ecuacion aplicada: una fila por especie, o la sola de todo el inventario. */
    private fun ecuaciones(r: Resultados, resultado: InventariosCenso.Resultado) {
        val inv = resultado.inventario

        // In manual mode the function shows one formula and a note, then returns early. That skips
        // both the per-species table and the warning about fallback equations.
        if (!inv.ecuacionAutomatica) {
            // A mano: una para todo el inventario, y se dice asi.
            r.formula(
                "Ecuacion de volumen, una para todo el inventario",
                InventariosCenso.ecuacionVisible(inv),
                "Con D en centimetros y H en metros, aplicada a todos los arboles. " +
                    "Los coeficientes van escritos dentro para que cualquiera pueda rehacer un arbol con una calculadora.",
            )
            r.nota(
                "Una sola ecuacion para todo el inventario solo es correcta si la unidad es de una sola especie " +
                    "o de un solo grupo. Se cambia a automatico en Datos del inventario.",
            )
            return
        }

        // This writes one row per entry of resultado.ecuaciones. A blank scientific name is shown
        // as "-" so the cell is never empty.
        r.tabla(
            cabecera = listOf("Especie", "Nombre cientifico", "Arboles", "Como se resolvio", "Ecuacion aplicada"),
            filas = resultado.ecuaciones.map { e ->
                listOf(
                    e.codigo,
                    e.nombre.takeIf { it.isNotBlank() } ?: "-",
                    e.arboles,
                    e.comoSeResolvio,
                    e.formula,
                )
            },
            anchoMaxCeldaPx = 320,
        )
        r.nota(
            "Cada especie recibe su ecuacion. El programa la reconoce por su codigo y, si no esta en la tabla " +
                "oficial, la clasifica por su taxonomia: a las coniferas les aplica la ecuacion de pino y a las " +
                "latifoliadas la generica. Las formulas van con sus coeficientes dentro para que cualquiera pueda " +
                "rehacer un arbol con una calculadora.",
        )

        // Los desconocidos a la genérica: funcionan, pero conviene señalarlos.
        val dudosas = resultado.ecuaciones.filter { it.esRespaldoDudoso }
        // The unrecognised species codes are listed inline, separated by ", ". The warning is
        // raised at ERROR level only if at least one entry has esRespaldoDudoso set.
        if (dudosas.isNotEmpty()) {
            r.aviso(
                texto = "${dudosas.size} especie(s) no se reconocen -${dudosas.joinToString(", ") { it.codigo }}- " +
                    "y reciben la ecuacion de latifoliada como respaldo. Su volumen es una aproximacion, " +
                    "no el de esa especie: comprueba el codigo antes de firmar el expediente.",
                nivel = Resultados.Nivel.ERROR,
            )
        }
    }

    /**
     * Multiplying by 100.0 first makes the division floating-point, so 3 of 12 gives 25.0 rather
     * than a truncated integer. A zero or negative total returns 0.0.
     */
    private fun porcentaje(parte: Int, total: Int): Double =
        if (total <= 0) 0.0 else parte * 100.0 / total

    private fun porRodal(r: Resultados, resultado: InventariosCenso.Resultado) {
        val filas = resultado.porRodal
        // When there are no per-unit rows the whole section is omitted, heading included.
        if (filas.isEmpty()) return

        r.seccion(
            titulo = "Resultado por unidad",
            subtitulo = if (filas.size == 1) {
                "Una sola unidad: estas cifras son las mismas de arriba."
            } else {
                "Cada unidad de corta con lo suyo. Los totales del inventario son la suma de estas filas."
            },
        )

        // Each row is destructured into the unit and its own totals. A unit without area shows
        // "falta", and null densities or volumes per hectare show "-".
        r.tabla(
            cabecera = listOf(
                "Unidad", "Superficie (ha)", "Arboles", "Especies",
                "Area basal (m2)", "Volumen (m3)", "Volumen neto (m3)", "Arboles/ha", "m3/ha",
            ),
            filas = filas.map { (rodal, t) ->
                listOf(
                    EtiquetasCenso.nombre(rodal),
                    if (t.hayArea) t.areaHa else "falta",
                    t.arboles,
                    t.especies,
                    t.areaBasalM2,
                    t.volumenTotalM3,
                    t.volumenNetoM3,
                    t.densidadHa ?: "-",
                    t.volumenHa ?: "-",
                )
            },
            ajusteColumnas = mapOf(1 to 2, 4 to 3, 5 to 3, 6 to 3, 7 to 0, 8 to 2),
            totales = if (filas.size > 1) {
                // The totals row is taken from resultado.totales, not summed from the rows. This
                // is why its species count is the number of distinct species in the inventory and
                // not the sum of the column.
                listOf(
                    "Total",
                    resultado.totales.areaHa,
                    resultado.totales.arboles,
                    resultado.totales.especies,
                    resultado.totales.areaBasalM2,
                    resultado.totales.volumenTotalM3,
                    resultado.totales.volumenNetoM3,
                    resultado.totales.densidadHa ?: "-",
                    resultado.totales.volumenHa ?: "-",
                )
            } else {
                // With a single unit the row would repeat the headline figures, so no totals row
                // is passed.
                null
            },
            anchoMaxCeldaPx = 320,
        )

        // The note is only needed when there is a totals row whose species count differs from the
        // column sum.
        if (filas.size > 1) {
            r.nota(
                "La columna de especies no se suma: la misma especie puede estar en varias unidades, y " +
                    "sumarlas contaria de mas. El total de especies es cuantas distintas hay en todo el inventario.",
            )
        }
    }

    private fun porClase(r: Resultados, resultado: InventariosCenso.Resultado) {
        val inv = resultado.inventario
        r.seccion(
            titulo = "Reparto por clase comercial",
            subtitulo = "Clase 1, gran diametro (DAP >= 60 cm). " +
                "Clase 2, arbol con defectos, en cualquier diametro. " +
                "Clase 3, masa normal (10 a 59 cm). No es un rango ascendente: la clase 1 es la de los arboles mas gruesos.",
        )

        // The percentage of trees is taken over the inventory total, while the volume percentage
        // arrives precomputed in each class entry.
        r.tabla(
            cabecera = listOf("Clase", "Arboles", "% de arboles", "Volumen (m3)", "Volumen neto (m3)", "% del volumen"),
            filas = resultado.porClase.map { c ->
                listOf(
                    c.nombre,
                    c.arboles,
                    porcentaje(c.arboles, resultado.totales.arboles),
                    c.volumenTotalM3,
                    c.volumenNetoM3,
                    c.porcentajeVolumen,
                )
            },
            ajusteColumnas = mapOf(2 to 1, 3 to 3, 4 to 3, 5 to 2),
        )

        // A tree whose class is null had its class deduced from its diameter; every other tree
        // brought its class from the field file.
        val deducidas = resultado.calculados.count { it.arbol.clase == null }
        val anotadas = resultado.calculados.size - deducidas
        // Three cases are chosen by the two counts. With 0 deduced, every tree was annotated. With
        // 0 annotated, every tree was classified by diameter. Otherwise the text reports both
        // counts as mixed criteria, for example "la traian 30 y se dedujo la de 5".
        val deTables = if (deducidas == 0) {
            "Aqui la traian los $anotadas, asi que los limites de arriba no clasificaron a ninguno: " +
                "la tabla de rangos de DAP que sigue ensena el reparto por diametro, que no tiene " +
                "por que coincidir."
        } else if (anotadas == 0) {
            "Aqui no la traia ninguno: los $deducidas se clasificaron por su diametro."
        } else {
            "Aqui la traian $anotadas y se dedujo la de $deducidas: son dos criterios en el mismo inventario."
        }
        // This reads porClase[0], [1] and [2] as classes I, II and III. The list must therefore
        // hold at least three entries in that order, or the call throws IndexOutOfBoundsException.
        r.nota(
            "La clase que trae el archivo de campo manda; solo cuando no la trae se deduce del diametro. " +
                "$deTables " +
                "Y no es solo una etiqueta: a cada clase se le descuenta una cosa distinta. " +
                "Clase I, ${resultado.porClase[0].queSeLeDescuenta}. " +
                "Clase II, ${resultado.porClase[1].queSeLeDescuenta}. " +
                "Clase III, ${resultado.porClase[2].queSeLeDescuenta}.",
        )

        // The DAP-range breakdown is written as part of the class section, right after its note.
        porBandaDap(r, resultado)
    }

    /**
     * Los árboles repartidos por los rangos de DAP de la venta, sin mirar la clase.
     */
    private fun porBandaDap(r: Resultados, resultado: InventariosCenso.Resultado) {
        val bandas = resultado.porBandaDap
        // The section is skipped when every band has zero trees. This also covers an empty list,
        // because all returns true for no elements.
        if (bandas.all { it.arboles == 0 }) return

        val inv = resultado.inventario
        // The total is summed from the bands themselves, so the percentages below are shares of
        // the trees that fall in a band.
        val total = bandas.sumOf { it.arboles }
        // Bands with indice 1 and 3 are counted as the two narrow ranges, and the notice names
        // their edges using inv.r1Cm and inv.r4Cm.
        val enElLimite = bandas
            .filter { it.indice == 1 || it.indice == 3 }
            .sumOf { it.arboles }

        r.seccion(
            titulo = "Reparto por rangos de DAP",
            subtitulo = "Solo el diametro medido, sin mirar la clase. " +
                "Los bordes son los de la venta y NO son limites de clase; " +
                "los rangos estrechos de una decima aislan los arboles que caen justo sobre ellos.",
        )

        r.tabla(
            cabecera = listOf("Rango de DAP (cm)", "Arboles", "% de arboles", "Volumen (m3)", "Volumen neto (m3)"),
            filas = bandas.map { b ->
                listOf(b.etiqueta, b.arboles, porcentaje(b.arboles, total), b.volumenTotalM3, b.volumenNetoM3)
            },
            ajusteColumnas = mapOf(2 to 1, 3 to 3, 4 to 3),
        )

        // Both possible notices are collected here and emitted together as a single note, joined
        // by a space.
        val avisos = mutableListOf<String>()

        if (enElLimite > 0) {
            avisos += "$enElLimite de $total arboles caen " +
                "en los dos rangos estrechos, sobre los bordes de " +
                "${"%.1f".format(inv.r1Cm)} y ${"%.1f".format(inv.r4Cm)} cm. " +
                "Los diametros se anotan en centimetros enteros, asi que ahi se acumulan: " +
                "un centimetro de diferencia al medir les cambia de rango."
        }

        // A difference below 0.001 m3 in absolute value is ignored. For example, -0.0004 shows
        // nothing, while -0.012 is reported as "0.012".
        if (kotlin.math.abs(resultado.diferenciaBandasConElNeto) >= 0.001) {
            avisos += "La columna de neto no suma el neto del inventario: se separa " +
                "${"%.3f".format(kotlin.math.abs(resultado.diferenciaBandasConElNeto))} m3. " +
                "No es un descuadre: el descuento de clase III se promedia por clase diametrica " +
                "de 2 cm y esas clases cruzan los bordes de estos rangos. " +
                "La cifra que vale es el neto del inventario."
        }

        // When neither condition held, no note is written at all.
        if (avisos.isNotEmpty()) r.nota(avisos.joinToString(" "))
    }

    private fun porEspecie(r: Resultados, resultado: InventariosCenso.Resultado) {
        val filas = resultado.porEspecie
        // When there are no species rows the section is omitted entirely.
        if (filas.isEmpty()) return

        r.seccion("Reparto por especie", subtitulo = "Ordenado por volumen, que es como se lee un plan de corta.")

        // Unlike the per-unit table, these totals are summed from the rows shown here. The volume
        // share is fixed at 100.0 rather than summed, so rounding in the rows cannot make it
        // drift.
        r.tabla(
            cabecera = listOf(
                "Especie", "Nombre cientifico", "Arboles", "Area basal (m2)",
                "Volumen (m3)", "Volumen neto (m3)", "% del volumen",
            ),
            filas = filas.map { f ->
                listOf(
                    f.codigo,
                    f.nombre.takeIf { it.isNotBlank() } ?: "-",
                    f.arboles,
                    f.areaBasalM2,
                    f.volumenTotalM3,
                    f.volumenNetoM3,
                    f.porcentajeVolumen,
                )
            },
            ajusteColumnas = mapOf(3 to 3, 4 to 3, 5 to 3, 6 to 2),
            totales = listOf(
                "Total", "",
                filas.sumOf { it.arboles },
                filas.sumOf { it.areaBasalM2 },
                filas.sumOf { it.volumenTotalM3 },
                filas.sumOf { it.volumenNetoM3 },
                100.0,
            ),
            anchoMaxCeldaPx = 380,
        )
    }

    /**
     * La tabla por clase diametrica: lo que el censo entrega.
     */
    private fun tablaDeRodal(r: Resultados, resultado: InventariosCenso.Resultado) {
        // Renders the diameter-class table with a totals row, plus notes on class width, trees
        // left out, and where the class heights come from.
        val inv = resultado.inventario
        val tabla = resultado.tablaRodal

        r.seccion(
            titulo = "Tabla de la unidad",
            subtitulo = "Lo aprovechable repartido por clase diametrica. Es el producto que se entrega.",
        )

        // An empty table gets a warning and an early return. The return also matters because
        // tabla.first() further down would throw on an empty list.
        if (tabla.isEmpty()) {
            r.aviso(
                texto = "La tabla de la unidad salio vacia: ningun arbol llega al DAP minimo de " +
                    "${"%.0f".format(inv.dapMinimoCm)} cm, o ninguno tiene volumen todavia. " +
                    "El minimo se cambia en Datos del inventario.",
                nivel = Resultados.Nivel.AVISO,
            )
            return
        }

        // A class height of zero or less is shown as "-" instead of a number.
        r.tabla(
            cabecera = listOf(
                "Clase (cm)", "Limite superior (cm)", "Altura (m)",
                "Arboles", "Area basal (m2)", "Volumen (m3)", "Volumen neto (m3)",
            ),
            filas = tabla.map { c ->
                listOf(
                    c.claseInf, c.claseSup, if (c.altura > 0) c.altura else "-",
                    c.arboles, c.areaBasal, c.volTotal, c.volNeto,
                )
            },
            ajusteColumnas = mapOf(1 to 2, 2 to 1, 4 to 3, 5 to 3, 6 to 3),
            totales = listOf(
                "Total", "", "",
                tabla.sumOf { it.arboles }, tabla.sumOf { it.areaBasal },
                tabla.sumOf { it.volTotal }, tabla.sumOf { it.volNeto },
            ),
            anchoMaxCeldaPx = 420,
        )

        // Los arboles que quedan fuera de la tabla, y la anchura de las clases.
        val t = resultado.totales
        // These are the trees counted in the inventory totals but missing from the table. For
        // example, 200 trees with 185 in the table gives 15.
        val fuera = t.arboles - tabla.sumOf { it.arboles }
        // The example class in the text is the first row's lower bound. With claseInf 10 it reads
        // "la clase 10 agrupa de 10,0 a 11,99 cm". The %d formats require claseInf to be an
        // integer.
        val ancho = "Clases de 2 cm: la clase %d agrupa de %d,0 a %d,99 cm. "
            .format(tabla.first().claseInf, tabla.first().claseInf, tabla.first().claseInf + 1) +
            "El intervalo no se configura porque es el mismo con el que se hicieron los planes " +
            "anteriores del predio, y cambiarlo daria una tabla que no cuadra con ellos."
        // The extra sentence is added only when fuera is greater than zero. Its leading spaces
        // separate it from the width sentence it is appended to.
        val nota = if (fuera > 0) {
            "  Quedan $fuera arbol(es) fuera de la tabla por estar por debajo del DAP " +
                "minimo de ${"%.0f".format(inv.dapMinimoCm)} cm o por no tener volumen; " +
                "siguen contando en los totales de arriba."
        } else {
            ""
        }
        // The width sentence and any trees-outside sentence go out together as one note.
        r.nota(ancho + nota)

        r.nota(
            "La altura de cada clase es informativa y sale de la curva del inventario. " +
                "Los volumenes NO salen de ella: son la suma de los arboles de esa clase, " +
                "cada uno con su propia altura.",
        )
    }
}
