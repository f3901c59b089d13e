package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.etiquetas.ConfiguracionDeEtiquetas
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales
import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Idiomas
import org.locationtech.jts.geom.Envelope

object ComposicionAutomatica {
    /**
     * The user can edit these keys only when the template leaves them unset.
     */
    private val DE_LA_PLANTILLA = setOf(
        "santo", "santos_pendiente", "colores", "confianza_fecha_hora", "hoy", "mes", "anio", "version",
    )

    /** Etiquetas propuestas para una capa: según la etiqueta del teléfono, o apagadas. */
    fun etiquetasPropuestas(capa: CapaCarto): ConfiguracionDeEtiquetas {
        val base = ConfiguracionDeEtiquetas()
        // Activas salvo en capas de más de 400 elementos, donde se proponen apagadas.
        val expresion = ConfiguracionDeEtiquetas.expresionDelTelefono(capa.etiquetaDelTelefono)
            ?: return base.copy(activas = false)
        // Exactly 400 elements still gets active labels.
        return base.copy(activas = capa.elementos.size <= 400, expresion = expresion)
    }

    // ── Datos ───────────────────────────────────────────────────────────────

    /**
     * Variables con que se rinden los textos del mapa: lo que dice la plantilla,
     * los datos del plan si los usa, lo deducido de las capas y del proyecto,
     * y lo que el usuario escribió en el panel.
     */
    fun variablesDe(pl: Plantilla, p: Pedido): LinkedHashMap<String, String> {
        // Order of the steps below sets precedence: each later source overwrites earlier keys,
        // while LinkedHashMap keeps a key where it was first inserted.
        val v = LinkedHashMap<String, String>()
        // Los textos de la plantilla llegan como claves y se traducen aquí.
        pl.valores.forEach { (k, txt) -> v[k] = Idiomas.t(txt) }
        // Datos del plan cuando la plantilla usa convenciones o es un plan de manejo
        if (pl.convenciones || pl.arquetipo == Arquetipo.PLAN_DE_MANEJO) {
            v.putAll(Biblioteca.datosDelPlan())
        }
        // Valores deducidos de las capas elegidas; si fallan, no se agrega nada
        val capasDelPedido = p.capas.mapNotNull { Biblioteca.capa(it) }
        // A failure here is dropped silently, and the remaining sources still apply.
        runCatching { DatosDeducidos.valores(capasDelPedido) }
            .onSuccess { v.putAll(it) }
        // Variables deducidas de esas capas
        v.putAll(Variables.deducidas(capasDelPedido))
        // Datos del proyecto activo, sin las claves internas que empiezan por '__'
        Proyectos.activo()?.datos
            ?.filterNot { it.key.startsWith("__") }
            ?.let { datos -> v.putAll(Variables.conClavesVigentes<String>(datos as Map<String, String>)) }
        // Lo que el usuario editó manda sobre lo anterior, salvo las claves
        // propias de la plantilla cuando esta ya trae su valor.
        Variables.conClavesVigentes(p.variables).forEach { (k, val2) ->
            if (val2.isNotBlank() && (k !in DE_LA_PLANTILLA || k !in pl.valores)) v[k] = val2
        }
        // A non-blank title in the request overrides any "titulo" from every earlier source.
        if (p.titulo.isNotBlank()) v["titulo"] = p.titulo
        // Sin proyecto escrito: el nombre del proyecto activo o, si no hay, el sitio
        if (v["proyecto"].isNullOrBlank()) {
            (Proyectos.activo()?.nombre ?: v["sitio"])?.takeIf { it.isNotBlank() }
                ?.let { v["proyecto"] = it }
        }
        return v
    }

    // ── Composición automática ──────────────────────────────────────────────

    private fun nombreCon(nombre: String, palabras: List<String>): Boolean {
        val n = ConvencionesForestales.normal(nombre)
        // An empty word is skipped, since an empty pattern would match any name. Matching anchors
        // only at word start, so "reforest" also matches "reforestacion".
        return palabras.any { pal ->
            val q = ConvencionesForestales.normal(pal)
            // Como comienzo de palabra (al inicio o tras un espacio)
            q.isNotEmpty() && Regex("(^|\\s)" + Regex.escape(q)).containsMatchIn(n)
        }
    }

    // ── Plantillas modelo ───────────────────────────────────────────────────

    /** Nombre de plantilla predefinida más apropiado para el set de capas. */
    fun plantillaSugerida(capas: List<CapaCarto>): String {
        val tipos = capas.map { it.tipo }
        val nombres = capas.joinToString(" ") { it.nombre }
        // The first matching branch wins. Trees outrank plots, and a name matching both
        // "pendiente" and "camino" gets "pendientes".
        return when {
            // Censo forestal: hay un inventario de árboles
            TipoDeCapa.ARBOLES in tipos -> "censo_forestal"
            // Parcelas de muestreo: hay diseño de muestreo
            TipoDeCapa.PARCELAS in tipos -> "parcelas_de_muestreo"
            // Capas temáticas con plantilla propia, según palabras en sus nombres
            plantillaSugeridaDice(nombres, "pendiente") -> "pendientes"
            plantillaSugeridaDice(nombres, "incendio", "quema", "cortafuego") -> "incendios"
            plantillaSugeridaDice(nombres, "plantacion", "reforest") -> "reforestacion"
            plantillaSugeridaDice(nombres, "cuenca", "hidric", "quebrada", "arroyo", "rio ") -> "recursos_hidricos"
            plantillaSugeridaDice(nombres, "uso del suelo", "uso actual", "cobertura") -> "uso_del_suelo"
            plantillaSugeridaDice(nombres, "proteccion", "reserva", "protegid") -> "areas_de_proteccion"
            // Estratificación de rodales: capas de rodal/estrato
            plantillaSugeridaDice(nombres, "rodal", "estrato") -> "rodales"
            plantillaSugeridaDice(nombres, "camino", "vial", "carretera") -> "red_vial"
            else -> "inventario_forestal"
        }
    }

    // ── Sitios ──────────────────────────────────────────────────────────────

    /**
     * Agrupa las capas geográficas en sitios por rectángulos: una capa se une
     * a un grupo si su extensión, con [separacionKm] de margen, lo toca; si toca
     * más de uno, los funde. Las capas sin extensión no abren sitio: se agregan
     * al primero. Devuelve los sitios ordenados de mayor a menor.
     */
    fun sitios(capas: List<CapaCarto>, separacionKm: Double = 5.0): List<List<CapaCarto>> {
        // 5 km becomes about 0.045°, using roughly 111 km per degree. Longitude degrees shrink
        // away from the equator, so sites far from it get merged across a wider east-west gap.
        val margen = separacionKm / 111.0  // km → grados, aproximado
        val extensiones = capas.map { it to GeometriasEnCache.extensionWgs84(it) }
        val grupos = mutableListOf<Pair<Envelope, MutableList<CapaCarto>>>()
        // Primero las capas con extensión; si una toca varios grupos, los funde.
        extensiones.filter { !it.second.isNull }.forEach { (capa, ext) ->
            val ampliada = Envelope(ext).apply { expandBy(margen) }
            // Only the new layer's extent is widened. Stored group rectangles stay exact, so the
            // margin is applied once per pair.
            val tocados = grupos.filter { it.first.intersects(ampliada) }
            if (tocados.isEmpty()) {
                // The group keeps the exact extent, not the widened one, so later tests do not
                // accumulate margins.
                grupos.add(Envelope(ext) to mutableListOf(capa))
            } else {
                val destino = tocados.first()
                destino.first.expandToInclude(ext)
                destino.second.add(capa)
                // The other touched groups are folded into the first one. Removing them is fine
                // here because the loop runs over the separate `tocados` list.
                for (otro in tocados.drop(1)) {
                    destino.first.expandToInclude(otro.first)
                    destino.second += otro.second
                    grupos.remove(otro)
                }
            }
        }
        // Barrido posterior: los grupos ampliados pueden haber quedado solapados
        var cambiado = true
        while (cambiado) {
            cambiado = false
            // removeAt shifts the indices, so after each merge the scan breaks out and restarts
            // until a full pass changes nothing.
            outer@ for (i in grupos.indices) for (j in i + 1 until grupos.size) {
                // The margin is applied to a copy; the stored rectangle of group i only grows
                // through expandToInclude.
                if (Envelope(grupos[i].first).apply { expandBy(margen) }.intersects(grupos[j].first)) {
                    grupos[i].first.expandToInclude(grupos[j].first)
                    grupos[i].second += grupos[j].second
                    grupos.removeAt(j)
                    cambiado = true
                    break@outer
                }
            }
        }
        // Las capas sin extensión van al primer sitio; si no hay ningún sitio, forman uno solo
        val comodines = extensiones.filter { it.second.isNull }.map { it.first }
        // Larger sites come first: more layers, then more total elements to break ties.
        val sitios = grupos.map { it.second.toList() }
            .sortedWith(
                compareByDescending<List<CapaCarto>> { it.size }
                    .thenByDescending { it.sumOf { capa -> capa.elementos.size } }
            )
        // With no input layers this returns one empty site, never an empty list.
        return if (sitios.isEmpty()) listOf(comodines) else listOf(sitios.first() + comodines) + sitios.drop(1)
    }
}
