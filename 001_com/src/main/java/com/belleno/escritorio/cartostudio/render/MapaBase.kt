package com.belleno.escritorio.cartostudio.render

import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.talbetec.data.registrarError
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan
import org.locationtech.jts.geom.Envelope

/**
 * Teselas de mapa base (Esri) para los marcos de un mapa.
 *
 * Una tesela que aún no baja no pega el mapa: se reintenta al próximo redibujo.
 *
 * Los dos servicios no se piden igual: ibasemaps recibe la llave en la ruta
 * (...?token=llave); static la recibe como Bearer.
 */
object MapaBase {

    data class Fuente(
        val clave: String,
        val nombre: String,
        val servicio: String,
        val ruta: String,
        val zoomMaximo: Int,
        val atribucion: String,
        // Capa con transparencia que el render pega encima de esta.
        val encima: String? = null,
    )

    private const val IBASEMAPS = "https://ibasemaps-api.arcgis.com/arcgis/rest/services/"
    private const val ESTATICAS =
        "https://static-map-tiles-api.arcgis.com/arcgis/rest/services/static-basemap-tiles-service/v1/"

    private const val ATR_GENERAL =
        "Powered by Esri | Sources: Esri, TomTom, Garmin, FAO, NOAA, USGS, " +
            "© OpenStreetMap contributors, and the GIS User Community"
    private const val ATR_IMAGEN =
        "Powered by Esri | Source: Esri, Vantor, GeoEye, Earthstar Geographics, " +
            "CNES/Airbus DS, USDA, USGS, AeroGRID, IGN, and the GIS User Community"
    private const val ATR_RELIEVE =
        "Powered by Esri | Sources: Esri, Airbus DS, USGS, NGA, NASA, CGIAR, " +
            "N Robinson, NCEAS, NLS, OS, NMA, Geodatastyrelsen, Rijkswaterstaat, " +
            "GSA, Geoland, FEMA, Intermap, and the GIS User Community"

    val FUENTES: List<Fuente> = listOf(
        Fuente(
            clave = "imagenes",
            nombre = "Imágenes satelitales",
            servicio = "ibasemaps",
            ruta = "World_Imagery",
            zoomMaximo = 19,
            atribucion = ATR_IMAGEN,
        ),
        Fuente(
            clave = "imagenes_rotulos",
            nombre = "Imágenes satelitales con rótulos",
            servicio = "ibasemaps",
            ruta = "World_Imagery",
            zoomMaximo = 19,
            atribucion = "$ATR_IMAGEN | $ATR_GENERAL",
            encima = "rotulos",
        ),
        Fuente("topografico", "Topográfico (exteriores)", "static", "arcgis/outdoor", 19, ATR_GENERAL),
        Fuente("calles", "Calles", "static", "arcgis/streets", 19, ATR_GENERAL),
        Fuente("comunidad", "Comunidad", "static", "arcgis/community", 19, ATR_GENERAL),
        Fuente("navegacion", "Navegación", "static", "arcgis/navigation", 19, ATR_GENERAL),
        Fuente("gris_claro", "Gris claro", "static", "arcgis/light-gray", 16, ATR_GENERAL),
        Fuente("gris_oscuro", "Gris oscuro", "static", "arcgis/dark-gray", 16, ATR_GENERAL),
        Fuente("relieve", "Relieve sombreado", "ibasemaps", "Elevation/World_Hillshade", 16, ATR_RELIEVE),
        Fuente(
            "relieve_oscuro",
            "Relieve sombreado oscuro",
            "ibasemaps",
            "Elevation/World_Hillshade_Dark",
            16,
            ATR_RELIEVE,
        ),
    )

    private val ROTULOS = Fuente(
        clave = "rotulos",
        nombre = "Rótulos",
        servicio = "static",
        ruta = "arcgis/imagery/labels",
        zoomMaximo = 19,
        atribucion = ATR_GENERAL,
    )

    fun de(clave: String?): Fuente? = FUENTES.firstOrNull { it.clave == clave }

    // Prueba de render sin red (proceso -Dcartostudio.sinMapaBase=true).
    private val apagadoEnPruebas = System.getProperty("cartostudio.sinMapaBase") == "true"

    /**
     * False when the key is empty or when tests set the property.
     */
    val disponible: Boolean
        get() = clave.isNotEmpty() && !apagadoEnPruebas

    /** Causa del último fallo de descarga; null tras una descarga buena. */
    @Volatile
    var ultimoFallo: String? = null
        private set

    // Llave de la API de Esri.
    private val clave: String
        get() = "YOUR_ESRI_API_KEY".trim()

    // Teselas ya bajadas en esta sesión, las usadas hace más tiempo salen primero.
    private val memoria = Collections.synchronizedMap(
        object : LinkedHashMap<String, BufferedImage>(64, 0.75f, true) {
            // The third constructor argument true makes iteration follow access order, so even a
            // get moves an entry to the tail. That is why reads also need the synchronized
            // wrapper. After a put beyond 600 entries, the least recently used tile is dropped.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BufferedImage>?): Boolean =
                size > MAXIMO_EN_MEMORIA
        },
    )

    // Clave -> cuándo falló; se hace reintento a los 30 s.
    private val fallidas = ConcurrentHashMap<String, Long>()

    // Teselas en camino: que el redibujo no apile descargas de la misma.
    private val enCamino = ConcurrentHashMap.newKeySet<String>()

    // Seis hilos daemon de descarga; el render no los espera.
    private val descargas = Executors.newFixedThreadPool(6) { r ->
        Thread(r, "cartostudio-mapa-base").apply { isDaemon = true }
    }

    /** Avisos para cuando una tesela bajada en segundo plano llega a la memoria. */
    private val oyentes = CopyOnWriteArrayList<() -> Unit>()

    fun alLlegar(o: () -> Unit) {
        oyentes.add(o)
    }

    private const val MAXIMO_EN_MEMORIA = 600

    private const val R = 6378137.0

    fun lonATeselaX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * (1 shl z)

    fun latATeselaY(lat: Double, z: Int): Double {
        // ±85.0511 is the Web Mercator limit where y reaches 0 and 2^z. Toward the poles the log
        // term goes to infinity.
        val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
        return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * (1 shl z)
    }

    fun teselaXALon(x: Double, z: Int): Double = x / (1 shl z) * 360.0 - 180.0

    fun teselaYALat(y: Double, z: Int): Double {
        // Inverse of latATeselaY. y=0 gives n=π, about 85.0511°.
        val n = PI * (1 - 2 * y / (1 shl z))
        return Math.toDegrees(atan(Math.sinh(n)))
    }

    // Metros por píxel de una tesela de 256 px en el zoom z y la latitud lat.
    fun metrosPorPixel(z: Int, lat: Double): Double =
        R * 2 * PI * cos(Math.toRadians(lat)) / (256.0 * (1 shl z))

    /**
     * El zoom más grueso que alcanza la resolución que pide la escala, bajado
     * hasta no pasar de maximoTeselas.
     */
    fun nivelPara(
        escala: Double,
        pixelesPorMm: Double,
        lat: Double,
        f: Fuente,
        extension: Envelope,
        maximoTeselas: Int = 400,
    ): Int {
        // escala/1000 is ground metres per millimetre of paper, and dividing by px/mm gives metres
        // per pixel. For example, 10000 and 4 px/mm give 2.5 m/px. The 0.5 floor keeps a tiny or
        // zero density from blowing up the target.
        val metrosPorPixelBuscado = escala / 1000.0 / pixelesPorMm.coerceAtLeast(0.5)
        var z = 0
        // Tile resolution halves per level, starting near 156543 m/px at z=0 on the equator. The
        // first level at or under the target wins, never above zoomMaximo.
        while (z < f.zoomMaximo && metrosPorPixel(z, lat) > metrosPorPixelBuscado) z++
        // Un marco grande podría pedir miles de teselas.
        while (z > 0) {
            val nx = floor(lonATeselaX(extension.maxX, z)) -
                floor(lonATeselaX(extension.minX, z)) + 1
            // Tile y grows southward, so minY gives the larger row.
            val ny = floor(latATeselaY(extension.minY, z)) -
                floor(latATeselaY(extension.maxY, z)) + 1
            if (nx * ny <= maximoTeselas) break
            z--
        }
        return z
    }

    /**
     * Baja las teselas que faltan en memoria y espera hasta limiteMs a que lleguen.
     */
    private fun precargar(
        f: Fuente,
        z: Int,
        teselas: List<Pair<Int, Int>>,
        limiteMs: Long = 90_000,
    ) {
        // This key format must match the one built in tesela.
        val faltan = teselas.filter { (x, y) -> memoria["${f.clave}/$z/$x/$y"] == null }
        if (faltan.isEmpty() || !disponible) return
        val tareas = faltan.map { (x, y) -> descargas.submit { tesela(f, z, x, y, esperar = true) } }
        val hasta = System.currentTimeMillis() + limiteMs
        tareas.forEach {
            // All waits share one deadline, and each gets only what remains, at least 1 ms.
            // Timeouts and task errors are swallowed. A tile still in flight is downloaded again
            // synchronously by the draw loop.
            runCatching { it.get((hasta - System.currentTimeMillis()).coerceAtLeast(1), TimeUnit.MILLISECONDS) }
        }
    }

    private fun expo(v: Double): Double = Math.exp(v)

    /**
     * The service path takes the row before the column.
     */
    private fun url(f: Fuente, z: Int, x: Int, y: Int): String = if (f.servicio == "ibasemaps") {
        "$IBASEMAPS${f.ruta}/MapServer/tile/$z/$y/$x?token=" +
            URLEncoder.encode(clave, Charsets.UTF_8)
    } else {
        "$ESTATICAS${f.ruta}/static/tile/$z/$y/$x"
    }

    private fun bajar(f: Fuente, z: Int, x: Int, y: Int): BufferedImage? {
        val c = URI(url(f, z, x, y)).toURL().openConnection() as HttpURLConnection
        return try {
            c.connectTimeout = 8_000
            c.readTimeout = 12_000
            c.useCaches = false
            c.setRequestProperty("User-Agent", "BelleNo-Desktop CartoStudio")
            // Only static gets the Bearer header; ibasemaps carries the key as a query parameter.
            if (f.servicio == "static") c.setRequestProperty("Authorization", "Bearer $clave")
            val estado = c.responseCode
            // A non-200 status or a non-image body counts as failure. ImageIO.read can also return
            // null, which tesela records as a failure.
            if (estado != 200 || c.contentType?.startsWith("image/") != true) {
                ultimoFallo = "HTTP $estado"
                null
            } else {
                ultimoFallo = null
                c.inputStream.use { ImageIO.read(it) }
            }
        } catch (e: Exception) {
            ultimoFallo = e.javaClass.simpleName
            null
        } finally {
            c.disconnect()
        }
    }

    /**
     * Una tesela para pintar. Con esperar la baja en el acto; sin esperar la
     * pide en segundo plano y devuelve null hasta que llegue.
     */
    fun tesela(f: Fuente, z: Int, x: Int, y: Int, esperar: Boolean): BufferedImage? {
        val k = "${f.clave}/$z/$x/$y"
        memoria[k]?.let { return it }
        // A tile that failed within the last 30 s returns null without touching the network.
        // Entries are only overwritten, never removed.
        fallidas[k]?.let { t -> if (System.currentTimeMillis() - t < 30_000) return null }
        if (!disponible) return null
        if (esperar) {
            val img = bajar(f, z, x, y)
            if (img != null) memoria[k] = img else fallidas[k] = System.currentTimeMillis()
            return img
        }
        // add is false while the same key is in flight, so a redraw starts at most one background
        // download per tile. The finally removes the key even if something throws, so a later
        // redraw can ask again.
        if (enCamino.add(k)) {
            descargas.submit {
                try {
                    val img = bajar(f, z, x, y)
                    if (img != null) {
                        memoria[k] = img
                        // Listeners run on the download thread, and one that throws does not stop
                        // the rest.
                        oyentes.forEach { runCatching { it() } }
                    } else {
                        fallidas[k] = System.currentTimeMillis()
                    }
                } catch (e: Throwable) {
                    registrarError("CartoStudio: no llegó una tesela del mapa base", e)
                } finally {
                    enCamino.remove(k)
                }
            }
        }
        return null
    }

    /**
     * Pinta las teselas del mapa base del marco. Devuelve si se pegó algo y si
     * faltaron teselas.
     */
    fun dibujar(s: Superficie, marco: Elemento.MarcoDeMapa, vista: VistaDeMarco): Pair<Boolean, Boolean> {
        val f = de(marco.mapaBase) ?: return false to false
        val ext = vista.extensionWgs84()
        if (ext.isNull) return false to false
        val lat = ext.centre().y

        // Al imprimir se piden teselas de al menos 200 ppp.
        val ppm = if (s.esPantalla) s.pixelesPorMm else max(s.pixelesPorMm, 200.0 / 25.4)
        // En pantalla no se espera a la red; al imprimir, sí.
        val espera = !s.esPantalla

        var pego = false
        var incompleto = false

        fun enHoja(z: Int, px: Double, py: Double): Point2D.Double {
            val lon = teselaXALon(px, z)
            val la = teselaYALat(py, z)
            val m = vista.sistema.proyectar(lon, la)
            return vista.aPagina(m[0], m[1])
        }

        // Primero la base, después la capa con transparencia que vaya arriba
        // del todo.
        for (capa in listOfNotNull(f, f.encima?.let { if (it == "rotulos") ROTULOS else de(it) })) {
            val z = nivelPara(marco.escala, ppm, lat, capa, ext)
            val x0 = floor(lonATeselaX(ext.minX, z)).toInt()
            val x1 = floor(lonATeselaX(ext.maxX, z)).toInt()
            // Rows are clamped to the world's 0..2^z-1. Columns are left unclamped because they
            // are wrapped per tile.
            val y0 = floor(latATeselaY(ext.maxY, z)).toInt().coerceAtLeast(0)
            val y1 = floor(latATeselaY(ext.minY, z)).toInt().coerceAtMost((1 shl z) - 1)

            // Al imprimir, bajar antes todas las teselas del marco.
            if (espera) {
                precargar(
                    capa,
                    z,
                    (y0..y1).flatMap { ty ->
                        (x0..x1).map { tx -> ((tx % (1 shl z)) + (1 shl z)) % (1 shl z) to ty }
                    },
                )
            }

            for (ty in y0..y1) for (tx in x0..x1) {
                // Kotlin's % keeps the sign of the dividend, so the wrap adds 2^z and takes %
                // again to land in 0..2^z-1. At z=2, tx=-1 gives ((-1 % 4) + 4) % 4 = 3. The
                // request uses the wrapped column, but the placement below uses the raw tx, so a
                // frame crossing ±180° draws its tiles on the correct side.
                val xx = ((tx % (1 shl z)) + (1 shl z)) % (1 shl z)
                val img = tesela(capa, z, xx, ty, espera)
                if (img == null) {
                    incompleto = true
                    continue
                }
                // Esquina noroeste de la tesela y sus dos ejes, en la hoja.
                val p0 = enHoja(z, tx.toDouble(), ty.toDouble())
                val p1 = enHoja(z, tx.toDouble() + 1.0, ty.toDouble())
                val p2 = enHoja(z, tx.toDouble(), ty.toDouble() + 1.0)
                val w = img.width.toDouble()
                val h = img.height.toDouble()
                // Maps image pixels onto the page. Columns run along p0→p1 divided by the width,
                // and rows along p0→p2 divided by the height. A 256 px tile spanning 51.2 page
                // units across scales by 0.2, and any rotation from the projection carries
                // through.
                val t = AffineTransform(
                    (p1.x - p0.x) / w,
                    (p1.y - p0.y) / w,
                    (p2.x - p0.x) / h,
                    (p2.y - p0.y) / h,
                    p0.x,
                    p0.y,
                )
                s.imagen(
                    img,
                    t,
                    marco.opacidadMapaBase.coerceIn(0.0, 1.0),
                    capa.clave.startsWith("imagenes"),
                )
                pego = true
            }
        }
        // The first value is whether any tile was pasted; the second is whether at least one was
        // missing.
        return pego to incompleto
    }

    /** Texto de atribución de la fuente, abajo a la derecha del marco, con halo blanco. */
    fun atribucion(s: Superficie, marco: Elemento.MarcoDeMapa) {
        val f = de(marco.mapaBase) ?: return
        val fuente = FuenteMapa(Familia.SANS, 4.2)
        // The frame width minus 4, with a minimum of 20. Wrapping is further capped at 150.
        val ancho = (marco.ancho - 4.0).coerceAtLeast(20.0)
        val lineas = Metricas.envolver(f.atribucion, fuente, min(ancho, 150.0))
        // Places the first baseline so the whole block ends 1.2 above the frame's bottom edge.
        var y = marco.y + marco.alto - 1.2 - lineas.size * Metricas.altoDeLinea(fuente) +
            Metricas.ascenso(fuente)
        for (l in lineas) {
            // Each line is right-aligned 1.5 inside the frame's right edge.
            val x = marco.x + marco.ancho - 1.5 - Metricas.ancho(l, fuente)
            s.halo(l, x, y, fuente, Color.WHITE, 0.5)
            s.texto(l, x, y, fuente, Color(0x33, 0x33, 0x33))
            y += Metricas.altoDeLinea(fuente)
        }
    }
}
