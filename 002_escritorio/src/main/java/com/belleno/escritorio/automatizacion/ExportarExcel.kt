/*
 * Builds an .xlsx workbook from the open list by running other named table commands and writing
 * each result as one sheet. Supplied optional arguments are gathered once into a shared map that
 * every command receives. The two type-tree sheets are added only when dap_tipo_cm is given, and
 * they use a copy of that map. The result records the path, the sheet count, the total rows and
 * the file size.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Escribe las tablas del resumen de la lista abierta en un `.xlsx`, una
 * hoja por tabla. El archivo es `destino`; si no viene, el
 * `productos-<lista>.xlsx` de la carpeta de datos.
 */
internal val ExportarExcel: (Argumentos) -> Valor = { a ->
    val lista = listaAbierta(a)
    exigirProductos(lista)
    val destino = File(
        a.textoOpcional("destino")
            ?.takeIf { it.isNotBlank() }
            ?: File(
                Anfitrion.carpetaDeDatos,
                "productos-" + lista.nombre.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim() + ".xlsx",
            ).absolutePath
    )
    // Parámetros opcionales que se pasan tal cual a las órdenes de cada hoja.
    val comunes = mutableMapOf<String, Valor>()
    for (n in listOf("dap_minimo_cm", "dap_maximo_cm", "paso_cm", "altura_a", "altura_b")) {
        // Only parameters that were actually supplied are added, so each sheet's command still
        // applies its own defaults for the ones that are missing.
        a.numeroOpcional(n)?.let { comunes[n] = Valor.Numero(it) }
    }
    for (n in listOf("estudio", "lista")) {
        a.textoOpcional(n)?.takeIf { it.isNotBlank() }?.let { comunes[n] = Valor.Texto(it) }
    }
    val hojas = mutableListOf<LibroXlsx.Hoja>()
    hojas += comoHoja("Lista de productos",
        ejecutarTabla("productos.detalle", comunes), "productos.detalle")
    hojas += comoHoja("Por producto",
        ejecutarTabla("trozas.por_producto", comunes), "trozas.por_producto")
    val dapTipo = a.numeroOpcional("dap_tipo_cm")
    if (dapTipo != null) {
        // The type-tree commands take a single diameter, so the range keys are dropped from a copy
        // and dap_cm and altura_total_m are added.
        val delArbol = LinkedHashMap(comunes)
        delArbol.remove("dap_minimo_cm"); delArbol.remove("dap_maximo_cm")
        delArbol.remove("paso_cm")
        delArbol["dap_cm"] = Valor.Numero(dapTipo)
        // Without altura_tipo_m, the height comes from the study's height relation evaluated at
        // dapTipo.
        val altura = a.numeroOpcional("altura_tipo_m")
            ?: relacionAltura(a, ContextoAhusamiento.estudio(a))(dapTipo)
        delArbol["altura_total_m"] = Valor.Numero(altura)
        hojas += comoHoja("Arbol tipo",
            ejecutarTabla("trozas.optimizar", delArbol), "trozas.optimizar")
        hojas += comoHoja("Resumen del arbol tipo",
            comoFichaDeDosColumnas(ejecutarValor("trozas.resumen", delArbol)), "trozas.resumen")
    }
    LibroXlsx.escribir(destino, hojas)
    Valor.registro(
        "archivo" to Valor.Texto(destino.absolutePath),
        "hojas" to Valor.de(hojas.size),
        "filas" to Valor.de(hojas.sumOf { it.filas.size }),
        "bytes" to Valor.de(destino.length()),
    )
}
