/*
 * Registers the circular-inventory commands in Catalogo. Each handler resolves the inventory from
 * its arguments, passes that inventory and the same arguments to ContextoCirculares.resultado, and
 * maps one slice of the result into a record or a table with rounded numbers. The two export
 * commands write files: circular.pdf hands the whole result to InformeDeParcelasPdf.
 * circular.excel runs other catalog commands by name through Ejecutor and writes each returned
 * table as a sheet, so it depends on those commands being registered when it runs. Only
 * circular.revisar skips the calculation and reports what the inventory still lacks.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.automatizacion.Valor.Companion.de
import com.belleno.escritorio.automatizacion.Valor.Companion.redondo
import com.belleno.escritorio.automatizacion.Valor.Companion.registro
import com.belleno.escritorio.informes.FormaDeParcela
import com.belleno.escritorio.informes.InformeDeParcelasPdf
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Ordenes de calculo del inventario circular.
 */

/** Registra el calculo y la exportacion. */
fun registrarOrdenesCircularesCalculo() {

    // Summary command: a single record that mixes inventory data (the geometry radius) with
    // figures from the result summary. The estratificado flag is true whenever a stratified result
    // exists at all, even when it cannot be weighted.
    Catalogo.registrar(
        nombre = "circular.calcular",
        resumen = "Calcula el inventario circular y devuelve el resumen.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Registro con las cifras del inventario",
        ejemplo = "circular.calcular()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // Every handler resolves the inventory first, because resultado needs it together with the
        // raw arguments.
        val r = ContextoCirculares.resultado(inv, a)
        val s = r.summary
        // The confidence is read again through ContextoCirculares.confianza, so the record shows
        // the level that applies to this inventory and these arguments.
        registro(
            "inventario" to Valor.Texto(InventariosCirculares.nombreDe(inv)),
            "parcelas" to de(s.plots),
            "radio_m" to redondo(inv.geometry.radiusM, 3),
            "parcela_m2" to redondo(s.plotAreaM2, 2),
            "superficie_medida_ha" to redondo(s.evaluatedAreaHa, 4),
            "arboles" to de(s.individuals),
            "especies" to de(s.speciesRichness),
            "densidad_ha" to redondo(s.densityHa, 2),
            "area_basal_ha_m2" to redondo(s.basalAreaM2Ha, 4),
            "volumen_ha_m3" to redondo(s.volumeM3Ha, 4),
            "arboles_sin_volumen" to de(s.volumeMissingTrees),
            "estratificado" to de(r.stratified != null),
            "confianza" to redondo(ContextoCirculares.confianza(inv, a), 2),
        )
    }

    Catalogo.registrar(
        nombre = "circular.precision",
        resumen = "La variacion entre parcelas: media, desviacion, error y su intervalo.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Tabla con una fila por magnitud",
        ejemplo = "circular.precision()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // Uses only the between-plots statistics, which treat all plots as one sample and ignore
        // strata.
        val b = ContextoCirculares.resultado(inv, a).betweenPlots
        // The header names ten columns, and each fila below passes ten values in the same order;
        // both must change together.
        tabla("magnitud", "parcelas", "media", "desviacion", "cv_pct", "error_estandar",
            "t", "error_pct", "limite_inferior", "limite_superior") {
            // listOfNotNull drops the volume row when volumeM3Ha is null. The table then has two
            // rows, density and basal area, instead of three.
            listOfNotNull(
                "densidad_ha" to b.individualsPerHa,
                "area_basal_ha_m2" to b.basalAreaM2Ha,
                b.volumeM3Ha?.let { "volumen_ha_m3" to it },
            ).forEach { (nombre, e) ->
                fila(Valor.Texto(nombre), de(e.sampleSize), redondo(e.mean, 4), redondo(e.sampleStandardDeviation, 4),
                    redondo(e.coefficientVariationPct, 2), redondo(e.standardError, 4), redondo(e.criticalT95, 4),
                    redondo(e.relativeError95Pct, 2), redondo(e.confidence95Lower, 4), redondo(e.confidence95Upper, 4))
            }
        }
    }

    Catalogo.registrar(
        nombre = "circular.estratos",
        resumen = "La estadistica de cada estrato por separado. Vacia si no hay estratos.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Tabla con una fila por estrato",
        ejemplo = "circular.estratos()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // stratified is nullable; when it is null, the safe calls below skip the loop, and the
        // table keeps its headers with no rows.
        val e = ContextoCirculares.resultado(inv, a).stratified
        tabla("estrato", "parcelas", "area_ha", "peso", "arboles", "especies",
            "densidad_ha", "densidad_desviacion", "area_basal_ha_m2", "volumen_ha_m3") {
            // The weight is rounded to six decimals while the other figures use four. Volume per
            // stratum is nullable, and redondo is given that null as it is.
            e?.strata?.forEach { h ->
                fila(Valor.Texto(h.name), de(h.plots), redondo(h.areaHa, 4), redondo(h.weight, 6),
                    de(h.individuals), de(h.speciesRichness), redondo(h.densityHa.mean, 4),
                    redondo(h.densityHa.sampleStandardDeviation, 4), redondo(h.basalAreaM2Ha.mean, 4),
                    redondo(h.volumeM3Ha?.mean, 4))
            }
        }
    }

    Catalogo.registrar(
        nombre = "circular.ponderado",
        resumen = "La estimacion ponderada del rodal. Vacia si no hay estratos con superficie.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Tabla con una fila por magnitud",
        ejemplo = "circular.ponderado()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // The same nullable stratified result as in circular.estratos. Each weighted magnitude is
        // also nullable on its own.
        val e = ContextoCirculares.resultado(inv, a).stratified
        // Eleven header columns match the eleven values in each fila.
        tabla("magnitud", "media_ponderada", "error_estandar", "grados_libertad",
            "grados_libertad_agrupados", "fraccion_muestreo", "t", "error_pct",
            "limite_inferior", "limite_superior", "total_rodal") {
            // Inside each inner let, it refers to the magnitude and shadows the outer it, which is
            // the stratified result.
            e?.let {
                // Only the magnitudes that are present become rows. For example, a result with
                // density and basal area but no volume yields two rows.
                listOfNotNull(
                    it.densityHa?.let { "densidad_ha" to it },
                    it.basalAreaM2Ha?.let { "area_basal_ha_m2" to it },
                    it.volumeM3Ha?.let { "volumen_ha_m3" to it },
                ).forEach { (nombre, m) ->
                    fila(Valor.Texto(nombre), redondo(m.mean, 4), redondo(m.standardError, 4),
                        de(m.degreesOfFreedom), de(m.degreesOfFreedomPooled),
                        redondo(m.samplingFraction, 6), redondo(m.criticalT, 4),
                        redondo(m.relativeErrorPct, 2), redondo(m.lower, 4), redondo(m.upper, 4), redondo(m.total, 4))
                }
            }
        }
    }

    // One row per entry in the result's species list, in the order the result gives.
    Catalogo.registrar(
        nombre = "circular.especies",
        resumen = "Composicion por especie con abundancia, frecuencia, dominancia e IVI.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Tabla con una fila por especie",
        ejemplo = "circular.especies()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        val r = ContextoCirculares.resultado(inv, a)
        tabla("especie", "nombre", "arboles", "densidad_ha", "abundancia_pct", "frecuencia_pct",
            "dominancia_pct", "ivi_pct", "area_basal_ha_m2", "volumen_ha_m3") {
            r.species.forEach { s ->
                val detail = CommercialSpeciesCatalog.detailOf(s.speciesCode)
                val scientificName = detail?.scientificName ?: s.speciesName
                fila(Valor.Texto(s.speciesCode), Valor.Texto(scientificName), de(s.individuals), redondo(s.densityHa, 2),
                    redondo(s.abundanceRelativePct, 2), redondo(s.frequencyRelativePct, 2),
                    redondo(s.dominanceRelativePct, 2), redondo(s.iviNormalizedPct, 2),
                    redondo(s.basalAreaM2Ha, 4), redondo(s.volumeM3Ha, 4))
            }
        }
    }

    Catalogo.registrar(
        nombre = "circular.diversidad",
        resumen = "Riqueza, Shannon, las cuatro formas de Simpson y Pielou.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Registro con los indices",
        ejemplo = "circular.diversidad()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // Every diversity index is rounded to four decimals. Richness and individual count are
        // passed through as whole values.
        val d = ContextoCirculares.resultado(inv, a).diversity
        registro(
            "riqueza" to de(d.richness),
            "individuos" to de(d.individuals),
            "shannon" to redondo(d.shannonNatural, 4),
            "simpson_d" to redondo(d.simpsonD, 4),
            "simpson_1_menos_d" to redondo(d.simpsonOneMinusD, 4),
            "simpson_reciproco" to redondo(d.simpsonReciprocal, 4),
            "simpson_insesgado" to redondo(d.simpsonUnbiased, 4),
            "pielou" to redondo(d.pielouEvenness, 4),
        )
    }

    // The rows follow the diameter classes held in the result, one per class.
    Catalogo.registrar(
        nombre = "circular.clases",
        resumen = "Distribucion por clase diametrica, con las clases del inventario.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Tabla con una fila por clase",
        ejemplo = "circular.clases()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        val r = ContextoCirculares.resultado(inv, a)
        tabla("clase_inferior_cm", "clase_superior_cm", "arboles", "especies",
            "densidad_ha", "area_basal_ha_m2", "volumen_ha_m3") {
            // Class bounds are rounded to two decimals. The names mark the lower bound as
            // inclusive and the upper as exclusive.
            r.diameterClasses.forEach { c ->
                fila(redondo(c.lowerInclusiveCm, 2), redondo(c.upperExclusiveCm, 2), de(c.individuals),
                    de(c.speciesRichness), redondo(c.densityHa, 2), redondo(c.basalAreaM2Ha, 4),
                    redondo(c.volumeM3Ha, 4))
            }
        }
    }

    Catalogo.registrar(
        nombre = "circular.resultado_parcelas",
        resumen = "El resultado de cada parcela: lo que entra en la estadistica entre parcelas.",
        parametros = listOf(ContextoCirculares.parametroInventario(), ContextoCirculares.parametroConfianza()),
        devuelve = "Tabla con una fila por parcela",
        ejemplo = "circular.resultado_parcelas()",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // The per-plot results carry no stratum, so the stratum is joined in from the inventory's
        // plots.
        val r = ContextoCirculares.resultado(inv, a)
        // El estrato de cada parcela se toma del inventario, por su id.
        val estratoDe = inv.plots.associate { it.id to it.stratum }
        tabla("parcela", "estrato", "arboles", "especies", "densidad_ha",
            "area_basal_ha_m2", "volumen_ha_m3", "shannon") {
            // Rows are sorted by plot number, so the table order does not depend on the order of
            // the result's plot list.
            r.plots.sortedBy { it.plotNumber }.forEach { p ->
                val s = estratoDe[p.plotId] ?: ""
                fila(de(p.plotNumber), Valor.Texto(s), de(p.individuals), de(p.speciesRichness),
                    redondo(p.densityHa, 2), redondo(p.basalAreaM2Ha, 4), redondo(p.volumeM3Ha, 4),
                    redondo(p.diversity.shannonNatural, 4))
            }
        }
    }

    // The destino parameter is optional and marked as not required. The command is flagged with
    // escribe because it creates a file.
    Catalogo.registrar(
        nombre = "circular.pdf",
        resumen = "El informe completo del inventario circular, en PDF con formato APA.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroConfianza(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .pdf. Si se omite, junto a los datos con el nombre del inventario.", false),
        ),
        devuelve = "Registro con la ruta y el tamano del documento",
        escribe = true,
        ejemplo = "circular.pdf(destino=\"C:/informes/latifoliado3.pdf\")",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // The confidence is computed once and reused for the report and for the returned record,
        // so both show the same value.
        val confianza = ContextoCirculares.confianza(inv, a)
        val r = ContextoCirculares.resultado(inv, a)
        // A missing or blank destino, for example "  ", falls back to the data folder plus
        // nombreDeArchivoCircular(inv) with ".pdf".
        val ruta = a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
            ?: File(Anfitrion.carpetaDeDatos, nombreDeArchivoCircular(inv) + ".pdf").absolutePath
        val destino = File(ruta)
        // The report gets the inventory converted with toSharedEngineInventory and a circular plot
        // shape built from the geometry radius.
        InformeDeParcelasPdf.generar(destino, inv.toSharedEngineInventory(), r, confianza, FormaDeParcela.circular(inv.geometry.radiusM))
        // bytes is read from the file after generar returns. estratificado here is true only when
        // a stratified result exists and canWeight is true.
        registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "bytes" to de(destino.length()),
            "confianza" to redondo(confianza, 2),
            "estratificado" to de(r.stratified?.canWeight ?: false),
        )
    }

    // This command has no confidence parameter. Each table command it runs receives only the
    // inventory name.
    Catalogo.registrar(
        nombre = "circular.excel",
        resumen = "Todas las tablas del inventario circular en un libro de Excel, una hoja cada una.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.", false),
        ),
        devuelve = "Registro con la ruta, las hojas y las filas escritas",
        escribe = true,
        ejemplo = "circular.excel(destino=\"C:/informes/latifoliado3.xlsx\")",
    ) { a ->
        val inv = ContextoCirculares.inventario(a)
        // Se calcula antes de pedir las tablas; el resultado no se usa aqui.
        ContextoCirculares.resultado(inv, a)
        // Same default path rule as the PDF, with the .xlsx extension.
        val ruta = a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
            ?: File(Anfitrion.carpetaDeDatos, nombreDeArchivoCircular(inv) + ".xlsx").absolutePath
        val destino = File(ruta)
        // For each table name, the matching command runs through Ejecutor. A success that is not a
        // Valor.Tabla, or any Fallo, throws ErrorDeOrden. This stops the loop before anything is
        // written.
        val hojas = tablasDelResultadoCircular(inv).map { nombre ->
            when (val r = Ejecutor.ejecutar(nombre, linkedMapOf("inventario" to Valor.Texto(InventariosCirculares.nombreDe(inv))))) {
                is Resultado.Bien -> comoHoja(tituloDeHojaCircular(nombre), r.valor as? Valor.Tabla
                    ?: throw ErrorDeOrden("$nombre no devuelve una tabla."), nombre)
                is Resultado.Fallo -> throw ErrorDeOrden(r.mensaje)
            }
        }
        // The workbook is written only after every sheet has been built.
        LibroXlsx.escribir(destino, hojas)
        // filas adds up the row counts of all sheets, and bytes is the size of the written file.
        registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to de(hojas.size),
            "filas" to de(hojas.sumOf { it.filas.size }),
            "bytes" to de(destino.length()),
        )
    }

    // The inventory is resolved but never calculated. The list of missing items from
    // faltaParaCalcular is returned as text values, so this works on inventories that cannot be
    // computed yet.
    Catalogo.registrar(
        nombre = "circular.revisar",
        resumen = "Que le falta al inventario para poder calcularse. Lista vacia si esta listo.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        devuelve = "Lista de frases con lo que falta",
        ejemplo = "circular.revisar()",
    ) { a -> Valor.Lista(InventariosCirculares.faltaParaCalcular(ContextoCirculares.inventario(a)).map { Valor.Texto(it) }) }
}
