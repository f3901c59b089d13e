package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Tabla de árboles del censo; los filtros de unidad, especie y DAP mínimo
 * son opcionales; sin ninguno salen todos los árboles.
 */
internal class TablaArbolesArgumentos : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        // A blank unit means all stands. A named unit that does not exist raises ErrorDeOrden
        // instead of yielding an empty table.
        val soloRodal = ContextoCenso.unidadPedida(a).takeIf { it.isNotBlank() }?.let {
            InventariosCenso.rodal(inv, it)
                ?: throw ErrorDeOrden("No hay ninguna unidad llamada \"$it\".")
        }
        // Trimmed so surrounding spaces do not block the case-insensitive match, e.g. " Pino "
        // matches "pino".
        val especie = a.textoOpcional("especie")?.trim()
        val dapMinimo = a.numeroOpcional("dap_minimo")
        // La altura NO se lee del árbol crudo: un árbol sin altura medida
        // lleva la altura estimada por la curva, y solo el cálculo la conoce.
        return tabla(
            "unidad",
            "numero",
            "especie",
            "nombre",
            "dap_cm",
            "altura_m",
            "origen_altura",
            "clase",
            "defecto_pct",
            "area_basal_m2",
            "volumen_m3",
            "volumen_neto_m3",
            "observacion",
            filas = CuerpoTablaArboles(
                calculados = InventariosCenso.calcularArboles(inv),
                soloRodal = soloRodal,
                especie = especie,
                minimo = dapMinimo,
                nombreRodal = inv.rodales.associate { it.id to it.nombre },
            ),
        )
    }
}
