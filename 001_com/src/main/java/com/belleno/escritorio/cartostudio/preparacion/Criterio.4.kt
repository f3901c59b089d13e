package com.belleno.escritorio.cartostudio.preparacion

/**
 * El criterio de la persona, escrito en sus palabras. Esta hoja lee sus
 * frases y saca de ellas números, órdenes y dudas.
 */
object Criterio {

    /** Una orden de la que esta hoja entiende y puede llevar hasta el motor. */
    sealed interface Orden {
        /** "tolerancia 2 metros". */
        data class Tolerancia(val metros: Double?) : Orden
        /** "huecos menores a 50 m²". */
        data class HuecoMaximo(val m2: Double?) : Orden
        /** "salientes de menos de 0.5 m se rellenan/se eliminan". */
        data class AnchoDeAstilla(val metros: Double?) : Orden
        /** "rellena todos". */
        object RellenarTodos : Orden
        /**
         * "conserva mi régimen" — palabras de prioridad. Una por cada
         * "prioridad" dicha; se acumulan en el orden en que se dicen.
         */
        data class Prioridad(val palabras: List<String>) : Orden
        /** "deja las cimas grandes". */
        object EncimasGrandes : Orden
        /** "recorta las calles a la finca, no traspasan". */
        data class RecortarLineas(val capas: Set<String>) : Orden
        /** "corta las fincas a la calle": capas a las que se les quitan los puntos de fuera. */
        data class QuitarPuntosFuera(val capas: Set<String>) : Orden
        /** "deja los muros y los edificios como están". */
        data class SinTocar(val capas: Set<String>) : Orden
        /** "el edificio al papel Edificios" — el papel de una capa. */
        data class FijarPapel(val capa: String, val papel: String) : Orden
        /** "las calles dejan al menos 30 cm de anden" — el mismo límite para varias capas. */
        data class FijarLimite(val capas: List<String>, val limite: Double) : Orden
        /** "las calles van hasta la finca" / "alcance" (X metros). */
        data class ExtenderLineas(val metros: Double) : Orden

        // ── Las que piden preparar ─────────────────────────────────────────
        /** «falta un puente aquí» / «quiero un puente aquí». */
        data class Recortar(val objetivo: String?) : Orden
        /** «muro de la vida diaria sobra» / «esto sobra». */
        data class Borrar(val objetivo: String?) : Orden
        /** «estas fincas están pegadas al edificio» / «todo junto». */
        data class Unir(val dos: String?) : Orden
        /** «unidad única por predio, condominios aparte» — fusión por clave en estas capas. */
        data class FusionarPorClave(val clave: String, val capas: Set<String>) : Orden
        /** «condominios: aparte». */
        data class Disolver(val objetivo: String?) : Orden
        /** «el muro en el vial vale». */
        data class Franja(val objetivo: String?) : Orden
        /** «simplifica un 5%». */
        data class Simplificar(val porcentaje: Double?) : Orden
        /** «al muro llámalo X» / «reléalo en manzanas» / «va en otro papel». */
        data class Renombrar(val objetivo: String, val nombre: String, val diaria: Boolean) : Orden
        /** «objetivo = diez mil predios» — un dato del proyecto: no toca la geometría, se ve aparte. */
        data class Dato(val clave: String, val valor: String) : Orden
    }

    /** Una oración con lo que se leyó de ella. */
    data class Frase(
        val texto: String,
        val numeros: List<Numeros.Numero>,
        val ordenes: List<Orden>,
        val dudas: List<String>,
    )

    data class Interpretacion(
        val frases: List<Frase>,
    ) {
        /**
         * Flattened sentence by sentence, so the order here is the order of speech, which
         * criterios depends on.
         */
        val ordenes: List<Orden> get() = frases.flatMap { it.ordenes }
        val dudas: List<String> get() = frases.flatMap { it.dudas }

        /**
         * Si hay que PREPARAR algo: alguna orden de trabajo o algún dato dicho.
         */
        val prepara: Boolean
            get() = ordenes.any {
                // Dato counts as something to prepare even though operaciones leaves it out.
                it is Orden.Recortar || it is Orden.Borrar || it is Orden.Unir ||
                    it is Orden.Disolver || it is Orden.Franja || it is Orden.Simplificar ||
                    it is Orden.Renombrar || it is Orden.Dato
            } || frases.isEmpty()
            // ↑ si no se entendió NADA (frases vacías) también se prepara — pero
            // eso NO significa que se oyó un corte: solo que no queda claro.

        /** Las órdenes de trabajo dichas. */
        val operaciones: List<Orden>
            get() = ordenes.filter {
                // Dato is left out: it does not touch the geometry and is read through datos
                // instead.
                it is Orden.Recortar || it is Orden.Borrar || it is Orden.Unir ||
                    it is Orden.Disolver || it is Orden.Franja || it is Orden.Simplificar ||
                    it is Orden.Renombrar
            }

        /** Los datos dichos del proyecto (clave → valor), en orden de habla. */
        val datos: Map<String, String>
            get() = ordenes.filterIsInstance<Orden.Dato>().associate { it.clave to it.valor }

        /**
         * Con qué se le traduce a catastro: las órdenes se aplican sobre la
         * base; lo que no se dijo queda como en la base.
         */
        fun criterios(base: Criterios = Criterios()): Criterios {
            var c = base
            // Orders apply in speech order: a later Tolerancia, HuecoMaximo, AnchoDeAstilla or
            // ExtenderLineas replaces an earlier one, and one with a null value clears the base
            // value. Sets and lists accumulate, and in papeles and limites a later entry for the
            // same layer wins.
            for (o in ordenes) c = when (o) {
                is Orden.Tolerancia -> c.copy(tolerancia = o.metros)
                is Orden.HuecoMaximo -> c.copy(huecoMaximo = o.m2)
                is Orden.AnchoDeAstilla -> c.copy(anchoDeAstilla = o.metros)
                is Orden.RellenarTodos -> c.copy(rellenarTodos = true)
                // "conserva mi régimen" acumula, en orden de habla, sin tocar el resto.
                is Orden.Prioridad -> c.copy(prioridad = c.prioridad + o.palabras)
                is Orden.EncimasGrandes -> c.copy(encimasGrandes = true)
                is Orden.RecortarLineas -> c.copy(recortarLineas = c.recortarLineas + o.capas)
                is Orden.QuitarPuntosFuera -> c.copy(quitarPuntosFuera = c.quitarPuntosFuera + o.capas)
                is Orden.SinTocar -> c.copy(sinTocar = c.sinTocar + o.capas)
                is Orden.FijarPapel -> c.copy(papeles = c.papeles + (o.capa to o.papel))
                is Orden.FijarLimite ->
                    c.copy(limites = c.limites + o.capas.associateWith { o.limite })
                is Orden.ExtenderLineas -> c.copy(extenderLineas = o.metros)
                // Las demás órdenes no cambian los criterios.
                else -> c
            }
            return c
        }
    }

    /**
     * Los números de un texto, con su unidad, en cifras o en palabras.
     */
    object Numeros {
        /**
         * Every key here must also appear in the word regex below, and the reverse.
         */
        private val PALABRAS = mapOf(
            "medio" to 0.5, "un" to 1.0, "uno" to 1.0, "una" to 1.0,
            "dos" to 2.0, "tres" to 3.0, "cuatro" to 4.0, "cinco" to 5.0,
            "seis" to 6.0, "siete" to 7.0, "ocho" to 8.0, "nueve" to 9.0,
            "diez" to 10.0, "quince" to 15.0, "veinte" to 20.0, "treinta" to 30.0,
            "cuarenta" to 40.0, "cincuenta" to 50.0, "cien" to 100.0,
            "doscientos" to 200.0, "quinientos" to 500.0, "mil" to 1000.0,
        )

        fun de(texto: String): List<Numero> {
            // The superscript is rewritten first so "50 m²" reaches the regex as "50 m2".
            val n = normal(texto).replace("m²", "m2").replace("²", "2")
            val salida = mutableListOf<Numero>()
            // "m2" is tried before "m", so "50 m2" is read as area and not as 50 metres followed
            // by a stray 2.
            for (m in Regex(
                "(\\d+(?:[.,]\\d+)?)\\s*(m2|metros cuadrados|metro cuadrado|mts2|ha|hectareas|hectarea|cm|centimetros|mm|milimetros|km|kilometros|m|mts|metros|metro|%)?",
            ).findAll(n)) {
                // A comma is read as a decimal point, so "0,5" gives 0.5.
                val v = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: continue
                // With no unit, group 2 is the empty string and the value falls through to OTRA.
                salida += when (m.groupValues[2]) {
                    "m2", "metros cuadrados", "metro cuadrado", "mts2" -> Numero(v, Unidad.M2)
                    "m", "mts", "metros", "metro" -> Numero(v, Unidad.METROS)
                    "ha", "hectareas", "hectarea" -> Numero(v * 10_000.0, Unidad.M2)
                    "cm", "centimetros" -> Numero(v / 100.0, Unidad.METROS)
                    "mm", "milimetros" -> Numero(v / 1000.0, Unidad.METROS)
                    "km", "kilometros" -> Numero(v * 1000.0, Unidad.METROS)
                    else -> Numero(v, Unidad.OTRA) // el % se reconoce y se deja
                }
            }
            // This pass runs after the digit pass, so word numbers come after all digit numbers in
            // the result, not in text order. A word only counts when a unit follows it, as in "dos
            // metros".
            for (m in Regex(
                "\\b(medio|un|uno|una|dos|tres|cuatro|cinco|seis|siete|ocho|nueve|diez|quince|veinte|treinta|cuarenta|cincuenta|cien|doscientos|quinientos|mil)\\s+(metros cuadrados|metro cuadrado|hectareas|hectarea|metros|metro|centimetros|centimetro)\\b",
            ).findAll(n)) {
                // getValue cannot fail because the regex lists exactly the keys of PALABRAS.
                val v = PALABRAS.getValue(m.groupValues[1])
                salida += when {
                    m.groupValues[2].startsWith("metro") && "cuadrado" in m.groupValues[2] ->
                        Numero(v, Unidad.M2)
                    // "tres hectareas" gives 30000 m².
                    m.groupValues[2].startsWith("hectarea") -> Numero(v * 10_000.0, Unidad.M2)
                    // "treinta centimetros" gives 0.3 metres. Digits work the same way: "30 cm"
                    // gives 0.3 and "2 km" gives 2000.
                    m.groupValues[2].startsWith("centimetro") -> Numero(v / 100.0, Unidad.METROS)
                    else -> Numero(v, Unidad.METROS)
                }
            }
            return salida
        }

        /**
         * OTRA holds percentages and numbers with no recognised unit.
         */
        enum class Unidad { METROS, M2, OTRA }

        /** Un número con su unidad. */
        data class Numero(val valor: Double, val unidad: Unidad)
    }
}
