/*
 * Shared constants for square-plot screens: common plot side lengths in metres and the inventory
 * objectives with their labels.
 */
package com.belleno.escritorio.modulos.cuadradas

import com.talbetec.data.squareplot.SquareInventoryObjective

/** Lados habituales de parcela, en metros. */
internal val LADOS_HABITUALES = listOf(10.0, 20.0, 25.0, 31.62, 50.0)

/**
 * Each pair links an objective to its display label, in listing order.
 */
internal val OBJETIVOS = listOf(
    SquareInventoryObjective.FOREST_STOCK to
        "Existencias: volumen, área basal y densidad",
    SquareInventoryObjective.DIVERSITY_AND_STRUCTURE to
        "Diversidad y estructura: índices, IVI y clases",
)
