package com.belleno.escritorio.datos

import com.belleno.escritorio.cartostudio.composicion.MapaDelTelefono
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.CapasDelTelefono
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.registrarError
import com.talbetec.data.transferencia.PaqueteDeTransferencia

/**
 * CartoStudio: se reciben las capas del paquete y, con las del proyecto que no estaban antes,
 * se arma un mapa.
 *
 * @see MapaDelTelefono
 */
internal class ImportarCartoStudio(
  private val paquete: PaqueteDeTransferencia.Paquete,
  private val refs: MutableList<String>,
  private val deDonde: String,
  /** Los ids de los mapas armados del teléfono. */
  private val mapas: MutableList<String>,
) : () -> String {

  override fun invoke(): String {
    // Nombre o clave, el que haya: un proyecto antiguo puede venir con el id en blanco.
    val id = paquete.proyecto.id.ifBlank { paquete.proyecto.nombre }
    // The pipes make the id match only whole: "|12|" is not found in a key holding "|123|".
    val delProyecto = "|$id|"
    // Taken before receiving, so the map can be limited to layers this package added.
    val antes = capasDelProyecto(delProyecto).map { it.id }.toSet()
    val r = CapasDelTelefono.recibir(paquete)
    val ahora = capasDelProyecto(delProyecto)
    // Every layer of the project is referenced, including older ones; only the map is limited to
    // new layers.
    refs += ahora.map { Proyectos.ref("capa", it.id) }
    // "Todo lo de un proyecto" llega a menudo con lo mismo que ya estaba aquí: lo que ya estaba no se
    // duplica, y las capas de otro proyecto jamás entran a este mapa.
    val mapa = runCatching { MapaDelTelefono.armar(id, deDonde, ahora.map { it.id }.toSet() - antes) }
      .onFailure { registrarError("No se pudo armar el mapa de las capas del teléfono", it) }
      .getOrNull()
    // A map that failed to build was already logged; the layers stay imported and referenced
    // either way.
    if (mapa != null) {
      refs += Proyectos.ref("mapa", mapa.mapa.id)
      mapas += mapa.mapa.id
    }
    return "CartoStudio: ${r.total} capa(s) (${r.resumen()})" +
      "${if (r.fotos > 0) ", ${r.fotos} foto(s)" else ""}" +
      if (mapa != null) ", mapa «${mapa.mapa.nombre}»" else ""
  }

  /** Las capas de la biblioteca cuya clave de origen incluye la del proyecto. */
  private fun capasDelProyecto(delProyecto: String): List<CapaCarto> =
    Biblioteca.capas().filter { delProyecto in it.claveDeOrigen }
}
