/*
 * Supplies the fixed choice lists for the tree form (defects and three commercial classes) and
 * checks a tree's class against its measurements. claseSegunDap suggests a class from DAP alone.
 * avisoDeClase returns at most one advisory for class 1 or 3, and avisosDelArbol gathers every
 * range and class-rule violation into a list. The functions hold no state and depend only on their
 * arguments and the constants here.
 */
package com.talbetec.data

object TreeFieldOptions {
    /**
     * Threshold shared by claseSegunDap, avisoDeClase and the class 1 check in avisosDelArbol; a
     * DAP of exactly 60.0 counts as class 1.
     */
    const val DAP_CLASE_1_CM = 60.0
    const val DAP_MAXIMO_CLASE_3_CM = 59.0

    /**
     * The list order is the display order; "Ninguno" must keep this exact spelling because
     * TreeDraft defaults to it and avisosDelArbol compares against it.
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
        "Otro",
    )

    /**
     * Each value matches the integer class used by the functions below; only class 2 sets
     * complemento.
     */
    val commercialClasses = listOf(
        TreeCommercialClassOption(
            value = 1,
            title = "Clase 1 · Gran diámetro",
            description = "Árbol de buenas características con DAP igual o superior a 60 cm y que sobresale del resto de la población. Se evalúa individualmente registrando DAP, altura y defectos visibles. Su volumen se calcula por separado.",
            resumen = "DAP ≥ 60 cm · buenas características · sobresale del rodal",
        ),
        TreeCommercialClassOption(
            value = 2,
            title = "Clase 2 · Árbol con defectos",
            description = "Árbol con ápice quebrado, deformaciones, condición de árbol lobo o solitario, bifurcaciones, fuste torcido, quemaduras excesivas u otros defectos visibles. Se registra el DAP y la altura comercial y se aplican las deducciones correspondientes al defecto. Su volumen se estima individualmente.",
            resumen = "Cualquier diámetro · defecto que afecta el volumen · altura comercial",
            complemento = "Cuando la ecuación volumétrica requiere altura total, esta puede obtenerse mediante la regresión DAP–altura correspondiente basada en los árboles Clase 3.",
        ),
        TreeCommercialClassOption(
            value = 3,
            title = "Clase 3 · Masa normal",
            description = "Generalmente representa la mayoría de los árboles del plan operativo. Comprende árboles con DAP entre 10 y 59 cm y con defectos no significativos o levemente cuantificables. Se registra el DAP y, según la metodología de inventario utilizada, se mide la altura de los árboles tipo para construir la relación DAP–altura del rodal.",
            resumen = "DAP 10–59 cm · condición normal · aporta los árboles tipo",
        ),
    )

    /**
     * Never returns 2: 60.0 gives 1, while 59.9 gives 3.
     */
    fun claseSegunDap(dapCm: Double): Int =
        if (dapCm >= DAP_CLASE_1_CM) 1 else 3

    fun avisoDeClase(clase: Int?, dapCm: Double?): String? {
        // A null, zero or negative DAP gives no advisory, so an empty field produces no message.
        val dap = dapCm?.takeIf { it > 0.0 } ?: return null
        // Class 2, a null class and any other number all give null.
        return when (clase) {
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
     * Each check runs on its own, so one tree can collect several messages in the order below; a
     * null DAP or ALT skips the checks that need it, except the class 2 height check.
     */
    fun avisosDelArbol(
        clase: Int?,
        dapCm: Double?,
        altM: Double?,
        defecto: String,
        defectoPct: Double?
    ): List<String> = buildList {
        // The bounds pass inclusively: 5.0 and 200.0 give no message, while 4.9 does.
        if (dapCm != null && (dapCm < 5.0 || dapCm > 200.0)) {
            add("DAP fuera de rango (5-200 cm).")
        }

        if (altM != null && (altM < 2.0 || altM > 50.0)) {
            add("ALT fuera de rango (2-50 m).")
        }

        // This is the same condition as the class 1 case of avisoDeClase, with a shorter message.
        if (clase == 1 && dapCm != null && dapCm < DAP_CLASE_1_CM) {
            add("Clase 1 requiere DAP mayor o igual a 60 cm.")
        }

        // Here a missing height is itself the problem, unlike the range check above.
        if (clase == 2 && altM == null) {
            add("Clase 2 requiere medir la altura comercial.")
        }

        if (clase == 2 && defecto == "Ninguno") {
            add("Clase 2 requiere describir el daño, enfermedad o defecto.")
        }

        // A null percentage counts as 0.0, so it warns the same as an explicit 0.
        if (clase == 2 && (defectoPct ?: 0.0) <= 0.0) {
            add("Clase 2 requiere estimar el porcentaje de afectación del volumen.")
        }

        // With the upper bound at 59.999999, a DAP of 59.5 passes while 60.0 warns; 9.9 also
        // warns.
        if (clase == 3 && dapCm != null && dapCm !in 10.0..59.999999) {
            add("Clase 3 corresponde a DAP entre 10 y 59 cm, salvo condición de Clase 2.")
        }
    }
}
