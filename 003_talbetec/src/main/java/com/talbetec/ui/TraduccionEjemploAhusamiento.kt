/*
 * Holds the English and Portuguese texts for the prompts that load or remove the generated sample
 * trees of the taper module, keyed by the Spanish wording and built through this file's own
 * private t.
 */
package com.talbetec.ui

import kotlin.collections.listOf

/**
 * Several texts describe the sample: thirty trees, spread over every diameter class, with the
 * diameter at 6 m measured, and added to any trees already loaded rather than replacing them.
 * These figures appear in the Spanish key and in both translations, so a change to any of them
 * means editing all three together.
 */
val TRADUCCION_EJEMPLO_AHUSAMIENTO = listOf(
    "¿Nunca has usado este módulo?" to
        t("Never used this module?", "Nunca usou este módulo?"),
    "Carga treinta árboles de ejemplo, repartidos por todas las clases diamétricas y con el diámetro a 6 m medido, y recórrelo entero: la curva, la ecuación que sale de ellos y los surtidos de cada árbol. Se quitan de un toque cuando quieras." to
        t("Load thirty sample trees, spread across every diameter class and with the diameter at 6 m measured, and go through the whole thing: the curve, the equation that comes out of them and each tree's assortments. They are removed with one tap whenever you want.",
        "Carregue trinta árvores de exemplo, distribuídas por todas as classes diamétricas e com o diâmetro a 6 m medido, e percorra-o inteiro: a curva, a equação que sai delas e os sortimentos de cada árvore. Removem-se num toque quando quiser."),
    "Cargar 30 árboles de ejemplo" to
        t("Load 30 sample trees", "Carregar 30 árvores de exemplo"),
    "Estás viendo el ejemplo de demostración" to
        t("You are looking at the demo sample", "Está a ver o exemplo de demonstração"),
    "Estos árboles no se midieron: los genera la aplicación para que puedas recorrer la curva, la ecuación y los surtidos antes de salir al monte. Quítalos antes de cargar tus mediciones." to
        t("These trees were not measured: the app generates them so you can go through the curve, the equation and the assortments before heading out. Remove them before loading your own measurements.",
        "Estas árvores não foram medidas: a aplicação gera-as para que possa percorrer a curva, a equação e os sortimentos antes de ir para o campo. Remova-as antes de carregar as suas medições."),
    "Quitar los árboles de ejemplo" to
        t("Remove the sample trees", "Remover as árvores de exemplo"),
    "Cargar el ejemplo" to
        t("Load the sample", "Carregar o exemplo"),
    "Ya tienes árboles medidos cargados. El ejemplo se AÑADE a los tuyos y entraría en el ajuste de la curva junto con ellos. Guarda o quita lo que tengas si quieres verlo por separado." to
        t("You already have measured trees loaded. The sample is ADDED to yours and would enter the curve fit alongside them. Save or remove what you have if you want to see it on its own.",
        "Já tem árvores medidas carregadas. O exemplo é ACRESCENTADO às suas e entraria no ajuste da curva junto com elas. Guarde ou remova o que tiver se quiser vê-lo em separado."),
    "Añadir de todos modos" to
        t("Add anyway", "Adicionar mesmo assim")
)

/**
 * Same helper as in the other translation file: English first, Portuguese second, and private at
 * top level so its name stays local to this file.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
