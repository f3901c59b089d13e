/*
 * Registers the square-plot inventory commands in Catalogo: numeric summaries, between-plot
 * precision, per-stratum and weighted estimates, species, diversity, diameter classes, per-plot
 * results, PDF and Excel export, and a readiness check. Each handler gets the inventory from its
 * arguments through ContextoCuadradas.inventario, computes the result with
 * ContextoCuadradas.resultado, and maps the result's fields to a Valor record or table with fixed
 * decimal rounding. The Excel command does not read the result itself. It runs the table commands
 * again through Ejecutor.ejecutar by name, so the names listed by tablasDelResultadoCuadrado must
 * be registered here and must keep returning tables.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeDeParcelasPdf
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Los calculos e informes del inventario cuadrado.
 */
fun registrarOrdenesCuadradasCalculo() {

    // Flattens the summary into a single record. "confianza" is read through
    // ContextoCuadradas.confianza, separately from the result, so the reported level comes from
    // the same inventory and arguments.
    Catalogo.registrar(
        nombre = "cuadrada.calcular",
        descripcion = "Calcula el inventario cuadrado y devuelve el resumen.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Registro con las cifras del inventario",
        ejemplo = "cuadrada.calcular()"
    ) { a ->
        val inventario = ContextoCuadradas.inventario(a)
        // The computed result is passed the full argument set as well as the inventory, so the
        // confianza argument reaches the calculation.
        val resultado = ContextoCuadradas.resultado(inventario, a)
        val total = resultado.summary
        // "estratificado" is true whenever a stratified block exists, even if it cannot be
        // weighted. This differs from cuadrada.pdf, which reports canWeight instead.
        Valor.registro(
            "inventario" to Valor.Texto(InventariosCuadrados.nombreDe(inventario)),
            "parcelas" to Valor.de(total.plots),
            "parcela_m2" to Valor.redondo(total.plotAreaM2, 2),
            "superficie_medida_ha" to Valor.redondo(total.evaluatedAreaHa, 4),
            "arboles" to Valor.de(total.individuals),
            "especies" to Valor.de(total.speciesRichness),
            "densidad_ha" to Valor.redondo(total.densityHa, 2),
            "area_basal_ha_m2" to Valor.redondo(total.basalAreaM2Ha, 4),
            "volumen_ha_m3" to Valor.redondo(total.volumeM3Ha, 4),
            "arboles_sin_volumen" to Valor.de(total.volumeMissingTrees),
            "estratificado" to Valor.de(resultado.stratified != null),
            "confianza" to Valor.redondo(ContextoCuadradas.confianza(inventario, a), 2)
        )
    }

    // Reads only the unstratified between-plot statistics. The t, error and limit columns come
    // from the fields carrying the 95 suffix.
    Catalogo.registrar(
        nombre = "cuadrada.precision",
        descripcion = "La variacion entre parcelas: media, desviacion, error y su intervalo.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Tabla con una fila por magnitud",
        ejemplo = "cuadrada.precision()"
    ) { a ->
        val total = ContextoCuadradas.resultado(ContextoCuadradas.inventario(a), a).betweenPlots
        // The column order here must match the argument order in each fila call below, since rows
        // are positional.
        tabla(
            "magnitud", "parcelas", "media", "desviacion", "cv_pct",
            "error_estandar", "t", "error_pct", "limite_inferior", "limite_superior"
        ) {
            // Density and basal area always produce a row. Volume is added only when volumeM3Ha is
            // non-null, so the table has two or three rows.
            listOfNotNull(
                "densidad_ha" to total.individualsPerHa,
                "area_basal_ha_m2" to total.basalAreaM2Ha,
                total.volumeM3Ha?.let { "volumen_ha_m3" to it }
            ).forEach { (nombre, estimacion) ->
                fila(
                    Valor.Texto(nombre),
                    Valor.de(estimacion.sampleSize),
                    Valor.redondo(estimacion.mean, 4),
                    Valor.redondo(estimacion.sampleStandardDeviation, 4),
                    Valor.redondo(estimacion.coefficientVariationPct, 2),
                    Valor.redondo(estimacion.standardError, 4),
                    Valor.redondo(estimacion.criticalT95, 4),
                    Valor.redondo(estimacion.relativeError95Pct, 2),
                    Valor.redondo(estimacion.confidence95Lower, 4),
                    Valor.redondo(estimacion.confidence95Upper, 4)
                )
            }
        }
    }

    // Lists each stratum's own statistics, with the weight rounded to six decimals so that small
    // fractions stay visible.
    Catalogo.registrar(
        nombre = "cuadrada.estratos",
        descripcion = "La estadistica de cada estrato por separado. Vacia si no hay estratos.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Tabla con una fila por estrato",
        ejemplo = "cuadrada.estratos()"
    ) { a ->
        val estratificado = ContextoCuadradas.resultado(ContextoCuadradas.inventario(a), a).stratified
        // When the result has no stratified block, the safe call below skips the loop, and the
        // table keeps its headers with zero rows.
        tabla(
            "estrato", "parcelas", "area_ha", "peso", "arboles",
            "especies", "densidad_ha", "densidad_desviacion", "area_basal_ha_m2", "volumen_ha_m3"
        ) {
            // Volume per stratum may be absent. The null mean is passed straight to Valor.redondo
            // instead of dropping the row.
            estratificado?.strata?.forEach { estrato ->
                fila(
                    Valor.Texto(estrato.name),
                    Valor.de(estrato.plots),
                    Valor.redondo(estrato.areaHa, 4),
                    Valor.redondo(estrato.weight, 6),
                    Valor.de(estrato.individuals),
                    Valor.de(estrato.speciesRichness),
                    Valor.redondo(estrato.densityHa.mean, 4),
                    Valor.redondo(estrato.densityHa.sampleStandardDeviation, 4),
                    Valor.redondo(estrato.basalAreaM2Ha.mean, 4),
                    Valor.redondo(estrato.volumeM3Ha?.mean, 4)
                )
            }
        }
    }

    // Reports the area-weighted stand estimate. It has both plain and pooled degrees of freedom,
    // and a stand total in addition to the per-hectare mean.
    Catalogo.registrar(
        nombre = "cuadrada.ponderado",
        descripcion = "La estimacion ponderada del rodal. Vacia si no hay estratos con superficie.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Tabla con una fila por magnitud",
        ejemplo = "cuadrada.ponderado()"
    ) { a ->
        val estratificado = ContextoCuadradas.resultado(ContextoCuadradas.inventario(a), a).stratified
        tabla(
            "magnitud", "media_ponderada", "error_estandar", "grados_libertad", "grados_libertad_agrupados",
            "fraccion_muestreo", "t", "error_pct", "limite_inferior", "limite_superior", "total_rodal"
        ) {
            // Each magnitude is optional on its own, so the table holds from zero to three rows.
            // It is empty when there is no stratified block or no magnitude could be weighted.
            estratificado?.let { st ->
                listOfNotNull(
                    st.densityHa?.let { "densidad_ha" to it },
                    st.basalAreaM2Ha?.let { "area_basal_ha_m2" to it },
                    st.volumeM3Ha?.let { "volumen_ha_m3" to it }
                ).forEach { (nombre, estimacion) ->
                    fila(
                        Valor.Texto(nombre),
                        Valor.redondo(estimacion.mean, 4),
                        Valor.redondo(estimacion.standardError, 4),
                        Valor.de(estimacion.degreesOfFreedom),
                        Valor.de(estimacion.degreesOfFreedomPooled),
                        Valor.redondo(estimacion.samplingFraction, 6),
                        Valor.redondo(estimacion.criticalT, 4),
                        Valor.redondo(estimacion.relativeErrorPct, 2),
                        Valor.redondo(estimacion.lower, 4),
                        Valor.redondo(estimacion.upper, 4),
                        Valor.redondo(estimacion.total, 4)
                    )
                }
            }
        }
    }

    // One row per species, carrying relative abundance, frequency and dominance, together with the
    // normalized IVI.
    Catalogo.registrar(
        nombre = "cuadrada.especies",
        descripcion = "Composicion por especie con abundancia, frecuencia, dominancia e IVI.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Tabla con una fila por especie",
        ejemplo = "cuadrada.especies()"
    ) { a ->
        val resultado = ContextoCuadradas.resultado(ContextoCuadradas.inventario(a), a)
        tabla(
            "especie", "nombre", "arboles", "densidad_ha", "abundancia_pct",
            "frecuencia_pct", "dominancia_pct", "ivi_pct", "area_basal_ha_m2", "volumen_ha_m3"
        ) {
            // Rows follow the order of resultado.species as computed; no sorting is applied here.
            resultado.species.forEach { especie ->
                fila(
                    Valor.Texto(especie.speciesCode),
                    Valor.Texto(CommercialSpeciesCatalog.detailOf(especie.speciesCode)?.scientificName ?: especie.speciesName),
                    Valor.de(especie.individuals),
                    Valor.redondo(especie.densityHa, 2),
                    Valor.redondo(especie.abundanceRelativePct, 2),
                    Valor.redondo(especie.frequencyRelativePct, 2),
                    Valor.redondo(especie.dominanceRelativePct, 2),
                    Valor.redondo(especie.iviNormalizedPct, 2),
                    Valor.redondo(especie.basalAreaM2Ha, 4),
                    Valor.redondo(especie.volumeM3Ha, 4)
                )
            }
        }
    }

    Catalogo.registrar(
        nombre = "cuadrada.diversidad",
        descripcion = "Riqueza, Shannon, las cuatro formas de Simpson y Pielou.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Registro con los indices",
        ejemplo = "cuadrada.diversidad()"
    ) { a ->
        val resultado = ContextoCuadradas.resultado(ContextoCuadradas.inventario(a), a).diversity
        // The diversity block is aliased so that the record below reads as index names mapped to
        // values, all rounded to four decimals.
        val diversidad = resultado
        Valor.registro(
            "riqueza" to Valor.de(diversidad.richness),
            "individuos" to Valor.de(diversidad.individuals),
            "shannon" to Valor.redondo(diversidad.shannonNatural, 4),
            "simpson_d" to Valor.redondo(diversidad.simpsonD, 4),
            "simpson_1_menos_d" to Valor.redondo(diversidad.simpsonOneMinusD, 4),
            "simpson_reciproco" to Valor.redondo(diversidad.simpsonReciprocal, 4),
            "simpson_insesgado" to Valor.redondo(diversidad.simpsonUnbiased, 4),
            "pielou" to Valor.redondo(diversidad.pielouEvenness, 4)
        )
    }

    // Rows come in the order of resultado.diameterClasses. The bounds are rounded to two decimals
    // in centimetres.
    Catalogo.registrar(
        nombre = "cuadrada.clases",
        descripcion = "Distribucion por clase diametrica, con las clases del inventario.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Tabla con una fila por clase",
        ejemplo = "cuadrada.clases()"
    ) { a ->
        val resultado = ContextoCuadradas.resultado(ContextoCuadradas.inventario(a), a)
        // Header names must stay aligned with the seven values given to each fila below.
        tabla(
            "clase_inferior_cm", "clase_superior_cm", "arboles", "especies",
            "densidad_ha", "area_basal_ha_m2", "volumen_ha_m3"
        ) {
            resultado.diameterClasses.forEach { clase ->
                fila(
                    Valor.redondo(clase.lowerInclusiveCm, 2),
                    Valor.redondo(clase.upperExclusiveCm, 2),
                    Valor.de(clase.individuals),
                    Valor.de(clase.speciesRichness),
                    Valor.redondo(clase.densityHa, 2),
                    Valor.redondo(clase.basalAreaM2Ha, 4),
                    Valor.redondo(clase.volumeM3Ha, 4)
                )
            }
        }
    }

    // Lists the per-plot values that feed the between-plot statistics, labelled with the stratum
    // taken from the raw inventory.
    Catalogo.registrar(
        nombre = "cuadrada.resultado_parcelas",
        descripcion = "El resultado de cada parcela: lo que entra en la estadistica entre parcelas.",
        parametros = listOf(ContextoCuadradas.parametroInventario(), ContextoCuadradas.parametroConfianza()),
        devuelve = "Tabla con una fila por parcela",
        ejemplo = "cuadrada.resultado_parcelas()"
    ) { a ->
        val inventario = ContextoCuadradas.inventario(a)
        val resultado = ContextoCuadradas.resultado(inventario, a)
        // Maps plot id to stratum. If ids repeat, associate keeps the last plot's stratum.
        val estratoDe = inventario.plots.associate { it.id to it.stratum }
        tabla(
            "parcela", "estrato", "arboles", "especies",
            "densidad_ha", "area_basal_ha_m2", "volumen_ha_m3", "shannon"
        ) {
            // Sorted by plot number, not by result order. A plot whose id is not in the inventory,
            // or whose stratum is null, gets an empty stratum via orEmpty.
            resultado.plots.sortedBy { it.plotNumber }.forEach { parcela ->
                fila(
                    Valor.de(parcela.plotNumber),
                    Valor.Texto(estratoDe[parcela.plotId].orEmpty()),
                    Valor.de(parcela.individuals),
                    Valor.de(parcela.speciesRichness),
                    Valor.redondo(parcela.densityHa, 2),
                    Valor.redondo(parcela.basalAreaM2Ha, 4),
                    Valor.redondo(parcela.volumeM3Ha, 4),
                    Valor.redondo(parcela.diversity.shannonNatural, 4)
                )
            }
        }
    }

    // --- informes ---

    Catalogo.registrar(
        nombre = "cuadrada.pdf",
        descripcion = "El informe completo del inventario cuadrado, en PDF con formato APA.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroConfianza(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .pdf. Si se omite, junto a los datos con el nombre del inventario.", false)
        ),
        devuelve = "Registro con la ruta y el tamano del documento",
        escribe = true,
        ejemplo = """cuadrada.pdf(destino="C:/informes/rodal7.pdf")"""
    ) { a ->
        val inventario = ContextoCuadradas.inventario(a)
        // The confidence is resolved once and shared between the PDF generator and the returned
        // record, so both report the same level.
        val confianza = ContextoCuadradas.confianza(inventario, a)
        val resultado = ContextoCuadradas.resultado(inventario, a)
        // An absent or blank destino falls back to the data folder plus nombreDeArchivoCuadrado
        // plus ".pdf". For example, destino="  " is treated as omitted.
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, nombreDeArchivoCuadrado(inventario) + ".pdf").absolutePath
        )
        // The document is written before the record is built, so the destino.length() call below
        // reports the size of the file just written.
        InformeDeParcelasPdf.generar(destino, inventario, resultado, confianza)
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "bytes" to Valor.de(destino.length()),
            "confianza" to Valor.redondo(confianza, 2),
            "estratificado" to Valor.de(resultado.stratified?.canWeight ?: false)
        )
    }

    // Unlike the other commands, this one takes no confianza parameter, so the sub-commands run
    // below receive only the inventory name.
    Catalogo.registrar(
        nombre = "cuadrada.excel",
        descripcion = "Todas las tablas del inventario cuadrado en un libro de Excel, una hoja cada una.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.", false)
        ),
        devuelve = "Registro con la ruta, las hojas y las filas escritas",
        escribe = true,
        ejemplo = """cuadrada.excel(destino="C:/informes/rodal7.xlsx")"""
    ) { a ->
        val inventario = ContextoCuadradas.inventario(a)
        // Calcula primero: si el inventario no puede calcularse, falla antes de escribir nada.
        ContextoCuadradas.resultado(inventario, a)
        // The default path follows the same rule as the PDF command, but with the ".xlsx"
        // extension.
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, nombreDeArchivoCuadrado(inventario) + ".xlsx").absolutePath
        )
        // Cada hoja es la tabla que devuelve la orden del mismo nombre.
        val hojas = tablasDelResultadoCuadrado(inventario).map { nombre ->
            when (val salida = Ejecutor.ejecutar(
                nombre,
                linkedMapOf("inventario" to Valor.Texto(InventariosCuadrados.nombreDe(inventario)))
            )) {
                is Resultado.Bien -> {
                    // A command that succeeds but returns something other than a table raises
                    // ErrorDeOrden. A Fallo is rethrown with its own message. Either case stops
                    // the map before LibroXlsx.escribir, so no workbook is written.
                    val tabla = salida.valor as? Valor.Tabla ?: throw ErrorDeOrden("$nombre no devuelve una tabla.")
                    // The sheet title comes from tituloDeHojaCuadrada, and the command name is
                    // also passed to comoHoja along with the table.
                    comoHoja(tituloDeHojaCuadrada(nombre), tabla, nombre)
                }
                is Resultado.Fallo -> throw ErrorDeOrden(salida.mensaje)
            }
        }
        // All sheets are built in memory first and then written in one call.
        LibroXlsx.escribir(destino, hojas)
        // "filas" sums data rows over every sheet. For example, sheets with 2, 5 and 10 rows give
        // 17.
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(hojas.sumOf { it.filas.size }),
            "bytes" to Valor.de(destino.length())
        )
    }

    // Returns the list of sentences from InventariosCuadrados.faltaParaCalcular as text values. An
    // empty list means the inventory can be calculated, and nothing is computed here.
    Catalogo.registrar(
        nombre = "cuadrada.revisar",
        descripcion = "Que le falta al inventario para poder calcularse. Lista vacia si esta listo.",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
        devuelve = "Lista de frases con lo que falta",
        ejemplo = "cuadrada.revisar()"
    ) { a ->
        Valor.Lista(
            InventariosCuadrados.faltaParaCalcular(ContextoCuadradas.inventario(a)).map { Valor.Texto(it) }
        )
    }
}
