package com.belleno.escritorio.modulos.censo

/** Índices de las opciones de [ECUACIONES]. */
private const val OPCION_AUTOMATICA = 0
/**
 * Each index must match its option's position in ECUACIONES. Reordering the array means
 * renumbering these constants.
 */
private const val OPCION_CONIFERAS = 1
private const val OPCION_ESPECIE = 2
private const val OPCION_LATIFOLIADAS = 3
private const val OPCION_PROPIA = 4

/** Opciones del selector de ecuación de la ficha de la campaña. */
internal val ECUACIONES = arrayOf(
    "Cada especie con la suya, automatico  \u00b7  recomendado",
    "Una sola: la de pino del censo  \u00b7  coniferas",
    "Una sola: la de una especie del catalogo...",
    "Una sola: cilindrica con factor de forma 0,5",
    "Una sola: formula propia"
)

/** Opciones del selector de curva altura-diámetro. */
internal val CURVAS = arrayOf(
    "La del censo: modelo H-D de mayor correlacion  \u00b7  recomendada",
    "Ensamble validado fuera de muestra  \u00b7  predice mejor, da otro numero"
)
