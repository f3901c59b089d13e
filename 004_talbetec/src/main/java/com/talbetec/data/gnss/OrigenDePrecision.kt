package com.talbetec.data.gnss

/**
 * Where an accuracy figure came from: reported by the receiver, or estimated.
 */
enum class OrigenDePrecision {
    /** Precisión que informa el receptor. */
    RECEPTOR,

    /** Precisión que informa un receptor Garmin. */
    RECEPTOR_GARMIN,

    /** Precisión estimada. */
    ESTIMADA,
}
