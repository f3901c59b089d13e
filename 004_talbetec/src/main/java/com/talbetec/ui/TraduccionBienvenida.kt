/*
 * Maps Spanish welcome-screen strings to English and Brazilian Portuguese, for text that R.string
 * does not translate. Each entry pairs the exact Spanish text with its translations. A lookup
 * therefore matches only when the displayed Spanish is identical, including punctuation and the
 * middle dot. Because this is a List and not a Map, a duplicate key would be kept, and which entry
 * wins depends on how the caller searches. Every value is built through t, which fixes the order:
 * English first, Portuguese second.
 */
package com.talbetec.ui

/**
 * Traducciones de las cadenas de la pantalla de bienvenida que no se traducen con
 * R.string.
 */

/** Español → inglés y portugués (Brasil). */
val TRADUCCION_BIENVENIDA: List<Pair<String, Traduccion>> = listOf(

    // Títulos
    "Conoce BelleNo Premium" to t(
        "Discover BelleNo Premium",
        "Conheça o BelleNo Premium",
    ),
    "Tu cuenta BelleNo" to t(
        "Your BelleNo account",
        "Sua conta BelleNo",
    ),
    "Bienvenido a BelleNo" to t(
        "Welcome to BelleNo",
        "Bem-vindo ao BelleNo",
    ),

    // Explicaciones
    "Accede a las herramientas profesionales y exportaciones de Premium. Consulta los planes y el precio de Google Play antes de decidir. Puedes continuar con el plan gratuito." to t(
        "Access Premium professional tools and exports. Review plans and Google Play pricing before deciding. You can continue with the free plan.",
        "Acesse as ferramentas profissionais e as exportações do Premium. Consulte os planos e o preço do Google Play antes de decidir. Você pode continuar com o plano gratuito.",
    ),
    "Crea una cuenta o entra con la que ya tienes para acceder a tus beneficios. También puedes seguir gratis sin cuenta. Tus datos locales se conservan y no se suben automáticamente. El registro y el inicio de sesión necesitan conexión; explorar no." to t(
        "Create an account or sign in to your existing one to access your benefits. You can also continue free without an account. Local data is preserved and is not uploaded automatically. Registration and sign-in require a connection; exploring does not.",
        "Crie uma conta ou entre com a que você já tem para acessar seus benefícios. Você também pode continuar grátis sem conta. Seus dados locais são mantidos e não são enviados automaticamente. O cadastro e o login precisam de conexão; explorar não.",
    ),

    // Botones
    "Ya tengo cuenta · Iniciar sesión" to t(
        "Already have an account · Sign in",
        "Já tenho conta · Entrar",
    ),
    "Ver planes Premium" to t(
        "View Premium plans",
        "Ver planos Premium",
    ),
    "Continuar con el plan gratuito" to t(
        "Continue with the free plan",
        "Continuar com o plano gratuito",
    ),
    "Explorar gratis" to t(
        "Explore free",
        "Explorar grátis",
    ),

    "Conoce las herramientas profesionales de BelleNo." to t(
        "Discover BelleNo professional tools.",
        "Conheça as ferramentas profissionais do BelleNo.",
    ),
)

/**
 * Passes both strings to Traduccion in that positional order. Both are plain strings, so swapped
 * arguments would still compile and put Portuguese where English belongs.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
