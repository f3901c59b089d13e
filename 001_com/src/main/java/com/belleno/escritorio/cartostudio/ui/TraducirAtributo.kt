/*
 * Exposes Idiomas.t as a private (String) -> String function object.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.ui.Idiomas

private object TraducirAtributo : (String) -> String {
    override fun invoke(texto: String) = Idiomas.t(texto)
}
