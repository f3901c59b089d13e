/*
 * Pairs Spanish texts for saving, updating, naming, opening, deleting and starting a saved
 * cubicación or ahusamiento with English and Portuguese renderings, in written order, each value
 * built through this file's t helper. The last key is joined from two literals, so its text
 * includes the space before the +.
 */
package com.talbetec.ui

/**
 * Diccionario EN/PT.
 */
val TRADUCCION_ARCHIVO_DE_MODULOS: List<Pair<String, Traduccion>> = listOf(
    "Guardar cubicación" to t("Save scaling", "Salvar cubagem"),
    "Actualizar cubicación" to t("Update scaling", "Atualizar cubagem"),
    "Nombre de la cubicación" to t("Scaling name", "Nome da cubagem"),
    "Abrir cubicación" to t("Open scaling", "Abrir cubagem"),
    "Eliminar cubicación guardada" to t("Delete saved scaling", "Excluir cubagem salva"),
    "Empezar una cubicación nueva" to t("Start a new scaling", "Começar uma cubagem nova"),
    "Todavía no has guardado ninguna cubicación." to
        t("You have not saved any scaling yet.", "Você ainda não salvou nenhuma cubagem."),
    "No se pudo abrir esa cubicación guardada." to
        t("That saved scaling could not be opened.", "Não foi possível abrir essa cubagem salva."),
    "Guardar ahusamiento" to t("Save taper set", "Salvar afilamento"),
    "Actualizar ahusamiento" to t("Update taper set", "Atualizar afilamento"),
    "Nombre del ahusamiento" to t("Taper set name", "Nome do afilamento"),
    "Abrir ahusamiento" to t("Open taper set", "Abrir afilamento"),
    "Eliminar ahusamiento guardado" to t("Delete saved taper set", "Excluir afilamento salvo"),
    "Empezar un ahusamiento nuevo" to t("Start a new taper set", "Começar um afilamento novo"),
    "Todavía no has guardado ningún ahusamiento." to
        t("You have not saved any taper set yet.", "Você ainda não salvou nenhum afilamento."),
    "No se pudo abrir ese ahusamiento guardado." to
        t("That saved taper set could not be opened.", "Não foi possível abrir esse afilamento salvo."),
    "Empezar uno nuevo" to t("Start a new one", "Começar um novo"),
    "Empezar" to t("Start", "Começar"),
    "Lo que tengas en curso se guarda solo antes de empezar, así que no se pierde " +
        "nada: lo vas a encontrar en la lista de guardados." to
        t("Whatever you have in progress is saved automatically before starting, so " +
            "nothing is lost: you will find it in the saved list.",
            "O que você tiver em curso é salvo sozinho antes de começar, portanto nada " +
                "se perde: você vai encontrá-lo na lista de salvos."),
)

/**
 * Passes English first and Portuguese second to Traduccion; it is file-private, so it does not
 * clash with the t declared in the other dictionary file.
 */
private fun t(en: String, pt: String) = Traduccion(en, pt)
