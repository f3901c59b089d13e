package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.AhusamientoProjectData

/**
 * El ahusamiento recibido del teléfono, como un estudio entero.
 *
 * Va bajo un nombre libre: una vuelta renovada se apila como otro estudio en vez de
 * sobrescribir al que ya estaba.
 */
internal class ImportarAhusamiento(
  private val deDonde: String,
  private val refs: MutableList<String>,
  private val aho: AhusamientoProjectData,
) : () -> String {

  override fun invoke(): String {
    // ImportarAhusamientoNombre marks a name as taken when a study already uses it.
    val nombre = RecepcionDelTelefono.libre(RecepcionDelTelefono.nombreDe(deDonde, "Ahusamiento"), ImportarAhusamientoNombre)
    val estudio = InventariosAhusamiento.nuevo(nombre, "Recibido del teléfono")
    InventariosAhusamiento.actualizar(estudio, ImportarAhusamientoEstudio(aho))
    // If creating or filling the study throws, no reference is added.
    refs += Proyectos.ref("ahusamiento", estudio.id)
    return nombre
  }
}
