package com.talbetec.ui

/**
 * Mensajes de error que el programa emite en espa\u00f1ol, cada uno con su traducci\u00f3n al
 * ingl\u00e9s y al portugu\u00e9s. La clave es el mensaje completo tal como se emite.
 */
val TRADUCCION_ERRORES: List<Pair<String, Traduccion>> = listOf(
    // Premuestreo y tablas de parcelas
    "Agrega arboles tipo y conteos para poder calcular el premuestreo." to
        t("Add type trees and counts before calculating the pre-sampling.",
            "Adicione \u00e1rvores tipo e contagens antes de calcular a pr\u00e9-amostragem."),
    "El archivo de parcelas esta vacio." to
        t("The plot file is empty.", "O arquivo de parcelas est\u00e1 vazio."),
    "No se encontraron parcelas validas en la tabla." to
        t("No valid plots were found in the table.",
            "Nenhuma parcela v\u00e1lida foi encontrada na tabela."),
    "Falta la columna PAR/parcela/plot." to
        t("The PAR/plot column is missing.", "Falta a coluna PAR/parcela/plot."),
    "No se encontro el encabezado de parcelas. Incluye PAR/parcela y columnas de clases C10...C300 o DAP1." to
        t("The plot header was not found. Include PAR/plot and class columns C10...C300 or DAP1.",
            "O cabe\u00e7alho de parcelas n\u00e3o foi encontrado. Inclua PAR/parcela e colunas de classe C10...C300 ou DAP1."),
    "No se encontro la tabla de arboles. Incluye parcela/plot, especie/species y DAP/DBH." to
        t("The tree table was not found. Include plot, species and DBH columns.",
            "A tabela de \u00e1rvores n\u00e3o foi encontrada. Inclua parcela/plot, esp\u00e9cie/species e DAP/DBH."),
    "Falta el area de parcela. Agrega AREA_PARCELA_M2 en metadatos o PLOT_AREA_M2/area m2 en la tabla." to
        t("The plot area is missing. Add AREA_PARCELA_M2 to the metadata or PLOT_AREA_M2/area m2 to the table.",
            "Falta a \u00e1rea da parcela. Adicione AREA_PARCELA_M2 nos metadados ou PLOT_AREA_M2/area m2 na tabela."),

    // Inventario y c\u00e1lculo de volumen
    "El inventario contiene datos incompatibles:" to
        t("The inventory contains incompatible data:",
            "O invent\u00e1rio cont\u00e9m dados incompat\u00edveis:"),
    "Ese inventario no tiene arboles" to
        t("That inventory has no trees", "Esse invent\u00e1rio n\u00e3o tem \u00e1rvores"),
    "No hay arboles con DAP y altura para calcular" to
        t("There are no trees with DBH and height to calculate",
            "N\u00e3o h\u00e1 \u00e1rvores com DAP e altura para calcular"),
    "No hay arboles suficientes (DAP + al menos una altura)" to
        t("Not enough trees (DBH + at least one height)",
            "N\u00e3o h\u00e1 \u00e1rvores suficientes (DAP + pelo menos uma altura)"),
    "El resultado de volumen no es v\u00e1lido." to
        t("The volume result is not valid.", "O resultado de volume n\u00e3o \u00e9 v\u00e1lido."),
    "El inventario pertenece a otro proyecto." to
        t("The inventory belongs to another project.",
            "O invent\u00e1rio pertence a outro projeto."),
    "Sin proyecto" to t("No project", "Sem projeto"),
    "No se pudo leer" to t("Could not be read", "N\u00e3o foi poss\u00edvel ler"),

    // Lectura de archivos
    "No se pudo leer el archivo" to
        t("The file could not be read", "N\u00e3o foi poss\u00edvel ler o arquivo"),
    "No se pudo leer el archivo seleccionado." to
        t("The selected file could not be read.", "N\u00e3o foi poss\u00edvel ler o arquivo selecionado."),

    // Importaci\u00f3n desde Excel
    "El Excel no contiene hojas legibles." to
        t("The Excel file has no readable sheets.", "O Excel n\u00e3o cont\u00e9m planilhas leg\u00edveis."),
    "No se encontr\u00f3 la hoja Inventario." to
        t("The Inventory sheet was not found.", "A planilha Invent\u00e1rio n\u00e3o foi encontrada."),
    "El Excel no contiene un inventario circular recuperable." to
        t("The Excel file has no recoverable circular inventory.",
            "O Excel n\u00e3o cont\u00e9m um invent\u00e1rio circular recuper\u00e1vel."),
    "Inventario requiere PLOT_ID, PLOT_NUMBER, SPECIES_CODE y DBH_CM." to
        t("Inventory requires PLOT_ID, PLOT_NUMBER, SPECIES_CODE and DBH_CM.",
            "Invent\u00e1rio exige PLOT_ID, PLOT_NUMBER, SPECIES_CODE e DBH_CM."),
    "Falta PROJECT_ID en Metadatos." to
        t("PROJECT_ID is missing from Metadata.", "Falta PROJECT_ID nos Metadados."),
    "Falta PROJECT_ID; selecciona el proyecto destino desde BelleNo." to
        t("PROJECT_ID is missing; choose the target project from BelleNo.",
            "Falta PROJECT_ID; selecione o projeto de destino no BelleNo."),

    // Lectura de DBF
    "El archivo DBF est\u00e1 incompleto: faltan los 32 bytes de cabecera." to
        t("The DBF file is incomplete: the 32 header bytes are missing.",
            "O arquivo DBF est\u00e1 incompleto: faltam os 32 bytes de cabe\u00e7alho."),
    "El DBF no define columnas para importar." to
        t("The DBF defines no columns to import.",
            "O DBF n\u00e3o define colunas para importar."),
    "El DBF no contiene registros activos para importar." to
        t("The DBF has no active records to import.",
            "O DBF n\u00e3o cont\u00e9m registros ativos para importar."),
    "El DBF no contiene una fila de datos completa despu\u00e9s de la cabecera." to
        t("The DBF has no complete data row after the header.",
            "O DBF n\u00e3o cont\u00e9m uma linha de dados completa ap\u00f3s o cabe\u00e7alho."),
    "La definici\u00f3n DBF contiene un campo sin nombre." to
        t("The DBF definition has an unnamed field.",
            "A defini\u00e7\u00e3o DBF cont\u00e9m um campo sem nome."),
    "La definici\u00f3n de campos DBF est\u00e1 truncada." to
        t("The DBF field definition is truncated.",
            "A defini\u00e7\u00e3o de campos DBF est\u00e1 truncada."),
    "No se encontr\u00f3 el terminador de campos (0x0D) en la cabecera DBF." to
        t("The field terminator (0x0D) was not found in the DBF header.",
            "O terminador de campos (0x0D) n\u00e3o foi encontrado no cabe\u00e7alho DBF."),

    // Exportaci\u00f3n de capas y fotos
    "La capa no tiene entidades para exportar" to
        t("The layer has no features to export", "A camada n\u00e3o tem fei\u00e7\u00f5es para exportar"),
    "No hay capas de tipo punto para exportar" to
        t("There are no point layers to export", "N\u00e3o h\u00e1 camadas do tipo ponto para exportar"),
    "No hay fotos para exportar en este proyecto" to
        t("There are no photos to export in this project", "N\u00e3o h\u00e1 fotos para exportar neste projeto"),
    "Formato no soportado para una capa" to
        t("Unsupported format for a layer", "Formato n\u00e3o suportado para uma camada"),
    "Formato no soportado para capa individual" to
        t("Unsupported format for a single layer",
            "Formato n\u00e3o suportado para camada individual"),
    "Formato no soportado para puntos combinados" to
        t("Unsupported format for combined points", "Formato n\u00e3o suportado para pontos combinados"),

    // F\u00f3rmulas y expresiones
    "Selecciona una f\u00f3rmula personalizada." to
        t("Choose a custom formula.", "Selecione uma f\u00f3rmula personalizada."),
    "Expresion incompleta" to
        t("Incomplete expression", "Express\u00e3o incompleta"),
    "Falta parentesis de cierre" to
        t("Missing closing parenthesis", "Falta par\u00eantese de fechamento"),
    "Divisi\u00f3n entre cero" to
        t("Division by zero", "Divis\u00e3o por zero"),
    "ln() necesita un valor mayor que cero" to
        t("ln() needs a value greater than zero", "ln() precisa de um valor maior que zero"),
    "log() necesita un valor mayor que cero" to
        t("log() needs a value greater than zero", "log() precisa de um valor maior que zero"),
    "sqrt() no acepta valores negativos" to
        t("sqrt() does not accept negative values", "sqrt() n\u00e3o aceita valores negativos"),
    "D debe ser un numero finito" to
        t("D must be a finite number", "D deve ser um n\u00famero finito"),
    "H debe ser un numero finito" to
        t("H must be a finite number", "H deve ser um n\u00famero finito"),
    "La ecuacion produjo un resultado no finito" to
        t("The equation produced a non-finite result",
            "A equa\u00e7\u00e3o produziu um resultado n\u00e3o finito"),
)

/**
 * Builds each entry above with English first and Portuguese second, passing both positionally to
 * the Traduccion constructor in that order. Both arguments are plain strings, so the compiler
 * cannot catch a swap: reversing them in an entry stores each language in the other's slot.
 * Because t is private at top level, it is visible only in this file. That is why the screen-text
 * table in the other file can declare its own t with the same signature without a clash.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
