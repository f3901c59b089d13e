/*
 * Pairs each Spanish message about GNSS signal state, position confidence, satellite and signal
 * details, movement and Track recording with its English and Portuguese wording, in declaration
 * order, using the file-private helper t. Several keys are format patterns. Their %d and %s
 * placeholders appear in each translation in the same number and order as in the key. For example,
 * "Satélites: %d usados de %d visibles" becomes "Satellites: %d used of %d visible", so the same
 * two arguments fill the pattern in any of the three languages.
 */
package com.talbetec.ui

/**
 * Traducción: Estado GNSS. Incluye: 'Buscando señal', 'Señal GNSS baja', 'Posición inestable', 'Estabilizando posición', 'Buena señal'… y 24 textos más.
 */
internal val TRADUCCION_ESTADO_GNSS: List<Pair<String, Traduccion>> = listOf(
    "Buscando señal" to t("Searching for signal", "Procurando sinal"),
    "Señal GNSS baja" to t("Low GNSS signal", "Sinal GNSS baixo"),
    "Posición inestable" to t("Unstable position", "Posição instável"),
    "Estabilizando posición" to t("Stabilizing position", "Estabilizando posição"),
    "Buena señal" to t("Good signal", "Sinal bom"),
    "Posición estable" to t("Stable position", "Posição estável"),
    "Puedes guardar" to t("You can save", "Você pode salvar"),
    "Espera unos segundos: la posición se está estabilizando" to t(
        "Wait a few seconds: the position is stabilizing",
        "Aguarde alguns segundos: a posição está se estabilizando"
    ),
    "Señal inestable: puedes guardar igual, pero la coordenada es poco fiable" to t(
        "Unstable signal: you can still save, but the coordinate is unreliable",
        "Sinal instável: você pode salvar mesmo assim, mas a coordenada é pouco confiável"
    ),
    "Detalles del GPS" to t("GPS details", "Detalhes do GPS"),
    "Los detalles del GPS son Premium" to t("GPS details are Premium", "Os detalhes do GPS são Premium"),
    "Satélites, señal y confianza de la posición, a un toque. Terminó tu prueba de 7 días del mapa profesional." to t(
        "Satellites, signal and position confidence, one tap away. Your 7-day professional map trial has ended.",
        "Satélites, sinal e confiança da posição, a um toque. Terminou seu teste de 7 dias do mapa profissional."
    ),
    "Confianza alta (%d de 100)" to t("High confidence (%d of 100)", "Confiança alta (%d de 100)"),
    "Confianza media (%d de 100)" to t("Medium confidence (%d of 100)", "Confiança média (%d de 100)"),
    "Confianza baja (%d de 100)" to t("Low confidence (%d of 100)", "Confiança baixa (%d de 100)"),
    "Satélites: %d usados de %d visibles" to t("Satellites: %d used of %d visible", "Satélites: %d usados de %d visíveis"),
    "Señal: %s dB-Hz (los 4 mejores)" to t("Signal: %s dB-Hz (best 4)", "Sinal: %s dB-Hz (os 4 melhores)"),
    "Multitrayecto: %d de %d medidas" to t("Multipath: %d of %d measurements", "Multipercurso: %d de %d medidas"),
    "El receptor declara ± %s m" to t("The receiver reports ± %s m", "O receptor informa ± %s m"),
    "Promediando: %d s" to t("Averaging: %d s", "Calculando a média: %d s"),
    "El puntero avanza con tus pasos" to t("The pointer moves with your steps", "O ponteiro avança com seus passos"),
    "Movimiento: quieto" to t("Movement: still", "Movimento: parado"),
    "Movimiento: caminando" to t("Movement: walking", "Movimento: caminhando"),
    "Movimiento: sin datos" to t("Movement: no data", "Movimento: sem dados"),
    "Grabación del Track" to t("Track recording", "Gravação do Track"),
    "BelleNo está grabando el Track" to t("BelleNo is recording the Track", "O BelleNo está gravando o Track"),
    "Sigue aunque apagues la pantalla. Toca para volver al mapa." to t(
        "It keeps going even if you turn off the screen. Tap to return to the map.",
        "Continua mesmo se você desligar a tela. Toque para voltar ao mapa."
    ),
    "Grabando Track. Sigue aunque apagues la pantalla o cambies de app; lo verás en la notificación." to t(
        "Recording Track. It keeps going even if you turn off the screen or switch apps; you will see it in the notification.",
        "Gravando Track. Continua mesmo se você desligar a tela ou trocar de app; você verá na notificação."
    ),
    "Con Premium, el Track sigue grabando con la pantalla apagada." to t(
        "With Premium, the Track keeps recording with the screen off.",
        "Com o Premium, o Track continua gravando com a tela desligada."
    )
)

/**
 * Builds the Traduccion with English first and Portuguese second, matching the order used in the
 * export-label table. Long messages above are wrapped across lines only for layout, and each
 * argument is still a single string literal. Being private, it is visible only to the list in this
 * file.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
