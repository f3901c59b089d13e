/*
 * Registers the inventory calculation commands and the PDF report command in Catalogo, each with
 * its parameters, a description of the shape it returns and an example call. Every handler gets
 * the call's arguments and resolves the inventory through Contexto.inventario. Most handlers hand
 * off to a table function. The premuestreo summary and the class statistics go through calcular,
 * which checks the inventory first and turns any failure into an ErrorDeOrden. Only informe.pdf is
 * registered with modifica = true, and nombreDeArchivo builds a file name from the inventory name.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.Valor.Companion.redondo
import com.belleno.escritorio.automatizacion.Valor.Companion.registro
import com.belleno.escritorio.automatizacion.Valor.Companion.textos
import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine

/** Registra las ordenes de calculo y la del informe en PDF. */
internal fun registrarOrdenesDeCalculo() {
    // ---- calculos --------------------------------------------------------
    Catalogo.registrar(
        "calculo.premuestreo",
        "Calcula el inventario completo: volumen por hectarea, error de muestreo y parcelas necesarias.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Registro con todas las variables estadisticas del premuestreo",
        ejemplo = "calculo.premuestreo()"
    ) { args ->
        val inv = Contexto.inventario(args)
        // calcular runs before the record is built, so an inventory that cannot be calculated ends
        // in ErrorDeOrden instead of a partial summary.
        resumenDelCalculo(inv, calcular(inv))
    }

    Catalogo.registrar(
        "calculo.parcelas",
        "Volumen por hectarea de cada parcela. Sirve para ver cual se sale de la media.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla con parcela, estrato, superficie, arboles y volumen",
        ejemplo = "calculo.parcelas()"
    ) { args -> tablaParcelas(args) }

    Catalogo.registrar(
        "calculo.estratos",
        "Resultados por estrato: volumen medio, variacion y peso de cada uno.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla de estratos",
        ejemplo = "calculo.estratos()"
    ) { args -> tablaEstratos(args) }

    Catalogo.registrar(
        "calculo.tabla_rodal",
        "Tabla de rodal: arboles, area basal y volumen por hectarea en cada clase diametrica.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla por clase diametrica",
        ejemplo = "calculo.tabla_rodal()"
    ) { args -> tablaRodal(args) }

    Catalogo.registrar(
        "calculo.ordenacion",
        "Cuadro de ordenacion con fines de manejo: una fila por rodal, con su superficie, su volumen y su incremento.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla por rodal",
        ejemplo = "calculo.ordenacion()"
    ) { args -> tablaOrdenacion(args) }

    // This is the only calculation command with a second parameter. The optional estrato limits
    // the columns to the parcels of one stratum; when it is left out, every parcel gets a column.
    Catalogo.registrar(
        "calculo.distribucion",
        "Distribucion diametrica por parcela: una fila por clase y una columna por parcela, con su suma y sus arboles por hectarea.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Solo las parcelas de ese estrato. Si se omite, todas.", false)
        ),
        protocolo = "Tabla por clase diametrica, con una columna por parcela",
        ejemplo = "calculo.distribucion(estrato=\"P2\")"
    ) { args -> tablaDistribucion(args) }

    // Each row reports the fitted height-diameter curve of one stratum, including how many pairs
    // the fit used.
    Catalogo.registrar(
        "calculo.curvas",
        "La curva altura-diametro que se aplico en cada estrato, con su modelo, sus coeficientes y cuantos pares la ajustaron.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla por estrato",
        ejemplo = "calculo.curvas()"
    ) { args -> tablaCurvas(args) }

    Catalogo.registrar(
        "calculo.incremento",
        "Descripcion del calculo del incremento medio anual: volumen por hectarea entre edad promedio, por estrato.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla por estrato",
        ejemplo = "calculo.incremento()"
    ) { args -> tablaIncremento(args) }

    Catalogo.registrar(
        "calculo.dasometria",
        "Variables dasometricas por estrato: arboles, area basal y volumen por hectarea, y volumen del estrato.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla por estrato",
        ejemplo = "calculo.dasometria()"
    ) { args -> tablaDasometria(args) }

    Catalogo.registrar(
        "calculo.estadisticas_clases",
        "Variables estadisticas por la distribucion diametrica: media del DAP, varianza, CV, CV ponderado, error y parcelas necesarias.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla por estrato, con la fila del ponderado al final",
        ejemplo = "calculo.estadisticas_clases()"
    ) { args ->
        val inv = Contexto.inventario(args)
        // The same calcular path as calculo.premuestreo is used here, so the same inventory is
        // rejected with the same message.
        val r = calcular(inv)
        // The statistics take t and the target error from the result itself, so both match the
        // values shown by calculo.premuestreo for the same inventory.
        val est = OrdenacionPremuestreo.estadisticas(inv.parcelas, r, r.t, r.errorObjetivoPct)
        tabla(
            "estrato", "arboles", "media_dap_cm", "varianza", "desviacion", "cv_pct",
            "peso_volumen_pct", "cv_ponderado", "error_muestreo_pct", "parcelas_necesarias"
        ) {
            // One row per stratum, in the column order of the header. DAP moments are rounded to 3
            // decimals and percentages to 2. Error and required parcels are computed per stratum
            // with the shared t and the permitted error.
            for (s in est.porEstrato) {
                fila(
                    Valor.Texto(s.estrato), Valor.de(s.dap.n), redondo(s.dap.media, 3), redondo(s.dap.varianza, 3),
                    redondo(s.dap.desviacion, 3), redondo(s.dap.cvPct, 2),
                    redondo(s.pesoVolumenPct, 2), redondo(s.cvPonderadoPct, 2),
                    redondo(s.errorMuestreoPct(est.t), 2), redondo(s.parcelasRequeridas(est.t, est.errorPermisiblePct), 2)
                )
            }
            // El promedio ponderado va como una fila mas, al pie.
            if (est.porEstrato.isNotEmpty()) {
                // The footer row adds the tree counts of all strata, so 30 and 20 trees give 50.
                // The DAP mean, variance, deviation and CV are left as Nulo because they are not
                // pooled here. The volume weights are summed, and the weighted CV, overall error
                // and required parcels come from the combined statistics.
                fila(
                    Valor.Texto("PONDERADO"), Valor.de(est.porEstrato.sumOf { it.dap.n }),
                    Valor.Nulo, Valor.Nulo, Valor.Nulo, Valor.Nulo,
                    redondo(est.porEstrato.sumOf { it.pesoVolumenPct }, 2),
                    redondo(est.cvPonderadoPct, 2), redondo(est.errorGeneralPct, 2),
                    redondo(est.parcelasRequeridas, 2)
                )
            }
        }
    }

    Catalogo.registrar(
        "calculo.estadisticas_tipo",
        "Altura y edad de los arboles tipo por estrato, con su varianza, su desviacion y su coeficiente de variacion.",
        listOf(Contexto.parametroInventario()),
        protocolo = "Tabla con dos filas por estrato: altura y edad",
        ejemplo = "calculo.estadisticas_tipo()"
    ) { args -> tablaEstadisticasTipo(args) }

    // ---- informe ---------------------------------------------------------
    Catalogo.registrar(
        "informe.pdf",
        "Genera el informe del inventario en PDF con normas APA.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del archivo a escribir. Si se omite, se guarda junto a los datos con el nombre del inventario.", false)
        ),
        protocolo = "Registro con la ruta y el tamano del archivo",
        modifica = true,
        ejemplo = "informe.pdf(destino=\"C:/informes/finca.pdf\")"
    ) { args -> informePdf(args) }
}

/** Calcula, o avisa por que no se puede. */
private fun calcular(inv: Inventarios.Inventario): PremuestreoEngine.Resultado {
    // faltaParaCalcular returns the missing items as a list. They are checked before any
    // calculation and joined with spaces into one error message.
    val falta = Inventarios.faltaParaCalcular(inv)
    if (falta.isNotEmpty()) throw ErrorDeOrden(falta.joinToString(" "))
    // The engine reports problems through a callback. Only the last message it sends is kept.
    var diagnostico: String? = null
    // The callback runs inside Inventarios.calcular, so diagnostico holds its message once this
    // call returns.
    val r = Inventarios.calcular(inv) { diagnostico = it }
    // A null result means the calculation failed. The engine's own diagnostic is preferred.
    // Without one, the message tells apart an inventory with no parcels from one whose parcels
    // lack a count or sample trees.
    if (r == null) {
        throw ErrorDeOrden(
            diagnostico ?: if (inv.parcelas.isEmpty()) {
                "El inventario \"${inv.nombre}\" no tiene parcelas todavia."
            } else {
                "El inventario \"${inv.nombre}\" no se puede calcular: revisa que las parcelas tengan conteo y arboles tipo."
            }
        )
    }
    // At this point r is known to be non-null, so callers always get a full result or an
    // exception.
    return r
}

/** Resumen del calculo del premuestreo como registro. */
private fun resumenDelCalculo(inv: Inventarios.Inventario, r: PremuestreoEngine.Resultado): Valor.Registro = registro(
    "inventario" to Valor.Texto(inv.nombre),
    "parcelas" to Valor.de(r.numParcelas),
    "volumen_ha_m3" to redondo(r.volMedioHa, 4),
    "desviacion" to redondo(r.desviacion, 4),
    "volumen_medio_simple_ha" to redondo(r.volMedioSimpleHa, 4),
    "cv_pct" to redondo(r.cvPct, 2),
    "cv_ponderado_pct" to redondo(r.cvPonderadoPct, 2),
    "cv_usado_pct" to redondo(r.cvUsadoPct, 2),
    "estratos_sin_area" to textos(r.estratosSinArea),
    "varianza_nula" to Valor.Booleano(r.varianzaNula),
    "intervalo_imposible" to Valor.Booleano(r.intervaloImposible),
    "metodo" to Valor.Texto(r.metodo),
    "t" to redondo(r.t, 6),
    "t_automatico" to Valor.Booleano(inv.tAutomatico),
    "confianza" to Valor.de(if (inv.tAutomatico) inv.confianza else null),
    "grados_libertad" to Valor.de(if (r.numParcelas >= 2) r.numParcelas - 1 else null),
    "error_objetivo_pct" to redondo(r.errorObjetivoPct, 2),
    "error_actual_pct" to redondo(r.errorActualPct, 2),
    "error_estandar_media" to redondo(r.errorEstandarMedia, 4),
    "ic_inferior_m3_ha" to redondo(r.icInferior, 4),
    "ic_superior_m3_ha" to redondo(r.icSuperior, 4),
    "n_necesario" to Valor.de(r.nNecesario),
    "n_estadistico" to Valor.de(r.nEstadistico),
    "n_estadistico_sin_iterar" to Valor.de(r.nEstadisticoSinIterar),
    "n_practico" to Valor.de(r.nPractico),
    "parcelas_faltantes" to Valor.de(r.parcelasFaltantes),
    "area_total_ha" to Valor.de(r.areaTotalHa),
    "area_muestreada_ha" to redondo(r.areaMuestreadaHa, 4),
    "intensidad_muestreo_pct" to redondo(r.intensidadMuestreoPct, 4),
    "volumen_total_sitio_m3" to redondo(r.volumenTotalSitio, 4),
    "modelo_altura_diametro" to Valor.Texto(r.modeloHD),
    "arboles_tipo_usados" to Valor.de(r.arbolesTipoUsados),
    "numero_estratos" to Valor.de(r.numEstratos),
    "arboles_ha" to redondo(r.arbolesHaTotal, 2),
    "area_basal_ha_m2" to redondo(r.areaBasalHaTotal, 4),
    "volumen_ha_rodal_m3" to redondo(r.volumenHaRodal, 4),
    "regeneracion" to Valor.de(inv.regeneracion)
)

/** Nombre de archivo seguro a partir del nombre del inventario. */
fun nombreDeArchivo(inv: Inventarios.Inventario): String {
    // The name is trimmed, and a blank name falls back to "inventario". Characters in the class \
    // / : * ? " < > | become "-", and every whitespace run becomes one space. For example, "
    // Finca: Norte/2 " becomes "Finca- Norte-2".
    val base = inv.nombre.trim().ifBlank { "inventario" }
        .replace(Regex("[\\\\/:*?\"<>|]"), "-")
        .replace(Regex("\\s+"), " ")
    // The result is capped at 120 characters. A cut can end on a space, and two names that share
    // their first 120 characters give the same file name.
    return base.take(120)
}
