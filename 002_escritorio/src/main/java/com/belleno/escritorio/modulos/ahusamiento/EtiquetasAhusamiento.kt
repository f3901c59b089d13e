/*
 * Builds the visible texts for taper studies and felled trees: names, one-line summaries joined by
 * " · ", and a case-insensitive text filter over studies. Tree names fall back to a fixed label
 * when the id is blank.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.ArbolSeccionado

/**
 * Textos visibles del modulo de ahusamiento.
 */
internal object EtiquetasAhusamiento {
    fun nombre(estudio: EstudioAhusamiento): String =
        InventariosAhusamiento.nombreDe(estudio)

    fun resumen(estudio: EstudioAhusamiento): String {
        val n = estudio.arboles.size
        return buildList {
            add(if (n == 1) "1 arbol apeado" else "$n arboles apeados")
            add("${estudio.datos.nSecciones} rodajas")
            add(if (estudio.datos.conCorteza) "con corteza" else "sin corteza")
        }.joinToString(" · ")
    }

    fun nombre(arbol: ArbolSeccionado): String =
        arbol.id.trim().ifBlank { "Arbol sin identificador" }

    fun resumen(arbol: ArbolSeccionado): String = buildList {
        add("DAP %.1f cm".format(arbol.dapCm))
        add("H %.1f m".format(arbol.alturaTotalM))
        val n = arbol.secciones.size
        add(if (n == 1) "1 rodaja" else "$n rodajas")
        val topeMedido = arbol.secciones.maxOfOrNull { it.alturaM }
        // A tree whose highest slice is below 6 m gets flagged; a tree with no slices gets no
        // flag, because maxOfOrNull returns null.
        if (topeMedido != null && topeMedido < 6.0) add("sin llegar a 6 m")
    }.joinToString(" · ")

    fun coincide(estudio: EstudioAhusamiento, filtro: String): Boolean {
        val f = filtro.trim().lowercase()
        // A blank or whitespace-only filter matches every study.
        if (f.isEmpty()) return true
        // The filter is trimmed and lowercased, so " PIN" matches a species "Pinus" or a tree id
        // "pin-3".
        val campos = listOf(nombre(estudio), estudio.nota) +
            estudio.arboles.map { it.id } +
            estudio.arboles.map { it.especie }.distinct()
        return campos.any { it.lowercase().contains(f) }
    }
}
