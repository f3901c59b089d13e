package com.talbetec.data

/**
 * Describe una ecuación de volumen para que el inventario la use sin obligar al
 * técnico a elegirla. La selección real la hace SibEngine según la especie.
 */
object EcuacionAutomatica {

    /** Lo que se muestra en la UI y se guarda en el proyecto. */
    data class Descripcion(
        /** Nombre de la especie resuelta cuya tabla se aplicará. */
        val especieResuelta: String,
        /** Fórmula del modelo que se aplica. */
        val formula: String,
        /** Parámetros concretos del modelo ajustado. */
        val parametros: String
    ) {
        /** Etiqueta corta para el selector y el aviso del popup. */
        val nombreVisible: String get() = "Ecuación de volumen de $especieResuelta"
    }

    private fun formulaDe(modelo: Int): String = when (modelo) {
        1 -> "V = a · (π/4) · (D/100)² · H"
        4 -> "V = (a + b·D²H) · (1 + c/D^d)"
        5 -> "V = a + b·D²H + c·D²"
        6 -> "V = a · (D²H)^b"
        7 -> "V = a + b·D²H + c·(D²H)²"
        else -> "Sin ecuación de volumen aplicable"
    }

    private fun parametrosDe(especie: SibEngine.EspecieVol): String {
        val pares = when (especie.modelo) {
            1 -> listOf("a" to especie.a)
            4 -> listOf("a" to especie.a, "b" to especie.b, "c" to especie.c, "d" to especie.d)
            // Models 5 and 7 use the same coefficients a, b and c; d is ignored.
            5, 7 -> listOf("a" to especie.a, "b" to especie.b, "c" to especie.c)
            6 -> listOf("a" to especie.a, "b" to especie.b)
            else -> emptyList()
        }
        return if (pares.isEmpty()) "sin coeficientes ajustados"
        else pares.joinToString(", ") { (nombre, valor) -> "$nombre = $valor" }
    }

    /** Descripción de la fórmula que se aplicará con la especie indicada. */
    fun describir(especie: String): Descripcion {
        // A blank species falls back to "POO". comoSnapshot and formulaEvaluableDe use the same
        // fallback, so all three resolve the same species.
        val nombre = especie.ifBlank { "POO" }
        val resuelta = SibEngine.resolverEspecie(nombre)
        return Descripcion(
            especieResuelta = resuelta.nombre,
            formula = formulaDe(resuelta.modelo),
            parametros = parametrosDe(resuelta)
        )
    }

    /** Ecuación lista para registrar en el historial del proyecto. */
    fun comoSnapshot(especie: String): EquationSnapshot {
        val nombre = especie.ifBlank { "POO" }
        val resuelta = SibEngine.resolverEspecie(nombre)
        // describir gets the raw species and applies the same fallback, so its name matches
        // resuelta.
        val descripcion = describir(especie)
        return EquationSnapshot(
            equationId = "auto_sib_modelo_${resuelta.modelo}",
            catalogVersion = "sib",
            displayName = descripcion.nombreVisible,
            formula = formulaEvaluable(resuelta),
            variables = listOf("D", "H"),
            volumeType = "total",
            bark = "con",
            topDiameterCm = null,
            sourceTitle = "Tablas oficiales de volumen por especie",
            sourceUrl = "",
            warnings = emptyList(),
            especieAplicada = especie
        )
    }

    /** La fórmula con coeficientes numéricos, apta para el motor de expresiones. */
    fun formulaEvaluableDe(especie: String): String {
        val nombre = especie.ifBlank { "POO" }
        return formulaEvaluable(SibEngine.resolverEspecie(nombre))
    }

    private fun formulaEvaluable(e: SibEngine.EspecieVol): String {
        // Coefficients are inserted as plain Double text, so a negative one yields "+-". For
        // example, a = 0.1 and b = -0.02 give "0.1+-0.02*D^2*H", which becomes "0.1-0.02*D^2*H".
        val raw = when (e.modelo) {
            1 -> "${e.a}*(3.141592653589793/4)*(D/100)^2*H"
            4 -> "(${e.a}+${e.b}*D^2*H)*(1+${e.c}/D^${e.d})"
            5 -> "${e.a}+${e.b}*D^2*H+${e.c}*D^2"
            6 -> "${e.a}*(D^2*H)^${e.b}"
            7 -> "${e.a}+${e.b}*D^2*H+${e.c}*(D^2*H)^2"
            else -> "0.7854*(D/100)^2*H*0.5"
        }
        // The result must still use only D and H, matching the snapshot's variables.
        return ordenarSignos(raw)
    }

    /** Colapsa "+-" y "--" en un único signo equivalente. */
    private fun ordenarSignos(formula: String): String =
        formula.replace("+-", "-").replace("--", "+")
}
