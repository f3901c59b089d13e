package com.belleno.escritorio.cartostudio.geo

import com.talbetec.data.GTM_CRS
import com.talbetec.data.GTM_WKT_ESRI
import com.talbetec.data.GeoPoint
import com.talbetec.data.ProyeccionExacta
import com.talbetec.data.SistemasNacionales
import com.talbetec.data.automaticUtmCrs
import com.talbetec.data.esGtm
import com.talbetec.data.utmZoneOfCrs
import kotlin.math.atan2
import kotlin.math.cos
import org.locationtech.jts.geom.CoordinateSequence
import org.locationtech.jts.geom.CoordinateSequenceFilter
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry

/**
 * Sistema de coordenadas de un mapa de CartoStudio: WGS84 en grados, una zona UTM
 * (WGS84), la GTM o uno de los sistemas nacionales de la biblioteca. Las capas se
 * guardan en WGS84; el mapa las proyecta a su sistema con [proyectar] y vuelve a
 * grados con [desproyectar]. Los puntos van siempre como (lon, lat) / (x, y).
 */
class SistemaDeMapa private constructor(
    /** "EPSG:4326", "EPSG:32616", "ESRI:103598"... */
    val codigo: String,
    /** Texto para mostrar en listas y en la barra de estado. */
    val descripcion: String,
    /** Nombre del datum geodésico. */
    val datum: String,
    val tipo: Tipo,
    /** Zona UTM (1..60), o null si no es UTM. */
    val zonaUtm: Int? = null,
    /** Hemisferio de la zona UTM; null si no es UTM. */
    val hemisferioNorte: Boolean? = null,
    private val nacional: SistemasNacionales.Sistema? = null,
) {

    enum class Tipo { GEOGRAFICO, UTM, TRANSVERSA_MERCATOR, NACIONAL }

    /** "EPSG" o "ESRI": la autoridad del [codigo]. */
    val autoridad: String get() = codigo.substringBefore(':')

    /** El número del [codigo] (4326, 32616, 103598...), o null si no es numérico. */
    val numero: Int? get() = codigo.substringAfter(':').toIntOrNull()

    val esGeografico: Boolean get() = tipo == Tipo.GEOGRAFICO

    /** WKT de ESRI del sistema (lo que lleva un .prj). */
    val wktEsri: String get() = when (tipo) {
        Tipo.GEOGRAFICO -> GEO_WGS84
        Tipo.TRANSVERSA_MERCATOR -> GTM_WKT_ESRI
        Tipo.UTM -> {
            val zona = zonaUtm!!
            val norte = hemisferioNorte != false
            "PROJCS[\"WGS_1984_UTM_Zone_${zona}${if (norte) "N" else "S"}\",$GEO_WGS84," +
                "PROJECTION[\"Transverse_Mercator\"]," +
                "PARAMETER[\"False_Easting\",500000.0],PARAMETER[\"False_Northing\",${if (norte) "0.0" else "10000000.0"}]," +
                "PARAMETER[\"Central_Meridian\",${zona * 6 - 183}.0],PARAMETER[\"Scale_Factor\",0.9996]," +
                "PARAMETER[\"Latitude_Of_Origin\",0.0],UNIT[\"Meter\",1.0]]"
        }
        Tipo.NACIONAL -> nacional!!.wktEsri
    }

    /**
     * Metros que mide una unidad del sistema a la altura [y]: 1 en los proyectados; en
     * grados, lo que mide un grado de longitud a esa latitud.
     */
    fun metrosPorUnidad(y: Double): Double =
        if (esGeografico) METROS_POR_GRADO * cos(Math.toRadians(y.coerceIn(-89.0, 89.0))) else 1.0

    /** (lon, lat) en grados WGS84 → (x, y) en este sistema. */
    fun proyectar(lon: Double, lat: Double): DoubleArray = when (tipo) {
        Tipo.GEOGRAFICO -> doubleArrayOf(lon, lat)
        Tipo.UTM -> ProyeccionExacta.adelante(ProyeccionExacta.utm(zonaUtm!!, hemisferioNorte != false), GeoPoint(lat, lon))
        Tipo.TRANSVERSA_MERCATOR -> ProyeccionExacta.adelante(ProyeccionExacta.gtm, GeoPoint(lat, lon))
        Tipo.NACIONAL -> nacional!!.proyectar(GeoPoint(lat, lon)).let { doubleArrayOf(it.x, it.y) }
    }

    /** (x, y) en este sistema → (lon, lat) en grados WGS84. */
    fun desproyectar(x: Double, y: Double): DoubleArray {
        val p = when (tipo) {
            Tipo.GEOGRAFICO -> return doubleArrayOf(x, y)
            Tipo.UTM -> ProyeccionExacta.atras(ProyeccionExacta.utm(zonaUtm!!, hemisferioNorte != false), x, y)
            Tipo.TRANSVERSA_MERCATOR -> ProyeccionExacta.atras(ProyeccionExacta.gtm, x, y)
            Tipo.NACIONAL -> nacional!!.aWgs84(x, y)
        }
        return doubleArrayOf(p.lon, p.lat)
    }

    /**
     * Convergencia de meridianos en (lon, lat), en grados: cuánto se aparta el norte de la
     * cuadrícula del norte verdadero (positiva si el de la cuadrícula queda al este). Se mide
     * proyectando un paso corto hacia el norte; en geográficas es 0.
     */
    fun convergencia(lon: Double, lat: Double): Double {
        if (esGeografico) return 0.0
        val a = proyectar(lon, lat)
        val b = proyectar(lon, lat + 1e-4)
        return -Math.toDegrees(atan2(b[0] - a[0], b[1] - a[1]))
    }

    /** Copia de [geometria] (en WGS84) proyectada a este sistema. */
    fun proyectar(geometria: Geometry): Geometry {
        if (esGeografico) return geometria.copy()
        return geometria.copy().also {
            it.apply(object : CoordinateSequenceFilter {
                override fun filter(seq: CoordinateSequence, i: Int) {
                    val p = proyectar(seq.getX(i), seq.getY(i))
                    seq.setOrdinate(i, 0, p[0]); seq.setOrdinate(i, 1, p[1])
                }
                override fun isDone() = false
                override fun isGeometryChanged() = true
            })
        }
    }

    /** Dos sistemas son el mismo si tienen el mismo código (así los encuentran las listas). */
    override fun equals(other: Any?): Boolean = other is SistemaDeMapa && other.codigo == codigo
    override fun hashCode(): Int = codigo.hashCode()
    override fun toString(): String = descripcion

    companion object {
        /** Lo que mide un grado sobre el ecuador de WGS84. */
        private const val METROS_POR_GRADO = Math.PI * 6378137.0 / 180.0

        private const val GEO_WGS84 =
            "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]]," +
                "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]"

        val WGS84 = SistemaDeMapa("EPSG:4326", "WGS 84 (geográficas lat/lon)", "WGS 84", Tipo.GEOGRAFICO)

        private val GTM = SistemaDeMapa(GTM_CRS, "GTM Guatemala Transversal de Mercator (WGS 84)", "WGS 84",
            Tipo.TRANSVERSA_MERCATOR)

        private fun utm(zona: Int, norte: Boolean) = SistemaDeMapa(
            "EPSG:${(if (norte) 32600 else 32700) + zona}",
            "WGS 84 / UTM zona $zona${if (norte) "N" else "S"}", "WGS 84", Tipo.UTM, zona, norte,
        )

        private fun nacional(s: SistemasNacionales.Sistema) =
            SistemaDeMapa(s.codigo, "${s.nombre} (${s.codigo})", s.datum, Tipo.NACIONAL, nacional = s)

        private val lista: List<SistemaDeMapa> by lazy {
            buildList {
                add(WGS84); add(GTM)
                for (zona in 1..60) add(utm(zona, true))
                for (zona in 1..60) add(utm(zona, false))
                SistemasNacionales.todos.forEach { add(nacional(it)) }
            }
        }

        /** Todos los sistemas que se ofrecen al elegir el de un mapa. */
        fun todas(): List<SistemaDeMapa> = lista

        /** El sistema de [codigo]; WGS84 si está vacío o no se conoce (nunca falla). */
        fun de(codigo: String?): SistemaDeMapa {
            val c = codigo?.trim().orEmpty()
            if (c.isEmpty()) return WGS84
            if (esGtm(c)) return GTM
            utmZoneOfCrs(c)?.let { (zona, norte) -> return utm(zona, norte) }
            lista.firstOrNull { it.codigo.equals(c, ignoreCase = true) }?.let { return it }
            return SistemasNacionales.porCodigo(c)?.let { nacional(it) } ?: WGS84
        }

        /** La zona UTM (WGS84) del punto (lon, lat). */
        fun utmPara(lon: Double, lat: Double): SistemaDeMapa = de(automaticUtmCrs(GeoPoint(lat, lon)))

        /**
         * El sistema que mejor dibuja [extensionWgs84]: la zona UTM de su centro, o WGS84
         * si no hay extensión o abarca más de tres zonas UTM.
         */
        fun automaticoPara(extensionWgs84: Envelope): SistemaDeMapa =
            if (extensionWgs84.isNull || extensionWgs84.width > 18.0) WGS84
            else utmPara(extensionWgs84.centre().x, extensionWgs84.centre().y)
    }
}
