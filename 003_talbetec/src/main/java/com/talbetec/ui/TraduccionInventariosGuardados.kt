/*
 * Pairs each Spanish interface text for saved inventories with its English and Portuguese
 * versions, built through the private helper at the end of the file. Each Pair's Spanish key is
 * the whole text, including format placeholders and «» quotes. The Traduccion values repeat those
 * placeholders, so one set of arguments fits all three languages. The table covers the
 * saved-inventory screens and their open and delete dialogs, then a few inventory and pre-sampling
 * labels, including the d₆ prediction explanation.
 */
package com.talbetec.ui

/**
 * The list is a top-level val, so it is built once, when the file's class is first initialised,
 * and listOf keeps the order written. Every placeholder must appear in each translation with the
 * same type and count: "%d" takes an integer count in "Guardados (%d)", and "%s" takes a name or
 * value. If these strings go through String.format, "%%" prints a single literal percent sign, so
 * "error objetivo %s %%" with "5" becomes "error objetivo 5 %". Singular and plural nouns are
 * separate keys, so "especie" and "especies" each map on their own even though both give English
 * "species". Blank lines and the Spanish line comments only group entries by dialog.
 */
val TRADUCCION_INVENTARIOS_GUARDADOS: List<Pair<String, Traduccion>> = listOf(
    "Guardados (%d)" to bilingual(
        "Saved (%d)",
        "Salvos (%d)",
    ),

    "Nombre del inventario" to bilingual(
        "Inventory name",
        "Nome do inventário",
    ),
    "Todavía no has guardado ningún inventario de este módulo." to bilingual(
        "You have not saved any inventory from this module yet.",
        "Você ainda não salvou nenhum inventário deste módulo.",
    ),
    "Se guarda una copia con este nombre. El trabajo en curso sigue como está." to bilingual(
        "A copy is saved under this name. The work in progress stays as it is.",
        "Salva-se uma cópia com este nome. O trabalho em curso continua como está.",
    ),
    "Se reemplaza la copia guardada que abriste, sin crear otra." to bilingual(
        "The saved copy you opened is replaced, without creating another.",
        "Substitui-se a cópia salva que você abriu, sem criar outra.",
    ),
    "Abrir inventario" to bilingual(
        "Open inventory",
        "Abrir inventário",
    ),
    "Abrir" to bilingual("Open", "Abrir"),
    "abierto ahora" to bilingual("open now", "aberto agora"),

    // Diálogo para abrir un inventario guardado.

    "Se abrirá «%s». Lo que tengas en curso se guarda solo antes de cambiar, así que no se pierde nada." to bilingual(
        "«%s» will be opened. Whatever you have in progress is saved automatically before switching, so nothing is lost.",
        "«%s» será aberto. O que você tiver em curso é salvo sozinho antes de mudar, portanto nada se perde.",
    ),

    // Diálogo para borrar un inventario guardado.

    "Eliminar inventario guardado" to bilingual(
        "Delete saved inventory",
        "Excluir inventário salvo",
    ),
    "Se elimina «%s» de los guardados. No se puede deshacer." to bilingual(
        "«%s» is removed from the saved ones. This cannot be undone.",
        "«%s» é removido dos salvos. Não é possível desfazer.",
    ),
    "No se pudo abrir ese inventario guardado." to bilingual(
        "That saved inventory could not be opened.",
        "Não foi possível abrir esse inventário salvo.",
    ),

    "error objetivo %s %%" to bilingual(
        "target error %s %%",
        "erro objetivo %s %%",
    ),

    // Sustantivos sueltos, en singular y plural.

    "parcela" to bilingual("plot", "parcela"),
    "parcelas" to bilingual("plots", "parcelas"),
    "especie" to bilingual("species", "espécie"),
    "especies" to bilingual("species", "espécies"),

    "Parcelas circulares" to bilingual("Circular plots", "Parcelas circulares"),
    "Premuestreo" to bilingual("Pre-sampling", "Pré-amostragem"),
    "Para el inventario, solo con DAP y altura:" to bilingual(
        "For the inventory, with DBH and height only:",
        "Para o inventário, só com DAP e altura:",
    ),
    "Lista para el inventario:" to bilingual(
        "Ready for the inventory:",
        "Pronta para o inventário:",
    ),
    "Con d₆ medido, si vuelves a seccionar:" to bilingual(
        "With d₆ measured, if you section again:",
        "Com d₆ medido, se voltar a seccionar:",
    ),
    "Si midieras d₆ en cada árbol" to bilingual(
        "If you measured d₆ on every tree",
        "Se você medisse d₆ em cada árvore",
    ),
    "La diferencia entre las dos cifras es lo que cuesta predecir d₆ en vez de medirlo. Subir a medir el fuste a 6 m en el inventario recupera esa parte." to bilingual(
        "The gap between the two figures is what predicting d₆ costs instead of measuring it. Climbing to measure the stem at 6 m in the inventory recovers that part.",
        "A diferença entre as duas cifras é o que custa prever d₆ em vez de medi-lo. Subir para medir o fuste a 6 m no inventário recupera essa parte.",
    ),
    "El diámetro a 6 m no se mide en el censo, así que arriba se sustituyó por esta predicción a partir del DAP y la altura, ajustada con tus mismos árboles. Es lo que hace el inventario nacional finlandés con los árboles a los que no sube a medir el fuste por arriba: la forma de la ecuación no cambia, solo cambian sus exponentes, y la información de forma que aportó d₆ queda dentro de los coeficientes." to bilingual(
        "The diameter at 6 m is not measured in the census, so above it was replaced by this prediction from DBH and height, fitted with your own trees. It is what the Finnish national inventory does with the trees it does not climb to measure the upper stem: the shape of the equation does not change, only its exponents, and the form information that d₆ contributed stays inside the coefficients.",
        "O diâmetro a 6 m não se mede no censo, portanto acima foi substituído por esta previsão a partir do DAP e da altura, ajustada com as suas próprias árvores. É o que faz o inventário nacional finlandês com as árvores às quais não sobe para medir o fuste por cima: a forma da equação não muda, só mudam os seus expoentes, e a informação de forma que d₆ aportou fica dentro dos coeficientes.",
    ),
)

/**
 * English comes first and Portuguese second in every call above. Both are plain Strings, so
 * swapped arguments still compile and file each text under the other language. Being private at
 * top level, the helper is visible only in this file, which lets TraduccionGuiaMapa.kt declare an
 * identical one in the same package.
 */
private fun bilingual(en: String, pt: String): Traduccion = Traduccion(en, pt)
