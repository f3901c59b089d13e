package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto

/**
 * Orders keep their list order. As a data class, two criterios are equal only when both lists
 * match element by element and nombreSalida matches, null included.
 */
data class Criterio(val ordenes: List<Orden>, val nombreSalida: String? = null) {

    /** Una orden atómica. Sellada. */
    sealed interface Orden {
        data class Unir(val capas: List<String>, val nombre: String?)      : Orden
        data class Disolver(val capa: String, val campo: String?)          : Orden
        data class Franja(val capa: String, val metros: Double)            : Orden
        data class Simplificar(val capa: String, val metros: Double)       : Orden
        data class Renombrar(val capa: String, val nombre: String)         : Orden
        data class Dato(val clave: String, val valor: String)              : Orden
        /**
         * These two carry no data, so each is one shared instance and needs no fields to compare.
         */
        object EncimasGrandes                                              : Orden
        object Preparar                                                    : Orden
    }

    /**
     * Resuelve qué capas atiende un criterio. "todo el mapa", "caminos",
     * "uso actual", todo se enlaza a las capas del proyecto.
     */
    class ResolutorDeCapas(
        private val capas: List<CapaCarto>,
        private val papeles: List<PapelDeCapa>,
    ) {
        /**
         * Built once from papeles. When two entries share a capaId, associate keeps the last papel
         * for both papelDe and porPapel. porPapel compares with ===, so a capa matches only when
         * it holds that exact papel instance.
         */
        private val papelPorId = papeles.associate { it.capaId to it.papel }

        /** Conectores que delatan que NO se nombra a una capa concreta. */
        private val VACIAS = setOf(
            "el", "la", "los", "las", "del", "de", "al", "a", "capa", "capas",
            "y", "e", "en", "con", "lo", "que", "su", "sus", "mapa", "todo"
        )

        /** vocabulario cartográfico humano → raíces con las que se enlaza. */
        private val SINONIMOS: List<Pair<List<String>, List<String>>> = listOf(
            listOf("camino", "caminos", "carretera", "carreteras", "vias", "via",
                "red vial", "calles", "brechas")
                to listOf("vial", "camino", "carretera", "via"),
            listOf("rio", "rios", "quebrada", "quebradas", "red hídrica", "drenaje",
                "arroyos", "cauces")
                to listOf("hidric", "rio", "quebrada", "drenaje"),
            listOf("uc", "unidades de corta", "unidad de corta", "áreas de corta", "cortas")
                to listOf("unidad de corta", "unidades de corta", "uc", "corta"),
            listOf("proteccion", "áreas de protección", "zona de protección",
                "zonas de protección")
                to listOf("proteccion"),
            listOf("uso", "uso del suelo", "uso actual", "cobertura vegetal")
                to listOf("uso"),
            listOf("rodal", "rodales", "estrato", "estratos", "compartimientos")
                to listOf("rodal", "estrato", "compartimiento"),
            listOf("suelo", "suelos") to listOf("suelo"),
            listOf("pendiente", "pendientes") to listOf("pendiente"),
            listOf("arboles", "arbol") to listOf("arbol"),
            listOf("senderos", "veredas") to listOf("sendero", "vereda"),
        )

        /**
         * Null when papeles has no entry for this id.
         */
        fun papelDe(id: String): Papel? = papelPorId[id]

        /** Capas del proyecto a las que se asignó el papel dado. */
        fun porPapel(p: Papel): List<CapaCarto> = capas.filter { papelPorId[it.id] === p }
    }
}
