/*
 * Supplies English and Portuguese texts for volume calculated with the stand-fitted equation and
 * with the equation fitted to the user's own sectioned stems. It also covers the notes on trees
 * left out of the volume total and the tree to start with. Keys are the exact Spanish texts. The
 * long explanation key is joined with +, so the trailing space inside each piece is part of the
 * key and must stay. In "Ajustada el %s con %s." and "%s · error ± %s m³…", both arguments appear
 * in the same order in every language. The singular "altura medida" and plural "alturas medidas"
 * are separate entries, each translated whole, and English keeps "measured height(s)" unchanged
 * from Portuguese apart from spelling.
 */
package com.talbetec.ui

/**
 * La ecuaci\u00f3n ajustada al rodal y la ecuaci\u00f3n propia de tus \u00e1rboles seccionados.
 */
internal val TRADUCCION_ECUACION_DEL_RODAL: List<Pair<String, Traduccion>> = listOf(
    "Calculando con la ecuación ajustada al rodal" to t(
        "Calculating with the stand-fitted equation",
        "A calcular com a equação ajustada ao povoamento",
    ),
    "Ajustada el %s con %s." to t(
        "Fitted on %s with %s.",
        "Ajustada em %s com %s.",
    ),
    "altura medida" to t("measured height", "altura medida"),
    "alturas medidas" to t("measured heights", "alturas medidas"),
    "Hay nueva información en el inventario: vuelve a analizarla." to t(
        "There is new information in the inventory: analyse it again.",
        "Há nova informação no inventário: volte a analisá-la.",
    ),
    "Ver el desarrollo" to t("See the working", "Ver o desenvolvimento"),
    "Quitarla" to t("Remove it", "Remover"),
    "Altura sustituida por la curva del rodal:" to t(
        "Height replaced by the stand curve:",
        "Altura substituída pela curva do povoamento:",
    ),
    "Esa H entra dentro de la ecuación de arriba. El desarrollo completo está en «Ecuación ajustada al rodal»." to t(
        "That H goes inside the equation above. The full working is in «Stand-fitted equation».",
        "Esse H entra dentro da equação acima. O desenvolvimento completo está em «Equação ajustada ao povoamento».",
    ),
    "Ecuación de tus propios fustes" to t(
        "Equation from your own stems",
        "Equação dos seus próprios fustes",
    ),
    "La localizada de arriba cambia la altura dentro de una ecuación ajena, así que hereda su factor de forma. " +
        "Si apeaste y seccionaste árboles en Ahusamiento, de ahí sale una ecuación ajustada con TUS fustes: " +
        "la forma también es la de este rodal, y ahí es donde el error baja de verdad." to t(
        "The stand-fitted one above changes the height inside someone else's equation, so it inherits its form factor. " +
            "If you felled and sectioned trees in Taper, an equation fitted with YOUR stems comes out of there: " +
            "the form is this stand's too, and that is where the error really drops.",
        "A ajustada acima muda a altura dentro de uma equação alheia, portanto herda o seu fator de forma. " +
            "Se abateu e secionou árvores em Afilamento, daí sai uma equação ajustada com os SEUS fustes: " +
            "a forma também é a deste povoamento, e é aí que o erro baixa a sério.",
    ),
    "Ajustando con tus árboles seccionados…" to t(
        "Fitting with your sectioned trees…",
        "A ajustar com as suas árvores secionadas…",
    ),
    "%s · error ± %s m³ prediciendo árboles que no vio" to t(
        "%s · error ± %s m³ predicting trees it did not see",
        "%s · erro ± %s m³ a prever árvores que não viu",
    ),
    "Usar esta ecuación" to t("Use this equation", "Usar esta equação"),
    "Ecuación de tus fustes activada" to t(
        "Equation from your stems activated",
        "Equação dos seus fustes ativada",
    ),
    "Buscar la ecuación del ahusamiento" to t(
        "Look up the taper equation",
        "Procurar a equação do afilamento",
    ),
    "Todavía no hay árboles seccionados en este proyecto. Se cargan en Ahusamiento del fuste, dentro de Cubicación." to t(
        "There are no sectioned trees in this project yet. They are loaded in Stem taper, inside Log scaling.",
        "Ainda não há árvores secionadas neste projeto. Carregam-se em Afilamento do fuste, dentro de Cubagem.",
    ),
    "Hay %s, pero todavía no alcanzan para ajustar una ecuación de volumen fiable." to t(
        "There are %s, but not enough yet to fit a reliable volume equation.",
        "Há %s, mas ainda não chegam para ajustar uma equação de volume fiável.",
    ),
)

/**
 * Árboles que quedan fuera del total de volumen y origen de las alturas.
 */
internal val TRADUCCION_ARBOLES_EXCLUIDOS: List<Pair<String, Traduccion>> = listOf(
    "%s con DAP hasta %s cm: la ecuación de volumen da un valor negativo en diámetros tan finos, así que quedan fuera del total." to t(
        "%s with DBH up to %s cm: the volume equation returns a negative value at such thin diameters, so they stay out of the total.",
        "%s com DAP até %s cm: a equação de volume devolve um valor negativo em diâmetros tão finos, portanto ficam fora do total.",
    ),
    "%s sin altura utilizable ni curva que la estime." to t(
        "%s with no usable height and no curve to estimate it.",
        "%s sem altura utilizável nem curva que a estime.",
    ),
    "%s no están incluidos en el total." to t(
        "%s are not included in the total.",
        "%s não estão incluídos no total.",
    ),
    "Altura: %d medida en campo · %d estimada con la curva" to t(
        "Height: %d measured in the field · %d estimated with the curve",
        "Altura: %d medida no campo · %d estimada com a curva",
    ),
)

/**
 * Ejemplo del árbol por el que empezar.
 */
internal val TRADUCCION_EJEMPLOS_EXCLUIDOS: List<Pair<String, Traduccion>> = listOf(
    "Empieza por el árbol %s." to t("Start with tree %s.", "Comece pela árvore %s."),
)

/**
 * Builds a Traduccion with English first and Portuguese second. As a private top-level function,
 * it is visible only within this file, so it can share its name and signature with the t in the
 * other translation files. All three lists here build their values through it.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
