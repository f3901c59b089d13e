/*
 * Lists the project management texts, each Spanish key paired through the file's own t with
 * English and Portuguese, in the same Pair list shape as the import table. Counts travel as %s
 * patterns. The placeholder stays unfilled in the key, and singular and plural are separate
 * entries, as with "%s capa" and "%s capas", so the caller picks the form by count. For example,
 * filling the English "%s layers" with 3 gives "3 layers". The quote marks around the searched
 * name change by language: the Spanish key and the Portuguese use «%s», while the English uses
 * curly quotes.
 */
package com.belleno.escritorio.ui

import com.talbetec.ui.Traduccion

/**
 * Private to this file and identical to the import file's helper of the same name: arguments go to
 * Traduccion in English then Portuguese order. Each translation here has exactly one %s wherever
 * its key has one, so a single value supplied for the key fills every language. Under Java-style
 * formatting, a pattern holding a second %s with only one argument would throw instead of
 * rendering.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)

/**
 * Gestión de proyectos del escritorio. Rótulos de interfaz; la
 * construcción de nombres en plural viaja como patrón con %s.
 */
val TRADUCCION_PROYECTOS: List<Pair<String, Traduccion>> = listOf(
    "Buscar proyecto" to t("Search project", "Buscar projeto"),
    "Cambiar de proyecto: ver todos, buscar o crear uno" to
        t("Change project: see all, search or create one",
            "Mudar de projeto: ver todos, buscar ou criar um"),
    "Clic derecho o los tres puntos de un proyecto: qué contiene, datos y nombre." to
        t("Right-click or the three dots of a project: what it contains, details and name.",
            "Clique direito ou os três pontos de um projeto: o que contém, dados e nome."),
    "Más acciones" to t("More actions", "Mais ações"),
    "Ningún proyecto coincide con «%s»." to
        t("No project matches “%s”.", "Nenhum projeto corresponde a «%s»."),
    "Sin contenido todavía" to t("No content yet", "Sem conteúdo ainda"),
    "Todos los proyectos, con buscador" to t("All projects, with search", "Todos os projetos, com busca"),
    "Ver los %s proyectos" to t("See the %s projects", "Ver os %s projetos"),
    "%s inventario" to t("%s inventory", "%s inventário"), "%s inventarios" to t("%s inventories", "%s inventários"),
    "%s capa" to t("%s layer", "%s camada"),               "%s capas" to t("%s layers", "%s camadas"),
    "%s mapa" to t("%s map", "%s mapa"),                   "%s mapas" to t("%s maps", "%s mapas"),
    "%s proyecto en este equipo" to
        t("%s project on this computer", "%s projeto neste computador"),
    "%s proyectos en este equipo" to
        t("%s projects on this computer", "%s projetos neste computador"),
    "Los inventarios, capas y mapas de %s proyecto" to
        t("The inventories, layers and maps of %s project",
            "Os inventários, camadas e mapas de %s projeto"),
    "Los inventarios, capas y mapas de los %s proyectos" to
        t("The inventories, layers and maps of the %s projects",
            "Os inventários, camadas e mapas dos %s projetos"),
    "En uso" to t("In use", "Em uso"),
    "%s proyecto" to t("%s project", "%s projeto"),
    "%s proyectos" to t("%s projects", "%s projetos"),
    "Crear un proyecto nuevo y abrirlo" to
        t("Create a new project and open it", "Criar um projeto novo e abri-lo"),
    "La aplicación de campo registra los datos; aquí se procesan el premuestreo, las parcelas de área fija, el censo, el ahusamiento, la cartografía y la auditoría de volumen." to
        t("The field app records the data; here the pre-sampling, fixed-area plots, census, stem taper, cartography and volume audit are processed.",
            "O aplicativo de campo registra os dados; aqui se processam a pré-amostragem, as parcelas de área fixa, o censo, o afilamento, a cartografia e a auditoria de volume."),
    "Módulos de trabajo" to t("Work modules", "Módulos de trabalho"),
    "Parcelas de radio fijo con el centro georreferenciado, medidas árbol por árbol." to
        t("Fixed-radius plots with a georeferenced centre, measured tree by tree.",
            "Parcelas de raio fixo com o centro georreferenciado, medidas árvore por árvore."),
    "Mapas del plan de manejo con leyenda, cuadrícula y cajetín, en PDF georreferenciado." to
        t("Management plan maps with legend, grid and title block, as georeferenced PDF.",
            "Mapas do plano de manejo com legenda, quadrícula e carimbo, em PDF georreferenciado."),
    "Biomasa, carbono y CO2 equivalente del inventario abierto, con sus supuestos declarados." to
        t("Biomass, carbon and CO2 equivalent of the open inventory, with its assumptions stated.",
            "Biomassa, carbono e CO2 equivalente do inventário aberto, com seus pressupostos declarados."),
)
