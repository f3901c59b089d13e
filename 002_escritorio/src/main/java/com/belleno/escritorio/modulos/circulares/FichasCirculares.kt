package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.squareplot.SquareInventoryObjective

/** Radios habituales (en metros) para parcelas circulares. */
internal val RADIOS_HABITUALES = listOf(7.98, 11.28, 12.62, 17.84)

/** Objetivos de inventario con su descripcion. */
internal val OBJETIVOS = listOf(
    SquareInventoryObjective.DIVERSITY_AND_STRUCTURE to "Diversidad y estructura: indices, IVI y clases",
    SquareInventoryObjective.FOREST_STOCK to "Existencias: volumen, area basal y densidad",
)
