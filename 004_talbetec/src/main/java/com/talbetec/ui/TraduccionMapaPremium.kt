/*
 * Pairs the Spanish texts for the premium and trial parts of the map with their English and
 * Portuguese versions, in the same shape as the map screen list: a read-only list of Pair values
 * whose second half comes from this file's own private t helper. Entries whose number changes at
 * run time carry %d in all three languages. A value such as 5 therefore yields "quedan 5 días" or
 * "5 days left" alike.
 */
package com.talbetec.ui

/**
 * The seven-day trial length in the receptor message is literal text rather than a placeholder.
 * Changing it means editing the Spanish key and both translations together, and any code matching
 * on the old Spanish string would stop finding it. The trailing commas after the last argument of
 * t and after the last pair are allowed by Kotlin and change nothing.
 */
val TRADUCCION_MAPA_PREMIUM: List<Pair<String, Traduccion>> = listOf(
    "Ver Premium" to t("See Premium", "Ver Premium"),
    "Conecta tu receptor GNSS con RTK y usa las herramientas profesionales del mapa." to
        t(
            "Connect your GNSS receiver with RTK and use the professional map tools.",
            "Conecte seu receptor GNSS com RTK e use as ferramentas profissionais do mapa.",
        ),
    "Mapa profesional de prueba: quedan %d días." to
        t("Professional map trial: %d days left.", "Mapa profissional em teste: restam %d dias."),
    "Terminó tu prueba del mapa profesional" to
        t("Your professional map trial has ended", "Seu teste do mapa profissional terminou"),
    "Sigues teniendo gratis: mapas base, GPS, medir, dibujar y guardar capas sin límite, importar, y exportar a KMZ, KML y GPX. Con Premium: receptor GNSS externo con RTK, las herramientas profesionales del mapa, y exportación a SIG y CAD sin gastar acciones." to
        t(
            "You still have for free: basemaps, GPS, measuring, drawing and saving unlimited layers, importing, and exporting to KMZ, KML and GPX. With Premium: external GNSS receiver with RTK, the professional map tools, and GIS and CAD export without spending actions.",
            "Você continua tendo grátis: mapas base, GPS, medir, desenhar e salvar camadas sem limite, importar, e exportar para KMZ, KML e GPX. Com Premium: receptor GNSS externo com RTK, as ferramentas profissionais do mapa, e exportação para SIG e CAD sem gastar ações.",
        ),
    "Seguir con el mapa gratuito" to
        t("Keep using the free map", "Continuar com o mapa gratuito"),
    "El receptor externo con RTK es una función Premium. Terminó tu prueba de 7 días del mapa profesional; mientras tanto, BelleNo usa el GPS del teléfono." to
        t(
            "The external receiver with RTK is a Premium feature. Your 7-day professional map trial has ended; meanwhile, BelleNo uses the phone's GPS.",
            "O receptor externo com RTK é um recurso Premium. Seu teste de 7 dias do mapa profissional terminou; enquanto isso, o BelleNo usa o GPS do telefone.",
        ),
    "Función Premium" to t("Premium feature", "Recurso Premium"),
    "El receptor externo es Premium" to
        t("The external receiver is Premium", "O receptor externo é Premium"),
    "Prueba del mapa profesional" to
        t("Professional map trial", "Teste do mapa profissional"),
    "Te quedan %d días para usar el receptor externo con RTK. Después será una función Premium; el GPS del teléfono sigue siempre disponible." to
        t(
            "You have %d days left to use the external receiver with RTK. After that it will be a Premium feature; the phone's GPS is always available.",
            "Restam %d dias para usar o receptor externo com RTK. Depois será um recurso Premium; o GPS do telefone continua sempre disponível.",
        ),
    "Conecta tu receptor GNSS externo con correcciones RTK sin límite de tiempo." to
        t(
            "Connect your external GNSS receiver with RTK corrections with no time limit.",
            "Conecte seu receptor GNSS externo com correções RTK sem limite de tempo.",
        ),
)

/**
 * Matches the helper in the map screen file, and because each is private to its own file they do
 * not collide in the shared package. Each call passes English first and Portuguese second to the
 * Traduccion constructor.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
