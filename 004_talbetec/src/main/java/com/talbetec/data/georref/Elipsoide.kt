package com.talbetec.data.georref

import kotlin.math.sqrt

/**
 * Elipsoide de referencia (modelo de la Tierra) de un datum geodésico, definido por su semieje mayor
 * [a] (m) y su aplanamiento inverso [aplanamientoInverso]. Se usa para convertir entre coordenadas
 * geográficas (lat/lon) y cartesianas geocéntricas (X/Y/Z) y viceversa.
 */
class Elipsoide(
    val nombre: String,
    val a: Double,
    val aplanamientoInverso: Double,
) {
    /** Aplanamiento `f` (derivado de [aplanamientoInverso]). 0 marca una esfera (Web Mercator). */
    val f: Double get() = if (aplanamientoInverso == 0.0) 0.0 else 1.0 / aplanamientoInverso

    /** Primera excentricidad al cuadrado, `e² = f·(2−f)`. */
    val e2: Double get() = f * (2.0 - f)

    /**
     * For WGS84, e2 ≈ 0.00669438 and e ≈ 0.0818192. For ESFERA_WEB both are 0. The values are
     * recomputed on every access.
     */
    val e: Double get() = sqrt(e2)

    /**
     * WGS84 and GRS80 share a and differ in f by about 1.6e-11, which Datum treats as the same
     * ellipsoid.
     */
    companion object {
        /** WGS 84 — referencia GPS global. */
        val WGS84 = Elipsoide("WGS 84", 6378137.0, 298.257223563)

        /** GRS 1980 — base de NAD83 y del WKT genérico "GRS 1980". */
        val GRS80 = Elipsoide("GRS 1980", 6378137.0, 298.257222101)

        /** Clarke 1866 — base de NAD27. */
        val CLARKE_1866 = Elipsoide("Clarke 1866", 6378206.4, 294.9786982)

        /** International 1924 (Hayford). */
        val INTERNACIONAL_1924 = Elipsoide("International 1924", 6378388.0, 297.0)

        /** Esfera de Web Mercator (EPSG:3857): a=R, f=0. */
        val ESFERA_WEB = Elipsoide("Esfera de Web Mercator", 6378137.0, 0.0)
    }
}
