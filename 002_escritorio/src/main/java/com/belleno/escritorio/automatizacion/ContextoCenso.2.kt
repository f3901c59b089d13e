package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import java.time.LocalDate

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
