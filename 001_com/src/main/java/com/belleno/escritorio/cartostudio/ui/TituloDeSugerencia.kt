/*
 * Formats a suggestion as a bullet line of its title, so a suggestion titled "Ruta" becomes "•
 * Ruta".
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Sugerencia

private val TituloDeSugerencia: (Sugerencia) -> CharSequence = { "•  ${it.titulo}" }
