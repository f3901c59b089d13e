package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.Inventarios

/** Ocupado si ya hay un inventario con ese nombre. */
internal object PremuestreoNombreLibre : (String) -> Boolean {
  /**
   * True means taken; names match exactly, with case counted.
   */
  override fun invoke(candidato: String): Boolean = Inventarios.lista.any { it.nombre == candidato }
}
