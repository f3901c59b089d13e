/*
 * Builds the on-screen report for one census result by writing sections, indicator rows, tables,
 * notes and warnings into a Resultados view. pintar writes a header and then calls six blocks in a
 * fixed order: headline figures, where the volume comes from, per unit, per class with DAP ranges,
 * per species, and the stand table. Every block reads only from the InventariosCenso.Resultado it
 * is given, and the object holds no state between calls. Some values are formatted here with
 * String.format, which uses the default locale. Others are passed raw, with a decimales map from
 * column index to decimal places.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Resultados

/**
 * Lo que se ve al abrir un resultado.
 */
object InformeCenso {

    fun pintar(r: Resultados, resultado: InventariosCenso.Resultado) {
        val inv = resultado.inventario

        // The subtitle joins only the non-blank fields (site, municipality, date, technician) with
        // " · ". For example, site "A", date "" and technician "B" give "A · B". When all four are
        // blank, joinToString returns "" and ifBlank turns it into null, so seccion gets null
        // rather than an empty subtitle.
        r.seccion(
            "Resultado de ${EtiquetasCenso.nombre(inv)}",
            listOf(inv.metadata.sitio, inv.metadata.municipio,
                inv.metadata.fecha, inv.metadata.tecnico)
                .filter { it.isNotBlank() }
                .joinToString(" · ").ifBlank { null }
        )

        // The order of these calls is the order of the sections in the view. porClase also writes
        // the DAP-range section right after its own.
        cifrasPrincipales(r, resultado)
        deDondeSaleElVolumen(r, resultado)
        porRodal(r, resultado)
        porClase(r, resultado)
        porEspecie(r, resultado)
        tablaDeRodal(r, resultado)

        // Called once, after every block has written its content.
        r.alPrincipio()
    }

    // --- Cifras principales --------------------------------------------

    private fun cifrasPrincipales(r: Resultados, resultado: InventariosCenso.Resultado) {
        // Writes three indicator rows: counts and volumes, per-area figures, then diameter and
        // height statistics. It adds a warning when there is no area.
        val t = resultado.totales

        r.indicadores(
            "Árboles medidos" to "${t.arboles}",
            "Especies" to "${t.especies}",
            "Volumen total" to "%.2f m3".format(t.volumenTotalM3),
            "Volumen neto" to "%.2f m3".format(t.volumenNetoM3),
        )

        // The area is shown only when hayArea is true. Density, volume per hectare and basal area
        // per hectare are nullable, and a null is replaced with text instead of a number.
        val superficie = if (t.hayArea) "%.2f ha".format(t.areaHa) else "sin poner"
        val densidad = t.densidadHa?.let { "%.0f arb/ha".format(it) } ?: "sin superficie"
        // The total basal area always appears. The per-hectare part is appended only when
        // areaBasalHa is not null. For example, 12.3456 and 4.1 give "12.346 m2  (4.10 m2/ha)".
        val areaBasal = "%.3f m2".format(t.areaBasalM2) +
            (t.areaBasalHa?.let { "  (%.2f m2/ha)".format(it) } ?: "")
        val volumenHa = t.volumenHa?.let { "%.2f m3/ha".format(it) } ?: "sin superficie"

        r.indicadores(
            "Superficie" to superficie,
            "Densidad" to densidad,
            "Área basal" to areaBasal,
            "Volumen por hectárea" to volumenHa,
        )

        r.indicadores(
            "DAP medio" to "%.1f cm".format(t.dapMedioCm),
            "DAP menor" to "%.1f cm".format(t.dapMinCm),
            "DAP mayor" to "%.1f cm".format(t.dapMaxCm),
            "Altura media" to "%.1f m".format(t.alturaMediaM),
        )

        // Missing area gives an AVISO-level warning, not an ERROR, because the totals above do not
        // depend on area.
        if (!t.hayArea) {
            // Un aviso y no un error: las cifras totales están bien, lo que
            // falta es entre cuántas hectáreas repartirlas.
            r.aviso(
                "Ninguna unidad tiene superficie, así que no hay valores por " +
                    "hectárea. El volumen y el recuento totales son correctos: " +
                    "lo que falta es entre cuántas hectáreas repartirlos. Se " +
                    "pone en Datos de la unidad, en cada uno.",
                Resultados.Nivel.AVISO
            )
        }
    }

    // --- De dónde sale el volumen -------------------------------------

    private fun deDondeSaleElVolumen(r: Resultados, resultado: InventariosCenso.Resultado) {
        // Explains how the volume was built, in this order: the equations, the height-provenance
        // table, the curve note, the per-unit curve table, gap warnings, the curve-support note,
        // the uncertainty block, and the defect note.
        val inv = resultado.inventario
        val t = resultado.totales

        r.seccion(
            "De donde sale el volumen",
            "La ecuación aplicada y la procedencia de cada altura."
        )

        // In manual mode this writes one formula and returns early. In automatic mode it writes
        // the per-species table and may warn about unrecognised species.
        ecuaciones(r, resultado)

        // There are three rows, each giving a tree count and its share of t.arboles. porcentaje
        // returns 0.0 when there are no trees. decimales = mapOf(2 to 1) rounds the percentage
        // column, index 2, to one decimal place.
        r.tabla(
            columnas = listOf("Procedencia de la altura", "Árboles", "% del total"),
            filas = listOf(
                listOf("Medida en campo", t.conAlturaMedida,
                    porcentaje(t.conAlturaMedida, t.arboles)),
                listOf("Estimada con la curva", t.conAlturaDeCurva,
                    porcentaje(t.conAlturaDeCurva, t.arboles)),
                listOf("Sin altura: fuera del volumen", t.sinAltura,
                    porcentaje(t.sinAltura, t.arboles)),
            ),
            decimales = mapOf(2 to 1)
        )

        // Qué curva usó CADA unidad.
        val curvas = InventariosCenso.curvasPorRodal(inv)
        // The curve name in the text comes from nombreDeLaCurva. This note is written whether or
        // not any unit has a curve.
        r.nota(
            "Las alturas que no se midieron salen de la curva diámetro-altura, y " +
                "CADA UNIDAD usa la suya: cada unidad de corta es otro sitio y otra " +
                "relación entre diámetro y altura. La forma de curva es " +
                "${InventariosCenso.nombreDeLaCurva(inv)}. En los árboles de CLASE " +
                "II la altura de la tabla es la aprovechable y no la total, así que " +
                "también esos usan la curva y lo que queda por encima se descuenta " +
                "del neto."
        )

        // The per-unit curve table appears only with at least two units and at least one curve
        // entry. With a single unit it would just repeat the note.
        if (inv.rodales.size >= 2 && curvas.isNotEmpty()) {
            r.tabla(
                columnas = listOf("Unidad", "Alturas medidas", "Curva que usa"),
                filas = inv.rodales.map { rodal ->
                    val c = curvas[rodal.id]
                    // A unit with no entry in curvas is still listed, showing 0 heights and "sin
                    // curva". Its row is built from inv.rodales, not from the map.
                    listOf(EtiquetasCenso.nombre(rodal),
                        c?.alturasUsadas ?: 0,
                        c?.comoSeObtuvo ?: "sin curva")
                }
            )
        }

        // Trees with no height are left out of the volume, so this is an ERROR. The text gives the
        // counted trees as t.arboles - t.sinAltura; for example, 200 trees with 5 lacking a height
        // leave 195.
        if (t.sinAltura > 0) {
            r.aviso(
                "${t.sinAltura} árbol(es) se quedaron FUERA del volumen porque no " +
                    "tienen altura medida y la curva no puede darles una. El volumen " +
                    "de arriba es el de los otros ${t.arboles - t.sinAltura}: está " +
                    "por debajo del real, y por eso se dice aquí en vez de " +
                    "presentarlo como si estuviera completo.",
                Resultados.Nivel.ERROR
            )
        }

        // This is a separate count from sinAltura. These trees have a height, but the equation
        // gave no usable volume, so the two warnings can both appear.
        if (t.sinVolumen > 0) {
            r.aviso(
                "${t.sinVolumen} árbol(es) tienen altura pero se quedaron fuera del " +
                    "volumen: la ecuación devuelve un valor negativo en diámetros " +
                    "tan finos, o sea que se esta aplicando fuera del rango para " +
                    "el que se ajustó. No es que les falte un dato.",
                Resultados.Nivel.ERROR
            )
        }

        // This note appears only when the volume is complete and at least one height came from the
        // curve. The curve's support is appended only when resultado.curva is not null. For
        // example, 40 heights and an RMSE of 1.234 add ", ajustada con 40 alturas medidas y con un
        // error de 1.23 m".
        if (resultado.volumenCompleto && t.conAlturaDeCurva > 0) {
            val curva = resultado.curva
            val soporte = if (curva != null)
                ", ajustada con ${curva.cobertura.nAlturas} alturas medidas y con " +
                    "un error de ${"%.2f".format(curva.rmseEnsamble)} m"
            else ""

            r.nota(
                "Las ${t.conAlturaDeCurva} alturas estimadas salen de la curva " +
                    "diámetro-altura de este mismo inventario$soporte. El detalle " +
                    "está en el botón Curva de altura."
            )
        }

        // Placed after the provenance notes and before the defect note. It writes nothing at all
        // when resultado.banda is null.
        bloqueDeIncertidumbre(r, resultado)

        // Árboles con defecto anotado propio.
        val defectoPropio = resultado.calculados.count { it.arbol.defectoPct != null }
        // defectoPropio counts computed trees that have their own defectoPct. The note appears if
        // there is a general defect above zero or at least one own defect. In the text, %.0f takes
        // the general percentage, %d takes the count, and %% prints a literal percent sign.
        if (inv.defectoGeneralPct > 0.0 || defectoPropio > 0) {
            r.nota(
                ("El volumen neto descuenta el defecto, y no de la misma forma en " +
                    "todas las clases. En clases I y II se descuenta el del propio " +
                    "árbol; en clase III se descuenta por CLASE DIAMÉTRICA -el " +
                    "promedio de sus árboles más el general del inventario, " +
                    "%.0f %%-, que es el criterio del censo. %d árbol(es) llevan " +
                        "defecto anotado.").format(inv.defectoGeneralPct, defectoPropio)
            )
        }
    }

    /**
     * Cuánto puede moverse el volumen por depender de alturas estimadas con
     * la curva.
     */
    private fun bloqueDeIncertidumbre(r: Resultados, resultado: InventariosCenso.Resultado) {
        // With no banda this returns before the section header, so the uncertainty section is
        // absent rather than empty.
        val b = resultado.banda ?: return

        r.seccion(
            "Cuánto se apoya el volumen en alturas estimadas",
            "Se midió la unidad entera, así que esto es lo único que puede " +
                "mover la cifra."
        )

        // The 95 % band is shown as its lower and upper volumes, each with one decimal place. The
        // margin is shown with a "+-" prefix and two decimals.
        r.indicadores(
            "Volumen de curva" to "%.1f %%".format(b.volumenConAlturaEstimadaPct),
            "Error de la curva" to "%.2f m".format(b.errorDeLaCurvaM),
            "Margen del volumen" to "+-%.2f %%".format(b.errorRelativoPct),
            "Banda del 95 %" to "%.1f a %.1f m3".format(b.inferiorM3, b.superiorM3),
        )

        // The repetition count and the tree counts come straight from the banda object. This code
        // only formats them and computes nothing.
        r.nota(
            "${b.conAlturaEstimada} de ${b.arboles} árboles llevan altura de " +
                "curva, y de ellos sale el ${"%.1f".format(b.volumenConAlturaEstimadaPct)} " +
                "% del volumen. El margen se obtiene rehaciendo el inventario " +
                "${b.repeticiones} veces con curvas reajustadas a partir de " +
                "remuestreos de las alturas medidas, y añadiendo a cada altura " +
                "estimada la dispersión que le queda a un árbol de ese " +
                "diámetro. No es un intervalo estadístico de una muestra -aquí " +
                "se contó todo- sino cuánto puede moverse el número por depender " +
                "de un modelo."
        )

        // This code does not compare against the 10 % that the text mentions. Whether the warning
        // appears depends only on the bandaAmplia flag.
        if (b.bandaAmplia) {
            r.aviso(
                "El margen pasa del 10 %: con estas alturas medidas, el volumen " +
                    "no sostiene dos cifras. Medir más alturas -sobre todo en los " +
                    "diámetros que no tienen ninguna- lo estrecha más que " +
                    "cualquier cambio de ecuación.",
                Resultados.Nivel.AVISO
            )
        }
    }

    /**
     * La ecuación de volumen aplicada, escrita con sus coeficientes.
     */
    private fun ecuaciones(r: Resultados, resultado: InventariosCenso.Resultado) {
        // The output depends on inv.ecuacionAutomatica: one shared formula in manual mode, or a
        // table of per-species equations in automatic mode.
        val inv = resultado.inventario

        // Manual mode writes the single formula and a note, then returns. This skips the
        // per-species table and the unrecognised-species warning, which only apply in automatic
        // mode.
        if (!inv.ecuacionAutomatica) {
            // Modo manual: una sola ecuación para todo el inventario. Solo es
            // correcta si el inventario es de una sola especie o un solo grupo.
            r.formula(
                titulo = "Ecuación de volumen, una para todo el inventario",
                expresion = InventariosCenso.ecuacionVisible(inv),
                explicacion = "Con D en centímetros y H en metros, aplicada a todos los árboles. " +
                    "Los coeficientes van escritos dentro para que cualquiera pueda " +
                    "rehacer un árbol con una calculadora."
            )
            r.nota(
                "Una sola ecuación para todo el inventario solo es correcta si la " +
                    "unidad es de una sola especie o de un solo grupo. Se cambia a " +
                    "automático en Datos del inventario."
            )
            return
        }

        // There is one row per entry in resultado.ecuaciones, with a blank scientific name shown
        // as "-". The columns are passed by position, without the columnas/filas names used
        // elsewhere.
        r.tabla(
            listOf("Especie", "Nombre científico", "Árboles", "Como se resolvió",
                "Ecuación aplicada"),
            resultado.ecuaciones.map { e ->
                listOf(e.codigo,
                    e.nombre.ifBlank { "-" },
                    e.arboles,
                    e.comoSeResolvio,
                    e.formula)
            },
            altoMaximo = 320
        )

        r.nota(
            "Cada especie recibe su ecuación. El programa la reconoce por su " +
                "código y, si no está en la tabla oficial, la clasifica por su " +
                "taxonomía: a las coníferas les aplica la ecuación de pino y a " +
                "las latifoliadas la genérica. Las fórmulas van con sus " +
                "coeficientes dentro para que cualquiera pueda rehacer un árbol " +
                "con una calculadora."
        )

        // Especies sin reconocer que reciben la ecuación de respaldo.
        val dudosas = resultado.ecuaciones.filter { it.esRespaldoDudoso }
        // Entries flagged esRespaldoDudoso are counted and listed by nombreDudoso in a single
        // ERROR message. If none are flagged, no message is written.
        if (dudosas.isNotEmpty()) {
            r.aviso(
                "${dudosas.size} especie(s) no se reconocen -" +
                    dudosas.joinToString(", ") { InventariosCenso.nombreDudoso(it) } +
                    "- y reciben la ecuación de latifoliada como respaldo. " +
                    "Su volumen es una aproximación, no el de esa especie: " +
                    "comprueba el código antes de firmar el expediente.",
                Resultados.Nivel.ERROR
            )
        }
    }

    /**
     * Returns 0.0 when the total is zero or negative, instead of dividing by it. For example, 3 of
     * 8 gives 37.5.
     */
    private fun porcentaje(parte: Int, total: Int): Double =
        if (total <= 0) 0.0 else parte * 100.0 / total

    // --- Por unidad ----------------------------------------------------

    private fun porRodal(r: Resultados, resultado: InventariosCenso.Resultado) {
        // With no rows, the whole section is skipped, header included.
        val filas = resultado.porRodal
        if (filas.isEmpty()) return

        r.seccion(
            "Resultado por unidad",
            if (filas.size == 1) "Una sola unidad: estas cifras son las mismas de arriba."
            else "Cada unidad de corta con lo suyo. Los totales del inventario son la suma de estas filas."
        )

        // Each row is destructured into a unit and its totals. A missing area shows "falta", and a
        // null density or volume per hectare shows "-". The totals row is added only when there is
        // more than one unit. decimales sets area to 2 places, basal area and both volumes to 3,
        // density to 0 and m3/ha to 2.
        r.tabla(
            columnas = listOf("Unidad", "Superficie (ha)", "Árboles", "Especies",
                "Área basal (m2)", "Volumen (m3)", "Volumen neto (m3)",
                "Arboles/ha", "m3/ha"),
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
            totales = if (filas.size <= 1) null else listOf(
                "Total",
                resultado.totales.areaHa,
                resultado.totales.arboles,
                resultado.totales.especies,   // el total no es la suma
                resultado.totales.areaBasalM2,
                resultado.totales.volumenTotalM3,
                resultado.totales.volumenNetoM3,
                resultado.totales.densidadHa ?: "-",
                resultado.totales.volumenHa ?: "-",
            ),
            decimales = mapOf(1 to 2, 4 to 3, 5 to 3, 6 to 3, 7 to 0, 8 to 2),
            altoMaximo = 320,
        )

        // The note on species not adding up is written only when the totals row exists.
        if (filas.size > 1) {
            r.nota(
                "La columna de especies no se suma: la misma especie puede estar " +
                    "en varias unidades, y sumarlas contaría de más. El total de " +
                    "especies es cuántas distintas hay en todo el inventario."
            )
        }
    }

    // --- Por clase ------------------------------------------------------

    private fun porClase(r: Resultados, resultado: InventariosCenso.Resultado) {
        // Writes the class table and a note on which class criterion applied, then hands over to
        // the DAP-range section.
        r.seccion(
            "Reparto por clase comercial",
            "Clase 1, gran diámetro (DAP >= 60 cm). Clase 2, árbol con defectos, " +
                "en cualquier diámetro. Clase 3, masa normal (10 a 59 cm). No es " +
                "un rango ascendente: la clase 1 es la de los árboles más gruesos."
        )

        // The tree share is relative to resultado.totales.arboles. The volume share is taken as
        // given from each class entry.
        r.tabla(
            columnas = listOf("Clase", "Árboles", "% de árboles",
                "Volumen (m3)", "Volumen neto (m3)", "% del volumen"),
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
            decimales = mapOf(2 to 1, 3 to 3, 4 to 3, 5 to 2)
        )

        // Si la línea trae la clase, los límites de DAP ya no sirven para
        // clasificar a nadie. La nota tiene que decir cuál está mandando.
        val deducidas = resultado.calculados.count { it.arbol.clase == null }
        // deducidas counts trees with no recorded class, whose class was therefore derived from
        // diameter, and anotadas counts the rest. With no computed trees both are 0, and the first
        // branch of the when below is taken.
        val anotadas = resultado.calculados.size - deducidas

        // The when picks one of three texts: all trees annotated, none annotated, or mixed. The
        // text then reads porClase[0], [1] and [2], so porClase must have at least three entries
        // in the order I, II, III.
        r.nota(
            "La clase que trae el archivo de campo manda; solo cuando no la " +
                "trae se deduce del diámetro. " +
                when {
                    deducidas == 0 -> "Aquí la traían los $anotadas, así que los límites " +
                        "de arriba no clasificaron a ninguno: la tabla de rangos de " +
                        "DAP que sigue enseña el reparto por diámetro, que no tiene " +
                        "por qué coincidir."
                    anotadas == 0 -> "Aquí no la traía ninguno: los $deducidas se " +
                        "clasificaron por su diámetro."
                    else -> "Aquí la traían $anotadas y se dedujo la de $deducidas: " +
                        "son dos criterios en el mismo inventario."
                } +
                " Y no es solo una etiqueta: a cada clase se le descuenta una " +
                "cosa distinta. Clase I, ${resultado.porClase[0].queSeLeDescuenta}. " +
                "Clase II, ${resultado.porClase[1].queSeLeDescuenta}. Clase III, " +
                resultado.porClase[2].queSeLeDescuenta + "."
        )

        // Called last, so the DAP-range section follows the class note.
        porBandaDap(r, resultado)
    }

    /**
     * Reparto por rango de DAP, sin mirar la clase.
     *
     * Los bordes son los de la venta y NO son límites de clase; los rangos
     * estrechos aíslan los árboles que caen justo sobre un borde.
     */
    private fun porBandaDap(r: Resultados, resultado: InventariosCenso.Resultado) {
        // Skipped when every range has zero trees. This includes an empty list, since all returns
        // true when there is nothing to check.
        val bandas = resultado.porBandaDap
        if (bandas.all { it.arboles == 0 }) return
        val inv = resultado.inventario

        // The percentages in this table use the trees summed over the ranges, not
        // resultado.totales.arboles.
        val total = bandas.sumOf { it.arboles }
        // The ranges with indice 1 or 3 are the narrow ones around the borders. For example, range
        // counts 50, 4, 30, 2 and 10 give 6 of 96 in the narrow ranges.
        val enElLimite = bandas.filter { it.indice == 1 || it.indice == 3 }
            .sumOf { it.arboles }

        r.seccion(
            "Reparto por rangos de DAP",
            "Solo el diámetro medido, sin mirar la clase. Los bordes son los " +
                "de la venta y NO son límites de clase; los rangos estrechos " +
                "de una décima aislan los árboles que caen justo sobre ellos."
        )

        r.tabla(
            columnas = listOf("Rango de DAP (cm)", "Árboles", "% de árboles",
                "Volumen (m3)", "Volumen neto (m3)"),
            filas = bandas.map { b ->
                listOf(
                    b.etiqueta,
                    b.arboles,
                    porcentaje(b.arboles, total),
                    b.volumenTotalM3,
                    b.volumenNetoM3,
                )
            },
            decimales = mapOf(2 to 1, 3 to 3, 4 to 3)
        )

        // Dos trampas que el técnico puede no ver.
        val avisos = mutableListOf<String>()

        // The two borders named in the message are inv.r1Cm and inv.r4Cm, each formatted with one
        // decimal place.
        if (enElLimite > 0) {
            avisos += "$enElLimite de $total árboles caen en los dos rangos " +
                "estrechos, sobre los bordes de ${"%.1f".format(inv.r1Cm)} y " +
                "${"%.1f".format(inv.r4Cm)} cm. Los diámetros se anotan en " +
                "centímetros enteros, así que ahí se acumulan: un centímetro " +
                "de diferencia al medir les cambia de rango."
        }

        // La columna de volumen neto de las bandas puede no sumar el neto del
        // inventario: el descuento de la clase III se promedia por clase
        // diamétrica de 2 cm, y esas clases cruzan los bordes de estos rangos.
        if (kotlin.math.abs(resultado.diferenciaBandasConElNeto) >= 0.001) {
            // Gaps under 0.001 m3 are ignored. The absolute value is printed, so a shortfall and
            // an excess produce the same text.
            avisos += "La columna de neto no suma el neto del inventario: se " +
                "separa ${"%.3f".format(kotlin.math.abs(resultado.diferenciaBandasConElNeto))} " +
                "m3. No es un descuadre: el descuento de clase III se promedia " +
                "por clase diamétrica de 2 cm y esas clases cruzan los bordes " +
                "de estos rangos. La cifra que vale es el neto del inventario."
        }

        // Both messages, when present, are joined with a space into one note. If there are none,
        // no note is written.
        if (avisos.isNotEmpty()) r.nota(avisos.joinToString(" "))
    }

    // --- Por especie -----------------------------------------------------

    private fun porEspecie(r: Resultados, resultado: InventariosCenso.Resultado) {
        // With no rows the section is skipped. Rows are shown in the order resultado.porEspecie
        // already has.
        val filas = resultado.porEspecie
        if (filas.isEmpty()) return

        r.seccion("Reparto por especie", "Ordenado por volumen, que es como se lee un plan de corta.")

        // Unlike porRodal, the totals here are summed from the rows themselves. The percentage
        // column is fixed at 100.0 rather than summed, and the scientific-name column is left
        // blank.
        r.tabla(
            columnas = listOf("Especie", "Nombre científico", "Árboles",
                "Área basal (m2)", "Volumen (m3)", "Volumen neto (m3)", "% del volumen"),
            filas = filas.map {
                listOf(
                    it.codigo,
                    it.nombre.ifBlank { "-" },
                    it.arboles,
                    it.areaBasalM2,
                    it.volumenTotalM3,
                    it.volumenNetoM3,
                    it.porcentajeVolumen,
                )
            },
            totales = listOf(
                "Total",
                "",
                filas.sumOf { it.arboles },
                filas.sumOf { it.areaBasalM2 },
                filas.sumOf { it.volumenTotalM3 },
                filas.sumOf { it.volumenNetoM3 },
                100.0,
            ),
            decimales = mapOf(3 to 3, 4 to 3, 5 to 3, 6 to 2),
            altoMaximo = 380,
        )
    }

    // --- Tabla de rodal ---------------------------------------------------

    /**
     * La tabla de la unidad: lo aprovechable repartido por clase diamétrica.
     */
    private fun tablaDeRodal(r: Resultados, resultado: InventariosCenso.Resultado) {
        // Writes the stand table, a note on trees left out of it, and a note on where its heights
        // come from.
        val inv = resultado.inventario
        val tabla = resultado.tablaRodal

        r.seccion(
            "Tabla de la unidad",
            "Lo aprovechable repartido por clase diamétrica. Es el producto " +
                "que se entrega."
        )

        // An empty table gets an AVISO and an early return. This also keeps the tabla.first()
        // calls below from running on an empty list, where they would throw.
        if (tabla.isEmpty()) {
            r.aviso(
                "La tabla de la unidad salió vacía: ningún árbol llega al DAP " +
                    "mínimo de ${"%.0f".format(inv.dapMinimoCm)} cm, o ninguno " +
                    "tiene volumen todavía. El mínimo se cambia en Datos del " +
                    "inventario.",
                Resultados.Nivel.AVISO
            )
            return
        }

        val t = resultado.totales

        // A height of zero or less is shown as "-". The totals row is summed from the table rows,
        // not taken from resultado.totales.
        r.tabla(
            columnas = listOf("Clase (cm)", "Límite superior (cm)", "Altura (m)",
                "Árboles", "Área basal (m2)", "Volumen (m3)", "Volumen neto (m3)"),
            filas = tabla.map {
                listOf(
                    it.claseInf,
                    it.claseSup,
                    if (it.altura > 0) it.altura else "-",
                    it.arboles,
                    it.areaBasal,
                    it.volTotal,
                    it.volNeto,
                )
            },
            totales = listOf(
                "Total",
                "",
                "",
                tabla.sumOf { it.arboles },
                tabla.sumOf { it.areaBasal },
                tabla.sumOf { it.volTotal },
                tabla.sumOf { it.volNeto },
            ),
            decimales = mapOf(1 to 2, 2 to 1, 4 to 3, 5 to 3, 6 to 3),
            altoMaximo = 420
        )

        // ¿Por qué la tabla no suma todos los árboles? Tiene que decirlo: un
        // técnico que compara contra la línea de totales se preguntaría de
        // dónde sale la diferencia.
        val arboles = t.arboles
        // Trees missing from the table are those in the totals but not in any row. For example,
        // 250 trees with 238 in the table leave 12. These are mentioned only when the difference
        // is positive.
        val fuera = arboles - tabla.sumOf { it.arboles }

        // The class label is built from the first row: claseInf followed by ",0", then claseInf +
        // 1 followed by the literal ",99". The %.0f format applies only to the parenthesised
        // closing text about the DAP minimum.
        r.nota(
            "Clases de 2 cm: la clase ${tabla.first().claseInf} agrupa de " +
                "${tabla.first().claseInf},0 a ${tabla.first().claseInf + 1},99 cm. " +
                "El intervalo no se configura porque es el mismo con el que se " +
                "hicieron los planes anteriores del predio, y cambiarlo daría una " +
                "tabla que no cuadra con ellos." +
                if (fuera > 0) {
                    "  Quedan $fuera árbol(es) fuera de la tabla por estar por " +
                        "debajo del DAP mínimo de " +
                        ("%.0f cm o por no tener volumen; siguen contando en los " +
                        "totales de arriba.").format(inv.dapMinimoCm)
                } else ""
        )

        // La altura de la tabla sale de la curva. Los volúmenes NO: son la
        // suma de cada árbol con su propia altura.
        r.nota(
            "La altura de cada clase es informativa y sale de la curva del " +
                "inventario. Los volúmenes NO salen de ella: son la suma de los " +
                "árboles de esa clase, cada uno con su propia altura."
        )
    }
}
