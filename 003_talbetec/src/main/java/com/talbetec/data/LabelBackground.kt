/*
 * Lists the three background styles a label can take: CARTEL, HALO or NINGUNO.
 */
package com.talbetec.data

enum class LabelBackground {
    CARTEL, HALO, NINGUNO
}
