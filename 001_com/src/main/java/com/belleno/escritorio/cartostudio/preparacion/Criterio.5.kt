package com.belleno.escritorio.cartostudio.preparacion

/**
 * Criterio de preparación: los valores que lo forman y las órdenes
 * ([Orden]) en que se expresa cada una de sus decisiones.
 */
data class Criterio(
    /* Calzado: fundir lo que está a menos de esta distancia. */
    val toleranciaMetros: Double = 0.5,
    /* Huecos: por debajo de esta superficie se consideran diminutos y se cierran. */
    val huecoMaximoM2: Double = 0.10,
    /* Usar el mismo torbellino en todos los niveles por debajo de esta anchura. */
    val anchoMaximoAstillaMetros: Double = 6.0,
    /* Capas de nivel altimétrico cuyos huecos se rellenan todos (varias posibles). */
    val capasCurvasARellenar: List<String> = emptyList(),
    /* Palabras que marcan un contorno de hueco privilegiado (sin acentos). */
    val palabrasContornoPrincipal: List<String> = listOf("cimbala", "cofre"),
    /* Evitar unir a la fuerza las cimas grandes. */
    val evitarUnirEncimas: Boolean = true,
    /* Practicidad: recortar los puntos que queden fuera de los límites. */
    val carpetasDeLineas: List<String> = emptyList(),
    /* Carpetas de puntos (bancos, casetas…) cuyo dibujo es propio y no se
       recorta aunque asome fuera del límite de zona. */
    val carpetasDePuntos: List<String> = emptyList(),
    /* Carpetas que se tocan tal cual, sin cruzarlas con nada. */
    val carpetasSinTocar: List<String> = emptyList(),
    /* Papel que se asigna a cada capa. */
    val papeles: Map<String, Papel> = emptyMap(),
    /* Capas que recortan ciertas curvas (cada una con su límite). */
    val capasARecortar: Map<String, String> = emptyMap(),
    /* Prolongar las líneas que deban cruzar el borde. */
    val extenderLineas: Boolean = true,
    val toleranciaExtension: Double = 0.5,
) {
    /* Cada orden describe un paso del criterio. */
    sealed interface Orden {
        data class Tolerancia(val metros: Double) : Orden
        /**
         * An area in square metres, like huecoMaximoM2 (default 0.10), not a length.
         */
        data class HuecoMaximo(val m2: Double) : Orden
        data class AnchoDeAstilla(val metros: Double) : Orden
        data class RellenarTodos(val capas: List<String>) : Orden
        data class Prioridad(val palabras: List<String>) : Orden
        /**
         * Carries no value; as an object it is one shared instance, so equality is identity.
         */
        object EncimasGrandes : Orden
        data class RecortarLineas(val capas: List<String>) : Orden
        data class QuitarPuntosFuera(val capas: List<String>) : Orden
        data class SinTocar(val capas: List<String>) : Orden
        /**
         * Takes a single layer, so a papeles map with three entries needs three of these orders.
         */
        data class FijarPapel(val capa: String, val papel: Papel) : Orden
        /**
         * Every listed layer shares one limit here, whereas capasARecortar keys each layer to its
         * own limit.
         */
        data class FijarLimite(val capas: List<String>, val limite: String) : Orden
        data class ExtenderLineas(val metros: Double) : Orden
        /**
         * Like EncimasGrandes, a parameterless object: one shared instance, equal only to itself.
         */
        object Preparar : Orden
        data class Recortar(val capas: List<String>, val limite: String) : Orden
        data class Borrar(val capa: String, val borrador: String) : Orden
    }
}
