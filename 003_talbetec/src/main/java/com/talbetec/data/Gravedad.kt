/*
 * Enum ordinals follow declaration order (NOTA 0, REVISAR 1, GRAVE 2), so any ordinal comparison
 * depends on it.
 */
package com.talbetec.data

enum class Gravedad { NOTA, REVISAR, GRAVE }
