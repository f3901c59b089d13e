/*
 * Registers the calculation and report commands in Catalogo, each as an id, a description, its
 * parameters and a handler that receives the parsed arguments `a`. Every handler first resolves
 * the inventory through Contexto.inventario. Most then call calcular, which checks for missing
 * data, runs Inventarios.calcular and turns any failure into an ErrorDeOrden. The handlers read
 * the engine Resultado and build either a table with tabla/fila or a record with Valor.registro.
 * calculo.distribucion and calculo.intensidad work from the inventory alone, and informe.pdf
 * writes a file whose default name comes from nombreDeArchivo.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.belleno.escritorio.informes.InformeMuestreoPdf
import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.MuestreoPorIntensidad
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.ParcelaPre
import com.talbetec.data.PremuestreoEngine
import java.io.File

// =============================================================================
//  * calculo.*  -- los cálculos del premuestreo, leídos de PremuestreoEngine
// =============================================================================
//
// Las órdenes que necesitan el resultado del motor llaman a calcular(inv), que
// corre Inventarios.calcular y devuelve el Resultado. De ahí salen el volumen
// por hectárea, el error de muestreo y cuántas parcelas faltan.
//
//  * calculo.intensidad resuelve el diseño por intensidad fija.
//  * informe.pdf escribe el informe del inventario en un archivo.

/** Registra las órdenes de cálculo y la del informe en PDF. */
fun registrarOrdenesDeCalculo() {

    // The whole engine result is flattened into a single record by resumenDelCalculo. In that
    // record, grados_libertad is the parcel count minus one, and only from two parcels up (8
    // parcels give 7). confianza is null unless inv.tAutomatico is set.
    Catalogo.registrar(
        id = "calculo.premuestreo",
        descripcion = "Calcula el inventario completo: volumen por hectárea, error de muestreo y parcelas necesarias.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Registro con todas las variables estadísticas del premuestreo",
        ejemplo = "calculo.premuestreo()"
    ) { a ->
        val inv = Contexto.inventario(a)
        // calcular throws before resumenDelCalculo runs if the capture is incomplete or the engine
        // returns nothing, so the summary never sees a missing result.
        resumenDelCalculo(inv, calcular(inv))
    }

    // This command and the next three build their tables in TablaParcelas, TablaEstratos,
    // TablaClasesRodal and TablaCuadro, which receive the raw arguments and resolve the inventory
    // themselves.
    Catalogo.registrar(
        id = "calculo.parcelas",
        descripcion = "Volumen por hectárea de cada parcela. Sirve para ver cuál se sale de la media.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla con parcela, estrato, superficie, árboles y volumen",
        ejemplo = "calculo.parcelas()"
    ) { a -> TablaParcelas(a) }

    Catalogo.registrar(
        id = "calculo.estratos",
        descripcion = "Resultados por estrato: volumen medio, variación y peso de cada uno.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla de estratos",
        ejemplo = "calculo.estratos()"
    ) { a -> TablaEstratos(a) }

    Catalogo.registrar(
        id = "calculo.tabla_rodal",
        descripcion = "Tabla de rodal: árboles, área basal y volumen por hectárea en cada clase diamétrica.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla por clase diamétrica",
        ejemplo = "calculo.tabla_rodal()"
    ) { a -> TablaClasesRodal(a) }

    Catalogo.registrar(
        id = "calculo.ordenacion",
        descripcion = "Cuadro de ordenación con fines de manejo: una fila por rodal, con su superficie, su " +
            "volumen y su incremento.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla por rodal",
        ejemplo = "calculo.ordenacion()"
    ) { a -> TablaCuadro(a) }

    // Distribución diamétrica de las parcelas, solo las del estrato pedido si
    // se indica uno: una columna por parcela, con su suma y árboles por hectárea.
    Catalogo.registrar(
        id = "calculo.distribucion",
        descripcion = "Distribución diamétrica por parcela: una fila por clase y una columna por parcela, " +
            "con su suma y sus árboles por hectárea.",
        argumentos = listOf(
            Contexto.parametroInventario(),
            Parametro("estrato", Parametro.Tipo.TEXTO,
                "Solo las parcelas de ese estrato. Si se omite, todas.", obligatorio = false)
        ),
        devuelve = "Tabla por clase diamétrica, con una columna por parcela",
        ejemplo = "calculo.distribucion(estrato=\"P2\")"
    ) { a ->
        val inv = Contexto.inventario(a)
        // A blank or whitespace-only estrato counts as omitted, so every parcel is kept.
        val pedido = a.textoOpcional("estrato")?.trim()?.takeIf { it.isNotBlank() }
        // Both sides are trimmed and compared case-insensitively, so " p2 " matches a stratum
        // stored as "P2". Sorting by parcel number fixes the column order p1, p2, …
        val parcelas = inv.parcelas
            .filter { pedido == null || it.estrato.trim().equals(pedido, ignoreCase = true) }
            .sortedBy { it.numero }
        // The error fires only when a stratum was requested and nothing matched. If no stratum was
        // requested and the inventory has no parcels, the command returns a table with no
        // per-parcel columns instead.
        if (pedido != null && parcelas.isEmpty()) throw ErrorDeOrden(
            "El inventario \"${inv.nombre}\" no tiene parcelas del estrato \"$pedido\". " +
                if (inv.estratos.isEmpty()) "Todavía no tiene estratos."
                else "Tiene: ${inv.estratos.joinToString(", ")}"
        )
        // Rows follow the class list from ParcelaPre.clases(), and each accumulator below is
        // indexed by the same position.
        val clases = ParcelaPre.clases()
        // The per-hectare factor uses the combined area of the selected parcels only. Two 500 m²
        // parcels give 1000 m², a factor of 10, and a class with a total of 7 trees becomes 70
        // trees/ha. With no area the factor is 0 rather than a division by zero.
        val areaM2 = parcelas.sumOf { it.areaM2 }
        // Factor que pasa los conteos de las parcelas a árboles por hectárea.
        val factor = if (areaM2 > 0.0) 10000.0 / areaM2 else 0.0
        // The column names are built from the same sorted parcel list that porParcela maps. This
        // keeps every "pN" header aligned with its counts.
        val columnas = listOf("clase_cm") + parcelas.map { "p${it.numero}" } +
            listOf("suma", "arboles_ha")
        // Conteo acumulado de cada parcela por clase, sumando todas sus especies.
        val porParcela = parcelas.map { p ->
            val acumulado = IntArray(clases.size)
            // Each entry of p.conteos carries its own per-class list. Those lists are added
            // position by position, a shorter list contributes 0 for the missing classes, and
            // entries beyond the class list are ignored.
            p.conteos.forEach { c ->
                for (i in clases.indices) acumulado[i] += c.conteos.getOrElse(i) { 0 }
            }
            // The result is one IntArray per parcel, in the same order as the columns.
            acumulado
        }
        // Each row is built by spreading one list into fila: the class, one count per parcel, the
        // row total and the total times the factor rounded to 2 decimals.
        tabla(columnas) {
            clases.forEachIndexed { i, clase ->
                val suma = porParcela.sumOf { it[i] }
                fila(
                    *(listOf<Valor>(Valor.de(clase)) + porParcela.map { Valor.de(it[i]) } +
                        listOf(Valor.de(suma), Valor.redondo(suma * factor, 2))).toTypedArray()
                )
            }
        }
    }

    // Cada curva altura-diámetro que se aplicó en el cálculo, con su modelo,
    // sus coeficientes y cuántos pares la ajustaron.
    Catalogo.registrar(
        id = "calculo.curvas",
        descripcion = "La curva altura-diámetro que se aplicó en cada estrato, con su modelo, sus " +
            "coeficientes y cuántos pares la ajustaron.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla por estrato",
        ejemplo = "calculo.curvas()"
    ) { a -> TablaCurvas(a) }

    // =========================================================================
    // Diseño de muestreo por intensidad fija.
    // =========================================================================
    Catalogo.registrar(
        id = "calculo.intensidad",
        descripcion = "Diseño por intensidad fija: cuántas parcelas salen de la densidad elegida y que parte " +
            "del área se mide.",
        argumentos = listOf(
            Contexto.parametroInventario(),
            Parametro("ha_por_parcela", Parametro.Tipo.NUMERO,
                "Hectáreas representadas por cada parcela. Si se omite, la del inventario.", obligatorio = false),
            Parametro("area_parcela_m2", Parametro.Tipo.NUMERO,
                "Tamaño de parcela del diseño, en m2. Si se omite, el del inventario.", obligatorio = false),
            Parametro("intensidad_pct", Parametro.Tipo.NUMERO,
                "En vez de la relación, la intensidad objetivo en por ciento.", obligatorio = false)
        ),
        devuelve = "Tabla con el diseño resuelto",
        ejemplo = "calculo.intensidad(ha_por_parcela=3)"
    ) { a ->
        val inv = Contexto.inventario(a)
        // The design needs a positive total area. A null or zero areaTotalHa stops the command,
        // because MuestreoPorIntensidad has nothing to divide.
        val area = inv.areaTotalHa?.takeIf { it > 0 } ?: throw ErrorDeOrden(
            "El inventario \"${inv.nombre}\" no tiene superficie a intervenir. Sin área no hay " +
                "densidad que repartir."
        )
        // A parcel size of zero or below is treated as absent and falls back to the inventory's
        // design size.
        val ap = a.numeroOpcional("area_parcela_m2")?.takeIf { it > 0 } ?: inv.areaParcelaDisenoM2
        // A positive intensidad_pct switches the design to target-intensity mode and takes
        // precedence over ha_por_parcela. A value of zero or below is ignored, and the design uses
        // hectares per parcel instead.
        val im = a.numeroOpcional("intensidad_pct")?.takeIf { it > 0 }
        val diseno = if (im != null) {
            MuestreoPorIntensidad.disenar(area, ap, MuestreoPorIntensidad.Modo.INTENSIDAD_PCT, im)
        } else {
            // ha_por_parcela is read only in this branch, so it is silently ignored whenever
            // intensidad_pct was given. A value of zero or below falls back to inv.haPorParcela.
            val h = a.numeroOpcional("ha_por_parcela")?.takeIf { it > 0 } ?: inv.haPorParcela
            MuestreoPorIntensidad.disenar(area, ap, MuestreoPorIntensidad.Modo.HA_POR_PARCELA, h)
        }
        tabla(
            "area_ha", "ha_por_parcela", "area_parcela_m2",
            "parcelas_continuo", "parcelas_diseno", "densidad_parcelas_ha",
            "intensidad_nominal_pct", "intensidad_real_pct", "ha_reales_por_parcela",
            "area_muestreada_ha", "separacion_m", "parcelas_levantadas"
        ) {
            // All values come from the resolved design except the last one. That value is the
            // number of parcels actually in the inventory, so it can be compared with the design's
            // whole count n next to the continuous nContinuo.
            fila(
                Valor.redondo(diseno.areaHa, 4),
                Valor.redondo(diseno.haPorParcela, 4),
                Valor.redondo(diseno.areaParcelaM2, 2),
                Valor.redondo(diseno.nContinuo, 4),
                Valor.de(diseno.n),
                Valor.redondo(diseno.densidad, 6),
                Valor.redondo(diseno.intensidadNominalPct, 4),
                Valor.redondo(diseno.intensidadRealPct, 4),
                Valor.redondo(diseno.haRealPorParcela, 4),
                Valor.redondo(diseno.areaMuestreadaHa, 4),
                Valor.redondo(diseno.separacionM, 2),
                Valor.de(inv.parcelas.size)
            )
        }
    }

    // =========================================================================
    // Ordenación. Estas órdenes leen lo que deja el cálculo
    // (Resultado.dasometriaPorEstrato y OrdenacionPremuestreo).
    // =========================================================================

    Catalogo.registrar(
        id = "calculo.incremento",
        descripcion = "Descripción del cálculo del incremento medio anual: volumen por hectárea entre " +
            "edad promedio, por estrato.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla por estrato",
        ejemplo = "calculo.incremento()"
    ) { a ->
        val inv = Contexto.inventario(a)
        // calcular stops with an explanation if the capture is incomplete, so
        // OrdenacionPremuestreo.incremento always receives a computed Resultado.
        val r = calcular(inv)
        val cols = arrayOf("estrato", "volumen_ha_m3", "edad_promedio_anos",
            "arboles_tipo", "ima_m3_ha_ano")
        tabla(*cols) {
            // One row per line returned by incremento. The mean annual increment column is read as
            // given, and only its rounding is applied here.
            OrdenacionPremuestreo.incremento(r).forEach { l ->
                fila(
                    Valor.Texto(l.estrato),
                    Valor.redondo(l.volumenHaM3, 4),
                    Valor.redondo(l.edadPromedioAnos, 3),
                    Valor.de(l.arbolesTipo),
                    Valor.redondo(l.imaM3HaAno, 4)
                )
            }
        }
    }

    Catalogo.registrar(
        id = "calculo.dasometria",
        descripcion = "Variables dasométricas por estrato: árboles, área basal y volumen por hectárea, " +
            "y volumen del estrato.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla por estrato",
        ejemplo = "calculo.dasometria()"
    ) { a ->
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // associateBy keeps the last entry when two share a stratum name.
        val porNombre = r.dasometriaPorEstrato.associateBy { it.estrato }
        val cols = arrayOf("estrato", "area_ha", "parcelas", "arboles_ha",
            "area_basal_ha_m2", "volumen_ha_m3", "volumen_estrato_m3")
        tabla(*cols) {
            // Rows follow r.estratos, not the dasometry list. A stratum with no dasometry entry
            // still appears, with zeros in the per-hectare columns.
            r.estratos.forEach { e ->
                val d = porNombre[e.nombre]
                // The stratum volume is the per-hectare volume times the area to be treated. For
                // example, 120 m³/ha over 2.5 ha gives 300 m³.
                fila(
                    Valor.Texto(e.nombre),
                    Valor.redondo(e.areaIntervenirHa, 4),
                    Valor.de(e.numParcelas),
                    Valor.redondo(d?.arbolesHa ?: 0.0, 3),
                    Valor.redondo(d?.areaBasalHa ?: 0.0, 4),
                    Valor.redondo(d?.volumenHa ?: 0.0, 4),
                    Valor.redondo((d?.volumenHa ?: 0.0) * e.areaIntervenirHa, 4)
                )
            }
        }
    }

    Catalogo.registrar(
        id = "calculo.estadisticas_clases",
        descripcion = "Variables estadísticas por la distribución diamétrica: media del DAP, varianza, CV, " +
            "CV ponderado, error y parcelas necesarias.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla por estrato, con la fila del ponderado al final",
        ejemplo = "calculo.estadisticas_clases()"
    ) { a ->
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // The statistics are recomputed from the raw parcels and the result, with the result's t
        // and target error passed in. The per-stratum error and required parcels below are then
        // evaluated with est.t and est.errorPermisiblePct.
        val est = OrdenacionPremuestreo.estadisticas(inv.parcelas, r, r.t, r.errorObjetivoPct)
        val cols = arrayOf("estrato", "arboles", "media_dap_cm", "varianza",
            "desviacion", "cv_pct", "peso_volumen_pct", "cv_ponderado",
            "error_muestreo_pct", "parcelas_necesarias")
        tabla(*cols) {
            est.porEstrato.forEach { s ->
                fila(
                    Valor.Texto(s.estrato),
                    Valor.de(s.dap.n),
                    Valor.redondo(s.dap.media, 3),
                    Valor.redondo(s.dap.varianza, 3),
                    Valor.redondo(s.dap.desviacion, 3),
                    Valor.redondo(s.dap.cvPct, 2),
                    Valor.redondo(s.pesoVolumenPct, 2),
                    Valor.redondo(s.cvPonderadoPct, 2),
                    Valor.redondo(s.errorMuestreoPct(est.t), 2),
                    Valor.redondo(s.parcelasRequeridas(est.t, est.errorPermisiblePct), 2)
                )
            }
            // The pooled row is added only when there is at least one stratum. It sums trees and
            // volume weights, and leaves mean, variance, deviation and CV null because those are
            // per-stratum DBH figures that are not pooled here.
            if (est.porEstrato.isNotEmpty()) fila(
                Valor.Texto("PONDERADO"),
                Valor.de(est.porEstrato.sumOf { it.dap.n }),
                Valor.Nulo, Valor.Nulo, Valor.Nulo, Valor.Nulo,
                Valor.redondo(est.porEstrato.sumOf { it.pesoVolumenPct }, 2),
                Valor.redondo(est.cvPonderadoPct, 2),
                Valor.redondo(est.errorGeneralPct, 2),
                Valor.redondo(est.parcelasRequeridas, 2)
            )
        }
    }

    Catalogo.registrar(
        id = "calculo.estadisticas_tipo",
        descripcion = "Altura y edad de los árboles tipo por estrato, con su varianza, su desviación " +
            "y su coeficiente de variación.",
        argumentos = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla con dos filas por estrato: altura y edad",
        ejemplo = "calculo.estadisticas_tipo()"
    ) { a ->
        val inv = Contexto.inventario(a)
        val r = calcular(inv)
        // calculo.estadisticas_tipo uses the same statistics call as calculo.estadisticas_clases,
        // but reads only the height and age summaries of the sample trees.
        val est = OrdenacionPremuestreo.estadisticas(inv.parcelas, r, r.t, r.errorObjetivoPct)
        val cols = arrayOf("estrato", "magnitud", "unidad", "arboles_tipo",
            "media", "varianza", "desviacion", "cv_pct")
        tabla(*cols) {
            // Each stratum gives two rows, height first and then age. The magnitude and unit
            // columns come from each summary's own `de` and `unidad` fields.
            est.porEstrato.forEach { s ->
                listOf(s.altura, s.edad).forEach { v ->
                    fila(
                        Valor.Texto(s.estrato),
                        Valor.Texto(v.de),
                        Valor.Texto(v.unidad),
                        Valor.de(v.n),
                        Valor.redondo(v.media, 3),
                        Valor.redondo(v.varianza, 3),
                        Valor.redondo(v.desviacion, 3),
                        Valor.redondo(v.cvPct, 2)
                    )
                }
            }
        }
    }

    Catalogo.registrar(
        id = "informe.pdf",
        descripcion = "Genera el informe del inventario en PDF con normas APA.",
        argumentos = listOf(
            Contexto.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del archivo a escribir. Si se omite, se guarda junto a los datos con el " +
                    "nombre del inventario.", obligatorio = false)
        ),
        devuelve = "Registro con la ruta y el tamaño del archivo",
        modifica = true, // escribe un PDF
        ejemplo = "informe.pdf(destino=\"C:/informes/finca.pdf\")"
    ) { a ->
        val inv = Contexto.inventario(a)
        // The calculation runs before any path is resolved or any folder is created, so an
        // incomplete inventory fails without touching the disk.
        val r = calcular(inv)
        // A blank destino counts as omitted. The default path is the host's data folder plus the
        // inventory name cleaned by nombreDeArchivo. That function trims the name, uses
        // "inventario" when it is blank, replaces each of \ / : * ? " < > | with "-", collapses
        // whitespace runs to one space and keeps at most 120 characters, so "Finca: Norte  2"
        // becomes "Finca- Norte 2.pdf".
        val ruta = a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
            ?: File(Anfitrion.carpetaDeDatos, "${nombreDeArchivo(inv)}.pdf").absolutePath
        val destino = File(ruta)
        // absoluteFile gives a bare relative name like "x.pdf" a parent folder, and mkdirs creates
        // any missing folders along it. The safe call covers a root path with no parent.
        destino.absoluteFile.parentFile?.mkdirs()
        InformeMuestreoPdf.generar(destino, inv, r)
        // After generation, the file must exist as a regular file with at least one byte. A
        // missing or empty output becomes an ErrorDeOrden instead of a record that reports zero
        // bytes.
        if (!destino.isFile || destino.length() == 0L) throw ErrorDeOrden(
            "El PDF no se escribió en ${destino.absolutePath}"
        )
        // The size is read again from disk after the check, so "bytes" reports what was actually
        // written.
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "bytes" to Valor.de(destino.length()),
            "inventario" to Valor.Texto(inv.nombre),
            "parcelas" to Valor.de(r.numParcelas)
        )
    }
}

/**
 * Corre PremuestreoEngine a través de Inventarios.calcular.
 *
 * Antes de calcular revisa que la captura esté completa; si falta algo, la
 * orden para y dice qué falta. Si el cálculo aun así no da resultado, lanza
 * el diagnóstico del motor o, sin él, un mensaje sobre las parcelas.
 */
internal fun calcular(inv: Inventarios.Inventario): PremuestreoEngine.Resultado {
    // Datos que faltan para calcular, revisados antes de llegar al motor.
    val falta = Inventarios.faltaParaCalcular(inv)
    // Every missing item is reported at once, joined with spaces into one message, before the
    // engine is called.
    if (falta.isNotEmpty()) throw ErrorDeOrden(falta.joinToString(" "))
    // razon collects the engine's diagnostic through the callback passed to Inventarios.calcular.
    // If the callback runs more than once, only the last message is kept.
    var razon: String? = null
    // A null result is turned into an error. The engine's own reason wins, and without one the
    // message depends on whether the inventory has any parcels.
    return Inventarios.calcular(inv) { razon = it } ?: throw ErrorDeOrden(
        razon
            ?: if (inv.parcelas.isEmpty())
                "El inventario \"${inv.nombre}\" no tiene parcelas todavía."
            else "El inventario \"${inv.nombre}\" no se puede calcular: revisa que las parcelas tengan conteo y árboles tipo."
    )
}

/**
 * Cada variable que el cálculo del premuestreo produce, en un registro.
 */
private fun resumenDelCalculo(inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado): Valor.Registro =
    Valor.registro(
        // Identificación.
        "inventario" to Valor.Texto(inv.nombre),
        "parcelas" to Valor.de(r.numParcelas),

        // Volumen.
        "volumen_ha_m3" to Valor.redondo(r.volMedioHa, 4),
        "desviacion" to Valor.redondo(r.desviacion, 4),
        "volumen_medio_simple_ha" to Valor.redondo(r.volMedioSimpleHa, 4),

        // Estadística.
        "cv_pct" to Valor.redondo(r.cvPct, 2),
        "cv_ponderado_pct" to Valor.redondo(r.cvPonderadoPct, 2),
        "cv_usado_pct" to Valor.redondo(r.cvUsadoPct, 2),
        "estratos_sin_area" to Valor.textos(r.estratosSinArea),
        "varianza_nula" to Valor.Booleano(r.varianzaNula),
        "intervalo_imposible" to Valor.Booleano(r.intervaloImposible),
        "metodo" to Valor.Texto(r.metodo),
        "t" to Valor.redondo(r.t, 6),
        "t_automatico" to Valor.Booleano(inv.tAutomatico),
        // La confianza solo cuenta cuando el t es automático.
        "confianza" to Valor.de(if (inv.tAutomatico) inv.confianza else null),
        "grados_libertad" to Valor.de(if (r.numParcelas >= 2) r.numParcelas - 1 else null),
        "error_objetivo_pct" to Valor.redondo(r.errorObjetivoPct, 2),
        "error_actual_pct" to Valor.redondo(r.errorActualPct, 2),
        // Error estándar de la media e intervalo de confianza del volumen medio por hectárea.
        "error_estandar_media" to Valor.redondo(r.errorEstandarMedia, 4),
        "ic_inferior_m3_ha" to Valor.redondo(r.icInferior, 4),
        "ic_superior_m3_ha" to Valor.redondo(r.icSuperior, 4),

        // Parcelas necesarias.
        "n_necesario" to Valor.de(r.nNecesario),
        "n_estadistico" to Valor.de(r.nEstadistico),
        "n_estadistico_sin_iterar" to Valor.de(r.nEstadisticoSinIterar),
        "n_practico" to Valor.de(r.nPractico),
        "parcelas_faltantes" to Valor.de(r.parcelasFaltantes),

        // Área e intensidad.
        "area_total_ha" to Valor.de(r.areaTotalHa),
        "area_muestreada_ha" to Valor.redondo(r.areaMuestreadaHa, 4),
        "intensidad_muestreo_pct" to Valor.redondo(r.intensidadMuestreoPct, 4),
        "volumen_total_sitio_m3" to Valor.redondo(r.volumenTotalSitio, 4),

        // El modelo altura-diámetro que se aplicó.
        "modelo_altura_diametro" to Valor.Texto(r.modeloHD),
        "arboles_tipo_usados" to Valor.de(r.arbolesTipoUsados),
        // Totales del rodal.
        "numero_estratos" to Valor.de(r.numEstratos),
        "arboles_ha" to Valor.redondo(r.arbolesHaTotal, 2),
        "area_basal_ha_m2" to Valor.redondo(r.areaBasalHaTotal, 4),
        "volumen_ha_rodal_m3" to Valor.redondo(r.volumenHaRodal, 4),
        "regeneracion" to Valor.de(inv.regeneracion)
    )

/**
 * Nombre de archivo a partir del nombre del inventario: sin los caracteres que
 * no admite el sistema de archivos, con los espacios juntados y a lo sumo 120
 * caracteres.
 */
fun nombreDeArchivo(inv: Inventarios.Inventario): String =
    inv.nombre.trim().ifBlank { "inventario" }
        .replace(Regex("[\\\\/:*?\"<>|]"), "-")
        .replace(Regex("\\s+"), " ")
        .take(120)
