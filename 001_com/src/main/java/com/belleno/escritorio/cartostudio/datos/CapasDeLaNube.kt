package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cuenta.ApiDeBelleNo
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.proyecto.Proyectos
import com.talbetec.data.GeoFeature
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.time.OffsetDateTime
import java.util.zip.ZipInputStream

/**
 * Las capas de los respaldos del teléfono guardados en la nube.
 *
 * El escritorio trae el `.zip` por su enlace de descarga y de ahí recorta
 * las capas: se prefiere el bloque `features` del respaldo (con los
 * atributos completos de cada elemento) y, si no calza, se traduce el
 * `.geojson` consolidado. Los árboles del bloque `trees` se convierten en
 * capas "Árboles - <sitio>" con una Feature por ejemplar. Todo se anota
 * en WGS 84 (longitud, latitud).
 */
object CapasDeLaNube {

    /** Sin sesión en la cuenta de BelleNo. */
    class SinSesion : Exception("Para traer tus respaldos de la nube, entra con tu cuenta de BelleNo.")

    /** No se alcanzó a la cuenta o a la nube (internet, por ejemplo). */
    class SinConexion(val motivo: String) :
        Exception("No se pudo hablar con tu cuenta. Revisa la conexión a internet y vuelve a intentarlo.")

    /** El enlace de descarga ya no sirve (la nube contestó 400, 403 o 404, o no hay enlace). */
    class EnlaceCaducado : Exception("El enlace de descarga caducó.")

    /** Un respaldo de la lista de la nube. */
    data class Respaldo(
        val id: String,
        val nombre: String,
        val bytes: Long,
        val fecha: String,
        val enlace: String?,
    ) {
        /**
         * Tries the strict ISO form with a trailing Z first, then a form with an explicit offset.
         * Null when fecha is empty or neither form parses.
         */
        val instante: Instant?
            get() = runCatching { Instant.parse(fecha) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(fecha).toInstant() }.getOrNull()

        /** Proyecto que se lee del nombre del archivo
         *  ("respaldo_<proyecto>_…_completo.zip"): sin prefijo ni sufijo y
         *  con espacios en lugar de guiones bajos; si queda vacío, el
         *  nombre tal cual. */
        val proyecto: String
            get() {
                // Example: "respaldo_Mi_Predio_completo.zip" becomes
                // "respaldo_Mi_Predio_completo", then "respaldo_Mi_Predio", then "Mi_Predio", and
                // finally "Mi Predio".
                val base = nombre.substringBeforeLast('.')
                // The cut is at the first "_completo", so anything after it is dropped along with
                // the suffix.
                val quitarSufijo = if (base.contains("_completo")) base.substringBefore("_completo") else base
                val sinPrefijo = quitarSufijo.removePrefix("respaldo_")
                // A name such as "respaldo_.zip" reduces to blank, so the whole original nombre is
                // returned instead.
                return sinPrefijo.replace('_', ' ').trim().ifBlank { nombre }
            }
    }

    /** Las capas de un respaldo ya leídas del zip. */
    data class CapaDelRespaldo(
        val proyecto: String,
        val nombre: String,
        val elementos: List<GeoFeature>,
        val esArboles: Boolean = false,
        val proyectoId: String = "",
    )

    // ─── Nube (lista y bajada) ────────────────────────────────────────────

    /**
     * Los últimos [limite] respaldos de la nube, del más nuevo al más viejo.
     * Lanza [SinSesion] / [SinConexion] / [IllegalStateException] (si la
     * cuenta contesta con error) con mensaje para mostrar.
     */
    fun listar(limite: Int = 100): List<Respaldo> {
        /**
         * The parsing lives in listarCon, which takes the call as a lambda. That lets it be driven
         * by any Cuenta.Llamada.
         */
        return listarCon {
            Cuenta.llamarConSesion { s, tok, org ->
                ApiDeBelleNo.respaldos(s, tok, org, limite)
            }
        }
    }

    /** Interpreta la respuesta de [llamada] como la lista de respaldos. */
    internal fun listarCon(llamada: () -> Cuenta.Llamada): List<Respaldo> = when (val l = llamada()) {
        Cuenta.Llamada.SinSesion -> throw SinSesion()
        is Cuenta.Llamada.SinRed -> throw SinConexion(l.motivo)
        is Cuenta.Llamada.Contesto -> {
            val r = l.respuesta
            // Checked before `bien`, so a 401 or 403 surfaces as SinSesion rather than as a
            // generic error.
            if (r.codigo == 401 || r.codigo == 403) throw SinSesion()
            if (!r.bien) throw IllegalStateException("La cuenta no entregó la lista de respaldos (código ${r.codigo}).")
            // A missing "items" array gives an empty list. Non-object entries are skipped. A JSON
            // null downloadUrl can read back as the text "null", which is why that text is treated
            // as no link. The sort compares the fecha strings, not the parsed instants.
            val items = r.cuerpo?.optJSONArray("items") ?: JSONArray()
            (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { o ->
                Respaldo(
                    id = o.optString("id"),
                    nombre = o.optString("originalName"),
                    bytes = o.optLong("sizeBytes"),
                    fecha = o.optString("completedAt").ifBlank { o.optString("createdAt") },
                    enlace = o.optString("downloadUrl").takeIf { it.isNotBlank() && it != "null" },
                )
            }.sortedByDescending { it.fecha }
        }
    }

    /** Baja el zip por su enlace de descarga. */
    fun bajar(respaldo: Respaldo): ByteArray {
        // With no link, nothing is opened.
        val url = respaldo.enlace ?: throw EnlaceCaducado()
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            // 15 s to connect and 120 s between reads.
            connectTimeout = 15_000
            readTimeout = 120_000
        }
        return try {
            // Reading responseCode is what sends the request, so network failures show up here and
            // become SinConexion.
            val codigo = runCatching { con.responseCode }.getOrElse { e ->
                throw SinConexion(e.message ?: e.javaClass.simpleName)
            }
            when {
                // These three codes are reported as an expired link rather than a generic error.
                codigo == 404 || codigo == 400 || codigo == 403 -> throw EnlaceCaducado()
                codigo !in 200..299 -> throw IllegalStateException("La nube no entregó el respaldo (código $codigo).")
            }
            // The whole zip is held in memory.
            runCatching { con.inputStream.use { it.readBytes() } }.getOrElse { e ->
                throw SinConexion(e.message ?: e.javaClass.simpleName)
            }
        } finally {
            // Runs on every path, including when one of the exceptions above is thrown.
            con.disconnect()
        }
    }

    /**
     * Importa un respaldo completo de un solo golpe: baja → lee → guarda en
     * la biblioteca. Devuelve el resultado de la importación (las mismas
     * secciones que traer del teléfono). Lanza lo de [bajar]/[leer].
     */
    fun importar(respaldo: Respaldo, ahora: Long = System.currentTimeMillis()): CapasDelTelefono.Resultado {
        // The order matters: a failed download or read throws before anything is saved.
        val zip = bajar(respaldo)
        val capasDelRespaldo = leer(zip, nombreDelArchivo = respaldo.nombre)
        return guardar(capasDelRespaldo, respaldo.nombre, ahora)
    }

    // ─── Lectura del zip ──────────────────────────────────────────────────

    /**
     * Recorta las capas y los árboles de un zip de respaldo.
     *
     * Capas: las Features de `capas_consolidadas.geojson` con
     * `layer = "capas"`; si `respaldo_*.json` → `features` trae el mismo
     * número de elementos, cada una se toma por posición en su versión
     * completa (nombre, tipo, descripción, atributos, color). Si no, se
     * traduce lo que trae el `.geojson`. Los árboles del bloque `trees`
     * (del inventario activo y de los guardados) se convierten en capas
     * "Árboles - <sitio>" con una Feature por ejemplar.
     */
    fun leer(zip: ByteArray, nombreDelArchivo: String = ""): List<CapaDelRespaldo> {
        var geojson: String? = null
        var respaldo: String? = null
        ZipInputStream(ByteArrayInputStream(zip)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // Backslash separators are normalised so that entry paths written with them still
                // match. If several entries match, the last one read wins.
                val nombre = entry.name.replace('\\', '/')
                when {
                    // Las capas consolidadas; los árboles vienen de su
                    // propio bloque `trees` del respaldo (más abajo).
                    nombre.endsWith("capas/capas_consolidadas.geojson") ->
                        geojson = String(zis.readBytes(), Charsets.UTF_8)
                    nombre.contains("respaldo/respaldo_") && nombre.endsWith(".json") ->
                        respaldo = String(zis.readBytes(), Charsets.UTF_8)
                }
                entry = zis.nextEntry
            }
        }

        // Unparseable JSON leaves r null. The result then has no project name from the backup, no
        // rich features and no tree layers.
        val r = respaldo?.let { runCatching { JSONObject(it) }.getOrNull() }

        // Nombre del proyecto: del respaldo si lo trae; si no, el que se lee
        // del nombre del archivo como en [Respaldo.proyecto] (o "Proyecto"
        // si queda vacío).
        val proyecto = r?.optJSONArray("projects")?.optJSONObject(0)
            ?.optString("name")?.ifBlank { null }
            ?: Respaldo("", nombreDelArchivo, 0L, "", null).proyecto.ifBlank { "Proyecto" }

        // Id del proyecto en la nube: del respaldo si lo trae; si no, vacío.
        val proyectoId = r?.optJSONArray("projects")?.optJSONObject(0)
            ?.optString("id").orEmpty()

        val resultado = mutableListOf<CapaDelRespaldo>()

        // Capas: por cada Feature de las consolidadas, su gemela con más
        // detalle en `respaldo.features`.
        val trazos = mutableListOf<Pair<String, JSONObject>>() // capa del .geojson + feature
        if (geojson != null) {
            runCatching { JSONObject(geojson) }.getOrNull()?.let { gj ->
                gj.optJSONArray("features")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val f = arr.optJSONObject(i) ?: continue
                        val props = f.optJSONObject("properties") ?: JSONObject()
                        // Only features whose layer is "capas" count, so positions are compared
                        // over this filtered list.
                        if (props.optString("layer") != "capas") continue
                        // The name falls back from capa to nombre to "Capa".
                        val nombre = props.optString("capa").ifBlank { props.optString("nombre").ifBlank { "Capa" } }
                        trazos.add(nombre to f)
                    }
                }
            }
        }

        // Los `features` del respaldo, si vinieron.
        val delRespaldo = mutableListOf<JSONObject>()
        // Non-object entries are skipped, so indices here count only objects. That is what the
        // positional pairing below compares against.
        r?.optJSONArray("features")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { delRespaldo.add(it) }
        }

        // El cruce `.geojson` ↔ `respaldo.features` se hace POR POSICIÓN:
        // sólo si ambos traen el mismo número de elementos (y no cero), la
        // feature i del .geojson se toma como features[i] del respaldo; si
        // no, se usa lo que traiga el .geojson solo.
        val casanPorPosicion = delRespaldo.size == trazos.size && delRespaldo.isNotEmpty()

        // Agrupar las capas por nombre.
        val porCapa = LinkedHashMap<String, MutableList<GeoFeature>>()
        for ((i, par) in trazos.withIndex()) {
            val (nombreCapa, f) = par
            // Pairing is all-or-nothing: one extra or missing element on either side disables it
            // for every feature.
            val rico = if (casanPorPosicion) delRespaldo[i] else null
            // Se prefiere el `layerName` del respaldo si viene.
            val capaFinal = rico?.optString("layerName")?.ifBlank { null } ?: nombreCapa
            // A paired entry without geometryJson falls back to the GeoJSON version for that
            // single feature. A null from deGeoJson skips the feature.
            val feature = when {
                // La copia del respaldo trae los atributos completos y el
                // color; basta con que traiga la geometría.
                rico != null && rico.optString("geometryJson").isNotBlank() -> {
                    // The fallback id still hashes the .geojson layer name, not capaFinal.
                    GeoFeature(
                        id = rico.optString("id").ifBlank { idEstable(nombreCapa, f) },
                        projectId = rico.optString("projectId"),
                        tipo = rico.optString("tipo"),
                        nombre = rico.optString("nombre"),
                        descripcion = rico.optString("descripcion"),
                        geometryJson = rico.optString("geometryJson"),
                        attributesJson = rico.optString("attributesJson").ifBlank { "{}" },
                        colorHex = rico.optString("colorHex").ifBlank { "#1A3D20" },
                        createdAt = rico.optLong("createdAt"),
                        layerId = rico.optString("layerId"),
                        layerName = capaFinal,
                    )
                }
                // Fallback: traducir el GeoJSON consolidado.
                else -> deGeoJson(nombreCapa, f)
            } ?: continue
            // LinkedHashMap keeps layers in the order their first feature appeared.
            porCapa.getOrPut(capaFinal) { mutableListOf() }.add(feature)
        }
        for ((nombre, elementos) in porCapa) {
            resultado.add(CapaDelRespaldo(proyecto, nombre, elementos, proyectoId = proyectoId))
        }

        // Árboles: el bloque `trees` del respaldo se agrupa por sitio
        // (`activeHeader.nombreSitio` / `header.nombreSitio`) y cada grupo
        // es una capa "Árboles - <sitio>".
        if (r != null) {
            // Insertion order puts the active inventory first. Overwriting a key later replaces
            // its trees but keeps its original position.
            val grupos = LinkedHashMap<String, JSONArray>() // sitio → árboles
            // Sitio activo.
            val activo = r.optJSONObject("activeHeader")
            r.optJSONArray("trees")?.let {
                // The active inventory is registered first, so a saved inventory with the same
                // site name replaces its trees.
                grupos[activo?.optString("nombreSitio")?.ifBlank { null } ?: "Inventario activo"] = it
            }
            // Inventarios ya guardados.
            r.optJSONArray("savedInventories")?.let { sis ->
                for (s in 0 until sis.length()) {
                    val inv = sis.optJSONObject(s) ?: continue
                    val h = inv.optJSONObject("header")
                    // The number comes from the array index, so skipped non-object entries still
                    // use up a number.
                    val sitio = h?.optString("nombreSitio")?.ifBlank { null } ?: "Inventario ${s + 1}"
                    inv.optJSONArray("trees")?.let {
                        // Un mismo sitio en dos inventarios: queda el último.
                        grupos[sitio] = it
                    }
                }
            }

            for ((sitio, arboles) in grupos) {
                val elementos = (0 until arboles.length()).mapNotNull { arboles.optJSONObject(it) }.mapNotNull { t ->
                    val lat = t.optDouble("lat"); val lon = t.optDouble("lon")
                    // A missing lat or lon reads as NaN, so trees without coordinates are dropped
                    // here.
                    if (lat.isNaN() || lon.isNaN() || lat.isInfinite() || lon.isInfinite()) return@mapNotNull null
                    // Exactly 0,0 is treated as no fix. A tree placed there would be dropped too.
                    if (lat == 0.0 && lon == 0.0) return@mapNotNull null // sin posición
                    val attrs = JSONObject().apply {
                        // A missing numero is stored as 0.
                        put("numero", t.optInt("numero"))
                        t.optString("especie").takeIf { it.isNotBlank() }?.let { put("especie", it) }
                        t.optDouble("dap").takeIf { it.isFinite() }?.let { put("dap_cm", it) }
                        t.optDouble("alt").takeIf { it.isFinite() }?.let { put("altura_m", it) }
                        // "Ninguno" means no defect, so the key is left out.
                        t.optString("defecto").takeIf { it.isNotBlank() && it != "Ninguno" }?.let { put("defecto", it) }
                        t.optString("observacion").takeIf { it.isNotBlank() }?.let { put("observacion", it) }
                        t.optDouble("rawAccuracy").takeIf { it.isFinite() }?.let { put("precision_m", it) }
                    }
                    // Without an id, two trees with the same numero in the same site get the same
                    // id.
                    GeoFeature(
                        id = t.optString("id").ifBlank { "arbol|$sitio|${t.optInt("numero")}" },
                        projectId = t.optString("projectId"),
                        tipo = "arbol",
                        nombre = "#${t.optInt("numero")}",
                        geometryJson = "{\"type\":\"Point\",\"coordinates\":[$lon,$lat]}", // WGS 84 asumido
                        attributesJson = attrs.toString(),
                        colorHex = "#2E7D32",
                        createdAt = t.optLong("createdAt"),
                        layerName = "Árboles - $sitio",
                    )
                }
                // A site whose trees all lacked a position produces no layer.
                if (elementos.isNotEmpty()) {
                    resultado.add(CapaDelRespaldo(proyecto, "Árboles - $sitio", elementos, esArboles = true, proyectoId = proyectoId))
                }
            }
        }
        return resultado
    }

    /** Fallback de [leer]: una Feature del `.geojson` consolidado traducida
     *  a un [GeoFeature]. */
    private fun deGeoJson(capa: String, f: JSONObject): GeoFeature? {
        // A feature without geometry is skipped by the caller.
        val geom = f.optJSONObject("geometry") ?: return null
        val props = f.optJSONObject("properties") ?: JSONObject()
        // Atributos = las props fuera de las que son estructura fija.
        val estructura = setOf(
            "layer", "proyecto", "crs", "capa", "nombre", "descripcion", "color",
            "area_ha", "longitud_km", "utm_zone", "utm_easting", "utm_northing",
        )
        val attrs = JSONObject()
        // Only keys outside the fixed set become attributes, and their values keep their JSON
        // types.
        props.keySet().filter { it !in estructura }.forEach { attrs.put(it, props.opt(it)) }
        // Anything not starting with "#", including a blank value, gets the default colour.
        val color = props.optString("color").takeIf { it.startsWith("#") } ?: "#1A3D20"
        return GeoFeature(
            id = idEstable(capa, f),
            projectId = "",
            tipo = geom.optString("type"),
            nombre = props.optString("nombre"),
            descripcion = props.optString("descripcion"),
            geometryJson = geom.toString(),
            attributesJson = attrs.toString(),
            colorHex = color,
            layerName = capa,
        )
    }

    /** Identificador estable para un elemento: "nube-" y los primeros 20
     *  dígitos hexadecimales del SHA-1 de capa + geometría. */
    private fun idEstable(capa: String, f: JSONObject): String {
        // SHA-1 gives 20 bytes, which is 40 hex digits. Taking 20 keeps the first 10 bytes. The
        // same layer and geometry always give the same id, whatever the properties say.
        val md = MessageDigest.getInstance("SHA-1")
        md.update(capa.toByteArray(Charsets.UTF_8))
        // With no geometry, only the layer name is hashed.
        md.update((f.optJSONObject("geometry")?.toString() ?: "").toByteArray(Charsets.UTF_8))
        return "nube-" + md.digest().joinToString("") { "%02x".format(it) }.take(20)
    }

    /**
     * Guarda las capas leídas en la biblioteca con el mismo ciclo de
     * revisión que las del teléfono. [archivo] queda anotado en los
     * metadatos de cada capa.
     */
    fun guardar(capas: List<CapaDelRespaldo>, archivo: String, ahora: Long = System.currentTimeMillis()): CapasDelTelefono.Resultado {
        return guardarYDecir(capas, archivo, ahora).resultado
    }

    /**
     * Igual que [guardar] pero además dice qué guardó: los ids de las capas
     * guardadas y el proyecto de la nube de donde vienen. Las capas
     * guardadas se asignan al proyecto del teléfono.
     */
    fun guardarYDecir(
        capas: List<CapaDelRespaldo>, archivo: String, ahora: Long = System.currentTimeMillis(),
    ): Traido {
        val nuevas = mutableListOf<String>()
        val actualizadas = mutableListOf<String>()
        val iguales = mutableListOf<String>()
        val conflicto = mutableListOf<String>()
        val aGuardar = mutableListOf<CapaCarto>()

        for (c in capas) {
            // The key uses the backup's project and layer name, not the file. A newer backup of
            // the same project therefore lands on the same library entry.
            val clave = "nube|${c.proyecto}|${c.nombre}"
            val previa = Biblioteca.porClave(clave)
            val metaOrigen = mapOf(
                "Respaldo" to archivo,
                "Proyecto del teléfono" to c.proyecto,
            )
            if (previa == null) {
                // The display name may be adjusted by nombreLibre. The key keeps the original
                // c.nombre.
                val nueva = CapaCarto(
                    nombre = Biblioteca.nombreLibre(c.nombre),
                    tipo = if (c.esArboles) TipoDeCapa.ARBOLES else TipoDeCapa.deducir(c.elementos),
                    origen = OrigenDeCapa.NUBE,
                    claveDeOrigen = clave,
                    elementos = c.elementos,
                    crsDescripcion = "WGS 84 (el teléfono guarda en longitud y latitud)",
                    metadatos = metaOrigen,
                    sincronia = Sincronia(
                        huellaBase = CapaCarto.huellaDe(c.elementos),
                        recibidaMs = ahora,
                        proyectoDelTelefono = c.proyecto,
                    ),
                    creadaMs = ahora,
                )
                // Reports the name as stored, which may differ from c.nombre.
                nuevas.add(nueva.nombre)
                aGuardar.add(nueva); continue
            }
            // Any decision other than the four handled below leaves the layer unsaved and
            // unreported.
            when (CapasDelTelefono.decidir(previa, c.elementos)) {
                // The base hash only advances when the local elements already match the incoming
                // ones. Otherwise the earlier base is kept.
                CapasDelTelefono.Decision.IGUAL, CapasDelTelefono.Decision.MISMO_CAMBIO -> {
                    iguales.add(previa.nombre)
                    // Sin cambios que aplicar: el espejo se da por
                    // sincronizado y se limpian los pendientes.
                    aGuardar.add(previa.copy(
                        sincronia = previa.sincronia.copy(
                            huellaBase = if (previa.huellaActual == CapaCarto.huellaDe(c.elementos)) CapaCarto.huellaDe(c.elementos) else previa.sincronia.huellaBase,
                            recibidaMs = ahora,
                            pendiente = null,
                            ultimaRecepcionCambio = false,
                        ),
                    ))
                }
                // Cloud elements replace local ones. metaOrigen overrides any existing keys of the
                // same name.
                CapasDelTelefono.Decision.APLICAR -> {
                    actualizadas.add(previa.nombre)
                    aGuardar.add(previa.copy(
                        elementos = c.elementos,
                        metadatos = previa.metadatos + metaOrigen,
                        modificadaMs = ahora,
                        sincronia = previa.sincronia.copy(
                            huellaBase = CapaCarto.huellaDe(c.elementos),
                            recibidaMs = ahora,
                            pendiente = null,
                            ultimaRecepcionCambio = true,
                            ultimoCambio = CapaCarto.cambiosEntre(previa.elementos, c.elementos),
                        ),
                    ))
                }
                // ultimaSync and huellaBase stay as they were, so the conflict remains open.
                CapasDelTelefono.Decision.CONFLICTO -> {
                    conflicto.add(previa.nombre)
                    // La versión de la nube se guarda aparte, sin tocar los
                    // elementos propios.
                    aGuardar.add(previa.copy(
                        sincronia = previa.sincronia.copy(
                            pendiente = c.elementos,
                            pendienteRecibidaMs = ahora,
                        ),
                    ))
                }
                else -> {}
            }
        }
        // Everything is written in a single call after all decisions are made.
        Biblioteca.guardarVarias(aGuardar)

        // The project is taken from the first layer only. Layers from one leer call all share it.
        // An empty list gives "".
        val proyecto = capas.firstOrNull()?.proyecto ?: ""
        val proyectoId = capas.firstOrNull()?.proyectoId ?: ""
        // Las capas guardadas quedan asignadas al proyecto del teléfono.
        if (aGuardar.isNotEmpty() && proyecto.isNotBlank()) {
            // Runs only when something was saved and a project name is known.
            val p = Proyectos.delTelefono(proyectoId, proyecto)
            Proyectos.asignarVarias(aGuardar.map { Proyectos.ref("capa", it.id) }, p.id)
        }

        return Traido(
            resultado = CapasDelTelefono.Resultado(nuevas, actualizadas, iguales, conflicto),
            ids = aGuardar.map { it.id },
            proyecto = proyecto,
            proyectoId = proyectoId,
        )
    }

    /** Lo traído de la nube ya guardado: el resultado, los ids de las
     *  capas guardadas y el proyecto de origen. */
    data class Traido(
        val resultado: CapasDelTelefono.Resultado,
        val ids: List<String>,
        val proyecto: String,
        val proyectoId: String,
    )

}
