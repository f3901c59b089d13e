/*
 * Holds the fixed choices for a tree inventory form (three commercial classes with their texts and
 * a list of defects) and checks a tree's class against its DAP and height. claseSegunDap suggests
 * a class from the DAP alone. avisoDeClase returns at most one class-versus-DAP warning.
 * avisosDelArbol collects every range and class-rule warning that applies. None of these keep
 * state, so they can be called in any order.
 */
package com.talbetec.data

object TreeFieldOptions {

    val commercialClasses = listOf(
        TreeCommercialClassOption(
            value = 1,
            label = "Clase 1 · Gran diámetro",
            description = "Árbol de buenas características con DAP igual o superior a 60 cm y que sobresale del resto de la población. Se evalúa individualmente registrando DAP, altura y defectos visibles. Su volumen se calcula por separado.",
            shortLabel = "DAP ≥ 60 cm · buenas características · sobresale del rodal"
        ),
        TreeCommercialClassOption(
            value = 2,
            label = "Clase 2 · Árbol con defectos",
            description = "Árbol con ápice quebrado, deformaciones, condición de árbol lobo o solitario, bifurcaciones, fuste torcido, quemaduras excesivas u otros defectos visibles. Se registra el DAP y la altura comercial y se aplican las deducciones correspondientes al defecto. Su volumen se estima individualmente.",
            shortLabel = "Cualquier diámetro · defecto que afecta el volumen · altura comercial",
            technicalNote = "Cuando la ecuación volumétrica requiere altura total, esta puede obtenerse mediante la regresión DAP–altura correspondiente basada en los árboles Clase 3."
        ),
        TreeCommercialClassOption(
            value = 3,
            label = "Clase 3 · Masa normal",
            description = "Generalmente representa la mayoría de los árboles del plan operativo. Comprende árboles con DAP entre 10 y 59 cm y con defectos no significativos o levemente cuantificables. Se registra el DAP y, según la metodología de inventario utilizada, se mide la altura de los árboles tipo para construir la relación DAP–altura del rodal.",
            shortLabel = "DAP 10–59 cm · condición normal · aporta los árboles tipo"
        )
    )

    /**
     * This is the class 1 threshold for all three checks. A DAP of exactly 60.0 counts as class 1.
     */
    const val DAP_CLASE_1_CM = 60.0
    const val DAP_MAXIMO_CLASE_3_CM = 59.0

    /**
     * "Ninguno" is compared literally in avisosDelArbol, so changing that text changes the class 2
     * check.
     */
    val defects = listOf(
        "Ninguno",
        "Bifurcado",
        "Torcido",
        "Inclinado",
        "Ahuecado",
        "Podrido",
        "Pudrición del fuste",
        "Daño mecánico",
        "Fuste quebrado",
        "Copa quebrada",
        "Gusano",
        "Plaga de insectos",
        "Enfermedad u hongos",
        "Cancro o herida",
        "Quemado",
        "Lianas",
        "Raíces expuestas",
        "Descortezado",
        "Daño por viento",
        "Muerto en pie",
        "Volcado",
        "Otro"
    )

    /**
     * Never returns 2, because defects are not considered here. For example, 59.9 gives 3 and 60.0
     * gives 1. A DAP below 10 still gives 3.
     */
    fun claseSegunDap(dapCm: Double): Int =
        if (dapCm >= DAP_CLASE_1_CM) 1 else 3

    fun avisoDeClase(clase: Int?, dapCm: Double?): String? {
        // A missing, zero or negative DAP yields no warning. Class 2, null and unknown classes
        // also never produce one.
        val dap = dapCm ?: return null
        if (dap <= 0.0) return null

        return when (clase) {
            // For example, class 1 with DAP 45 returns this warning, and class 3 with DAP 60
            // returns the one below.
            1 -> if (dap < DAP_CLASE_1_CM) {
                "La Clase 1 corresponde normalmente a árboles de buenas características con DAP ≥ 60 cm. Verifica la clasificación."
            } else null

            3 -> if (dap >= DAP_CLASE_1_CM) {
                "La Clase 3 corresponde normalmente a árboles con DAP entre 10 y 59 cm y defectos no significativos. Verifica la clasificación."
            } else null

            else -> null
        }
    }

    /**
     * Each check is independent, so one tree can collect several messages, listed in the order of
     * the checks. A null DAP or height skips only the checks that need it.
     */
    fun avisosDelArbol(
        clase: Int?,
        dapCm: Double?,
        altM: Double?,
        defecto: String,
        defectoPct: Double?
    ): List<String> = buildList {
        // Both bounds are inclusive: 5.0 and 200.0 pass, while 4.9 warns.
        if (dapCm != null && (dapCm < 5.0 || dapCm > 200.0)) {
            add("DAP fuera de rango (5-200 cm).")
        }

        if (altM != null && (altM < 2.0 || altM > 50.0)) {
            add("ALT fuera de rango (2-50 m).")
        }

        if (clase == 1 && dapCm != null && dapCm < DAP_CLASE_1_CM) {
            add("Clase 1 requiere DAP mayor o igual a 60 cm.")
        }

        if (clase == 2 && altM == null) {
            add("Clase 2 requiere medir la altura comercial.")
        }

        if (clase == 2 && defecto == "Ninguno") {
            add("Clase 2 requiere describir el daño, enfermedad o defecto.")
        }

        // A null percentage is treated as 0.0, so a missing value warns just like zero or a
        // negative value.
        if (clase == 2 && (defectoPct ?: 0.0) <= 0.0) {
            add("Clase 2 requiere estimar el porcentaje de afectación del volumen.")
        }

        // The upper bound 59.999999 lets 59.5 pass while 60.0 warns. A DAP below 10 also warns.
        if (clase == 3 && dapCm != null && dapCm !in 10.0..59.999999) {
            add("Clase 3 corresponde a DAP entre 10 y 59 cm, salvo condición de Clase 2.")
        }
    }
}
