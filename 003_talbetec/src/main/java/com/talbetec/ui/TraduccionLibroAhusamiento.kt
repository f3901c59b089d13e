/*
 * Holds the English and Portuguese renderings of the Spanish captions, headings, metric labels and
 * explanatory paragraphs of a stem taper and volume report. The rows cover taper equation forms, a
 * volume equation fitted in logarithms with a correction factor, volumes measured by sections,
 * leave-one-out error and bias figures, and the profile applied with a minimum top diameter and a
 * log length. The table is a top-level val, so it is built once on first access and never changed
 * afterwards. Each row is created through the private helper at the bottom of the file. Since
 * nothing is mutated, the only order that matters is the position of the two texts inside each
 * helper call.
 */
package com.talbetec.ui

/**
 * In each pair, the first element is the Spanish text and the second is a Traduccion holding its
 * English and Portuguese texts. Because this is a List and not a Map, duplicate Spanish keys are
 * not rejected, and rows keep the order in which they are written. The row containing %.5f keeps
 * the same format specifier in every language, so one numeric argument fills each version; for
 * example, 1.0234 gives "Factor applied: 1.02340." Schumacher-Hall and MAE (m³) are identical in
 * all three languages but still have rows. In the formula row, only the word for "with" differs
 * between languages.
 */
val TRADUCCION_LIBRO_AHUSAMIENTO: List<Pair<String, Traduccion>> = listOf(
    "Spurr (variable combinada)" to translation("Spurr (combined variable)", "Spurr (variável combinada)"),
    "Spurr sin término independiente" to translation("Spurr without intercept", "Spurr sem termo independente"),
    "Variable combinada con término D²" to translation("Combined variable with a D² term", "Variável combinada com termo D²"),

    "Schumacher-Hall" to translation("Schumacher-Hall", "Schumacher-Hall"),
    "Con cociente de forma medido" to translation("With measured form quotient", "Com quociente de forma medido"),
    "Método finlandés con d₆" to translation("Finnish method with d₆", "Método finlandês com d₆"),
    "Variable combinada con d₆" to translation("Combined variable with d₆", "Variável combinada com d₆"),
    "Ajustada en logaritmos; el volumen lleva un factor de corrección que compensa el sesgo de deshacer el logaritmo." to translation(
        "Fitted in logarithms; the volume carries a correction factor that compensates for the bias of undoing the logarithm.",
        "Ajustada em logaritmos; o volume leva um fator de correção que compensa o viés de desfazer o logaritmo.",
    ),

    "Factor de corrección" to translation("Correction factor", "Fator de correção"),
    "Factor aplicado: %.5f." to translation("Factor applied: %.5f.", "Fator aplicado: %.5f."),

    "BelleNo · Ahusamiento del fuste" to translation(
        "BelleNo · Stem taper",
        "BelleNo · Afilamento do fuste",
    ),
    "Resumen" to translation("Summary", "Resumo"),
    "Mediciones" to translation("Measurements", "Medições"),
    "Volumen medido por secciones" to translation("Volume measured by sections", "Volume medido por seções"),
    "Ecuación de volumen ajustada" to translation("Fitted volume equation", "Equação de volume ajustada"),
    "Dónde falla la ecuación por clase diamétrica" to translation(
        "Where the equation fails by diameter class",
        "Onde a equação falha por classe diamétrica",
    ),
    "Curva ajustada" to translation("Fitted curve", "Curva ajustada"),
    "Perfil aplicado" to translation("Applied profile", "Perfil aplicado"),
    "Cómo se calculó, paso a paso" to translation(
        "How it was calculated, step by step",
        "Como se calculou, passo a passo",
    ),

    // Forma elegida
    "Forma elegida" to translation("Chosen form", "Forma escolhida"),
    "Forma probada" to translation("Form tested", "Forma testada"),
    "Expresión para el inventario (solo D y H)" to translation(
        "Expression for the inventory (D and H only)",
        "Expressão para o inventário (apenas D e H)",
    ),
    "Expresión con d₆ medido" to translation(
        "Expression with measured d₆",
        "Expressão com d₆ medido",
    ),
    "Predicción de d₆ usada al sustituir" to translation(
        "d₆ prediction used when substituting",
        "Predição de d₆ usada ao substituir",
    ),

    // Verificación
    "Error prediciendo árboles no vistos (m³)" to translation(
        "Error predicting unseen trees (m³)",
        "Erro ao prever árvores não vistas (m³)",
    ),
    "Error si se midiera d₆ en cada árbol (m³)" to translation(
        "Error if d₆ were measured on every tree (m³)",
        "Erro se d₆ fosse medido em cada árvore (m³)",
    ),
    "Error medio absoluto (m³)" to translation("Mean absolute error (m³)", "Erro médio absoluto (m³)"),
    "Error (m³)" to translation("Error (m³)", "Erro (m³)"),
    "MAE (m³)" to translation("MAE (m³)", "MAE (m³)"),
    "Sesgo (m³)" to translation("Bias (m³)", "Viés (m³)"),
    "Sesgo (%)" to translation("Bias (%)", "Viés (%)"),
    "Sesgo medio (m³)" to translation("Mean bias (m³)", "Viés médio (m³)"),

    // Avisos
    "Avisos" to translation("Warnings", "Avisos"),

    "Suma medida" to translation("Measured total", "Soma medida"),

    "Secciones" to translation("Sections", "Seções"),
    "Volumen total (m³)" to translation("Total volume (m³)", "Volume total (m³)"),
    "Volumen hasta punta (m³)" to translation("Volume to top diameter (m³)", "Volume até a ponta (m³)"),
    "Aprovechamiento (%)" to translation("Recovery (%)", "Aproveitamento (%)"),
    "Punta mínima (cm)" to translation("Minimum top diameter (cm)", "Ponta mínima (cm)"),
    "Largo de troza (m)" to translation("Log length (m)", "Comprimento da tora (m)"),

    // Altura del tocón (metros)
    "Altura del tocón (m)" to translation("Stump height (m)", "Altura do toco (m)"),

    // Párrafos
    "Es el dato irrepetible: hubo que apear el árbol para tomarlo. La curva de más abajo se puede recalcular entera desde esta tabla." to translation(
        "This is the data that cannot be taken again: the tree had to be felled to measure it. The curve below can be recomputed in full from this table.",
        "Este é o dado irrepetível: foi preciso abater a árvore para o obter. A curva abaixo pode ser recalculada por inteiro a partir desta tabela.",
    ),
    "Smalian entre rodajas y cono en la punta. No interviene ninguna ecuación." to translation(
        "Smalian between discs and a cone at the tip. No equation is involved.",
        "Smalian entre as rodelas e cone na ponta. Nenhuma equação intervém.",
    ),
    "En el inventario por censo no se mide el diámetro a 6 m, así que se sustituyó por su predicción a partir del DAP y la altura, ajustada con los mismos árboles. El error de más abajo ya incluye ese paso." to translation(
        "A full-callipering inventory does not measure the diameter at 6 m, so it was replaced by its prediction from DBH and height, fitted with these same trees. The error below already includes that step.",
        "No inventário por censo não se mede o diâmetro a 6 m, por isso foi substituído pela sua predição a partir do DAP e da altura, ajustada com as mesmas árvores. O erro abaixo já inclui esse passo.",
    ),
    "Validación dejando uno fuera. Es el criterio con el que se eligió la forma: el ajuste sobre los propios datos siempre mejora al añadir parámetros." to translation(
        "Leave-one-out validation. This is the criterion used to choose the form: fitting on the data itself always improves as parameters are added.",
        "Validação deixando um de fora. É o critério com que se escolheu a forma: o ajuste sobre os próprios dados melhora sempre ao acrescentar parâmetros.",
    ),
    "Es el único número que dice lo que va a pasar en el monte. El de dentro de la muestra siempre sale mejor porque esos árboles ayudaron a elegir los coeficientes." to translation(
        "This is the only figure that says what will happen in the field. The in-sample one always looks better because those trees helped choose the coefficients.",
        "É o único número que diz o que vai acontecer no campo. O de dentro da amostra sai sempre melhor porque essas árvores ajudaram a escolher os coeficientes.",
    ),
    "La curva aplicada a un rango de tamaños, con la punta mínima y el largo de troza configurados en la aplicación." to translation(
        "The curve applied over a range of sizes, with the minimum top diameter and the log length set in the app.",
        "A curva aplicada a um intervalo de tamanhos, com a ponta mínima e o comprimento de tora configurados na aplicação.",
    ),

    "(d/D)² = b1(x−1) + b2(x²−1) + b3(a1−x)²·[x≤a1] + b4(a2−x)²·[x≤a2],  con x = h/H" to translation(
        "(d/D)² = b1(x−1) + b2(x²−1) + b3(a1−x)²·[x≤a1] + b4(a2−x)²·[x≤a2],  with x = h/H",
        "(d/D)² = b1(x−1) + b2(x²−1) + b3(a1−x)²·[x≤a1] + b4(a2−x)²·[x≤a2],  com x = h/H",
    ),
)

/**
 * Passes en and pt to the Traduccion constructor by position, in that order, so every row above
 * must give the English text first and the Portuguese second. Both parameters are Strings, so
 * swapping them would compile without error but put each language's text under the other. The
 * helper is private, so it serves only as a shorthand for building the rows of this table and
 * cannot be used from other files.
 */
private fun translation(en: String, pt: String) = Traduccion(en, pt)
