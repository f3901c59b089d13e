/*
 * Supplies English and Portuguese texts for the diameter at 6 m that the Finnish method needs, for
 * per-species curve fitting, and for the notice about diameters the chosen method does not use.
 * Each entry with %s or %d keeps the same number and order of placeholders in every language as in
 * its Spanish key, so one argument list fills all three. For example, the "Solo %d árboles…" entry
 * takes the species' tree count first and the required count second. The d₆ entry's three %s hold
 * the diameter and then the two heights it lies between. The Spanish and Portuguese "6,0 m"
 * becomes "6.0 m" in English, and the subscript in d₆ is copied unchanged into both translations.
 */
package com.talbetec.ui

/**
 * Diámetro a 6 m (método finlandés) y fragmentos del ajuste por especie.
 */
internal val TRADUCCION_D6_Y_ESPECIE: List<Pair<String, Traduccion>> = listOf(
    "Diámetro a 6 m (d₆)" to t("Diameter at 6 m (d₆)", "Diâmetro a 6 m (d₆)"),
    "Medido: %s cm." to t("Measured: %s cm.", "Medido: %s cm."),
    "Ya lo tienes: %s cm, interpolado entre %s y %s m." to t(
        "You already have it: %s cm, interpolated between %s and %s m.",
        "Já o tem: %s cm, interpolado entre %s e %s m.",
    ),
    "No hace falta medir en 6,0 m exactos. Si mides ahí, se usa esa lectura en vez de la interpolada." to t(
        "You do not need to measure at exactly 6.0 m. If you do, that reading is used instead of the interpolated one.",
        "Não é preciso medir exatamente a 6,0 m. Se medir aí, usa-se essa leitura em vez da interpolada.",
    ),
    "Todavía no. Vas por %s m: mide una sección por encima de 6 m y el método finlandés podrá usar este árbol." to t(
        "Not yet. You are at %s m: measure a section above 6 m and the Finnish method will be able to use this tree.",
        "Ainda não. Vai por %s m: meça uma seção acima de 6 m e o método finlandês poderá usar esta árvore.",
    ),
    "Medir justo en 6,0 m" to t("Measure exactly at 6.0 m", "Medir exatamente a 6,0 m"),
    "Este árbol no llega a 6 m, así que no entra en el método finlandés. Sigue contando para todas las demás formas." to t(
        "This tree does not reach 6 m, so it does not enter the Finnish method. It still counts for every other form.",
        "Esta árvore não chega aos 6 m, por isso não entra no método finlandês. Continua a contar para todas as outras formas.",
    ),
    "Diámetro a 6 m en este conjunto" to t("Diameter at 6 m in this set", "Diâmetro a 6 m neste conjunto"),
    "Árboles con d₆" to t("Trees with d₆", "Árvores com d₆"),
    "%d llegan a 6 m pero no se seccionaron tan arriba. Esos no pueden entrar en el método finlandés, y ya no se arregla desde aquí: el árbol está apeado." to t(
        "%d reach 6 m but were not sectioned that high. Those cannot enter the Finnish method, and it can no longer be fixed from here: the tree is already felled.",
        "%d chegam aos 6 m mas não foram secionadas tão acima. Essas não podem entrar no método finlandês, e já não se resolve daqui: a árvore está abatida.",
    ),
    "%d no llegan a 6 m. Es del árbol, no de la medición: siguen contando para todas las demás formas." to t(
        "%d do not reach 6 m. That is the tree, not the measurement: they still count for every other form.",
        "%d não chegam aos 6 m. É da árvore, não da medição: continuam a contar para todas as outras formas.",
    ),
    "Con %d árboles el método finlandés puede salir ganador por haber ajustado casi tantos coeficientes como datos. Hacen falta %d para tomárselo en serio." to t(
        "With %d trees the Finnish method can come out on top simply by having fitted almost as many coefficients as data points. %d are needed to take it seriously.",
        "Com %d árvores o método finlandês pode sair vencedor apenas por ter ajustado quase tantos coeficientes como dados. São precisas %d para o levar a sério.",
    ),
    "Sobre qué especie se ajusta" to t("Which species it is fitted on", "Sobre que espécie se ajusta"),
    "Todas juntas" to t("All together", "Todas juntas"),
    "Un pino y una latifoliada no se estrechan igual. Ajustar una sola curva a las dos da una que no describe a ninguna, y el error se reparte entre ellas con signo contrario sin que se note en las cifras." to t(
        "A pine and a broadleaf do not taper the same way. Fitting a single curve to both gives one that describes neither, and the error splits between them with opposite signs without showing in the figures.",
        "Um pinheiro e uma folhosa não afilam da mesma maneira. Ajustar uma só curva às duas dá uma que não descreve nenhuma, e o erro reparte-se entre elas com sinal contrário sem que se note nos números.",
    ),
    "Hay más de una especie con árboles suficientes. Ajusta cada una por separado: la ecuación se asigna por especie en el inventario." to t(
        "More than one species has enough trees. Fit each one separately: the equation is assigned per species in the inventory.",
        "Há mais de uma espécie com árvores suficientes. Ajuste cada uma separadamente: a equação é atribuída por espécie no inventário.",
    ),
    "Solo una especie tiene árboles suficientes para curva propia. Las demás aportan al conjunto, pero no dan para una curva por sí solas." to t(
        "Only one species has enough trees for a curve of its own. The others contribute to the set, but are not enough for a curve on their own.",
        "Só uma espécie tem árvores suficientes para uma curva própria. As outras contribuem para o conjunto, mas não chegam para uma curva por si sós.",
    ),
    "Solo %d árboles de esta especie. Hacen falta %d para que la validación dejando uno fuera signifique algo." to t(
        "Only %d trees of this species. %d are needed for leave-one-out validation to mean anything.",
        "Apenas %d árvores desta espécie. São precisas %d para que a validação deixando um de fora signifique alguma coisa.",
    ),
)

/**
 * Aviso de los diámetros que el método elegido no usa.
 */
internal val TRADUCCION_CAMPOS_NO_USADOS: List<Pair<String, Traduccion>> = listOf(
    "No se usa" to t("Not used", "Não se usa"),
    "%s no necesita los diámetros apagados. Mide los que quedan todos sobre corteza o todos sin corteza; las reglas madereras requieren D2 sin corteza." to t(
        "%s does not need the greyed-out diameters. Measure the remaining ones all over bark or all under bark; the log rules require D2 under bark.",
        "%s não precisa dos diâmetros desativados. Meça os que restam todos com casca ou todos sem casca; as regras madeireiras exigem D2 sem casca.",
    ),
)

/**
 * Builds a Traduccion from English first and Portuguese second, the order both lists in this file
 * rely on. Being private at top level, it is scoped to this file alone, so it does not collide
 * with the identically declared t in the other translation files. Both TRADUCCION_D6_Y_ESPECIE and
 * TRADUCCION_CAMPOS_NO_USADOS build their values through it.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
