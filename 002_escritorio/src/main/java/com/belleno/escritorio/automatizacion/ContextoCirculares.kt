package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import java.time.LocalDate

/**
 * Parámetros compartidos del contexto circular y cómo encontrar el
 * inventario de una orden sin que el parámetro sea obligatorio.
 */
object ContextoCirculares {

    fun parametroInventario() = Parametro(
        "inventario", Parametro.Tipo.TEXTO,
        "Nombre del inventario circular, o su numero de posicion. " +
            "Si se omite, el que este abierto.",
        false
    )

    fun parametroParcela() = Parametro(
        "parcela", Parametro.Tipo.ENTERO,
        "Numero de la parcela dentro del inventario"
    )

    fun parametroConfianza() = Parametro(
        "confianza", Parametro.Tipo.NUMERO,
        "Confianza del intervalo, entre 0 y 1. " +
            "Si se omite, la guardada del inventario.",
        false
    )

    /** El inventario sobre el que trabaja la orden (el abierto, si no nombra otro). */
    fun inventario(a: Argumentos): CircularMultiPlotInventory {
        if (!a.tiene("inventario")) {
            return InventariosCirculares.actual
                ?: throw ErrorDeOrden(
                    "No hay ningun inventario circular abierto. " +
                        "Abre uno con circular.abrir(\"nombre\") o " +
                        "indica cual con inventario=."
                )
        }
        return resolver(a.texto("inventario"))
    }

    /**
     * Encuentra un inventario circular por su nombre, o por su posición.
     *
     * Primero se busca por nombre; si la referencia coincide con un nombre,
     * gana el nombre aunque también sea un número de posición.
     */
    fun resolver(referencia: String): CircularMultiPlotInventory {
        // The trimmed text serves both lookups. Positions count from 1, so 0, negatives or numbers
        // past the end fail here and never reach the not-found message.
        val texto = referencia.trim()

        // Por nombre, sin distinguir mayúsculas.
        val porNombre = InventariosCirculares.lista.filter {
            InventariosCirculares.nombreDe(it).equals(texto, ignoreCase = true)
        }
        // A name match wins before the position check, so an inventory named "2" hides position 2.
        if (porNombre.size == 1) return porNombre.first()
        // Duplicate names are refused rather than picking one, and the position lookup is skipped
        // even if the text is numeric.
        if (porNombre.size > 1) {
            throw ErrorDeOrden(
                "Hay ${porNombre.size} inventarios circulares llamados " +
                    "\"$texto\". Usa su numero de posicion en su lugar."
            )
        }

        // Por posición, si la referencia es un número.
        texto.toIntOrNull()?.let { posicion ->
            return InventariosCirculares.lista.getOrNull(posicion - 1)
                ?: throw ErrorDeOrden(
                    "No hay inventario circular en la posicion $posicion. " +
                        "Hay ${InventariosCirculares.lista.size}."
                )
        }

        // This is reached only when no name matches and the text is not an integer.
        val nombres = InventariosCirculares.lista
            .joinToString(", ") { "\"${InventariosCirculares.nombreDe(it)}\"" }
        throw ErrorDeOrden(
            "No encuentro el inventario circular \"$texto\". " +
                if (nombres.isBlank()) "Todavia no hay ninguno."
                else "Los que hay son: $nombres"
        )
    }

    fun parcela(inv: CircularMultiPlotInventory, a: Argumentos): CircularMultiPlotRecord {
        val numero = a.entero("parcela")
        // If plot numbers repeat, the first in list order is used. The error lists the existing
        // numbers sorted.
        return inv.plots.firstOrNull { it.number == numero }
            ?: throw ErrorDeOrden(
                "No hay parcela $numero en \"${InventariosCirculares.nombreDe(inv)}\". " +
                    if (inv.plots.isEmpty()) "Este inventario no tiene parcelas todavia."
                    else "Las que hay son: " +
                        inv.plots.map { it.number }.sorted().joinToString(", ")
            )
    }

    /**
     * La confianza pedida, o la guardada del inventario.
     */
    fun confianza(inv: CircularMultiPlotInventory, a: Argumentos): Double =
        a.numeroOpcional("confianza")?.let { confianzaValida(it) }
            ?: InventariosCirculares.confianzaDe(inv)

    /**
     * El resultado del inventario, listo para exportar.
     *
     * Si no se puede calcular, dice qué hace falta.
     */
    fun resultado(inv: CircularMultiPlotInventory, a: Argumentos): SquareInventoryResult {
        val falta = InventariosCirculares.faltaParaCalcular(inv)
        // Every missing item is reported at once, one per line, before the engine is called.
        if (falta.isNotEmpty()) {
            throw ErrorDeOrden(
                "No se puede calcular \"${InventariosCirculares.nombreDe(inv)}\":" +
                    falta.joinToString("") { System.lineSeparator() + "  - " + it }
            )
        }
        // The engine can still return null when nothing is missing, which gets its own error.
        return InventariosCirculares.calcular(inv, confianza(inv, a))
            ?: throw ErrorDeOrden(
                "El motor no pudo calcular \"${InventariosCirculares.nombreDe(inv)}\"."
            )
    }
}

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
