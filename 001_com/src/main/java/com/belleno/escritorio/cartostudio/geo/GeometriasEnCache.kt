package com.belleno.escritorio.cartostudio.geo

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ln
import kotlin.math.pow
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.index.strtree.STRtree
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier

/**
 * Caché de las geometrías de las capas: se parsean y proyectan una vez y se
 * reutilizan. [CapaCarto.huellaActual] invalida.
 */
object GeometriasEnCache {

    private val wgs84 = ConcurrentHashMap<Pair<String, String>, List<Geometry?>>()

    /** Clave = capa + huella + sistema: cambiar de sistema no reutiliza nada. */
    private data class Clave(val capaId: String, val huella: String, val sistema: String)

    /** LRU de 48 capas proyectadas: no crece sin freno. */
    private val proyectadas = object : LinkedHashMap<Clave, Indexada>(16, 0.75f, true) {
        // The map is in access order (the `true` flag), so even a read reorders it. Every access
        // goes through `synchronized(proyectadas)`. The 49th entry evicts the least recently used
        // one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Clave, Indexada>?): Boolean =
            size > 48
    }

    /** Atributos ya leídos por capa. */
    private val atributos = ConcurrentHashMap<Pair<String, String>, List<Map<String, String>>>()

    /**
     * Conjunto indexado de una capa en un sistema [sistema]: las geometrías
     * proyectadas y el índice espacial hechos una vez. La ventana en pantalla
     * consulta el [STRtree] sin recorrer todas las geometrías.
     */
    fun de(capa: CapaCarto, sistema: SistemaDeMapa): Indexada {
        val clave = Clave(capa.id, capa.huellaActual, sistema.codigo)
        // Only the lookup is locked. Two threads that miss together both build the set, and the
        // last one stored wins. Both builds give the same result.
        synchronized(proyectadas) { proyectadas[clave]?.let { return it } }
        // A projection that throws becomes null instead of being dropped, so position i still
        // matches element i of the layer.
        val geos = enWgs84(capa).map { proyectada ->
            proyectada?.let { runCatching { sistema.proyectar(it) }.getOrNull() }
        }
        val indice = STRtree()
        // If nothing is inserted, the envelope stays null (empty).
        val extension = Envelope()
        for ((i, g) in geos.withIndex()) {
            if (g != null && !g.isEmpty) {
                val e = g.envelopeInternal
                // The index stores the position, not the geometry. Null or empty geometries are
                // never inserted, so `enVentana` never returns them.
                indice.insert(e, i)
                extension.expandToInclude(e)
            }
        }
        // Must run before the first query. An `STRtree` accepts no inserts after it is built.
        indice.build()
        val hecha = Indexada(sistema, geos, extension, indice)
        synchronized(proyectadas) { proyectadas[clave] = hecha }
        return hecha
    }

    /** Un conjunto de una capa ya indexado en el sistema activo. */
    class Indexada(
        val sistema: SistemaDeMapa,
        /** En el mismo orden que [enWgs84]. */
        val geometrias: List<Geometry?>,
        /** Extensión total en el sistema activo. */
        val extension: Envelope,
        private val indice: STRtree,
    ) {
        /** Índices cuya caja cruza [ventana], en orden estable. */
        @Suppress("UNCHECKED_CAST")
        fun enVentana(ventana: Envelope): List<Int> =
            (indice.query(ventana) as List<Int>).sorted()

        /** Versiones simplificadas por nivel de tolerancia (potencias de dos). */
        private val simplificadas = ConcurrentHashMap<Int, Array<Geometry?>>()

        /** Geometría simplificada con Douglas-Peucker para la tolerancia
         *  [tolerancia], redondeada hacia abajo a una potencia de dos. Las
         *  geometrías de menos de 32 vértices se dejan intactas. */
        fun simplificada(i: Int, tolerancia: Double): Geometry? {
            val g = geometrias[i] ?: return null
            if (tolerancia <= 0.0 || g.numPoints < 32) return g
            // Buckets de una octava.
            val bucket = kotlin.math.floor(ln(tolerancia) / ln(2.0)).toInt()
            val tabla = simplificadas.getOrPut(bucket) { arrayOfNulls(geometrias.size) }
            tabla[i]?.let { return it }
            val s = runCatching {
                DouglasPeuckerSimplifier.simplify(g, 2.0.pow(bucket.toDouble()))
            }.getOrNull()?.takeIf { !it.isEmpty } ?: g
            tabla[i] = s
            return s
        }
    }

    fun enWgs84(capa: CapaCarto): List<Geometry?> {
        val clave = capa.id to capa.huellaActual
        wgs84[clave]?.let { return it }
        // Invalida entradas viejas de la misma capa (huella distinta).
        wgs84.keys.filter { it.first == capa.id && it.second != capa.huellaActual }
            .forEach { wgs84.remove(it) }
        val nuevo = capa.elementos.map { Geometria.deGeoJson(it.geometryJson) }
        // If another thread stored first, its list is returned, so all callers share one instance.
        return wgs84.putIfAbsent(clave, nuevo) ?: nuevo
    }

    fun atributos(capa: CapaCarto): List<Map<String, String>> {
        val clave = capa.id to capa.huellaActual
        atributos[clave]?.let { return it }
        atributos.keys.filter { it.first == capa.id && it.second != capa.huellaActual }
            .forEach { atributos.remove(it) }
        val nuevo = capa.elementos.map { CapaCarto.camposDe(it) }
        return atributos.putIfAbsent(clave, nuevo) ?: nuevo
    }

    /** Extensión en WGS84 de una capa (ráster: su MALLA de control; vector: sus
     *  geometrías cacheadas). */
    fun extensionWgs84(capa: CapaCarto): Envelope {
        val bbox = Envelope()
        capa.raster?.let { r ->
            for (i in 0..r.malla.size - 1 step 2) {
                bbox.expandToInclude(r.malla[i].toDouble(), r.malla[i + 1].toDouble())
            }
            return bbox
        }
        for (g in enWgs84(capa)) {
            if (g != null && !g.isEmpty) bbox.expandToInclude(g.envelopeInternal)
        }
        return bbox
    }

    fun extensionEn(capa: CapaCarto, sistema: SistemaDeMapa): Envelope {
        capa.raster?.let { r ->
            val bbox = Envelope()
            for (i in 0..r.malla.size - 1 step 2) {
                val (x, y) = sistema.proyectar(
                    r.malla[i].toDouble(), r.malla[i + 1].toDouble(),
                )
                bbox.expandToInclude(x, y)
            }
            return bbox
        }
        return de(capa, sistema).extension
    }

    /** Suelta todo: geometrías, atributos y proyecciones. */
    fun vaciar() {
        wgs84.clear()
        atributos.clear()
        synchronized(proyectadas) { proyectadas.clear() }
    }
}
