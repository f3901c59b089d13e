package com.belleno.escritorio.ui

import java.awt.Component
import java.awt.Window

/** Abre el catálogo de especies sobre la ventana dada. */
fun mostrarCatalogo(padre: Window?) {
    // A null window opens the dialog with no parent.
    DialogoEspecies.elegir(padre as? Component)
}
