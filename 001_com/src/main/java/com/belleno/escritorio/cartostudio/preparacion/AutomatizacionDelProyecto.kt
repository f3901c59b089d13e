package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.proyecto.Proyectos

/**
 * Automatización ligada al proyecto: un criterio en lenguaje llano que se
 * guarda en el proyecto (o en la sesión) y que, si está activo, se aplica al
 * llegar capas. Reutiliza Automatizacion.aplicar/paraGuardar íntegros; aquí
 * solo se guarda el resultado en la Biblioteca, los proyectos y los mapas.
 */
object AutomatizacionDelProyecto {

    private const val PREFERENCIA = "cartostudio.criterio"
    private const val PREFERENCIA_AUTOMATICO = "cartostudio.criterio.automatico"

    /** Claves en los datos del proyecto. */
    const val CLAVE_CRITERIO = "__criterio"
    const val CLAVE_AUTOMATICO = "__criterio_automatico"  // "si" | ""

    /** Criterio vigente: el del proyecto si se dio (o "" si no tiene); si no, el de la sesión. */
    fun criterio(proyectoId: String?): String {
        if (proyectoId != null) {
            val p = Proyectos.todos().firstOrNull { it.id == proyectoId }
            val propio = p?.datos?.get(CLAVE_CRITERIO)
            if (propio != null) return propio
        }
        // A project that exists but has no criterion, or an unknown project id, yields "" here; it
        // never falls back to the session criterion.
        return if (proyectoId == null) Preferencias.texto(PREFERENCIA) ?: "" else ""
    }

    /** ¿Está ACTIVA la automatización de este proyecto? (interruptor explícito). */
    fun automatico(proyectoId: String?): Boolean {
        val v = if (proyectoId != null)
            Proyectos.todos().firstOrNull { it.id == proyectoId }?.datos?.get(CLAVE_AUTOMATICO)
        else Preferencias.texto(PREFERENCIA_AUTOMATICO)
        // Only "si" turns it on. The session stores "no" and the project stores "" for off, and
        // both read as off.
        return v == "si"
    }

    /** Guarda criterio + interruptor (al proyecto si se dio; si no, a la sesión). */
    fun guardarCriterio(proyectoId: String?, texto: String, automatico: Boolean){
        if (proyectoId != null) {
            Proyectos.cambiarDatos(proyectoId, mapOf(
                CLAVE_CRITERIO to texto.trim(),
                CLAVE_AUTOMATICO to if (automatico) "si" else ""))
        } else {
            Preferencias.guardarTexto(PREFERENCIA, texto.trim())
            Preferencias.guardarTexto(PREFERENCIA_AUTOMATICO, if (automatico) "si" else "no")
        }
    }

    /** Capas del alcance: las del proyecto si lo hay; si no, todas. */
    fun capasDe(proyectoId: String?): List<CapaCarto> =
        Biblioteca.capas().filter {
            // With a project given, layers assigned to no project or to another project are left
            // out.
            if (proyectoId != null) Proyectos.proyectoDe(Proyectos.ref("capa", it.id))?.id == proyectoId else true
        }

    data class Hecho(val resultado: Automatizacion.Resultado,
                     val guardado: Automatizacion.Guardado,
                     val mapasActualizados: Int)

    /**
     * Aplica el criterio al alcance y lo guarda todo: capas en la Biblioteca
     * (asignadas al proyecto si lo hay), datos del plan y los mapas del alcance
     * (sin añadirles capas nuevas). [mapaAbierto] (id) se salta. Devuelve el
     * informe.
     */
    fun aplicar(proyectoId: String?, texto: String, mapaAbierto: String? = null,
                avisar: (String) -> Unit = {}): Hecho {
        val r = Automatizacion.aplicar(texto, Automatizacion.originales(capasDe(proyectoId)), avisar)
        // paraGuardar receives the whole Biblioteca, not only the layers in scope.
        val g = Automatizacion.paraGuardar(r, Biblioteca.capas())
        if (g.capas.isNotEmpty()) {
            Biblioteca.guardarVarias(g.capas)
            if (proyectoId != null)
                Proyectos.asignarVarias(g.capas.map { Proyectos.ref("capa", it.id) }, proyectoId)
        }
        if (r.datos.isNotEmpty()) {
            Biblioteca.recordarDatosDelPlan(r.datos)
            if (proyectoId != null) Proyectos.cambiarDatos(proyectoId, r.datos)
        }
        var actualizados = 0
        Mapas.listar().filter {
            (it.id != mapaAbierto) &&
            (if (proyectoId != null) Proyectos.proyectoDe(Proyectos.ref("mapa", it.id))?.id == proyectoId else true)
        }.forEach { m ->
            val nuevo = enElMapa(m, g, r.datos, false)
            // enElMapa returns the same instance when nothing changed, so this identity check
            // saves and counts only the maps that really changed.
            if (nuevo !== m) { Mapas.guardar(nuevo); actualizados++ }
        }
        return Hecho(r, g, actualizados)
    }

    /**
     * Llegaron capas: si el proyecto (o la sesión) tiene la automatización
     * activa, la aplica ahora mismo; si no, no hace nada. [mapaAbierto] se
     * salta. Devuelve el Hecho, o null.
     */
    fun alLlegarCapas(proyectoId: String?, mapaAbierto: String? = null): Hecho? {
        if (!automatico(proyectoId)) return null
        val texto = criterio(proyectoId)
        return aplicar(proyectoId, texto, mapaAbierto)
    }

    /**
     * Lleva lo guardado a un mapa: las capas sustituidas pasan a la nueva (si
     * la nueva no está ya), las absorbidas se quitan, las añadidas entran
     * encima (si [anadirFranjas]) y los datos se mezclan en las variables.
     * Si nada cambia, devuelve el mismo mapa.
     */
    fun enElMapa(c0: Composicion, g: Automatizacion.Guardado,
                 datos: Map<String, String>, anadirFranjas: Boolean = true): Composicion {
        var c = c0
        // A substitution is skipped when the new layer is already on the map, so the map never
        // holds the same capaId twice.
        g.sustituciones.forEach { (vieja, nueva) ->
            if (c.capaEnMapa(vieja) != null && c.capaEnMapa(nueva) == null) c = sustituir(c, vieja, nueva)
        }
        g.absorbidas.forEach { id ->
            if (c.capaEnMapa(id) != null) c = c.copy(capas = c.capas.filter { it.capaId != id })
        }
        if (anadirFranjas) {
            g.anadidas.forEach { id ->
                if (c.capaEnMapa(id) == null) {
                    // An id that is not in the Biblioteca is skipped without error.
                    val capa = Biblioteca.capa(id) ?: return@forEach
                    // New layers go first, on top. The symbology index is the layer count before
                    // the insert, so on a map with 3 layers the new one gets 3.
                    c = c.copy(capas = listOf(CapaEnMapa(id,
                        simbologia = Simbologia.propuestaPara(capa, c.capas.size),
                        etiquetas = ComposicionAutomatica.etiquetasPropuestas(capa))) + c.capas)
                }
            }
        }
        // Copy only when some value differs, so an unchanged map keeps its identity. On a shared
        // key, the value from datos replaces the map's variable.
        if (datos.isNotEmpty() && datos.any { (k, v) -> c.variables[k] != v }) {
            c = c.copy(variables = c.variables + datos)
        }
        return c
    }

    /** Cambia la capa [vieja] por [nueva] en las capas del mapa, en las capas
     *  ocultas de marcos y leyendas y en el orden de las leyendas. */
    fun sustituir(c: Composicion, vieja: String, nueva: String): Composicion {
        // The result is a set, so if nueva is already present it is not duplicated.
        fun cambia(s: Set<String>): Set<String> = if (vieja in s) s - vieja + nueva else s
        val capas = c.capas.map { if (it.capaId == vieja) it.copy(capaId = nueva) else it }
        val elementos = c.elementos.map { e ->
            when (e) {
                is Elemento.MarcoDeMapa -> e.copy(capasOcultas = cambia(e.capasOcultas))
                is Elemento.Leyenda -> e.copy(capasOcultas = cambia(e.capasOcultas),
                    orden = e.orden.map { if (it == vieja) nueva else it })
                else -> e
            }
        }
        return c.copy(capas = capas, elementos = elementos)
    }
}
