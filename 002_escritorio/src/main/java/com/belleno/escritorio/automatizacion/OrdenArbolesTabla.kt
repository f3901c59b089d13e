/*
 * Builds a table with one row per stem section, covering either every tree in the study or only
 * the tree named by the optional "arbol" argument. Within each tree, rows run from the lowest
 * section to the highest.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.calc.SeccionFuste

/** Una fila por sección de cada árbol, con la altura relativa ya resuelta. */
internal object OrdenArbolesTabla : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val e = ContextoAhusamiento.estudio(a)
        // A missing or blank "arbol" argument leaves the filter null, so every tree in the study
        // is listed.
        val filtro = a.textoOpcional("arbol")?.takeIf(String::isNotBlank)
        val arboles = if (filtro == null) e.arboles else listOf(ContextoAhusamiento.arbol(e, filtro))
        return tabla(
            "arbol", "dap_cm", "altura_total_m", "altura_m", "diametro_cm", "altura_relativa", "con_corteza",
        ) {
            arboles.forEach { arbol ->
                for (s in arbol.secciones.sortedBy(SeccionFuste::alturaM)) {
                    // Relative height is section height divided by total height: 6.5 m on a 26 m
                    // tree gives 0.25. A total height of zero or less gives null instead of a
                    // division.
                    fila(
                        Valor.Texto(arbol.id),
                        Valor.redondo(arbol.dapCm, 2),
                        Valor.redondo(arbol.alturaTotalM, 2),
                        Valor.redondo(s.alturaM, 3),
                        Valor.redondo(s.diametroCm, 2),
                        Valor.redondo(
                            if (arbol.alturaTotalM > 0) s.alturaM / arbol.alturaTotalM else null, 4,
                        ),
                        Valor.de(s.conCorteza),
                    )
                }
            }
        }
    }
}
