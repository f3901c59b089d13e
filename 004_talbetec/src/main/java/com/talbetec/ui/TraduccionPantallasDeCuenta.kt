/*
 * Builds a read-only list that pairs each Spanish interface text from the account screens
 * (sign-in, Premium promotion and rating prompt) with a Traduccion holding its English and
 * Portuguese versions. The Spanish string itself is the key, so any edit to a Spanish text
 * elsewhere must be repeated here character for character, including the ellipsis and the › sign.
 * Texts with %s or %d keep the same placeholders in the same order in every language, as in "%d of
 * %d actions left", so one set of arguments fits all three. Being a list of pairs and not a map,
 * nothing here rejects a repeated Spanish key.
 */
package com.talbetec.ui

/** Pantallas de la cuenta PRO (iniciar sesión, promoción de Premium, calificación). */
val TRADUCCION_PANTALLAS_DE_CUENTA: List<Pair<String, Traduccion>> = listOf(
    // Promoción Premium
    "Mapa profesional: GeoPDF en capas, receptor GNSS/RTK y Track con la pantalla apagada" to
        t(
            en = "Professional map: GeoPDF to layers, GNSS/RTK receiver and Track with the screen off",
            pt = "Mapa profissional: GeoPDF em camadas, receptor GNSS/RTK e Track com a tela desligada",
        ),
    "Anual" to t(en = "Annual", pt = "Anual"),
    "Mensual" to t(en = "Monthly", pt = "Mensal"),
    "Mejor opción" to t(en = "Best value", pt = "Melhor opção"),
    "14 días gratis, luego %s %s" to t(
        en = "14 days free, then %s %s",
        pt = "14 dias grátis, depois %s %s",
    ),
    "Cargando precio de Google Play…" to t(
        en = "Loading price from Google Play…",
        pt = "Carregando preço do Google Play…",
    ),
    "Inicia sesión para suscribirte" to t(
        en = "Sign in to subscribe", pt = "Entre para assinar",
    ),
    "Empezar 14 días gratis" to t(
        en = "Start 14 days free", pt = "Começar 14 dias grátis",
    ),
    "Suscribirme" to t(en = "Subscribe", pt = "Assinar"),
    "¿No tienes cuenta? Créala gratis" to t(
        en = "No account? Create one for free",
        pt = "Não tem conta? Crie grátis",
    ),
    "Plan gratuito: te quedan %d de %d acciones." to t(
        en = "Free plan: %d of %d actions left.",
        pt = "Plano gratuito: restam %d de %d ações.",
    ),
    "Google Play confirma el precio en tu moneda. Se renueva sola; cancelas cuando quieras y tus datos se quedan." to
        t(
            en = "Google Play confirms the price in your currency. It renews automatically; cancel anytime and your data stays.",
            pt = "O Google Play confirma o preço na sua moeda. Renova automaticamente; cancele quando quiser e seus dados ficam.",
        ),
    "Tu cuenta ya es Premium" to t(
        en = "Your account is now Premium",
        pt = "Sua conta agora é Premium",
    ),
    "Términos" to t(en = "Terms", pt = "Termos"),
    "Privacidad" to t(en = "Privacy", pt = "Privacidade"),
    "Reembolsos" to t(en = "Refunds", pt = "Reembolsos"),
    "Para cancelar: Google Play › Pagos y suscripciones, con la cuenta de Google con la que pagaste. Tus datos nunca se borran." to
        t(
            en = "To cancel: Google Play › Payments and subscriptions, with the Google account you paid with. Your data is never deleted.",
            pt = "Para cancelar: Google Play › Pagamentos e assinaturas, com a conta do Google com que você pagou. Seus dados nunca são apagados.",
        ),
    "Entra para activar tus beneficios." to
        t(en = "Sign in to activate your benefits.", pt = "Entre para ativar seus benefícios."),
    "Inventario forestal del campo al expediente." to
        t(en = "Forest inventory from the field to the report.", pt = "Inventário florestal do campo ao relatório."),
    "Con tu cuenta gratuita:" to
        t(en = "With your free account:", pt = "Com sua conta gratuita:"),
    "%d acciones gratuitas para exportar, respaldar o importar" to
        t(
            en = "%d free actions to export, back up or import",
            pt = "%d ações gratuitas para exportar, fazer backup ou importar",
        ),
    "Respaldos en la nube para no perder tu trabajo" to
        t(
            en = "Cloud backups so you never lose your work",
            pt = "Backups na nuvem para não perder seu trabalho",
        ),
    "Tu Premium te acompaña en cualquier teléfono" to
        t(
            en = "Your Premium goes with you on any phone",
            pt = "Seu Premium vai com você em qualquer celular",
        ),
    "Crear cuenta gratis" to t(en = "Create free account",
        pt = "Criar conta grátis"),
    "Explorar sin cuenta" to t(en = "Explore without an account",
        pt = "Explorar sem conta"),
    "Sin cuenta también capturas y consultas. Tus datos se quedan en el teléfono." to
        t(
            en = "Without an account you can still capture and browse. Your data stays on the phone.",
            pt = "Sem conta você também coleta e consulta. Seus dados ficam no celular.",
        ),
    // Calificación
    "Tu calificación en Google Play ayuda a que más técnicos forestales la encuentren." to
        t(
            en = "Your rating on Google Play helps more foresters find it.",
            pt = "Sua avaliação no Google Play ajuda mais técnicos florestais a encontrá-lo.",
        ),
    "Calificar en Google Play" to t(en = "Rate on Google Play",
        pt = "Avaliar no Google Play"),
)

/**
 * Turns the named en and pt arguments used by every entry above into a Traduccion by position,
 * English first and Portuguese second. The entries can name their arguments in any order, but this
 * one call fixes which value lands in which constructor slot, so if the constructor's parameter
 * order changed, every entry in the list would swap its languages without any compile error. Being
 * a private top-level function, it is visible only within this file, so other translation files
 * can declare their own helper named t without a clash.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
