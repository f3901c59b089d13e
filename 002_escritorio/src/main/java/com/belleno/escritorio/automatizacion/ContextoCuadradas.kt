/*
 * Resolves which square-plot inventory, plot and confidence level a command refers to from its
 * Argumentos, and turns every failed lookup into an ErrorDeOrden whose message lists the valid
 * choices. ContextoCuadradas.inventario either falls back to the open inventory or passes the text
 * to resolver, and parcela, confianza and resultado then work on the inventory it returns.
 * Top-level helpers build the ordered list of result tables and their sheet titles, a file name
 * and a summary record, and parse column cells, objective words and confidence values.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import java.time.LocalDate

// Resuelve los inventarios cuadrados abiertos y sus parcelas, con mensajes
// que explican que falta para calcular.

object ContextoCuadradas {

    /**
     * The keys "inventario", "parcela" and "confianza" declared here are the same ones read back
     * by inventario, parcela and confianza below, so renaming one means changing both places.
     */
    fun parametroInventario() =
        Parametro("inventario", Parametro.Tipo.TEXTO,
            "Nombre del inventario cuadrado, o su numero de posicion. Si se omite, el que este abierto.", requerido = false)

    fun parametroParcela() =
        Parametro("parcela", Parametro.Tipo.ENTERO, "Numero de la parcela dentro del inventario")

    fun parametroConfianza() =
        Parametro("confianza", Parametro.Tipo.NUMERO,
            "Confianza del intervalo, entre 0 y 1. Si se omite, la guardada del inventario.", requerido = false)

    fun inventario(a: Argumentos): SquarePlotInventory {
        // The open inventory is used only when the argument is absent, so an explicit value that
        // fails to resolve raises an error rather than falling back.
        if (!a.tiene("inventario")) return InventariosCuadrados.actual
            ?: throw ErrorDeOrden(
                "No hay ningun inventario cuadrado abierto. Abre uno con " +
                    "cuadrada.abrir(\"nombre\") o indica cual con inventario=.")
        return resolver(a.texto("inventario"))
    }

    fun resolver(referencia: String): SquarePlotInventory {
        val ref = referencia.trim()
        // The reference is matched by name first, ignoring case, so an inventory named "2" wins
        // over the inventory at position 2.
        val porNombre = InventariosCuadrados.lista.filter {
            InventariosCuadrados.nombreDe(it).equals(ref, ignoreCase = true)
        }
        if (porNombre.size == 1) return porNombre.first()
        // Duplicate names are never resolved by picking one; the caller must switch to the
        // position number.
        if (porNombre.size > 1) throw ErrorDeOrden(
            "Hay ${porNombre.size} inventarios cuadrados llamados \"$ref\". " +
                "Usa su numero de posicion en su lugar.")
        // Only when no name matches is the text read as a 1-based position: with three
        // inventories, "2" gives lista[1], while "0" or "4" yield the error that reports the
        // count.
        ref.toIntOrNull()?.let { pos ->
            return InventariosCuadrados.lista.getOrNull(pos - 1) ?: throw ErrorDeOrden(
                "No hay inventario cuadrado en la posicion $pos. Hay ${InventariosCuadrados.lista.size}.")
        }
        // With an empty list the joined names are blank, which selects the "none yet" wording
        // instead of an empty list.
        val nombres = InventariosCuadrados.lista
            .joinToString(", ") { "\"${InventariosCuadrados.nombreDe(it)}\"" }
        throw ErrorDeOrden(
            "No encuentro el inventario cuadrado \"$ref\". " +
                if (nombres.isBlank()) "Todavia no hay ninguno." else "Los que hay son: $nombres")
    }

    fun parcela(inv: SquarePlotInventory, a: Argumentos): SquarePlotRecord {
        val numero = a.entero("parcela")
        // If several plots share a number, the first in inv.plots is returned; the error lists the
        // existing numbers sorted ascending.
        return inv.plots.firstOrNull { it.number == numero } ?: throw ErrorDeOrden(
            "No hay parcela $numero en \"${InventariosCuadrados.nombreDe(inv)}\". " +
                if (inv.plots.isEmpty()) "Este inventario no tiene parcelas todavia."
                else "Las que hay son: ${inv.plots.map { it.number }.sorted().joinToString(", ")}")
    }

    fun confianza(inv: SquarePlotInventory, a: Argumentos): Double {
        val pedida = a.numeroOpcional("confianza")
        // A requested value must pass confianzaValida, while the stored confidence from
        // confianzaDe is returned without that check.
        return if (pedida != null) confianzaValida(pedida) else InventariosCuadrados.confianzaDe(inv)
    }

    fun resultado(inv: SquarePlotInventory, a: Argumentos): SquareInventoryResult {
        // Each missing item becomes its own indented line, joined with the platform line
        // separator, so every problem is reported at once rather than only the first.
        val falta = InventariosCuadrados.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) throw ErrorDeOrden(
            "No se puede calcular \"${InventariosCuadrados.nombreDe(inv)}\":" +
                falta.joinToString("") { "${System.lineSeparator()}  - $it" })
        // The confidence is read and validated only after the completeness check passes, and a
        // null from calcular on a complete inventory is reported as an engine failure.
        return InventariosCuadrados.calcular(inv, confianza(inv, a)) ?: throw ErrorDeOrden(
            "El motor no pudo calcular \"${InventariosCuadrados.nombreDe(inv)}\".")
    }
}

// Las tablas del resultado de un inventario cuadrado, en orden. Con dos o mas estratos
// se intercalan las de estratos tras las dos primeras; si hay avisos, van primero.
fun tablasDelResultadoCuadrado(inv: SquarePlotInventory): List<String> {
    val base = listOf(
        "cuadrada.resultado_parcelas", "cuadrada.precision", "cuadrada.especies",
        "cuadrada.clases", "cuadrada.parcelas", "cuadrada.arboles",
    )
    // Example: two strata plus warnings give nine tables in the order avisos, resultado_parcelas,
    // precision, estratos, ponderado, especies, clases, parcelas, arboles; a single stratum
    // without warnings keeps the six base tables.
    val conEstratos = if (InventariosCuadrados.estratosDe(inv).size >= 2) {
        base.take(2) + listOf("cuadrada.estratos", "cuadrada.ponderado") + base.drop(2)
    } else base
    return if (AvisosDelInventario.de(inv).isEmpty()) conEstratos else listOf("cuadrada.avisos") + conEstratos
}

// Titulo de la hoja para cada tabla del resultado; una clave desconocida se devuelve tal cual.
fun tituloDeHojaCuadrada(orden: String): String = when (orden) {
    "cuadrada.resultado_parcelas" -> "Resultado por parcela"
    "cuadrada.precision" -> "Precision"
    "cuadrada.especies" -> "Especies e IVI"
    "cuadrada.clases" -> "Clases diametricas"
    "cuadrada.arboles" -> "Arboles"
    "cuadrada.parcelas" -> "Parcelas"
    "cuadrada.avisos" -> "Advertencias"
    "cuadrada.estratos" -> "Estratos"
    "cuadrada.ponderado" -> "Estimacion ponderada"
    else -> orden
}

// Nombre limpio del inventario para el archivo: solo letras, digitos y guiones.
fun nombreDeArchivoCuadrado(inv: SquarePlotInventory) =
    "Inventario-${InventariosCuadrados.nombreDe(inv).map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("").replace(Regex("-+"), "-").trim('-').ifBlank { "cuadradas" }}-${LocalDate.now()}"

// Area basal (m2) a partir del DAP (cm).
fun areaBasalDe(dapCm: Double) = Math.PI * (dapCm / 200.0) * (dapCm / 200.0)

// Palabra de objetivo: "existencias" y sinonimos, o "diversidad" y sinonimos; lo que no
// reconozca es un error.
fun objetivoDe(texto: String): SquareInventoryObjective = when (texto.trim().lowercase()) {
    "existencias", "volumen", "existencia", "forest_stock" -> SquareInventoryObjective.FOREST_STOCK
    "diversidad", "estructura", "diversity_and_structure" -> SquareInventoryObjective.DIVERSITY_AND_STRUCTURE
    else -> throw ErrorDeOrden("objetivo: se esperaba \"existencias\" o \"diversidad\" y llego \"$texto\".")
}

// Confianza escrita como proporcion, estrictamente entre 0 y 1.
fun confianzaValida(v: Double): Double {
    // Both bounds are excluded, so 0.95 passes while 0, 1 and a percentage such as 95 are rejected
    // with the hint to write a proportion.
    if (v <= 0.0 || v >= 1.0) throw ErrorDeOrden(
        "confianza: se escribe entre 0 y 1, sin llegar a los extremos. Para el 95 % se pone 0.95."
    )
    return v
}

// Una celda de columna leida como texto; un nulo queda vacio.
internal fun textoDeColumna(v: Valor): String = when (v) {
    is Valor.Texto -> v.v
    is Valor.Nulo -> ""
    else -> v.toString()
}

// Una celda de columna leida como numero; el texto admite coma decimal.
internal fun numeroDeColumna(v: Valor, campo: String): Double = when (v) {
    is Valor.Numero -> v.v
    is Valor.Entero -> v.v.toDouble()
    is Valor.Texto -> v.v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("$campo: \"${v.v}\" no es un numero.")
    else -> throw ErrorDeOrden("$campo: se esperaba una lista de numeros.")
}

// Una celda opcional: nulo, texto vacio, "NA", NaN o texto no numerico dan null.
internal fun numeroOpcionalDeColumna(v: Valor): Double? = when (v) {
    is Valor.Nulo -> null
    is Valor.Texto -> v.v.trim().let {
        // "NA" is matched ignoring case, "1,5" becomes 1.5, and unparseable text such as "abc"
        // yields null here, whereas numeroDeColumna throws for the same input.
        if (it.isBlank() || it.equals("NA", true)) null
        else it.replace(',', '.').toDoubleOrNull()?.takeIf { d -> !d.isNaN() }
    }
    is Valor.Numero -> v.v.takeIf { !it.isNaN() }
    is Valor.Entero -> v.v.toDouble()
    else -> null
}

// Ficha resumen del inventario cuadrado como registro.
fun fichaCuadrada(inv: SquarePlotInventory): Valor = Valor.registro(
    "nombre" to Valor.Texto(InventariosCuadrados.nombreDe(inv)),
    "objetivo" to Valor.Texto(
        if (inv.objective == SquareInventoryObjective.FOREST_STOCK) "existencias" else "diversidad"
    ),
    "lado_m" to Valor.redondo(inv.geometry.sideM, 3),
    "parcela_m2" to Valor.redondo(inv.geometry.areaM2, 2),
    "factor_expansion" to Valor.redondo(inv.geometry.expansionFactorHa, 3),
    "amplitud_clase_cm" to Valor.redondo(inv.diameterClassWidthCm, 2),
    "origen_clase_cm" to Valor.redondo(inv.diameterClassOriginCm, 2),
    "confianza" to Valor.redondo(InventariosCuadrados.confianzaDe(inv), 2),
    "parcelas" to Valor.de(inv.plots.size),
    "arboles" to Valor.de(inv.trees.size),
    "estratos" to Valor.Lista(InventariosCuadrados.estratosDe(inv).map { Valor.Texto(it) }),
    "areas_estrato_ha" to Valor.Registro(
        inv.stratumAreasHa.mapValues { Valor.redondo(it.value, 4) }
    ),
    // Metadatos del inventario.
    "sitio" to Valor.Texto(inv.metadata.site),
    "municipio" to Valor.Texto(inv.metadata.municipality),
    "tecnico" to Valor.Texto(inv.metadata.technician),
    "fecha" to Valor.Texto(inv.metadata.date),
    "datum" to Valor.Texto(inv.metadata.crs),
    "observaciones" to Valor.Texto(inv.metadata.notes),
)
