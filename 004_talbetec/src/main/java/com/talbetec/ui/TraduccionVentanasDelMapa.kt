/*
 * Holds the English and Portuguese translations for the texts of the map's windows and dialogs,
 * keyed by their Spanish wording. Each entry pairs a full Spanish sentence or label with a
 * Traduccion built by the local helper t. Several keys are format patterns, and their translations
 * repeat the same placeholders, so one set of arguments fits whichever language is chosen.
 */
package com.talbetec.ui

/**
 * A List of pairs keeps the entries in declaration order and does not reject a repeated Spanish
 * key, unlike a Map. Every translation keeps the format specifiers of its key in the same count,
 * type and order. For example, "Se eliminará la capa %s con sus %d elementos" becomes "Layer %s
 * and its %d features…" and "A camada %s e seus %d elementos…", both %s then %d. Likewise, %.1f
 * for megabytes stays %.1f in both languages. Reordering or dropping a specifier in one language
 * would misformat or fail for that language only.
 */
val TRADUCCION_VENTANAS_DEL_MAPA: List<Pair<String, Traduccion>> = listOf(
    "Quitar las curvas de nivel" to t("Hide contour lines", "Ocultar as curvas de nível"),
    "Mostrar las curvas de nivel" to t("Show contour lines", "Mostrar as curvas de nível"),
    "Cada %d m" to t("Every %d m", "A cada %d m"),
    "Se calculan en el teléfono con un modelo de elevación global de unos 30 m (SRTM). Sirven para leer el relieve y planificar; no sustituyen un levantamiento topográfico. Una vez descargada la zona funcionan sin conexión." to
        t("They are computed on the phone from a global elevation model of about 30 m (SRTM). Use them to read the terrain and plan; they do not replace a topographic survey. Once the area is downloaded they work offline.", "São calculadas no celular com um modelo de elevação global de cerca de 30 m (SRTM). Servem para ler o relevo e planejar; não substituem um levantamento topográfico. Depois de baixada a área, funcionam sem conexão."),
    "Activas, cada %d m" to t("On, every %d m", "Ativas, a cada %d m"),
    "Desactivadas" to t("Off", "Desativadas"),
    "Guardar zona sin conexión" to t("Save area for offline use", "Salvar área sem conexão"),
    "Mapas guardados sin conexión" to t("Maps saved for offline use", "Mapas salvos sem conexão"),
    "Mapas base" to t("Base maps", "Mapas base"),
    "En uso" to t("In use", "Em uso"),
    "Zona sin conexión" to t("Offline area", "Área sem conexão"),
    "Solo el mapa Topográfico se puede guardar entero para usarlo sin conexión. Los demás guardan lo que ya viste en pantalla." to
        t("Only the Topographic map can be saved in full for offline use. The others keep what you have already seen on screen.", "Só o mapa Topográfico pode ser salvo inteiro para usar sem conexão. Os demais guardam o que você já viu na tela."),
    "Mapa Topográfico alrededor de lo que ves, unos %.1f MB. Reemplaza la zona que tenías guardada." to
        t("Topographic map around what you see, about %.1f MB. It replaces the area you had saved.", "Mapa Topográfico ao redor do que você vê, cerca de %.1f MB. Substitui a área que você tinha salvo."),
    "No hay ninguna zona guardada." to
        t("No area is saved.", "Não há nenhuma área salva."),
    "El mapa, el GPS, medir, dibujar y exportar a KMZ, KML y GPX siguen gratis. El receptor GNSS con RTK y las herramientas profesionales son Premium." to
        t("The map, GPS, measuring, drawing and exporting to KMZ, KML and GPX stay free. The GNSS receiver with RTK and the professional tools are Premium.", "O mapa, o GPS, medir, desenhar e exportar para KMZ, KML e GPX continuam grátis. O receptor GNSS com RTK e as ferramentas profissionais são Premium."),
    "Se liberan %.1f MB. Las curvas se vuelven a descargar cuando hagan falta." to
        t("%.1f MB will be freed. The contour lines download again when needed.", "Serão liberados %.1f MB. As curvas voltam a ser baixadas quando forem necessárias."),
    "%s de la capa %s" to
        t("%s in layer %s", "%s da camada %s"),
    "¿Quieres eliminar %s? No se puede deshacer." to
        t("Delete %s? This cannot be undone.", "Excluir %s? Não é possível desfazer."),
    "Se eliminará la capa %s con sus %d elementos. No se puede deshacer." to
        t("Layer %s and its %d features will be deleted. This cannot be undone.", "A camada %s e seus %d elementos serão excluídos. Não é possível desfazer."),
    "¿Quieres eliminar %s del mapa?" to t("Remove %s from the map?", "Remover %s do mapa?"),
    "Zona de influencia alrededor de %s." to
        t("Buffer zone around %s.", "Zona de influência ao redor de %s."),
    "%d puntos y %s m recorridos." to
        t("%d points and %s m covered.", "%d pontos e %s m percorridos."),
    "Destino" to t("Destination", "Destino"),
    "Satélite (Esri)" to t("Satellite (Esri)", "Satélite (Esri)"),
    "Híbrido (satélite y nombres)" to t("Hybrid (satellite and labels)", "Híbrido (satélite e nomes)"),
    "El nombre no puede estar vacío" to t("The name cannot be empty", "O nome não pode ficar vazio"),
    "Ingresa una distancia válida en metros" to t("Enter a valid distance in meters", "Digite uma distância válida em metros"),
    "Ingresa coordenadas de origen válidas (Este y Norte UTM)" to
        t("Enter valid origin coordinates (UTM Easting and Northing)", "Digite coordenadas de origem válidas (Este e Norte UTM)")
)

/**
 * Private shorthand that keeps the table compact. English comes first and Portuguese second, and
 * they are passed by position to Traduccion, so writing the two texts in the other order would
 * silently swap the languages for that entry.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
