package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.squareplot.SquareInventoryObjective
import java.time.LocalDate

// Hojas del resultado circular en orden. Con dos o mas estratos se insertan
// las de estratos tras las dos primeras; con avisos, la de advertencias va delante.
fun tablasDelResultadoCircular(inv: CircularMultiPlotInventory): List<String> {
    // Two or more strata insert the strata and weighted sheets after the first two, so results and
    // precision always lead. With warnings present the full order is avisos, resultado_parcelas,
    // precision, estratos, ponderado, especies, clases, parcelas, arboles.
    val base = listOf(
        "circular.resultado_parcelas", "circular.precision", "circular.especies",
        "circular.clases", "circular.parcelas", "circular.arboles")
    val conEstratos =
        if (InventariosCirculares.estratosDe(inv).size >= 2)
            base.take(2) + listOf("circular.estratos", "circular.ponderado") + base.drop(2)
        else base
    return if (AvisosDelInventario.de(inv).isEmpty()) conEstratos
    else listOf("circular.avisos") + conEstratos
}

/**
 * An unknown key becomes its own title, so a new sheet still gets a name.
 */
fun tituloDeHojaCircular(orden: String): String = when (orden) {
    "circular.ponderado" -> "Estimacion ponderada"
    "circular.especies" -> "Especies e IVI"
    "circular.estratos" -> "Estratos"
    "circular.precision" -> "Precision"
    "circular.resultado_parcelas" -> "Resultado por parcela"
    "circular.avisos" -> "Advertencias"
    "circular.clases" -> "Clases diametricas"
    "circular.arboles" -> "Arboles"
    "circular.parcelas" -> "Parcelas"
    else -> orden
}

// Deja solo letras y digitos, el resto se vuelve un unico guion.
fun nombreDeArchivoCircular(inv: CircularMultiPlotInventory): String {
    // Example: " Pino / Roble 2 " becomes "Pino-Roble-2". Non-ASCII letters pass isLetterOrDigit
    // and are kept. A name with no letters or digits ends up blank and is replaced by
    // "circulares".
    val limpio = InventariosCirculares.nombreDe(inv)
        .map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("")
        .replace(Regex("-+"), "-")
        .trim('-')
    return "Inventario-${limpio.ifBlank { "circulares" }}-${LocalDate.now()}"
}

fun fichaCircular(inv: CircularMultiPlotInventory): Valor = Valor.registro(
    "nombre" to Valor.Texto(InventariosCirculares.nombreDe(inv)),
    "objetivo" to Valor.Texto(
        if (inv.objective == SquareInventoryObjective.FOREST_STOCK) "existencias" else "diversidad"),
    "radio_m" to Valor.redondo(inv.geometry.radiusM, 3),
    "parcela_m2" to Valor.redondo(inv.geometry.areaM2, 2),
    "factor_expansion" to Valor.redondo(inv.geometry.expansionFactorHa, 3),
    "amplitud_clase_cm" to Valor.redondo(inv.diameterClassWidthCm, 2),
    "origen_clase_cm" to Valor.redondo(inv.diameterClassOriginCm, 2),
    "confianza" to Valor.redondo(InventariosCirculares.confianzaDe(inv), 2),
    "parcelas" to Valor.de(inv.plots.size),
    "parcelas_con_centro" to Valor.de(InventariosCirculares.conCentro(inv)),
    "arboles" to Valor.de(inv.trees.size),
    "estratos" to Valor.Lista(InventariosCirculares.estratosDe(inv).map { Valor.Texto(it) }),
    "areas_estrato_ha" to Valor.Registro(inv.stratumAreasHa.mapValues { Valor.redondo(it.value, 4) }),
    "sitio" to Valor.Texto(inv.metadata.site),
    "municipio" to Valor.Texto(inv.metadata.municipality),
    "tecnico" to Valor.Texto(inv.metadata.technician),
    "fecha" to Valor.Texto(inv.metadata.date),
    "datum" to Valor.Texto(inv.metadata.crs),
    "observaciones" to Valor.Texto(inv.metadata.notes)
)
