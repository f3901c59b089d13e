/*
 * Supplies the English and Portuguese texts for the localised volume equation screen as a list of
 * pairs. In each pair the first element is the Spanish wording and the second is a Traduccion
 * built by the file-private helper t. Because this is a plain List and not a map, nothing here
 * rejects two entries with the same key. The upper-case heading and the sentence-case label for
 * the ensemble weights count as distinct keys because they differ in case. Three consecutive
 * entries split one paragraph about the form factor into lines, and each translation breaks at the
 * matching point, so the pieces read as one paragraph only in that order.
 */
package com.talbetec.ui

import kotlin.collections.listOf

/** Textos de la pantalla de la ecuación localizada. */
val TRADUCCION_ECUACION_LOCALIZADA = listOf(
    "ECUACIÓN VOLUMÉTRICA LOCALIZADA AL RODAL — BelleNo" to
        t("STAND-LOCALISED VOLUME EQUATION — BelleNo",
        "EQUAÇÃO VOLUMÉTRICA LOCALIZADA AO TALHÃO — BelleNo"),
    "ECUACIÓN LOCALIZADA (D en cm, V en m3)" to
        t("LOCALISED EQUATION (D in cm, V in m3)",
        "EQUAÇÃO LOCALIZADA (D em cm, V em m3)"),
    "CURVA HIPSOMÉTRICA COMBINADA" to
        t("COMBINED HEIGHT-DIAMETER CURVE", "CURVA HIPSOMÉTRICA COMBINADA"),
    "ERROR (validado fuera de muestra)" to
        t("ERROR (validated out of sample)", "ERRO (validado fora da amostra)"),
    "PESOS DEL ENSAMBLE" to
        t("ENSEMBLE WEIGHTS", "PESOS DO CONJUNTO"),
    "Ecuación base" to
        t("Base equation", "Equação base"),
    "Ecuación localizada" to
        t("Localised equation", "Equação localizada"),
    "Ecuación que se va a localizar" to
        t("Equation to be localised", "Equação que vai ser localizada"),
    "Aplicar al cálculo" to
        t("Apply to the calculation", "Aplicar ao cálculo"),
    "Copiar ecuación" to
        t("Copy equation", "Copiar equação"),
    "Sin análisis" to
        t("No analysis", "Sem análise"),
    "Todavía no se ha calculado." to
        t("It has not been computed yet.", "Ainda não foi calculado."),
    "Todavía no se puede aplicar" to
        t("It cannot be applied yet", "Ainda não se pode aplicar"),
    "Evaluando los siete modelos." to
        t("Evaluating the seven models.", "A avaliar os sete modelos."),
    "Ahora mismo el censo usa la ecuación localizada." to
        t("Right now the inventory is using the localised equation.",
        "Neste momento o censo está a usar a equação localizada."),
    "El censo sigue usando la ecuación base hasta que la actives." to
        t("The inventory keeps using the base equation until you turn it on.",
        "O censo continua a usar a equação base até que a ative."),
    "El inventario cambió después de este análisis." to
        t("The inventory changed after this analysis.", "O inventário mudou depois desta análise."),
    "Hay nueva información disponible" to
        t("New information is available", "Há informação nova disponível"),
    "Fecha del análisis" to
        t("Analysis date", "Data da análise"),
    "Falta información para sostener la localización." to
        t("There is not enough information to support the localisation.",
        "Falta informação para sustentar a localização."),
    "Esta ecuación no se puede localizar" to
        t("This equation cannot be localised", "Esta equação não pode ser localizada"),
    "Limitación técnica" to
        t("Technical limitation", "Limitação técnica"),
    "Su fórmula no usa la altura." to
        t("Its formula does not use height.", "A sua fórmula não usa a altura."),
    "Qué hace este análisis" to
        t("What this analysis does", "O que faz esta análise"),
    "Análisis conjunto M1–M7" to
        t("Joint M1–M7 analysis", "Análise conjunta M1–M7"),
    "Pesos del ensamble" to
        t("Ensemble weights", "Pesos do conjunto"),
    "Sustitución matemática" to
        t("Mathematical substitution", "Substituição matemática"),
    "Se aplica en forma compuesta: primero Ĥens(D), después la ecuación base." to
        t("It is applied as a composition: first Ĥens(D), then the base equation.",
        "Aplica-se de forma composta: primeiro Ĥens(D), depois a equação base."),
    "Es exactamente la expresión que evalúa el motor. D en cm, H no aparece: ya está sustituida." to
        t("This is exactly the expression the engine evaluates. D in cm; H does not appear because it has already been substituted.",
        "É exatamente a expressão que o motor avalia. D em cm; H não aparece porque já foi substituída."),
    "Los coeficientes de la ecuación base no se modificaron. El factor de forma" to
        t("The base equation's coefficients were not modified. The form factor",
        "Os coeficientes da equação base não foram modificados. O fator de forma"),
    "implícito cambia porque depende de la altura sustituida. No predice la forma" to
        t("implied by it changes because it depends on the substituted height. It does not predict the shape",
        "implícito muda porque depende da altura substituída. Não prevê a forma"),
    "del fuste: para eso hacen falta diámetros a distintas alturas." to
        t("of the stem: for that you need diameters at several heights.",
        "do fuste: para isso são precisos diâmetros a várias alturas."),
    "La localización se aplica sobre tu ecuación regional: conserva sus coeficientes tal cual y solo cambia la altura que se le entrega." to
        t("The localisation is applied on top of your regional equation: it keeps its coefficients exactly as they are and only changes the height fed into it.",
        "A localização aplica-se sobre a sua equação regional: conserva os seus coeficientes tal como estão e só muda a altura que lhe é entregue."),
    "Si guardas una ecuación regional y la activas, la localización pasará a aplicarse sobre ella sin que tengas que hacer nada más." to
        t("If you save a regional equation and turn it on, the localisation will apply on top of it with nothing else to do.",
        "Se guardar uma equação regional e a ativar, a localização passará a aplicar-se sobre ela sem ter de fazer mais nada."),
    "La predeterminada de la especie." to
        t("The species default.", "A predefinida da espécie."),
    "La regional que tienes activa." to
        t("The regional one you have active.", "A regional que tem ativa."),
    "Antes de localizar. No se modifica." to
        t("Before localising. It is not modified.", "Antes de localizar. Não é modificada."),
    "De este inventario, sin pedir nada nuevo." to
        t("From this inventory, with nothing new to measure.", "Deste inventário, sem pedir nada de novo."),
    "Derivada de las curvas hipsométricas del inventario." to
        t("Derived from the inventory's height-diameter curves.",
        "Derivada das curvas hipsométricas do inventário."),
    "Validación" to
        t("Validation", "Validação"),
    "El error está en metros: es lo que sí se puede comparar entre modelos." to
        t("The error is in metres: that is what can actually be compared between models.",
        "O erro está em metros: é o que se pode de facto comparar entre modelos."),
    "Error del ensamble" to
        t("Ensemble error", "Erro do conjunto"),
    "Error del mejor modelo solo" to
        t("Error of the best model alone", "Erro do melhor modelo sozinho"),
    "Rango de DAP del inventario" to
        t("Inventory DBH range", "Intervalo de DAP do inventário"),
    "Rango con alturas medidas" to
        t("Range with measured heights", "Intervalo com alturas medidas"),
    "Cobertura del rango" to
        t("Range coverage", "Cobertura do intervalo"),
    "Árboles con DAP" to
        t("Trees with DBH", "Árvores com DAP")
)

/**
 * Takes the English text first and the Portuguese second and passes them to Traduccion in that
 * same positional order. Swapping the two arguments in any entry above would put each language in
 * the other's slot with no error. Being private at top level, it is visible only inside this file,
 * which lets other translation files of the package declare their own t without a name clash.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
