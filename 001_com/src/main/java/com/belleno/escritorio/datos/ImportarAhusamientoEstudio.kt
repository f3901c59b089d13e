package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.talbetec.data.AhusamientoProjectData

/** Solo cambia los datos del ahusamiento; lo demás del estudio queda como estaba. */
internal class ImportarAhusamientoEstudio(private val aho: AhusamientoProjectData) : (EstudioAhusamiento) -> EstudioAhusamiento {
  /**
   * copy keeps the id, so the caller's reference still points here.
   */
  override fun invoke(e: EstudioAhusamiento): EstudioAhusamiento = e.copy(datos = aho)
}
