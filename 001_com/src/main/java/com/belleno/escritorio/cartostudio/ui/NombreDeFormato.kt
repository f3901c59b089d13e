/*
 * Returns the nombre of a FormatoDeExportacion; any other value, null included, throws.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion

internal object NombreDeFormato : (Any?) -> String {
    override fun invoke(it: Any?) = (it as FormatoDeExportacion).nombre
}
