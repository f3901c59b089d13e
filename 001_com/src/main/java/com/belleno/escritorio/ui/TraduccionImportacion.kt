/*
 * Holds the import screens' interface texts as one list in which each Spanish phrase is paired,
 * through the file's helper t, with its English and Portuguese renderings. The texts cover column
 * mapping, previewing rows, plot size prompts and the closing messages about created inventories
 * and renumbered plots. Some entries are sentence fragments such as "con", "cada una" or "filas
 * analizadas". Singular and plural variants are separate keys, as with "parcela repetía" and
 * "parcelas repetían", so choosing and joining them is left to whoever reads the list. Being a
 * List of Pairs rather than a map, it keeps the written order and would accept a repeated key.
 */
package com.belleno.escritorio.ui

import com.talbetec.ui.Traduccion

/**
 * Being file-private, this t does not clash with the project texts file, which declares its own t
 * in the same package. It only passes its two arguments to Traduccion in the same order, English
 * first and then Portuguese, so every call below must keep that order or the two languages end up
 * swapped. Keys are exact strings: "Formato no reconocido." with its final period is a different
 * string from the same words without it, and "— sin asignar —" likewise differs from a version
 * without its dashes.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)

/**
 * Importación de datos del escritorio (rótulos de interfaz): cada texto en
 * español con su traducción al inglés y al portugués.
 */
val TRADUCCION_IMPORTACION: List<Pair<String, Traduccion>> = listOf(
    "Revisa lo que BelleNo entendió del archivo antes de guardar nada." to
        t("Check what BelleNo understood from the file before saving anything.",
            "Revise o que o BelleNo entendeu do arquivo antes de salvar qualquer coisa."),
    "Qué columna es cada campo" to t("Which column each field is", "Qual coluna é cada campo"),
    "Los campos con asterisco son indispensables; de la especie basta una de sus formas: nombre, código, nombre científico o nombre común. Cambia cualquier columna si no es la correcta." to
        t("Fields with an asterisk are required; for the species, one of its forms is enough: name, code, scientific name or common name. Change any column that is not the right one.",
            "Os campos com asterisco são indispensáveis; da espécie basta uma das suas formas: nome, código, nome científico ou nome comum. Mude qualquer coluna que não seja a correta."),
    "Mostrar también los campos opcionales sin asignar" to
        t("Also show the unassigned optional fields",
            "Mostrar também os campos opcionais sem atribuir"),
    "— sin asignar —" to t("— unassigned —", "— sem atribuir —"),
    "Columna" to t("Column", "Coluna"),
    "Falta: indica la columna" to t("Missing: indicate the column", "Falta: indique a coluna"),
    "Falta la especie en alguna de sus formas" to
        t("The species is missing in any of its forms", "Falta a espécie em alguma das suas formas"),
    "Elegida a mano" to t("Chosen by hand", "Escolhida à mão"),
    "Reconocida por su nombre" to t("Recognized by its name", "Reconhecida pelo nome"),
    "Propuesta por sus valores" to t("Proposed from its values", "Proposta pelos seus valores"),
    "Solo se proponen las conversiones que delatan los valores; quita la marca si no corresponden." to
        t("Only the conversions the values give away are proposed; untick them if they do not apply.",
            "Só se propõem as conversões que os valores denunciam; desmarque se não corresponderem."),
    "Lo que se importará" to t("What will be imported", "O que será importado"),
    "Primeras filas del archivo" to t("First rows of the file", "Primeiras linhas do arquivo"),
    "filas con datos" to t("rows with data", "linhas com dados"),
    "Filas que no entran" to t("Rows that do not go in", "Linhas que não entram"),
    "Filas que no entraron" to t("Rows that did not go in", "Linhas que não entraram"),
    "Todavía falta indicar alguna columna indispensable o no queda ninguna fila válida." to
        t("A required column still has to be indicated, or no valid row is left.",
            "Ainda falta indicar alguma coluna indispensável ou não resta nenhuma linha válida."),
    "Importar parcelas cuadradas" to t("Import square plots", "Importar parcelas quadradas"),
    "Importar parcelas circulares" to t("Import circular plots", "Importar parcelas circulares"),
    "Importar parcelas de premuestreo" to
        t("Import pre-sampling plots", "Importar parcelas de pré-amostragem"),
    "Importar árboles del censo" to t("Import census trees", "Importar árvores do censo"),
    "Archivos de campo (xlsx, csv, txt, dbf)" to
        t("Field files (xlsx, csv, txt, dbf)", "Arquivos de campo (xlsx, csv, txt, dbf)"),
    "Inventario nuevo" to t("New inventory", "Inventário novo"),
    "Lado de cada parcela, en metros" to
        t("Side of each plot, in meters", "Lado de cada parcela, em metros"),
    "Radio de cada parcela, en metros" to
        t("Radius of each plot, in meters", "Raio de cada parcela, em metros"),
    "Si el archivo trae la superficie de cada parcela, manda la del archivo." to
        t("If the file has the area of each plot, the file's area prevails.",
            "Se o arquivo traz a área de cada parcela, vale a do arquivo."),
    "Escribe una medida mayor que cero, en metros." to
        t("Type a measure greater than zero, in meters.",
            "Escreva uma medida maior que zero, em metros."),
    "Todavía no se puede leer ninguna parcela con este mapeo." to
        t("No plot can be read with this mapping yet.",
            "Ainda não se pode ler nenhuma parcela com este mapeamento."),
    "Se añadirán al inventario abierto" to
        t("They will be added to the open inventory", "Serão adicionadas ao inventário aberto"),
    "Se creará un inventario nuevo con el nombre del archivo." to
        t("A new inventory will be created with the file's name.",
            "Será criado um inventário novo com o nome do arquivo."),
    "Se creó el inventario" to t("The inventory was created", "Foi criado o inventário"),
    "Se añadieron al inventario" to
        t("They were added to the inventory", "Foram adicionadas ao inventário"),
    "parcela repetía" to t("plot repeated", "parcela repetia"),
    "parcelas repetían" to t("plots repeated", "parcelas repetiam"),
    "un número que ya existía y recibió el siguiente libre." to
        t("a number that already existed and got the next free one.",
            "um número que já existia e recebeu o seguinte livre."),
    "cada una" to t("each", "cada uma"),
    "con" to t("with", "com"),
    "filas analizadas" to t("rows analyzed", "linhas analisadas"),
    "Formato no reconocido." to t("Format not recognized.", "Formato não reconhecido."),
    "Se añadirán a la unidad" to
        t("They will be added to the unit", "Serão adicionadas à unidade"),
    "sin sustituir los que ya tiene" to
        t("without replacing the ones it already has", "sem substituir as que já tem"),
    "Se importaron" to t("Imported", "Foram importadas"),
    "Se añadieron a los que ya había; no se sustituyó nada." to
        t("They were added to the existing ones; nothing was replaced.",
            "Foram adicionadas às que já havia; nada foi substituído."),
)
