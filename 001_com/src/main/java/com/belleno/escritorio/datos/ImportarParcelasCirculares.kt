package com.belleno.escritorio.datos

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.circularmulti.CircularMultiPlotInventory

/**
 * Las parcelas circulares de campo recibidas del teléfono.
 *
 * Al igual que el premuestreo, va bajo un nombre libre: una vuelta renovada del mismo
 * proyecto se apila como otro inventario, no sobrescribe al anterior.
 *
 * @see InventariosCirculares
 */
internal class ImportarParcelasCirculares(
  private val deDonde: String,
  private val refs: MutableList<String>,
  private val inv: CircularMultiPlotInventory,
) : () -> String {

  override fun invoke(): String {
    // NombreCircularLibre is the test for a taken name, so a repeated round gets a new
    // inventory instead of replacing one.
    val nombre = RecepcionDelTelefono.libre(RecepcionDelTelefono.nombreDe(deDonde, "Parcelas circulares"), NombreCircularLibre)
    val nuevo = InventariosCirculares.nuevo(nombre)
    InventariosCirculares.actualizar(nuevo, ParcelaCircularActualizada(inv, nombre))
    // If creating or filling the inventory throws, no reference is recorded.
    refs += Proyectos.ref("circulares", nuevo.id)
    return nombre
  }
}
