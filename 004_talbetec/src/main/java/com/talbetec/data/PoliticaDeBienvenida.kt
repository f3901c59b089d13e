package com.talbetec.data

/**
 * Nada si tiene Premium u otra pantalla abierta.
 *
 * Sin sesión y sin haber visto la bienvenida: la de instalación existente o la de instalación nueva.
 * Con sesión, cuenta gratuita confirmada y sin haber visto la oferta: la de Premium.
 */
fun presentacionDeBienvenida(
    bienvenidaVista: Boolean,
    instalacionExistente: Boolean,
    sesionIniciada: Boolean,
    tienePremium: Boolean,
    cuentaGratuitaConfirmada: Boolean,
    ofertaVista: Boolean,
    otraPantallaAbierta: Boolean,
): PresentacionDeBienvenida = when {
    // Premium or another open screen outranks every other condition, even an unseen welcome.
    tienePremium || otraPantallaAbierta -> PresentacionDeBienvenida.NINGUNA
    !sesionIniciada && !bienvenidaVista ->
        if (instalacionExistente) PresentacionDeBienvenida.EXISTENTE else PresentacionDeBienvenida.NUEVA
    // With a session but no confirmed free account, nothing is shown.
    sesionIniciada && cuentaGratuitaConfirmada && !ofertaVista -> PresentacionDeBienvenida.PREMIUM
    else -> PresentacionDeBienvenida.NINGUNA
}
