package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso
import java.time.LocalDate

/** Lo que el agente necesita para trabajar con un inventario por censo: como
 *  nombrar el inventario y la unidad, por nombre o por numero de posicion. */
object ContextoCenso {

    fun parametroInventario() = Parametro(
        "inventario", Parametro.Tipo.TEXTO,
        "Nombre del inventario por censo, o su numero de posicion. Si se omite, el que este abierto.",
        false
    )

    /** Se llama `unidad=`; `rodal=` sirve como sinonimo. */
    fun parametroRodal() = Parametro(
        "unidad", Parametro.Tipo.TEXTO,
        "Nombre de la unidad de corta. Si se omite y solo hay una, esa.",
        false,
        alias = listOf("rodal")
    )

    /**
     * unidad= wins unless it is blank; then rodal= is used. With neither, this is the empty
     * string, which rodal() takes as "not given".
     */
    fun unidadPedida(a: Argumentos): String =
        (a.textoOpcional("unidad")?.takeIf { it.isNotBlank() } ?: a.textoOpcional("rodal") ?: "").trim()

    fun inventario(a: Argumentos): CensoInventario {
        // Only a missing argument falls back to the open inventory. A present but blank value
        // still goes through resolver() and fails there.
        if (!a.tiene("inventario")) {
            return InventariosCenso.actual
                ?: throw ErrorDeOrden("No hay ningun inventario por censo abierto. Abre uno con censo.abrir(\"nombre\") o indica cual con inventario=.")
        }
        return resolver(a.texto("inventario"))
    }

    /** Por nombre, sin importar mayusculas, o por numero de posicion. */
    fun resolver(referencia: String): CensoInventario {
        val ref = referencia.trim()
        // Names are matched before positions, so an inventory named "2" wins over position 2.
        val porNombre = InventariosCenso.lista.filter { InventariosCenso.nombreDe(it).equals(ref, ignoreCase = true) }
        if (porNombre.size == 1) return porNombre.first()
        if (porNombre.size > 1) {
            throw ErrorDeOrden("Hay ${porNombre.size} inventarios por censo llamados \"$ref\". Usa su numero de posicion en su lugar.")
        }
        // Positions are 1-based: 1 is the first inventory. Zero, negative or too large gives an
        // error.
        ref.toIntOrNull()?.let { n ->
            return InventariosCenso.lista.getOrNull(n - 1)
                ?: throw ErrorDeOrden("No hay inventario por censo en la posicion $n. Hay ${InventariosCenso.lista.size}.")
        }
        val hay = InventariosCenso.lista.joinToString(", ") { "\"${InventariosCenso.nombreDe(it)}\"" }
        throw ErrorDeOrden("No encuentro el inventario por censo \"$ref\". " +
            if (hay.isBlank()) "Todavia no hay ninguno." else "Los que hay son: $hay")
    }

    /** Un inventario con una sola unidad ya la trae resuelta. */
    fun rodal(inv: CensoInventario, a: Argumentos): CensoRodal {
        val pedido = unidadPedida(a)
        if (pedido.isBlank()) {
            // Without unidad=, it resolves only with exactly one unit. Zero units also end in the
            // error.
            if (inv.rodales.size == 1) return inv.rodales.first()
            throw ErrorDeOrden("\"${InventariosCenso.nombreDe(inv)}\" tiene ${inv.rodales.size} unidades: hay que decir en cual con unidad=. Los que hay son: " +
                inv.rodales.joinToString(", ") { "\"${it.nombre}\"" })
        }
        return InventariosCenso.rodal(inv, pedido)
            ?: throw ErrorDeOrden("No hay ninguna unidad llamada \"$pedido\" en \"${InventariosCenso.nombreDe(inv)}\". " +
                if (inv.rodales.isEmpty()) "Este inventario no tiene unidades todavia."
                else "Los que hay son: " + inv.rodales.joinToString(", ") { "\"${it.nombre}\"" })
    }

    /** El resultado del inventario, o lo que falta para poder calcularlo. */
    fun resultado(inv: CensoInventario): InventariosCenso.Resultado {
        // Missing inputs are reported first, one per line. A null from the calculation is reported
        // as a separate error.
        val pendientes = InventariosCenso.faltaParaCalcular(inv)
        if (pendientes.isNotEmpty()) {
            throw ErrorDeOrden("No se puede calcular \"${InventariosCenso.nombreDe(inv)}\":" +
                pendientes.joinToString("") { System.lineSeparator() + "  - " + it })
        }
        return InventariosCenso.calcular(inv)
            ?: throw ErrorDeOrden("El motor no pudo calcular \"${InventariosCenso.nombreDe(inv)}\".")
    }
}

/** Las tablas que lleva el XLSX de un inventario de censo. */
fun tablasDelResultadoCenso(inv: CensoInventario): List<String> {
    val base = listOf(
        "censo.resumen_tabla", "censo.por_especie",
        "censo.tabla_unidad", "censo.arboles"
    )
    // Con dos o más rodales se añade la hoja por unidad detrás del resumen.
    return if (inv.rodales.size >= 2) {
        // With two or more stands the sheet order becomes resumen, por_unidad, por_especie,
        // tabla_unidad, arboles. With zero or one stand it stays the four base sheets.
        listOf(base[0], "censo.por_unidad") + base.drop(1)
    } else {
        base
    }
}

/** Nombre visible de cada hoja que lleva el libro de un censo. */
fun tituloDeHojaCenso(orden: String): String = when (orden) {
    "censo.resumen_tabla" -> "Resumen"
    "censo.por_especie" -> "Especies"
    "censo.tabla_unidad" -> "Tabla de la unidad"
    "censo.arboles" -> "Arboles"
    "censo.por_unidad" -> "Unidades"
    else -> orden
}

/**
 * Nombre de archivo válido, base para exportar un inventario: solo letras,
 * dígitos y guiones, con la fecha de hoy.
 */
fun nombreDeArchivoCenso(inv: CensoInventario): String {
    // Each character that is not a letter or digit becomes a hyphen, runs collapse to one, and
    // edge hyphens are cut. "Pino Norte 2/3" gives "Pino-Norte-2-3". A name of only symbols falls
    // back to "censo".
    val nombre = InventariosCenso.nombreDe(inv)
        .map { if (it.isLetterOrDigit()) it else '-' }
        .joinToString("")
        .replace(Regex("-+"), "-")
        .trim('-')
        .ifBlank { "censo" }
    // The date is in ISO year-month-day form, so exporting on another day gives another file name.
    return "Inventario-$nombre-${LocalDate.now()}"
}

/**
 * La ficha de un inventario (sus números, no sus árboles).
 */
fun fichaCenso(inv: CensoInventario): Valor = Valor.registro(
    "nombre" to Valor.Texto(InventariosCenso.nombreDe(inv)),
    "unidades" to Valor.de(inv.rodales.size),
    "arboles" to Valor.de(inv.arboles.size),
    "especies" to Valor.de(InventariosCenso.especiesDe(inv).size),
    "area_ha" to Valor.redondo(inv.areaTotalHa, 4),
    "ecuacion" to Valor.Texto(InventariosCenso.ecuacionVisible(inv)),
    "especie_unica" to Valor.Texto(inv.especieUnica),
    "curva" to Valor.Texto(InventariosCenso.nombreDeLaCurva(inv)),
    "dap_minimo_cm" to Valor.redondo(inv.dapMinimoCm, 2),
    "defecto_general_pct" to Valor.redondo(inv.defectoGeneralPct, 2),
    "r1_cm" to Valor.redondo(inv.r1Cm, 2),
    "r4_cm" to Valor.redondo(inv.r4Cm, 2),
    "con_altura_medida" to Valor.de(InventariosCenso.conAlturaMedida(inv)),
    "origen" to Valor.Texto(inv.origen),
    "sitio" to Valor.Texto(inv.metadata.sitio),
    "municipio" to Valor.Texto(inv.metadata.municipio),
    "tecnico" to Valor.Texto(inv.metadata.tecnico),
    "fecha" to Valor.Texto(inv.metadata.fecha),
    "observaciones" to Valor.Texto(inv.metadata.notas)
)
