package com.talbetec.data.transferencia

import com.talbetec.data.AhusamientoJson
import com.talbetec.data.AhusamientoProjectData
import com.talbetec.data.DatosRodal
import com.talbetec.data.GeoFeature
import com.talbetec.data.InventoryTree
import com.talbetec.data.ParcelaPre
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.squareplot.SquarePlotInventory
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * El sobre de salida de la app de campo hacia el escritorio.
 *
 * Reúne, con el proyecto, los módulos de estimación: premuestreos, censos, parcelas
 * cuadradas, parcelas circulares y ahusamiento, más las capas del mapa y sus fotos.
 */
object PaqueteDeTransferencia {

    /** Versión más alta del formato JSON que este código escribe y lee. */
    const val VERSION = 2

    /** Distintivo del tipo de archivo que se escribe en la raíz. */
    const val TIPO = "transferencia-a-escritorio"

    /**
     * La versión que hace falta para abrir este contenido: la 2 solo cuando viajan
     * capas o fotos, y la 1 en cualquier otro caso.
     */
    fun versionQueHaceFalta(contenido: Contenido): Int =
        if (contenido.capas.isEmpty() && contenido.fotos.isEmpty()) 1 else 2

    /**
     * Arma las capas del mapa con las entidades del proyecto, agrupadas por capa.
     *
     * El nombre de cada capa es el que trae estampado la primera de sus entidades.
     */
    fun capasDelMapa(
        entidades: List<GeoFeature>,
        projectId: String,
        etiqueta: (String) -> String = { "" },
        estiloDeEtiqueta: (String) -> String = { "" },
        /** La tabla de campos de cada capa, buscada por el id de la capa. */
        esquema: (String) -> String = { "" }
    ): List<Capa> =
        entidades
            .filter { it.projectId == projectId }
            .groupBy { it.groupingId }
            .map { (id, lineas) ->
                Capa(
                    id = id,
                    nombre = lineas.first().groupingName,
                    elementos = lineas,
                    etiqueta = etiqueta(id),
                    estiloDeEtiqueta = estiloDeEtiqueta(id),
                    esquema = esquema(id)
                )
            }

    /**
     * Los índices de las fotos que caben en el presupuesto, sin partir ninguna.
     *
     * Se toman en orden: una foto que no cabe se salta, y las que vienen detrás
     * todavía pueden entrar si son más chicas.
     */
    fun fotosQueCaben(tamanos: List<Int>, presupuesto: Long): List<Int> {
        // Greedy first fit in list order. With sizes [5, 8, 3] and a budget of 10, photo 0 is
        // taken (5 left), photo 1 is skipped and photo 2 is taken (2 left), so the result is [0,
        // 2].
        val disponiblePara = PresupuestoDeFotos(presupuesto)
        return tamanos.indices.filter { disponiblePara.tomar(tamanos[it]) }
    }

    /** El paquete sin sus capas ni sus fotos. */
    fun sinCapas(paquete: Paquete): Paquete = paquete.copy(
        contenido = paquete.contenido.copy(capas = emptyList(), fotos = emptyList(), fotosQueNoCupieron = 0)
    )

    /**
     * Lo que queda del presupuesto de fotos. Cada foto que cabe lo descuenta; las de
     * tamaño menor que 1 no se toman.
     */
    class PresupuestoDeFotos(private var disponible: Long) {
        fun tomar(tamano: Int): Boolean {
            // Widened to Long so the comparison and the subtraction match the Long budget.
            val pesa = tamano.toLong()
            // Sizes of zero or less are never taken, and a negative budget takes nothing.
            if (pesa < 1 || pesa > disponible) return false
            disponible -= pesa
            return true
        }
    }

    /** Quién mandó el paquete y cuándo. */
    data class Origen(
        val aparato: String = "",
        val version: String = "",
        val enviadoMs: Long = 0L
    )

    /** El proyecto al que pertenecen todas las mediciones que viajan en el paquete. */
    data class Proyecto(
        val id: String = "",
        val nombre: String = ""
    )

    /**
     * Optional design values are kept null when absent, and tAutomatico defaults to true both when
     * built and when read.
     */
    data class Premuestreo(
        val nombre: String = "",
        val parcelas: List<ParcelaPre> = emptyList(),
        val rodales: List<DatosRodal> = emptyList(),
        val errorObjetivoPct: Double? = null,
        val confianza: Double? = null,
        val tAutomatico: Boolean = true,
        val tManual: Double? = null,
        val porIntensidad: Boolean = false,
        val haPorParcela: Double? = null,
        /** El área de parcela del diseño, en m². */
        val areaParcelaDisenoM2: Double? = null,
        val areasEstratoHa: Map<String, Double> = emptyMap()
    )

    data class Censo(
        val nombre: String = "",
        val sitio: String = "",
        val fecha: String = "",
        val tecnico: String = "",
        val unidadCorte: String = "",
        val rodal: String = "",
        val arboles: List<InventoryTree> = emptyList(),
        val r1Cm: Double? = null,
        val r4Cm: Double? = null,
        val defectoGeneralPct: Double? = null,
        val areaHa: Double? = null
    )

    /** Una capa de puntos o líneas con todos sus elementos. */
    data class Capa(
        val id: String,
        val nombre: String,
        val elementos: List<GeoFeature> = emptyList(),
        val etiqueta: String = "",
        val estiloDeEtiqueta: String = "",
        /** La tabla de campos de la capa, en texto. */
        val esquema: String = ""
    )

    /** Una foto amarrada a un elemento por su identificador. Viaja en JPEG base64. */
    data class Foto(
        val id: String,
        val elementoId: String,
        val nombre: String = "",
        val jpegBase64: String,
        val anchoPx: Int = 0,
        val altoPx: Int = 0
    )

    /** Cada lista va separada por módulo, sin mezclar tipos de medición. */
    data class Contenido(
        val premuestreos: List<Premuestreo> = emptyList(),
        val censos: List<Censo> = emptyList(),
        val cuadradas: List<SquarePlotInventory> = emptyList(),
        val circulares: List<CircularMultiPlotInventory> = emptyList(),
        val ahusamiento: AhusamientoProjectData? = null,
        val capas: List<Capa> = emptyList(),
        val fotos: List<Foto> = emptyList(),
        /** Las fotos que el presupuesto dejó afuera. */
        val fotosQueNoCupieron: Int = 0
    )

    /** Sobre completo tal como se escribe y se lee en código. */
    data class Paquete(
        val version: Int = VERSION,
        val id: String,
        val origen: Origen = Origen(),
        val proyecto: Proyecto = Proyecto(),
        val contenido: Contenido = Contenido()
    ) {
        /** Qué módulos trae el paquete y cuántos ítems llevan, una línea por módulo. */
        fun resumen(): List<String> = buildList {
            // Only non-empty modules get a line, so a package whose only content is
            // fotosQueNoCupieron has an empty summary.
            if (contenido.premuestreos.isNotEmpty())
                add(linea("Premuestreo", contenido.premuestreos.size, "inventario",
                    contenido.premuestreos.sumOf { it.parcelas.size }, "parcela"))
            if (contenido.censos.isNotEmpty())
                add(linea("Inventario por censo", contenido.censos.size, "levantamiento",
                    contenido.censos.sumOf { it.arboles.size }, "árbol"))
            if (contenido.cuadradas.isNotEmpty())
                add(linea("Parcelas cuadradas", contenido.cuadradas.size, "inventario",
                    contenido.cuadradas.sumOf { it.plots.size }, "parcela"))
            if (contenido.circulares.isNotEmpty())
                add(linea("Parcelas circulares", contenido.circulares.size, "inventario",
                    contenido.circulares.sumOf { it.plots.size }, "parcela"))
            contenido.ahusamiento
                ?.takeIf { it.arboles.isNotEmpty() }
                ?.let { add(linea("Ahusamiento", it.arboles.size, "árbol",
                    it.arboles.sumOf { a -> a.secciones.size }, "sección")) }
            if (contenido.capas.isNotEmpty())
                add(linea("Capas del mapa", contenido.capas.size, "capa",
                    contenido.capas.sumOf { it.elementos.size }, "elemento"))
            if (contenido.fotos.isNotEmpty())
                add("Fotografías: ${contenido.fotos.size}")
        }

        /** Falso si el paquete no trae ningún módulo. */
        val hayAlgoQueMandar: Boolean get() = resumen().isNotEmpty()
    }

    /**
     * For example, linea("Premuestreo", 2, "inventario", 1, "parcela") gives "Premuestreo: 2
     * inventarios con 1 parcela".
     */
    private fun linea(modulo: String, cuantos: Int, unidad: String, hijos: Int, unidadHija: String): String =
        "$modulo: $cuantos ${plural(unidad, cuantos)} con $hijos ${plural(unidadHija, hijos)}"

    /**
     * Any count other than 1, including 0, takes the plural. The "ón" check must come before the
     * "n" check so that "sección" becomes "secciones" and not "secciónes"; "árbol" becomes
     * "árboles".
     */
    private fun plural(palabra: String, cuantos: Int): String = when {
        cuantos == 1 -> palabra
        palabra.endsWith("ón") -> palabra.dropLast(2) + "ones"
        palabra.endsWith("l") || palabra.endsWith("n") || palabra.endsWith("r") -> palabra + "es"
        else -> palabra + "s"
    }

    fun escribir(paquete: Paquete): String = raiz(paquete).toString()

    /** La misma raíz que [escribir] produce, antes de volverse texto. */
    fun raiz(paquete: Paquete): JSONObject {
        val raiz = JSONObject()
        // The version written is recomputed from the content and never taken from paquete.version,
        // so a file without capas or fotos stays at version 1 and older readers can still open it.
        raiz.put("version", versionQueHaceFalta(paquete.contenido))
        raiz.put("tipo", TIPO)
        raiz.put("id", paquete.id)
        raiz.put("origen", JSONObject().apply {
            put("aparato", paquete.origen.aparato)
            put("version", paquete.origen.version)
            put("enviadoMs", paquete.origen.enviadoMs)
        })
        raiz.put("proyecto", JSONObject().apply {
            put("id", paquete.proyecto.id)
            put("nombre", paquete.proyecto.nombre)
        })
        raiz.put("contenido", JSONObject().apply {
            put("premuestreos", JSONArray().apply { paquete.contenido.premuestreos.forEach { put(dePremuestreo(it)) } })
            put("censos", JSONArray().apply { paquete.contenido.censos.forEach { put(deCenso(it)) } })
            put("cuadradas", JSONArray().apply { paquete.contenido.cuadradas.forEach { put(it.toJson()) } })
            put("circulares", JSONArray().apply { paquete.contenido.circulares.forEach { put(it.toJson()) } })
            // Written whenever it is non-null, even with no trees, although resumen lists
            // ahusamiento only when it has trees.
            paquete.contenido.ahusamiento?.let {
                put("ahusamiento", AhusamientoJson.raiz(it))
            }
            // Capas and fotos are written only when present, unlike the module arrays above. This
            // keeps a version 1 file free of these keys.
            if (paquete.contenido.capas.isNotEmpty()) {
                put("capas", JSONArray().apply { paquete.contenido.capas.forEach { put(deCapa(it)) } })
            }
            if (paquete.contenido.fotos.isNotEmpty()) {
                put("fotos", JSONArray().apply { paquete.contenido.fotos.forEach { put(deFoto(it)) } })
            }
            // Zero is left out. The reader defaults to 0 and clamps negative values to 0.
            if (paquete.contenido.fotosQueNoCupieron > 0) {
                put("fotosQueNoCupieron", paquete.contenido.fotosQueNoCupieron)
            }
        })
        return raiz
    }

    internal fun deCapa(c: Capa): JSONObject = JSONObject().apply {
        put("id", c.id)
        put("nombre", c.nombre)
        put("elementos", JSONArray().apply { c.elementos.forEach { put(deElemento(it)) } })
        // Blank strings are left out. optString reads them back as "", so the round trip is
        // unchanged.
        if (c.etiqueta.isNotBlank()) put("etiqueta", c.etiqueta)
        if (c.estiloDeEtiqueta.isNotBlank()) put("estiloDeEtiqueta", c.estiloDeEtiqueta)
        if (c.esquema.isNotBlank()) put("esquema", c.esquema)
    }

    private fun deElemento(f: GeoFeature): JSONObject = JSONObject().apply {
        put("id", f.id)
        put("tipo", f.tipo)
        put("nombre", f.nombre)
        put("descripcion", f.descripcion)
        put("geometria", f.geometryJson)
        put("atributos", f.attributesJson)
        put("color", f.colorHex)
        put("creadoMs", f.createdAt)
        // La capa que la entidad trae estampada, tal cual está.
        put("capaId", f.layerId)
        put("capaNombre", f.layerName)
    }

    private fun deFoto(f: Foto): JSONObject = JSONObject().apply {
        put("id", f.id)
        put("elementoId", f.elementoId)
        put("nombre", f.nombre)
        put("jpeg", f.jpegBase64)
        // A zero size is left out and is read back as 0.
        if (f.anchoPx > 0) put("anchoPx", f.anchoPx)
        if (f.altoPx > 0) put("altoPx", f.altoPx)
    }

    internal fun dePremuestreo(p: Premuestreo): JSONObject = JSONObject().apply {
        put("nombre", p.nombre)
        put("parcelas", JSONArray().apply { p.parcelas.forEach { put(it.toJson()) } })
        put("rodales", JSONArray().apply { p.rodales.forEach { put(it.toJson()) } })
        // Null optionals are left out rather than written as null, and numeroONulo reads a missing
        // key back as null.
        p.errorObjetivoPct?.let { put("errorObjetivoPct", it) }
        p.confianza?.let { put("confianza", it) }
        put("tAutomatico", p.tAutomatico)
        p.tManual?.let { put("tManual", it) }
        put("porIntensidad", p.porIntensidad)
        p.haPorParcela?.let { put("haPorParcela", it) }
        p.areaParcelaDisenoM2?.let { put("areaParcelaDisenoM2", it) }
        // Always written, even when empty. The reader keeps only finite, positive areas, so zero
        // or negative values do not survive a round trip.
        put("areasEstratoHa", JSONObject().apply {
            p.areasEstratoHa.forEach { (clave, ha) -> put(clave, ha) }
        })
    }

    internal fun deCenso(c: Censo): JSONObject = JSONObject().apply {
        put("nombre", c.nombre)
        put("sitio", c.sitio)
        put("fecha", c.fecha)
        put("tecnico", c.tecnico)
        put("unidadCorte", c.unidadCorte)
        put("rodal", c.rodal)
        c.r1Cm?.let { put("r1Cm", it) }
        c.r4Cm?.let { put("r4Cm", it) }
        c.defectoGeneralPct?.let { put("defectoGeneralPct", it) }
        c.areaHa?.let { put("areaHa", it) }
        put("arboles", JSONArray().apply { c.arboles.forEach { put(deArbol(it)) } })
    }

    private fun deArbol(a: InventoryTree): JSONObject = JSONObject().apply {
        put("numero", a.numero)
        put("especie", a.especie)
        a.dap?.let { put("dap", it) }
        a.alt?.let { put("alt", it) }
        a.clase?.let { put("clase", it) }
        a.defectoPorcentaje?.let { put("defectoPorcentaje", it) }
        put("defecto", a.defecto)
        put("observacion", a.observacion)
        a.lat?.let { put("lat", it) }
        a.lon?.let { put("lon", it) }
        // Stored under "precisionGnss" and read back from that key in aArbol.
        a.rawAccuracy?.let { put("precisionGnss", it) }
    }

    /**
     * Huella SHA-256, en hexadecimal, del contenido del paquete: todo menos id, origen
     * y proyecto.
     */
    fun huellaDelContenido(paquete: Paquete): String {
        // The hash covers only the serialized text of "contenido", so two packages with the same
        // measurements but different id, origen or proyecto give the same fingerprint. Any change
        // in key order, number formatting or optional keys written here also changes the hash.
        val contenido = raiz(paquete).optJSONObject("contenido")?.toString() ?: ""
        val sha = MessageDigest.getInstance("SHA-256").digest(contenido.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, including negative bytes,
        // giving a 64-character string.
        return sha.joinToString("") { "%02x".format(it) }
    }

    /**
     * Lee un sobre. Un archivo de una versión más alta que [VERSION] se rechaza completo
     * con un mensaje legible.
     */
    fun leer(texto: String): Paquete {
        val raiz = JSONObject(texto)
        // A missing version reads as 0 and is accepted. Only versions above VERSION are refused,
        // and this happens before any content is parsed.
        val version = raiz.optInt("version", 0)
        if (version > VERSION)
            throw VersionDesconocida(version)
        // A missing "contenido" reads as an empty package rather than failing.
        val contenido = raiz.optJSONObject("contenido") ?: JSONObject()
        return Paquete(
            version = version,
            id = raiz.optString("id"),
            origen = raiz.optJSONObject("origen")?.let {
                // Missing origen fields read as "" and 0.
                Origen(it.optString("aparato"), it.optString("version"), it.optLong("enviadoMs"))
            } ?: Origen(),
            proyecto = raiz.optJSONObject("proyecto")?.let {
                Proyecto(it.optString("id"), it.optString("nombre"))
            } ?: Proyecto(),
            contenido = Contenido(
                premuestreos = contenido.optJSONArray("premuestreos")?.aObjetos()
                    ?.map { aPremuestreo(it) } ?: emptyList(),
                censos = contenido.optJSONArray("censos")?.aObjetos()
                    ?.map { aCenso(it) } ?: emptyList(),
                cuadradas = contenido.optJSONArray("cuadradas")?.aObjetos()
                    ?.mapNotNull { runCatching { SquarePlotInventory.fromJson(it) }.getOrNull() } ?: emptyList(),
                circulares = contenido.optJSONArray("circulares")?.aObjetos()
                    ?.mapNotNull { runCatching { CircularMultiPlotInventory.fromJson(it) }.getOrNull() } ?: emptyList(),
                ahusamiento = contenido.optJSONObject("ahusamiento")
                    ?.let { AhusamientoJson.desdeTexto(it.toString()) },
                capas = contenido.optJSONArray("capas")?.aObjetos()
                    ?.map { aCapa(it, proyectoId(raiz)) } ?: emptyList(),
                fotos = contenido.optJSONArray("fotos")?.aObjetos()
                    ?.mapNotNull { aFoto(it) } ?: emptyList(),
                // Sin el dato va en cero, y nunca queda negativo.
                fotosQueNoCupieron = contenido.optInt("fotosQueNoCupieron", 0).coerceAtLeast(0)
            )
        )
    }

    /** Lleva a la vista el número de versión que vino en el envío. */
    class VersionDesconocida(val encontrada: Int) : IllegalArgumentException(
        "El envío viene en la versión $encontrada y este programa entiende hasta la $VERSION. " +
        "Actualiza BelleNo Desktop para poder recibirlo."
    )

    /**
     * An envelope without proyecto gives an empty project id to every element it reads.
     */
    private fun proyectoId(raiz: JSONObject) = raiz.optJSONObject("proyecto")?.optString("id").orEmpty()

    /**
     * Reconstruye una capa con sus elementos completos. Los elementos sin geometría se
     * descartan en lugar de llegar como un punto en el origen.
     */
    private fun aCapa(j: JSONObject, proyectoId: String): Capa {
        val elementos = j.optJSONArray("elementos")?.aObjetos()
            ?.mapNotNull { aElemento(it, proyectoId) } ?: emptyList()
        return Capa(
            id = j.optString("id"),
            nombre = j.optString("nombre"),
            elementos = elementos,
            etiqueta = j.optString("etiqueta"),
            estiloDeEtiqueta = j.optString("estiloDeEtiqueta"),
            // El esquema se toma tal como viajó.
            esquema = j.optString("esquema")
        )
    }

    private fun aElemento(j: JSONObject, proyectoId: String): GeoFeature? {
        val geometria = j.optString("geometria")
        // A blank geometry drops the element instead of creating an empty shape.
        if (geometria.isBlank()) return null
        return GeoFeature(
            id = j.optString("id").ifBlank { UUID.randomUUID().toString() },
            projectId = proyectoId,
            tipo = j.optString("tipo"),
            nombre = j.optString("nombre"),
            descripcion = j.optString("descripcion"),
            geometryJson = geometria,
            attributesJson = j.optString("atributos").ifBlank { "{}" },
            colorHex = j.optString("color").ifBlank { "#1A3D20" },
            createdAt = j.optLong("creadoMs", 0L),
            // El nombre de la capa se restaura tal como lo trae el envío.
            layerId = j.optString("capaId"),
            layerName = j.optString("capaNombre")
        )
    }

    private fun aFoto(j: JSONObject): Foto? {
        val jpeg = j.optString("jpeg")
        if (jpeg.isBlank()) return null
        return Foto(
            id = j.optString("id"),
            elementoId = j.optString("elementoId"),
            nombre = j.optString("nombre"),
            jpegBase64 = jpeg,
            anchoPx = j.optInt("anchoPx", 0),
            altoPx = j.optInt("altoPx", 0)
        )
    }

    /**
     * Array entries that are not objects are skipped without error.
     */
    private fun JSONArray.aObjetos(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

    private fun aPremuestreo(j: JSONObject): Premuestreo {
        val areas = mutableMapOf<String, Double>()
        j.optJSONObject("areasEstratoHa")?.let { obj ->
            for (clave in obj.keys()) {
                // A non-numeric value reads as NaN and is skipped by the finite check.
                val ha = obj.optDouble(clave)
                if (ha.isFinite() && ha > 0.0) areas[clave] = ha
            }
        }
        return Premuestreo(
            nombre = j.optString("nombre"),
            parcelas = j.optJSONArray("parcelas")?.aObjetos()
                ?.mapNotNull { runCatching { ParcelaPre.fromJson(it) }.getOrNull() } ?: emptyList(),
            rodales = j.optJSONArray("rodales")?.aObjetos()
                ?.mapNotNull { runCatching { DatosRodal.fromJson(it) }.getOrNull() } ?: emptyList(),
            errorObjetivoPct = j.numeroONulo("errorObjetivoPct"),
            confianza = j.numeroONulo("confianza"),
            tAutomatico = j.optBoolean("tAutomatico", true),
            tManual = j.numeroONulo("tManual"),
            porIntensidad = j.optBoolean("porIntensidad", false),
            haPorParcela = j.numeroONulo("haPorParcela"),
            areaParcelaDisenoM2 = j.numeroONulo("areaParcelaDisenoM2"),
            areasEstratoHa = areas
        )
    }

    private fun aCenso(j: JSONObject): Censo = Censo(
        nombre = j.optString("nombre"),
        sitio = j.optString("sitio"),
        fecha = j.optString("fecha"),
        tecnico = j.optString("tecnico"),
        unidadCorte = j.optString("unidadCorte"),
        rodal = j.optString("rodal"),
        r1Cm = j.numeroONulo("r1Cm"),
        r4Cm = j.numeroONulo("r4Cm"),
        // Un defecto general negativo no se acepta.
        defectoGeneralPct = if (j.has("defectoGeneralPct"))
            j.optDouble("defectoGeneralPct").takeIf { it.isFinite() && it >= 0.0 } else null,
        areaHa = j.numeroONulo("areaHa"),
        arboles = j.optJSONArray("arboles")?.aObjetos()?.map { aArbol(it) } ?: emptyList()
    )

    private fun aArbol(j: JSONObject): InventoryTree = InventoryTree(
        projectId = "",
        headerId = "",
        numero = j.optInt("numero"),
        especie = j.optString("especie"),
        dap = j.numeroONulo("dap"),
        alt = j.numeroONulo("alt"),
        clase = if (j.has("clase")) j.optInt("clase") else null,
        defectoPorcentaje = j.numeroONulo("defectoPorcentaje"),
        defecto = j.optString("defecto").ifBlank { "Ninguno" },
        observacion = j.optString("observacion"),
        lat = j.numeroONulo("lat"),
        lon = j.numeroONulo("lon"),
        rawAccuracy = j.numeroONulo("precisionGnss")
    )

    /**
     * A missing key, a JSON null or a non-numeric value all give null instead of NaN.
     */
    private fun JSONObject.numeroONulo(clave: String): Double? =
        takeIf { has(clave) }?.optDouble(clave)?.takeIf { it.isFinite() }
}
