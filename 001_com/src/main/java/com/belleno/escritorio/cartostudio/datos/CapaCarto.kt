package com.belleno.escritorio.cartostudio.datos

import com.talbetec.data.EsquemaDeCapa
import com.talbetec.data.GeoFeature
import com.talbetec.data.exportacion.EntidadExportable
import java.security.MessageDigest
import java.util.UUID

/**
 * Una capa de CartoStudio. Es inmutable: cada cambio produce un valor nuevo.
 *
 * La capa guarda sus [elementos] como [GeoFeature].
 *
 * [crsDeOrigen] recuerda de donde vinieron las coordenadas.
 */
data class CapaCarto(
    val id: String = UUID.randomUUID().toString(),
    val nombre: String,
    val descripcion: String = "",
    val tipo: TipoDeCapa,
    val origen: OrigenDeCapa,
    /** Clave que identifica la capa en su origen. */
    val claveDeOrigen: String = "",
    val elementos: List<GeoFeature> = emptyList(),
    /** CRS del que vinieron las coordenadas de los elementos. */
    val crsDeOrigen: String = "EPSG:4326",
    /** Nombre legible del CRS de origen, p.ej. "ETRS89 / UTM zone 30N". */
    val crsDescripcion: String = "",
    /** Metadatos que venian en el origen. */
    val metadatos: Map<String, String> = emptyMap(),

    // --- Lo que vino del telefono ----------------------------------------------
    /** Etiqueta de la capa en el telefono. */
    val etiquetaDelTelefono: String = "",
    /** Estilo de la etiqueta tal como vino del telefono. */
    val estiloDeEtiquetaDelTelefono: String = "",
    /** Esquema de la capa en el telefono. */
    val esquemaDelTelefono: String = "",
    /** Estado de la sincronizacion con el telefono. */
    val sincronia: Sincronia = Sincronia(),

    /** Datos del raster, si la capa lo tiene. */
    val raster: RasterDeCapa? = null,

    val creadaMs: Long = System.currentTimeMillis(),
    val modificadaMs: Long = creadaMs
) {

    /** Huella de los elementos que hay ahora mismo. */
    val huellaActual: String by lazy { huellaDe(elementos) }

    /** Estado de la capa frente al telefono. */
    fun estado(hayEnviosSinRecibir: Boolean = false): EstadoDeSincronizacion {
        // Layers that did not come from the phone are always SOLO_LOCAL, even when
        // hayEnviosSinRecibir is true.
        if (!origen.vieneDelTelefono) return EstadoDeSincronizacion.SOLO_LOCAL
        // A blank huellaBase means there is no base to compare against, so the layer never counts
        // as changed here.
        val cambiadaAqui = sincronia.huellaBase.isNotBlank() && huellaActual != sincronia.huellaBase
        return when {
            // Un cambio pendiente junto a cambios locales es un conflicto.
            sincronia.pendiente != null && cambiadaAqui -> EstadoDeSincronizacion.CONFLICTO
            // The order of the branches matters. Unsent deliveries win over local edits, so a
            // modified layer with sends still pending reports PENDIENTE rather than MODIFICADO.
            hayEnviosSinRecibir -> EstadoDeSincronizacion.PENDIENTE
            cambiadaAqui -> EstadoDeSincronizacion.MODIFICADO
            // La ultima recepcion trajo cambios del telefono.
            sincronia.ultimaRecepcionCambio -> EstadoDeSincronizacion.ACTUALIZADO
            else -> EstadoDeSincronizacion.SINCRONIZADO
        }
    }

    /** Numero de elementos. */
    val numeroDeElementos: Int get() = elementos.size

    companion object {

        /**
         * Huella de un conjunto de entidades: SHA-256 de sus campos en un orden
         * FIJO.
         *
         * Se ordena por `id` para que la huella no dependa del orden de los
         * elementos.
         */
        fun huellaDe(elementos: List<GeoFeature>): String {
            val md = MessageDigest.getInstance("SHA-256")
            elementos.sortedBy { it.id }.forEach { f ->
                md.update(huellaDeElemento(f).toByteArray(Charsets.UTF_8))
            }
            // Lowercase hex with two digits per byte gives 64 characters, and an empty list still
            // produces a digest of that length.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Los campos de UN elemento que dan para decir si esta tocado o no,
         * unidos en una sola cadena.
         */
        fun huellaDeElemento(f: GeoFeature): String = listOf(
            f.id, f.tipo, f.nombre, f.descripcion,
            f.geometryJson, f.attributesJson, f.colorHex, f.layerName
        ).joinToString("\u0001")

        /**
         * Que hay de distinto entre como estaba una capa y como esta: elementos
         * nuevos, quitados y cambiados, emparejados por `id`.
         */
        fun cambiosEntre(antes: List<GeoFeature>, despues: List<GeoFeature>): ResumenDeCambios {
            // associateBy keeps the last element for a repeated id, so duplicates are counted only
            // once.
            val a = antes.associateBy { it.id }
            val d = despues.associateBy { it.id }
            val nuevos = d.keys.count { it !in a }
            val quitados = a.keys.count { it !in d }
            // Only ids present on both sides can count as changed. For example, antes {1,2} and
            // despues {2,3} with 2 edited gives nuevos 1, quitados 1, cambiados 1.
            val cambiados = d.count { (id, f) ->
                val previo = a[id]
                previo != null && huellaDeElemento(previo) != huellaDeElemento(f)
            }
            return ResumenDeCambios(nuevos = nuevos, quitados = quitados, cambiados = cambiados)
        }

        /**
         * Campos de un elemento.
         *
         * `photo_path` NO se cuenta.
         */
        fun camposDe(f: GeoFeature): Map<String, String> =
            EntidadExportable.camposDe(f).filterKeys { it != "photo_path" }

        /** Claves de atributo de la capa, en el orden en que aparecen. */
        fun camposDeLaCapa(elementos: List<GeoFeature>): List<String> {
            // The linked set keeps first-seen order and drops repeats. For example, keys [a,b]
            // then [b,c] give [a,b,c].
            val orden = linkedSetOf<String>()
            elementos.forEach { f -> orden += camposDe(f).keys }
            return orden.toList()
        }

        /** Si el tipo del elemento es de los que se dibujan en el telefono. */
        fun dibujadoEnElTelefono(f: GeoFeature): Boolean =
            f.tipo in EsquemaDeCapa.TIPOS_DIBUJADOS
    }
}
