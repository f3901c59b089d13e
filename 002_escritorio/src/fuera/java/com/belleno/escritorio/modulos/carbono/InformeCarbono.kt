/*
 * Renders one carbon calculation result onto a Resultados panel, top to bottom: a lead section,
 * total indicators, optional per-hectare indicators, warnings, an assumptions table and a
 * per-species breakdown with a chart. pintar is the only entry point; it clears the panel, adds
 * each block in call order and calls alPrincipio last. The private helpers only read the Resultado
 * and its parametros, and grafico may return null, so the chart is optional.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.ui.Grafico
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.CarbonoEngine

/**
 * Pone el resultado sobre el panel de Resultados, empezando por las cifras y
 * bajando hasta la tabla por especie.
 */
object InformeCarbono {

    fun pintar(r: Resultados, muestra: CarbonoDelInventario.Muestra, res: CarbonoEngine.Resultado) {
        // Everything below is added after this clear, so the on-screen order is exactly the order
        // of the calls in this method.
        r.limpiar()

        // With zero trees only the lead text changes; the indicators and every later section still
        // run with whatever values the result holds.
        val sinNada = res.arbolesConVolumen == 0
        val lectura = if (sinNada)
            "Este inventario todavia no tiene ningun arbol con volumen resuelto." else
            "Biomasa, carbono y CO2 equivalente. ${res.nivel()}."

        r.seccion(muestra.fuente, lectura)

        r.indicadores(
            "Biomasa total" to "%.2f t".format(res.biomasaTotalT),
            "Carbono" to "%.2f t C".format(res.carbonoT),
            "CO2 equivalente" to "%.2f t CO2e".format(res.co2eT),
            "Arboles con volumen" to "${res.arbolesConVolumen}",
        )

        val ha = res.co2ePorHa
        // Only co2ePorHa decides whether the block appears; if it is set but another per-hectare
        // value is null, that value shows as 0.00 instead of hiding.
        if (ha != null) {
            r.indicadores(
                "CO2e por hectarea" to "%.2f t CO2e/ha".format(ha),
                "Carbono por hectarea" to "%.2f t C/ha".format(res.carbonoPorHa ?: 0.0),
                "Biomasa por hectarea" to "%.2f t/ha".format(res.biomasaPorHa ?: 0.0),
                "Superficie" to "%.4f ha".format(res.superficieHa ?: 0.0),
            )
            r.nota("El reparto por hectarea es sobre ${muestra.queEsLaSuperficie}.")
        }

        // The warnings heading and list are added only when avisosDe returns at least one entry.
        val avisos = CarbonoEngine.avisosDe(res)
        if (avisos.isNotEmpty()) {
            r.seccion(
                titulo = "Revisa esto antes de usar las cifras",
                texto = "Ninguno cambia el calculo: cambian lo que el calculo puede sostener.",
            )
            r.avisos(avisos)
        }

        // Assumptions come before the species breakdown, matching the top-down layout described on
        // the object.
        supuestos(r, res)
        porEspecie(r, res)

        r.alPrincipio()
    }

    /**
     * Con que supuestos se ha llegado a la cifra.
     */
    private fun supuestos(r: Resultados, res: CarbonoEngine.Resultado) {
        val p = res.parametros
        r.seccion(
            titulo = "Con que supuestos se calculo",
            texto = "La cadena es volumen por densidad por factor de expansion para la biomasa, " +
                    "esa biomasa por la fraccion de carbono, y el carbono por 44/12 para el CO2 equivalente.",
        )
        r.tabla(
            columnas = listOf("Supuesto", "Valor", "Unidad"),
            filas = buildList {
                add(listOf("Densidad de madera, coniferas", p.densidadConifera, "t/m3"))
                add(listOf("Densidad de madera, latifoliadas", p.densidadLatifoliada, "t/m3"))
                add(listOf("Factor de expansion de biomasa", p.factorDeExpansion, "del fuste al arbol aereo"))
                add(listOf("Fraccion de carbono", p.fraccionDeCarbono, "t C por t de materia seca"))
                // The table rows mix strings and numbers; with no root-to-shoot ratio the value
                // cell becomes text and the unit cell explains that below-ground biomass is
                // excluded.
                add(
                    listOf(
                        "Razon raiz-vastago",
                        p.razonRaizVastago ?: "no se estima",
                        if (p.razonRaizVastago == null) "la biomasa subterranea queda fuera"
                        else "t raiz por t aerea",
                    ),
                )
                // Molecular mass ratio 44/12 ≈ 3.667, so 10 t C becomes about 36.67 t CO2e.
                add(listOf("De carbono a CO2 equivalente", 44.0 / 12.0, "44/12, masas moleculares"))
            },
            ancha = mapOf(1 to 4),
        )
        r.nota(
            "Nivel alcanzado: ${res.nivel()}. Los valores por defecto son los del IPCC (2006), " +
                    "volumen 4, capitulo 4."
        )
    }

    private fun porEspecie(r: Resultados, res: CarbonoEngine.Resultado) {
        // No species rows means no chart or table: only a warning is added and the method returns.
        if (res.porEspecie.isEmpty()) {
            r.aviso("No hay ningun arbol con volumen resuelto, asi que no hay carbono que repartir.", Resultados.Nivel.AVISO)
            return
        }

        r.seccion(
            titulo = "Reparto por especie",
            texto = "De la que mas carbono aporta a la que menos.",
        )

        grafico(res)?.let { r.grafico(it, altura = 300) }

        val filas = res.porEspecie.map { e ->
            val marca = if (e.densidadEsDeLaEspecie) " (densidad propia)" else ""
            listOf(
                e.especie + marca,
                e.arboles,
                e.volumenM3,
                e.densidadAplicada,
                e.biomasaAereaT,
                e.carbonoT,
                e.co2eT,
            )
        }

        // Trees, carbon and CO2e are summed from the species rows, while volume and above-ground
        // biomass come from the result totals; the density cell is left blank because densities do
        // not add.
        val total = listOf(
            "TOTAL",
            res.porEspecie.sumOf { it.arboles },
            res.volumenM3,
            "",
            res.biomasaAereaT,
            res.porEspecie.sumOf { it.carbonoT },
            res.porEspecie.sumOf { it.co2eT },
        )

        r.tabla(
            columnas = listOf(
                "Especie", "Arboles", "Volumen (m3)", "Densidad (t/m3)",
                "Biomasa aerea (t)", "Carbono (t C)", "CO2e (t CO2e)",
            ),
            filas = filas,
            ancha = mapOf(2 to 4, 3 to 3, 4 to 3, 5 to 3, 6 to 3),
            pie = listOf(total),
            anchoCelda = 420,
        )

        // When below-ground biomass exists, the headline carbon includes roots but the table sums
        // only above-ground biomass, so the two carbon totals can differ.
        if (res.biomasaSubterraneaT != null) {
            r.nota(
                "El total de la tabla es la biomasa AEREA por especie. El carbono del recuadro " +
                        "de arriba incluye ademas la biomasa de las raices, que no se reparte por " +
                        "especie porque la razon raiz-vastago se aplica al conjunto."
            )
        }
    }

    /**
     * Barras de CO2e de las ocho primeras especies, avisando en el titulo de
     * las que quedan fuera. Con menos de dos especies no se pinta.
     */
    private fun grafico(res: CarbonoEngine.Resultado): Grafico? {
        // One species or none gives no chart, and pintar then skips adding it.
        if (res.porEspecie.size < 2) return null
        val max = 8
        val muestra = res.porEspecie.take(max)
        // With 11 species, for example, the chart shows the first 8 and the title says 3 are left
        // out.
        val titulo = if (res.porEspecie.size > max)
            "CO2 equivalente por especie (las ${muestra.size} mayores; quedan ${res.porEspecie.size - max} fuera)"
        else
            "CO2 equivalente por especie"

        return Grafico(titulo = titulo, ejeX = "Especie", ejeY = "CO2 equivalente (t CO2e)")
            .serie(
                Grafico.Serie(
                    "CO2e",
                    muestra.mapIndexed { i, e -> (i + 1).toDouble() to e.co2eT },
                    Grafico.AJUSTADO,
                    Grafico.Forma.BARRAS,
                )
            )
            .categoriasEnX(muestra.map { it.especie })
    }
}
