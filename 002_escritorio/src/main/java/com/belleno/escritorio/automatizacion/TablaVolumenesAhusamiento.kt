/*
 * Builds a per-tree volume table for a study. It runs InventariosAhusamiento.calcular, indexes the
 * computed volumes by tree id, and writes one row per tree in estudio.arboles. Volume-derived
 * cells stay null for trees without a computed volume.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.talbetec.calc.StemSectionEngine

/** Volumen por arbol. Salen todos los arboles del estudio, tengan o no volumen calculado. */
internal object TablaVolumenesAhusamiento : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val estudio = ContextoAhusamiento.estudio(a)
        val resultado = InventariosAhusamiento.calcular(estudio)
        // Trees missing from resultado.volumenes get v == null. A repeated id keeps its last
        // entry.
        val porId = resultado.volumenes.associateBy { it.arbolId }

        val columnas = arrayOf(
            "arbol", "especie", "codigo_especie", "dap_cm", "altura_total_m", "altura_tocon_m",
            "secciones", "altura_maxima_medida_m", "volumen_medido_m3", "factor_forma", "d6_cm",
            "rodajas_sospechosas", "avisos",
        )
        return tabla(*columnas) {
            for (arbol in estudio.arboles) {
                val v = porId[arbol.id]
                // This is a cylinder built on the DBH cross-section from StemSectionEngine.areaM2.
                // For example, 0.05 m² × 20 m gives 1.0 m³, so a measured 0.45 m³ yields
                // factor_forma 0.45.
                val cilindro = StemSectionEngine.areaM2(arbol.dapCm) * arbol.alturaTotalM
                // A cylinder of zero or less leaves the form factor null rather than dividing by
                // it.
                val forma = when {
                    v == null || cilindro <= 0.0 -> null
                    else -> v.volumenM3 / cilindro
                }
                val k6 = StemSectionEngine.cocienteDeForma(arbol, 6.0, estudio.datos.conCorteza)
                // The form quotient at 6 scales the DBH, for example 0.8 × 30 cm gives 24 cm. The
                // value stays null when no quotient is returned.
                val d6 = if (k6 == null) null else k6 * arbol.dapCm
                fila(
                    Valor.Texto(arbol.id),
                    Valor.Texto(nombreDeEspecie(arbol)),
                    Valor.Texto(arbol.codigoEspecie),
                    Valor.redondo(arbol.dapCm, 2),
                    Valor.redondo(arbol.alturaTotalM, 2),
                    Valor.redondo(arbol.alturaToconM, 2),
                    Valor.de(arbol.secciones.count { it.conCorteza == estudio.datos.conCorteza }),
                    Valor.redondo(arbol.secciones.maxOfOrNull { it.alturaM }, 2),
                    Valor.redondo(v?.volumenM3, 5),
                    Valor.redondo(forma, 4),
                    Valor.redondo(d6, 2),
                    Valor.de(resultado.sospechas[arbol.id]?.size ?: 0),
                    Valor.Texto(v?.avisos?.joinToString(" · ").orEmpty()),
                )
            }
        }
    }
}
