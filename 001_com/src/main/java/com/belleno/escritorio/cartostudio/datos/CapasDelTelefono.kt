/*
 * Takes a transfer package from the phone, turns its layers, tree censuses and circular plot
 * inventories into incoming layers with stable keys, and reconciles each one against the
 * Biblioteca layer with the same key. New keys create WGS84 layers. Existing ones go through
 * decidir, which compares content hashes against the last agreed hash (huellaBase) to apply,
 * ignore or park the incoming elements as a pending conflict. All resulting layers are saved in
 * one call before photos are stored. A parked conflict stays in sincronia.pendiente until resolver
 * settles it with the user's choice, which also moves huellaBase so the same package is not
 * flagged again.
 */
package com.belleno.escritorio.cartostudio.datos

import com.talbetec.data.GeoFeature
import com.talbetec.data.LabelSource
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.transferencia.PaqueteDeTransferencia
import org.json.JSONObject
import java.util.Base64
import java.util.UUID

/**
 * Recibe en el escritorio lo que manda la app del teléfono (capas, censos,
 * parcelas circulares y fotos) y lo concilia con las capas de la Biblioteca.
 */
object CapasDelTelefono {

    /**
     * Recibe un paquete del teléfono: crea o actualiza las capas por su clave,
     * convierte censos y parcelas circulares en capas, guarda las fotos y devuelve
     * qué capas son nuevas, cuáles cambiaron, cuáles siguen igual y cuáles quedan
     * en conflicto.
     */
    fun recibir(
        paquete: PaqueteDeTransferencia.Paquete,
        ahora: Long = System.currentTimeMillis(),
    ): Resultado {
        // A blank project id falls back to the untrimmed project name, so the keys built below
        // depend on whichever of the two the phone sent.
        val claveProyecto = paquete.proyecto.id.ifBlank { paquete.proyecto.nombre }
        val proyecto = paquete.proyecto.nombre.trim().ifBlank { "Teléfono" }
        val aparato = paquete.origen.aparato

        // Phone layers with no elements and censuses or inventories that yield no valid features
        // are skipped, so they never create or touch a Biblioteca layer.
        val entrantes = buildList {
            paquete.contenido.capas.forEach { capa ->
                if (capa.elementos.isNotEmpty()) {
                    add(
                        Entrante(
                            clave = claveDeCapa(claveProyecto, capa.id),
                            nombre = capa.nombre.trim().ifBlank { "Capa del teléfono" },
                            tipo = TipoDeCapa.deducir(capa.elementos),
                            elementos = capa.elementos,
                            etiqueta = capa.etiqueta,
                            estiloDeEtiqueta = capa.estiloDeEtiqueta,
                            esquema = capa.esquema,
                        ),
                    )
                }
            }
            // The census key is built from its display name rather than an id, with the same name
            // fallback chain used inside arbolesComoElementos, so the layerName on each tree
            // matches this layer's name.
            paquete.contenido.censos.forEach { censo ->
                val capa = arbolesComoElementos(censo, claveProyecto)
                if (capa.isNotEmpty()) {
                    val nombreCenso = censo.nombre.trim().ifBlank { censo.sitio.trim() }
                        .ifBlank { "Censo" }
                    add(
                        Entrante(
                            clave = claveDeArboles(claveProyecto, nombreCenso),
                            nombre = "Árboles - $nombreCenso",
                            tipo = TipoDeCapa.ARBOLES,
                            elementos = capa,
                            etiqueta = LabelSource.Atributo("numero").encode(),
                        ),
                    )
                }
            }
            paquete.contenido.circulares.forEach { parcelas ->
                val capa = circularesComoElementos(parcelas, claveProyecto)
                if (capa.isNotEmpty()) {
                    val nombre = parcelas.projectId.trim().ifBlank { "Parcelas circulares" }
                    add(
                        Entrante(
                            clave = claveDeCirculares(claveProyecto, parcelas.id),
                            nombre = "Parcelas - $nombre",
                            tipo = TipoDeCapa.PARCELAS,
                            elementos = capa,
                            etiqueta = LabelSource.Atributo("parcela").encode(),
                        ),
                    )
                }
            }
        }

        // Four lists feed the Resultado, while marcas collects every layer to be written so that
        // Biblioteca.guardarVarias runs once after the loop.
        val resultado = mutableListOf<String>()
        val actualizadas = mutableListOf<String>()
        val sinCambios = mutableListOf<String>()
        val enConflicto = mutableListOf<String>()
        val marcas = mutableListOf<CapaCarto>()

        entrantes.forEach { entrante ->
            val ya = Biblioteca.porClave(entrante.clave)
            // Blank values are dropped so that, when merged on the right of ya.metadatos below,
            // they never overwrite an earlier non-blank value for the same key.
            val ficha = mapOf(
                "Proyecto del teléfono" to proyecto,
                "Aparato" to aparato,
                "Versión de la app" to paquete.origen.version,
            ).filterValues { it.isNotBlank() }

            if (ya == null) {
                // A new key needs no decision: its hash becomes huellaBase straight away, so the
                // next identical package from the phone resolves to IGUAL.
                marcas += CapaCarto(
                    nombre = Biblioteca.nombreLibre(entrante.nombre),
                    tipo = entrante.tipo,
                    origen = OrigenDeCapa.TELEFONO,
                    claveDeOrigen = entrante.clave,
                    elementos = entrante.elementos,
                    crsDeOrigen = "EPSG:4326",
                    crsDescripcion = "WGS 84 (el teléfono guarda en longitud y latitud)",
                    metadatos = ficha,
                    etiquetaDelTelefono = entrante.etiqueta,
                    estiloDeEtiquetaDelTelefono = entrante.estiloDeEtiqueta,
                    esquemaDelTelefono = entrante.esquema,
                    sincronia = Sincronia(
                        huellaBase = CapaCarto.huellaDe(entrante.elementos),
                        recibidaMs = ahora,
                        aparato = aparato,
                        proyectoDelTelefono = proyecto,
                    ),
                    creadaMs = ahora,
                )
                // marcas.last() is the layer appended just above, so this records the name
                // actually chosen by Biblioteca.nombreLibre, not the requested one.
                resultado += marcas.last().nombre
                return@forEach
            }

            // The decision uses the stored layer ya, before label, style and schema are merged,
            // because those fields do not feed the hashes compared.
            val decision = decidir(ya, entrante.elementos)
            val metadatos = ya.metadatos + ficha
            var capa = ya.copy(
                metadatos = metadatos,
                // Lo que llega en blanco no borra lo que ya se guardó.
                etiquetaDelTelefono = entrante.etiqueta.ifBlank { ya.etiquetaDelTelefono },
                estiloDeEtiquetaDelTelefono = entrante.estiloDeEtiqueta.ifBlank {
                    ya.estiloDeEtiquetaDelTelefono
                },
                esquemaDelTelefono = entrante.esquema.ifBlank { ya.esquemaDelTelefono },
            )

            when (decision) {
                // Elements and huellaBase stay as they were, and any pending conflict is dropped.
                // This also covers a phone resending the agreed base while the desktop has edits,
                // so those edits survive.
                Decision.IGUAL -> {
                    capa = capa.copy(
                        sincronia = capa.sincronia.copy(
                            recibidaMs = ahora,
                            pendiente = null,
                            ultimaRecepcionCambio = false,
                            ultimoCambio = null,
                        ),
                    )
                    sinCambios += ya.nombre
                }
                // A MIXTA layer takes the type deduced from the phone's elements, while any other
                // type chosen on the desktop is kept.
                Decision.APLICAR -> {
                    // El teléfono manda en los elementos; el resto de la capa del
                    // escritorio se conserva.
                    capa = capa.copy(
                        tipo = if (ya.tipo == TipoDeCapa.MIXTA) entrante.tipo else ya.tipo,
                        elementos = entrante.elementos,
                        sincronia = capa.sincronia.copy(
                            huellaBase = CapaCarto.huellaDe(entrante.elementos),
                            recibidaMs = ahora,
                            aparato = aparato,
                            pendiente = null,
                            ultimaRecepcionCambio = true,
                            ultimoCambio = CapaCarto.cambiosEntre(ya.elementos, entrante.elementos),
                        ),
                        modificadaMs = ahora,
                    )
                    actualizadas += ya.nombre
                }
                // Both sides reached the same content independently, so huellaBase moves to it.
                // Later desktop edits are then measured from here, and ultimoCambio keeps its
                // earlier value.
                Decision.MISMO_CAMBIO -> {
                    capa = capa.copy(
                        sincronia = capa.sincronia.copy(
                            huellaBase = CapaCarto.huellaDe(entrante.elementos),
                            recibidaMs = ahora,
                            pendiente = null,
                            ultimaRecepcionCambio = false,
                        ),
                    )
                    sinCambios += ya.nombre
                }
                // Neither elements nor huellaBase change. The incoming list is parked with its
                // arrival time so resolver can apply it later, and recibidaMs is left at the last
                // accepted reception.
                Decision.CONFLICTO -> {
                    capa = capa.copy(
                        sincronia = capa.sincronia.copy(
                            pendiente = entrante.elementos,
                            pendienteRecibidaMs = ahora,
                        ),
                    )
                    enConflicto += ya.nombre
                }
            }
            marcas += capa
        }

        // Layers are saved before photos, so a failing photo cannot stop the layer changes from
        // being stored.
        Biblioteca.guardarVarias(marcas)

        // Una foto que no se pueda decodificar o guardar se salta.
        var fotos = 0
        // fotos is only incremented after guardarFoto returns, so a Base64 decode error or a
        // failed save leaves the count unchanged, and that photo is skipped.
        paquete.contenido.fotos.forEach { foto ->
            runCatching {
                Biblioteca.guardarFoto(foto.elementoId, Base64.getDecoder().decode(foto.jpegBase64))
                fotos++
            }
        }

        return Resultado(
            nuevas = resultado,
            actualizadas = actualizadas,
            sinCambios = sinCambios,
            enConflicto = enConflicto,
            fotos = fotos,
        )
    }

    /**
     * Resuelve un conflicto abierto por el criterio de la persona. Devuelve el
     * nombre de la copia creada, si la hubo.
     */
    fun resolver(capaId: String, resolucion: Resolucion, ahora: Long = System.currentTimeMillis()): String? {
        // Returns null when the layer does not exist or has no pending conflict, so resolving
        // twice has no further effect.
        val capa = Biblioteca.capa(capaId) ?: return null
        val entrante = capa.sincronia.pendiente ?: return null
        val huellaNueva = CapaCarto.huellaDe(entrante)
        when (resolucion) {
            // The desktop elements stay, but huellaBase moves to the phone's hash. If the phone
            // resends the same content, remota equals base in decidir, giving IGUAL instead of a
            // new conflict.
            Resolucion.LA_MIA -> Biblioteca.guardar(
                capa.copy(
                    sincronia = capa.sincronia.copy(
                        huellaBase = huellaNueva,
                        pendiente = null,
                        ultimaRecepcionCambio = false,
                    ),
                ),
            )
            Resolucion.LA_DEL_TELEFONO, Resolucion.LAS_DOS -> {
                var copia: String? = null
                // The desktop version is saved first as a separate copy under a new id, then the
                // original layer is overwritten below with the phone's elements.
                if (resolucion == Resolucion.LAS_DOS) {
                    copia = Biblioteca.nombreLibre("${capa.nombre} (escritorio)")
                    Biblioteca.guardar(
                        capa.copy(
                            id = UUID.randomUUID().toString(),
                            nombre = copia,
                            // La copia queda como capa de archivo, sin clave ni sincronía.
                            origen = OrigenDeCapa.ARCHIVO,
                            claveDeOrigen = "",
                            sincronia = Sincronia(),
                            creadaMs = ahora,
                            modificadaMs = ahora,
                            metadatos = capa.metadatos + ("Copia de" to capa.nombre),
                        ),
                    )
                }
                // The layer keeps its id and key, so later packages with this key keep syncing
                // with it. recibidaMs takes the time the conflicting package arrived, or the
                // current time when that was never set (0).
                Biblioteca.guardar(
                    capa.copy(
                        elementos = entrante,
                        sincronia = capa.sincronia.copy(
                            huellaBase = huellaNueva,
                            recibidaMs = capa.sincronia.pendienteRecibidaMs.takeIf { it > 0 }
                                ?: ahora,
                            pendiente = null,
                            ultimaRecepcionCambio = true,
                            ultimoCambio = CapaCarto.cambiosEntre(capa.elementos, entrante),
                        ),
                        modificadaMs = ahora,
                    ),
                )
                // null for LA_DEL_TELEFONO, the copy's name for LAS_DOS.
                return copia
            }
        }
        return null
    }

    enum class Decision { IGUAL, APLICAR, MISMO_CAMBIO, CONFLICTO }

    enum class Resolucion { LA_MIA, LA_DEL_TELEFONO, LAS_DOS }

    data class Resultado(
        val nuevas: List<String> = emptyList(),
        val actualizadas: List<String> = emptyList(),
        val sinCambios: List<String> = emptyList(),
        val enConflicto: List<String> = emptyList(),
        val fotos: Int = 0,
    ) {
        /**
         * Counts layers only; photos are left out, as they are in resumen.
         */
        val total: Int get() = nuevas.size + actualizadas.size + sinCambios.size + enConflicto.size

        fun resumen(): String {
            val partes = buildList {
                if (nuevas.isNotEmpty()) add("${nuevas.size} nueva(s)")
                if (actualizadas.isNotEmpty()) add("${actualizadas.size} actualizada(s)")
                if (sinCambios.isNotEmpty()) add("${sinCambios.size} sin cambios")
                if (enConflicto.isNotEmpty()) add("${enConflicto.size} en conflicto")
            }
            // Yields an empty string when all four lists are empty, for example "2 nueva(s), 1 en
            // conflicto" otherwise.
            return partes.joinToString(", ")
        }
    }

    /**
     * One layer ready to be reconciled, whichever part of the package it came from. The three text
     * fields default to blank, which the update path treats as keep the stored value.
     */
    private data class Entrante(
        val clave: String,
        val nombre: String,
        val tipo: TipoDeCapa,
        val elementos: List<GeoFeature>,
        val etiqueta: String = "",
        val estiloDeEtiqueta: String = "",
        val esquema: String = "",
    )

    /**
     * ¿Quién manda cuando entra paquete y había ediciones locales? Se compara con la
     * huella base (la última coincidencia acordada entre los dos lados).
     */
    fun decidir(existente: CapaCarto, llegan: List<GeoFeature>): Decision {
        /**
         * Three hashes are compared: the last agreed one, the layer's current content, and the
         * incoming content.
         */
        val base = existente.sincronia.huellaBase
        val local = existente.huellaActual
        val remota = CapaCarto.huellaDe(llegan)
        /**
         * A blank base means the layer was never synced, so it counts as unchanged here, and any
         * differing phone content is applied rather than treated as a conflict.
         */
        val cambiadaAqui = base.isNotBlank() && local != base
        return when {
            // Example: with base B, local L and remote L, both sides made the same edit, giving
            // MISMO_CAMBIO. With base B, local B and remote R, only the phone changed, giving
            // APLICAR. With base B, local L and remote R, both changed differently, giving
            // CONFLICTO.
            remota == local -> if (cambiadaAqui) Decision.MISMO_CAMBIO else Decision.IGUAL
            // Lo enviado ya es la base vigente: solo cambió el escritorio.
            remota == base -> Decision.IGUAL
            !cambiadaAqui -> Decision.APLICAR
            else -> Decision.CONFLICTO
        }
    }

    /**
     * Los árboles de un censo como puntos. Se descartan los que no tienen
     * coordenadas válidas.
     */
    fun arbolesComoElementos(
        censo: PaqueteDeTransferencia.Censo,
        proyectoId: String,
    ): List<GeoFeature> {
        val nombre = censo.nombre.trim().ifBlank { censo.sitio.trim() }.ifBlank { "Censo" }
        // Trees without both coordinates, with non-finite values, or outside latitude ±90 and
        // longitude ±180 produce no feature.
        return censo.arboles.mapNotNull { arbol ->
            val lat = arbol.lat ?: return@mapNotNull null
            val lon = arbol.lon ?: return@mapNotNull null
            if (lat.isInfinite() || lat.isNaN() || lon.isInfinite() || lon.isNaN()) {
                return@mapNotNull null
            }
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return@mapNotNull null
            // Un 0,0 es una fila sin posición, no un árbol.
            if (lat == 0.0 && lon == 0.0) return@mapNotNull null
            // Optional fields are only written when present, and a defect of "Ninguno" is omitted,
            // so the attribute set varies from tree to tree.
            val atributos = JSONObject().apply {
                put("numero", arbol.numero)
                put("especie", arbol.especie)
                arbol.dap?.let { put("dap_cm", it) }
                arbol.alt?.let { put("altura_m", it) }
                arbol.clase?.let { put("clase", it) }
                if (arbol.defecto.isNotBlank() && arbol.defecto != "Ninguno") {
                    put("defecto", arbol.defecto)
                }
                arbol.defectoPorcentaje?.let { put("defecto_pct", it) }
                if (arbol.observacion.isNotBlank()) put("observacion", arbol.observacion)
                arbol.rawAccuracy?.let { put("precision_m", it) }
            }
            // The id combines the census name and tree number, so the same tree gets the same id
            // on every send. GeoJSON coordinates go longitude first.
            GeoFeature(
                id = "arbol|$nombre|${arbol.numero}",
                projectId = proyectoId,
                tipo = "arbol",
                nombre = "#${arbol.numero} ${arbol.especie}".trim(),
                geometryJson = """{"type":"Point","coordinates":[$lon,$lat]}""",
                attributesJson = atributos.toString(),
                colorHex = "#2E7D32",
                createdAt = arbol.createdAt,
                layerName = "Árboles - $nombre",
            )
        }
    }

    /**
     * Las parcelas de un inventario circular como polígonos. El radio sale del área
     * de cada parcela si la tiene; si no, del radio del inventario.
     */
    fun circularesComoElementos(
        inv: CircularMultiPlotInventory,
        proyectoId: String,
    ): List<GeoFeature> {
        // Counts trees per plotId. A plot without trees is absent from the map and is written as 0
        // below.
        val arboles = inv.trees.groupingBy { it.plotId }.eachCount()
        return inv.plots.mapNotNull { parcela ->
            val centro = parcela.center ?: return@mapNotNull null
            // Unlike the tree path, centres are not range-checked; only non-finite values and the
            // 0,0 point are dropped.
            if (centro.latitude.isInfinite() || centro.latitude.isNaN() ||
                centro.longitude.isInfinite() || centro.longitude.isNaN()
            ) {
                return@mapNotNull null
            }
            // Un 0,0 es un punto nulo, no una parcela.
            if (centro.latitude == 0.0 && centro.longitude == 0.0) {
                return@mapNotNull null
            }
            // A plot area is treated as a circle: 314.159 m² gives sqrt(314.159 / π) = 10 m. A
            // missing, zero or negative area uses the inventory radius.
            val radio = parcela.areaM2?.takeIf { it > 0.0 }?.let { Math.sqrt(it / Math.PI) }
                ?: inv.geometry.radiusM
            val poligono = circulo(centro.latitude, centro.longitude, radio)
            val atributos = JSONObject().apply {
                put("parcela", parcela.number)
                if (parcela.stratum.isNotBlank()) put("estrato", parcela.stratum)
                put("radio_m", radio)
                put("arboles", arboles[parcela.id] ?: 0)
                if (parcela.notes.isNotBlank()) put("notas", parcela.notes)
            }
            // Each pair from circulo is (longitude, latitude), which matches the GeoJSON order.
            // These features set no layerName, unlike the trees.
            GeoFeature(
                id = "circular|${inv.id}|${parcela.id}",
                projectId = proyectoId,
                tipo = "parcela",
                nombre = "Parcela ${parcela.number}",
                geometryJson = """{"type":"Polygon","coordinates":[[${
                    poligono.joinToString(",") { "[${it.first},${it.second}]" }
                }]]}""",
                attributesJson = atributos.toString(),
                colorHex = "#B9572F",
                createdAt = inv.createdAtMillis,
            )
        }
    }

    /**
     * Polígono circular aproximado en WGS84, cerrado repitiendo el primer punto. Los
     * metros se pasan a grados con los radios de curvatura del elipsoide en la
     * latitud del centro.
     */
    internal fun circulo(lat: Double, lon: Double, radioM: Double, lados: Int = 72):
        List<Pair<Double, Double>> {
        // a and e2 are the ellipsoid constants that feed the two radii of curvature below.
        val a = 6_378_137.0
        val e2 = 0.00669437999014
        // w is the ellipsoid term at this latitude, used by both radii.
        val s = Math.sin(Math.toRadians(lat))
        val w = Math.sqrt(1 - e2 * s * s)
        // norte is metres per radian northward along the meridian; este is metres per radian
        // eastward along this latitude's parallel, which shrinks towards the poles.
        val norte = a * (1 - e2) / (w * w * w)
        val este = a / w * Math.cos(Math.toRadians(lat))
        // i = 0 gives angle 0, so dx = 0 and dy = radioM, a point due north. Growing angles then
        // turn through east, so the ring runs clockwise with north up.
        val puntos = (0 until lados).map { i ->
            val angulo = 2.0 * Math.PI * i / lados
            val dx = radioM * Math.sin(angulo)
            val dy = radioM * Math.cos(angulo)
            (lon + Math.toDegrees(dx / este)) to (lat + Math.toDegrees(dy / norte))
        }
        // With the default 72 sides the ring has 73 points. A lados of 0 leaves puntos empty, and
        // first() throws.
        return puntos + puntos.first()
    }

    /**
     * Each kind of key has its own prefix, so a phone layer, a census and an inventory with the
     * same id in one project never share a key.
     */
    fun claveDeCapa(proyectoId: String, capaId: String): String = "telefono|$proyectoId|$capaId"

    fun claveDeArboles(proyectoId: String, censo: String): String = "arboles|$proyectoId|$censo"

    fun claveDeCirculares(proyectoId: String, inventario: String): String =
        "circulares|$proyectoId|$inventario"
}
