package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.CategoriaDePlantilla

internal object NombreDeCategoria : (Any) -> String {
    /**
     * Throws ClassCastException if the list holds anything other than a CategoriaDePlantilla.
     */
    override fun invoke(it: Any) = (it as CategoriaDePlantilla).nombre
}
