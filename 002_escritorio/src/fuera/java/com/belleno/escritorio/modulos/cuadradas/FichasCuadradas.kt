package com.belleno.escritorio.modulos.cuadradas

import com.talbetec.data.squareplot.SquareInventoryObjective

/** Lados de parcela habituales, en metros. */
internal val LADOS_HABITUALES = listOf(10.0, 20.0, 25.0, 31.62, 50.0)

/** Objetivos del inventario con su etiqueta. */
internal val OBJETIVOS = listOf(
    SquareInventoryObjective.FOREST_STOCK to "Existencias: volumen, area basal y densidad",
    SquareInventoryObjective.DIVERSITY_AND_STRUCTURE to "Diversidad y estructura: indices, IVI y clases"
)
