package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.InventariosAhusamiento

/** Ocupado si ya hay un estudio de ahusamiento con ese nombre. */
internal object ImportarAhusamientoNombre : (String) -> Boolean {
  /**
   * True means taken; a name with no study gives false.
   */
  override fun invoke(nombre: String): Boolean = InventariosAhusamiento.buscar(nombre) != null
}
