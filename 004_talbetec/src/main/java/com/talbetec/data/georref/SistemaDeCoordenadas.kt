package com.talbetec.data.georref

import com.talbetec.data.SistemasNacionales
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Sistema de referencia completo: [Datum] + proyección + unidades + meridiano de origen.
 *
 * Permite pasar coordenadas crudas ↔ geográficas (latitud/longitud) ↔ WGS84.
 *
 * [proyeccion] nulo ⇒ sistema geográfico; en ese caso X=longitud e Y=latitud en [unidadAngular].
 * Con proyección ⇒ X=Este e Y=Norte en [unidadLineal] → metros.
 */
class SistemaDeCoordenadas(
    val nombre: String,
    val datum: Datum,
    val proyeccion: Proyeccion?,
    val unidadLineal: Double = 1.0,   // metros por unidad crudo
    val unidadAngular: Double = 1.0,  // grados por unidad angular crudo
    val meridianoOrigen: Double = 0.0,// meridiano de origen (grados); la proyección se calcula
                                      // relativa a este meridiano.
    val epsg: Int? = null,
) {
    /** True si las unidades crudas son grados geográficos. */
    val geografico: Boolean get() = proyeccion == null

    /** Crudo (X,Y) → geográficas [lat, lon] en grados decimales, en este datum. */
    fun aGeograficas(x: Double, y: Double): DoubleArray {
        val p = proyeccion
        if (p == null) {
            // The angle is scaled before the origin meridian is added, so meridianoOrigen is in
            // degrees whatever the raw angular unit. With unidadAngular 0.9 (grad), x = 100 gives
            // 90° plus the origin.
            return doubleArrayOf(y * unidadAngular, x * unidadAngular + meridianoOrigen)
        }
        // The projection works in metres and radians, with longitude relative to meridianoOrigen.
        // The origin is therefore added only after converting back to degrees.
        val latlonRel = p.atras(x * unidadLineal, y * unidadLineal)  // rel. a lon0 = meridianoOrigen
        return doubleArrayOf(
            Math.toDegrees(latlonRel[0]),
            Math.toDegrees(latlonRel[1]) + meridianoOrigen,
        )
    }

    /** Geográficas [lat, lon] (grados, en este datum) → crudo (X,Y). Inversa de [aGeograficas]. */
    fun desdeGeograficas(lat: Double, lon: Double): DoubleArray {
        val p = proyeccion
        if (p == null) {
            // Inverse of the geographic branch of aGeograficas: subtract the origin in degrees,
            // then divide by the unit. Longitude is not wrapped to ±180°.
            return doubleArrayOf((lon - meridianoOrigen) / unidadAngular, lat / unidadAngular)
        }
        // Longitude is made relative to meridianoOrigen before projecting, mirroring aGeograficas.
        val xy = p.adelante(Math.toRadians(lat), Math.toRadians(lon - meridianoOrigen))
        return doubleArrayOf(xy[0] / unidadLineal, xy[1] / unidadLineal)
    }

    /**
     * Crudo (X,Y) → coordenada en WGS84 [lat, lon] (grados). [transformarDatum] aplica la
     * transformación del datum a WGS84; con false se devuelven las geográficas sin transformar.
     */
    fun aWgs84(x: Double, y: Double, transformarDatum: Boolean = true): DoubleArray {
        val geo = aGeograficas(x, y)
        // With transformarDatum false the result stays in this datum, so it is WGS84 only when the
        // datum already is.
        return if (transformarDatum) datum.aWgs84(geo[0], geo[1]) else geo
    }

    /** WGS84 [lat,lon] → crudo (X,Y) en este sistema. */
    fun desdeWgs84(lat: Double, lon: Double): DoubleArray {
        // Reverse order of aWgs84: change datum first, then project.
        val ll = datum.desdeWgs84(lat, lon)
        return desdeGeograficas(ll[0], ll[1])
    }

    /** Metros por unidad crudo en (x,y): permite medir distancias en el sistema geográfico. */
    fun metrosPorUnidad(x: Double, y: Double): DoubleArray {
        // Projected units convert by one constant factor, the same on both axes and anywhere in
        // the plane.
        if (proyeccion != null) return doubleArrayOf(unidadLineal, unidadLineal)
        // geográfico: metros por grado en (lat,lon) según el elipsoide
        val phi = Math.toRadians(y * unidadAngular)
        val e = datum.elipsoide
        // W = √(1 − e²·sin²φ). The meridional radius is a(1 − e²)/W³ and the prime-vertical radius
        // is a/W, each multiplied by the radians in one raw unit.
        val w = sqrt(1 - e.e2 * sin(phi) * sin(phi))
        val grad = Math.toRadians(unidadAngular)
        // For WGS84 at the equator in degrees, mN ≈ 110 574 m and mE ≈ 111 319 m. mE falls to zero
        // at the poles through cos φ.
        val mN = e.a * (1 - e.e2) / (w * w * w) * grad
        val mE = e.a / w * cos(phi) * grad
        // Order is [east, north], matching (x, y), not [lat, lon].
        return doubleArrayOf(mE, mN)
    }

    companion object {

        private const val PIE_INTERNACIONAL = 0.3048
        private const val PIE_EEUU = 0.3048006096012192

        /** WGS84 geográfico (grados). */
        fun wgs84Geografico() = SistemaDeCoordenadas("WGS 84", Datum.WGS84, null, epsg = 4326)

        /** Web Mercator (EPSG:3857 / 900913) en metros. */
        fun webMercator(epsg: Int = 3857) = SistemaDeCoordenadas(
            nombre = "WGS 84 / Pseudo-Mercator", datum = Datum.WGS84,
            proyeccion = ProyeccionMercator(Elipsoide.ESFERA_WEB, lon0 = 0.0, k0 = 1.0, falsoEste = 0.0, falsoNorte = 0.0),
            epsg = epsg,
        )

        /** UTM global por zona (1–60) y hemisferio, en el [datum] dado. */
        fun utm(zona: Int, norte: Boolean, datum: Datum = Datum.WGS84, epsg: Int? = null): SistemaDeCoordenadas {
            // Central meridian of the zone: zone 1 → −177°, zone 30 → −3°, zone 60 → 177°. The
            // zone is not range-checked.
            val lon0 = Math.toRadians(zona * 6.0 - 183.0)
            // meridianoOrigen stays 0 because the projection carries the central meridian as lon0.
            // The southern false northing of 10 000 000 m keeps northings positive south of the
            // equator.
            return SistemaDeCoordenadas(
                nombre = "${datum.nombre} / UTM $zona${if (norte) "N" else "S"}",
                datum = datum,
                proyeccion = MercatorTransversa(
                    datum.elipsoide, lon0, lat0 = 0.0, k0 = 0.9996,
                    falsoEste = 500_000.0, falsoNorte = if (norte) 0.0 else 10_000_000.0),
                epsg = epsg,
            )
        }

        // ── Datums frecuentes (cada acceso crea una instancia nueva) ──
        private val NAD27 get() = Datum("NAD27", Elipsoide.CLARKE_1866, esNad27 = true)
        private val NAD83 get() = Datum("NAD83", Elipsoide.GRS80)
        private val SIRGAS get() = Datum("SIRGAS 2000", Elipsoide.GRS80)

        /** Datum geodésico de un código EPSG de datum (6xxx) conocido, o null si no se reconoce. */
        fun datumEpsg(codigo: Int): Datum? = when (codigo) {
            // Three datum codes share one SIRGAS definition, so the code cannot be recovered from
            // the result.
            6170, 6674, 6686 -> SIRGAS
            6258 -> Datum("ETRS89", Elipsoide.GRS80)
            6267 -> NAD27
            6269 -> NAD83
            6283 -> Datum("GDA94", Elipsoide.GRS80)
            6326 -> Datum.WGS84
            else -> null
        }

        /** Sistema GEOGRÁFICO (grados) para un EPSG geográfico con datum conocido, o null. */
        fun geograficoEpsg(codigo: Int): SistemaDeCoordenadas? {
            val d = when (codigo) {
                4019 -> Datum("GRS 1980", Elipsoide.GRS80)
                4030 -> Datum("WGS 84 (elipsoide)", Elipsoide.WGS84)
                4170, 4674, 4686 -> SIRGAS
                4258 -> Datum("ETRS89", Elipsoide.GRS80)
                4267 -> NAD27
                4269 -> NAD83
                4283 -> Datum("GDA94", Elipsoide.GRS80)
                4326 -> Datum.WGS84
                else -> return null
            }
            // The default unidadAngular of 1 and origin meridian of 0 make every system here a
            // plain degree system.
            return SistemaDeCoordenadas(d.nombre, d, null, epsg = codigo)
        }

        /**
         * Sistema para un código EPSG: geográficos conocidos, Web Mercator, World Mercator,
         * UTM (WGS84, NAD27, NAD83, SIRGAS), GTM y, en su defecto, los sistemas nacionales registrados.
         */
        fun desdeEpsg(codigo: Int): SistemaDeCoordenadas? = geograficoEpsg(codigo) ?: when {
            // All alias codes build the same projection but keep the requested code in epsg.
            codigo == 3857 || codigo == 900913 || codigo == 102113 || codigo == 102100 || codigo == 3785 -> webMercator(codigo)
            codigo == 3395 -> SistemaDeCoordenadas("WGS 84 / World Mercator", Datum.WGS84,
                ProyeccionMercator(Elipsoide.WGS84, lon0 = 0.0, k0 = 1.0, falsoEste = 0.0, falsoNorte = 0.0), epsg = codigo)
            // The zone is the code offset: 32618 → zone 18 north, 32718 → zone 18 south.
            codigo in 32601..32660 -> utm(codigo - 32600, norte = true, datum = Datum.WGS84, epsg = codigo)
            codigo in 32701..32760 -> utm(codigo - 32700, norte = false, datum = Datum.WGS84, epsg = codigo)
            codigo in 26701..26722 -> utm(codigo - 26700, norte = true, datum = NAD27, epsg = codigo)  // NAD27 UTM N
            codigo in 26901..26923 -> utm(codigo - 26900, norte = true, datum = NAD83, epsg = codigo)  // NAD83 UTM N
            // The offset maps 31965 → zone 11N up to 31976 → zone 22N.
            codigo in 31965..31976 -> utm(codigo - 31965 + 11, norte = true, datum = SIRGAS, epsg = codigo)  // SIRGAS UTM N
            // The offset maps 31977 → zone 17S up to 31985 → zone 25S.
            codigo in 31977..31985 -> utm(codigo - 31977 + 17, norte = false, datum = SIRGAS, epsg = codigo) // SIRGAS UTM S
            // Transverse Mercator con meridiano central -90.5°, k₀=0.9998, falso este 500 km
            codigo == 103598 -> SistemaDeCoordenadas("GTM",
                Datum.WGS84,
                MercatorTransversa(Elipsoide.WGS84, lon0 = Math.toRadians(-90.5),
                    lat0 = Math.toRadians(0.0), k0 = 0.9998,
                    falsoEste = 500_000.0, falsoNorte = 0.0),
                epsg = 103598)
            else -> SistemasNacionales.porEpsg(codigo)?.sistema
        }

        /** Factor a metros de un código de unidad lineal EPSG (9001 m, 9002 ft, 9003 usFt, 9036 km), o null. */
        fun unidadLinealEpsg(codigo: Int): Double? = when (codigo) {
            9001 -> 1.0                 // metro
            9002 -> PIE_INTERNACIONAL   // pie internacional
            9003 -> PIE_EEUU            // US survey foot
            9036 -> 1000.0              // kilometro
            else -> null
        }

        /** Factor a grados de un código de unidad angular EPSG (9101 radián, 9102/9122 grados, 9105 grad), o null. */
        fun unidadAngularEpsg(codigo: Int): Double? = when (codigo) {
            9101 -> Math.toDegrees(1.0) // radián
            9102, 9122 -> 1.0           // grado
            9103 -> 1.0 / 60.0          // minuto de arco
            9104 -> 1.0 / 3600.0        // segundo de arco
            9105 -> 0.9                 // grad (grado centesimal: 1 grad = 0.9 grados)
            else -> null
        }

        /** Elipsoide de un código EPSG de elipsoide conocido, o null. */
        fun elipsoideEpsg(codigo: Int): Elipsoide? = when (codigo) {
            7030 -> Elipsoide.WGS84
            7019 -> Elipsoide.GRS80
            7008 -> Elipsoide.CLARKE_1866
            7022 -> Elipsoide.INTERNACIONAL_1924
            7059 -> Elipsoide.ESFERA_WEB
            else -> null
        }

        /**
         * Unidad LINEAL a metros: [factor] si es positivo; si no, se deduce del NOMBRE de la unidad,
         * distinguiendo el US survey foot del pie internacional.
         */
        fun unidadLinealPorNombre(nombre: String, factor: Double?): Double {
            // Un factor positivo conocido gana siempre.
            if (factor != null && factor > 0) return factor
            // Sin factor, se infiere del nombre — se comprueba "us" ANTES que "foot",
            // porque "US survey foot" contiene ambos.
            val n = nombre.lowercase()
            // A null, zero or negative factor falls through to this name test. Any name without
            // "foot" or "feet", including an empty one, is taken as metres.
            return when {
                "us" in n && ("foot" in n || "feet" in n) -> PIE_EEUU           // US survey foot
                "foot" in n || "feet" in n                -> PIE_INTERNACIONAL  // pie internacional
                else                                      -> 1.0                // metro
            }
        }

    }
}
