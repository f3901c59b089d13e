package com.belleno.escritorio.proyecto

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.registrarError
import com.talbetec.data.writeTextAtomically
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Los proyectos. Cada DATO (inventario, capa, mapa) se anota como miembro de
 * un proyecto en un registro propio, y un proyecto solo decide QUÉ se ve:
 *
 * - **Activo**: se ve solo lo suyo, y lo nuevo se anota en él.
 * - **Sin activo**: se ve todo.
 *
 * La elección del activo se guarda en `proyectos.json` junto con la lista.
 *
 * ### Vivir junto con el teléfono
 *
 * Un proyecto puede amarrarse al de la app del teléfono por `idDelTelefono`.
 * No se funden por tener el mismo nombre: la búsqueda va por ese id.
 */
object Proyectos {

  // ─── Módulos y referencias ────────────────────────────────────────────

  const val PREMUESTREO  = "premuestreo"
  const val CENSO        = "censo"
  const val CUADRADAS    = "cuadradas"
  const val CIRCULARES   = "circulares"
  const val AHUSAMIENTO  = "ahusamiento"
  const val CAPA         = "capa"
  const val MAPA         = "mapa"

  /** Carpeta donde vive `proyectos.json`; por defecto, la de Inventarios. */
  private var carpetaPropia: File? = null
  private var lista: MutableList<Proyecto>? = null
  private var idActivo: String? = null

  fun ref(modulo: String, id: String): String = "$modulo:$id"

  // ─── Datos ────────────────────────────────────────────────────────────

  data class Proyecto(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    /** Id del proyecto en la app del teléfono; vacío si no viene de allí. */
    val idDelTelefono: String = "",
    val creadoMs: Long = System.currentTimeMillis(),
    /** Datos libres del proyecto, clave → valor. */
    val datos: Map<String, String> = emptyMap(),
    /** Qué le corresponde: "módulo:id", ver las constantes y `ref()`. */
    val miembros: Set<String> = emptySet(),
  ) {
    fun aJson(): JSONObject = JSONObject()
      .put("id", id).put("nombre", nombre).put("idDelTelefono", idDelTelefono)
      .put("creado", creadoMs)
      .put("datos", JSONObject(datos))
      .put("miembros", JSONArray(miembros.sorted()))

    companion object {
      fun deJson(o: JSONObject): Proyecto = Proyecto(
        id      = o.optString("id").ifBlank { UUID.randomUUID().toString() },
        nombre  = o.optString("nombre").ifBlank { "Proyecto" },
        idDelTelefono = o.optString("idDelTelefono"),
        creadoMs = o.optLong("creado", System.currentTimeMillis()),
        datos   = o.optJSONObject("datos")
          ?.let { j -> j.keySet().associateWith { j.optString(it) } } ?: emptyMap(),
        miembros = o.optJSONArray("miembros")
          ?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet(),
      )
    }
  }

  // ─── Estado ───────────────────────────────────────────────────────────

  private val oyentes = CopyOnWriteArrayList<() -> Unit>()
  private var leidoDe: String? = null

  /** Cambia la carpeta del registro; se vuelve a leer al próximo uso. */
  @Synchronized
  fun usarCarpeta(destino: File?) {
    carpetaPropia = destino
    // The list is emptied so the next read goes to the new folder.
    lista = null
    idActivo = null
  }

  private val archivo: File
    get() = File(
      carpetaPropia
        ?: File(Inventarios.rutaDelArchivo()).parentFile
        ?: Anfitrion.carpetaDeDatos,
      "proyectos.json",
    )

  fun alCambiar(o: () -> Unit) { oyentes.add(o) }
  fun dejarDeOir(o: () -> Unit) { oyentes.remove(o) }
  /**
   * A listener that throws is skipped so the rest are still notified.
   */
  private fun avisar() { for (o in oyentes) runCatching { o() } }

  @Synchronized
  private fun cargados(): MutableList<Proyecto> {
    // The file path is worked out on every access, so a change in the Inventarios folder drops the
    // cached list and the active project.
    if (leidoDe != archivo.absolutePath) { lista = null; idActivo = null }
    lista?.let { return it }
    leidoDe = archivo.absolutePath
    val l = mutableListOf<Proyecto>()
    // If reading fails, the error is logged and nothing is cached, so the next use reads again.
    val leido = runCatching {
      if (archivo.isFile) {
        val o = JSONObject(archivo.readText(Charsets.UTF_8))
        o.optJSONArray("proyectos")?.let { a ->
          for (i in 0 until a.length()) a.optJSONObject(i)?.let { l.add(Proyecto.deJson(it)) }
        }
        // A blank "activo", or one naming a project no longer in the list, loads as no active
        // project.
        idActivo = o.optString("activo").takeIf { it.isNotBlank() }
          ?.takeIf { id -> l.any { it.id == id } } // un activo borrado = sin activo
      }
    }.onFailure { registrarError("Proyectos: no se pudo leer el registro", it) }
    if (leido.isSuccess) lista = l
    return l
  }

  @Synchronized
  private fun guardar() {
    // Sin un registro leído entero no se escribe, para no pisar el archivo.
    if (lista == null) return
    val o = JSONObject()
      .put("proyectos", JSONArray(cargados().map { it.aJson() }))
      .put("activo", idActivo ?: "")
    runCatching {
      archivo.parentFile?.mkdirs()
      // The folder is created first, since the registry may point at a folder that doesn't exist
      // yet.
      archivo.writeTextAtomically(o.toString(1))
    }.onFailure { registrarError("Proyectos: no se pudo guardar el registro", it) }
  }

  // ─── Consulta ─────────────────────────────────────────────────────────

  @Synchronized
  fun todos(): List<Proyecto> =
    cargados().sortedBy { it.nombre.lowercase() }

  @Synchronized
  fun de(id: String?): Proyecto? = id?.let { busc -> cargados().firstOrNull { it.id == busc } }

  @Synchronized
  fun activo(): Proyecto? { cargados(); return de(idActivo) }

  /**
   * Cambia el activo. `null` = sin activo. Avisa siempre, también al
   * reelegir el mismo.
   */
  fun activar(id: String?) {
    synchronized(this) {
      cargados()
      // Un id que ya no existe queda como sin activo.
      idActivo = id?.takeIf { busc -> cargados().any { it.id == busc } }
      guardar()
    }
    // Listeners run after the lock is released, never while it is held.
    avisar()
  }

  /** Cuántos inventarios, capas y mapas tiene un proyecto. */
  data class Contenido(val inventarios: Int, val capas: Int, val mapas: Int) {
    val vacio: Boolean get() = inventarios + capas + mapas == 0
  }

  fun contenidoDe(p: Proyecto): Contenido {
    // The module is the text before the first ':'. A ref with no ':' is compared whole.
    val inv = p.miembros.count { it.substringBefore(':') in
      setOf(PREMUESTREO, CENSO, CUADRADAS, CIRCULARES, AHUSAMIENTO) }
    return Contenido(
      inventarios = inv,
      capas = p.miembros.count { it.substringBefore(':') == CAPA },
      mapas = p.miembros.count { it.substringBefore(':') == MAPA },
    )
  }

  // ─── Asignación ───────────────────────────────────────────────────────

  fun crear(nombre: String, idDelTelefono: String = ""): Proyecto {
    val p = Proyecto(
      id = UUID.randomUUID().toString(),
      nombre = nombreLibre(nombre.trim().ifBlank { "Proyecto" }),
      idDelTelefono = idDelTelefono,
    )
    synchronized(this) { cargados().add(p); guardar() }
    avisar()
    return p
  }

  /** Un nombre que no choque con otro (sin distinguir mayúsculas). */
  private fun nombreLibre(base: String): String = synchronized(this) {
    val usados = cargados().map { it.nombre.lowercase() }.toSet()
    // Names are compared ignoring case, so "lote" clashes with "Lote".
    if (base.lowercase() !in usados) return base
    var n = 2
    // Example: with "Lote" and "Lote (2)" taken, this yields "Lote (3)".
    while ("$base ($n)".lowercase() in usados) n++
    "$base ($n)"
  }

  private fun cambiar(id: String, que: (Proyecto) -> Proyecto) {
    synchronized(this) {
      val l = cargados()
      val i = l.indexOfFirst { it.id == id }
      // An unknown id changes nothing, saves nothing and sends no notice.
      if (i < 0) return
      l[i] = que(l[i])
      guardar()
    }
    avisar()
  }

  fun renombrar(id: String, nombre: String) =
    cambiar(id) { it.copy(nombre = nombre.trim().ifBlank { it.nombre }) }

  fun cambiarDatos(id: String, datos: Map<String, String>) =
    // Se guardan SOLO los campos con valor; un vacío es un dato que no hay.
    cambiar(id) { it.copy(datos = (it.datos + datos).filterValues { v -> v.isNotBlank() }) }

  /**
   * El proyecto de un proyecto del teléfono: el primero con ese id, o uno
   * nuevo con ese nombre. Sin id, la clave es el nombre recortado.
   */
  fun delTelefono(idDelTelefono: String, nombre: String): Proyecto {
    // Without a phone id, the trimmed name is stored as idDelTelefono. The next call with that
    // same name then finds this project.
    val clave = idDelTelefono.ifBlank { nombre.trim() }
    synchronized(this) {
      // Blank idDelTelefono never matches, so projects created on this side are never taken for
      // phone ones.
      cargados().firstOrNull { it.idDelTelefono.isNotBlank() && it.idDelTelefono == clave }
        ?.let { return it }
    }
    return crear(nombre.trim().ifBlank { "Teléfono" }, clave)
  }

  /** Da la pertenencia a UNO (o a ninguno, `null`, = sin proyecto). */
  fun asignar(ref: String, proyectoId: String?) = asignarVarias(listOf(ref), proyectoId)

  fun asignarVarias(refs: Collection<String>, proyectoId: String?) {
    if (refs.isEmpty()) return
    synchronized(this) {
      val l = cargados()
      for (i in l.indices) {
        val p = l[i]
        val sin = p.miembros - refs.toSet()
        // Each ref keeps at most one owner. It is removed from every project, then added only to
        // proyectoId. A null or unknown id leaves it with none. Example: moving "capa:7" from A to
        // B takes it out of A and puts it in B.
        l[i] = if (p.id == proyectoId) p.copy(miembros = sin + refs) else p.copy(miembros = sin)
      }
      guardar()
    }
    avisar()
  }

  /** Anota algo nuevo en el proyecto ACTIVO, si lo hay. */
  fun alActivo(ref: String) {
    // With no active project, the ref is left without a project.
    val p = activo() ?: return
    asignar(ref, p.id)
  }

  /** El proyecto de un dato, activo o no. */
  fun proyectoDe(ref: String): Proyecto? = synchronized(this) {
    cargados().firstOrNull { ref in it.miembros }
  }

  /** ¿Este dato se VE con el proyecto activo? Sin activo, todo. */
  @Synchronized
  fun seVe(ref: String): Boolean {
    val p = activo() ?: return true
    return ref in p.miembros
  }

  fun quitar(id: String) {
    synchronized(this) {
      cargados().removeAll { it.id == id }
      if (idActivo == id) idActivo = null
      guardar()
    }
    avisar()
  }

  /** Retira estas referencias de dondequiera que estén. */
  fun olvidar(refs: Collection<String>) {
    if (refs.isEmpty()) return
    synchronized(this) {
      val l = cargados()
      for (i in l.indices) l[i] = l[i].copy(miembros = l[i].miembros - refs.toSet())
      guardar()
    }
    avisar()
  }
}
