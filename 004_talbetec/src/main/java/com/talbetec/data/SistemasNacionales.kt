package com.talbetec.data

import com.talbetec.data.georref.ConicaConformeLambert
import com.talbetec.data.georref.Datum
import com.talbetec.data.georref.Elipsoide
import com.talbetec.data.georref.MercatorTransversa
import com.talbetec.data.georref.Proyeccion
import com.talbetec.data.georref.SistemaDeCoordenadas

/**
 * Catálogo de SISTEMAS NACIONALES de coordenadas (proyecciones planas oficiales de cada país)
 * identificados por su código oficial **EPSG**.
 *
 * Cada sistema guarda sus parámetros como texto, tal como aparecen en el WKT de ESRI, y de
 * ellos se derivan tanto la proyección del motor `georref` (Transverse Mercator o Lambert)
 * como el `PROJCS` de ESRI.
 */
internal object SistemasNacionales {

    /** Parámetros de un elipsoide de referencia (semieje mayor + inverso del achatamiento), como los escribe ESRI. */
    class ElipsoideEsri(val nombre: String, val a: String, val invf: String) {
        /**
         * The numbers are parsed once, when the object first loads, and a malformed string throws
         * NumberFormatException there. The WKT still prints the original text, so "298.257222101"
         * keeps exactly those digits.
         */
        val elipsoide: Elipsoide = Elipsoide(nombre, a.toDouble(), invf.toDouble())
    }

    /** Los tres elipsoides que necesitamos. */
    private val GRS80 = ElipsoideEsri("GRS_1980", "6378137.0", "298.257222101")
    /**
     * The ellipsoids are declared above every Marco because the object's properties are set in
     * declaration order, and each Marco takes one of them.
     */
    private val WGS84 = ElipsoideEsri("WGS_1984", "6378137.0", "298.257223563")
    private val CLARKE_1866 = ElipsoideEsri("Clarke_1866", "6378206.4", "294.9786982")

    /** Marco de referencia: nombres ESRI de la geográfica y del datum, y su elipsoide. */
    class Marco(
        val nombre: String,
        /** Nombre EXACTO de la geográfica en el WKT de ESRI. */
        val gcsEsri: String,
        /** Nombre EXACTO del datum en el WKT de ESRI. */
        val datumEsri: String,
        val elipsoide: ElipsoideEsri,
        /** true solo para el marco NAD27. */
        val nad27: Boolean = false,
    ) {
        /** Datum del motor, creado al primer uso. */
        val datum: Datum by lazy {
            // Only the NAD27 frame takes this branch. Every other frame uses the two-argument
            // Datum.
            if (nad27) {
                Datum(nombre, elipsoide.elipsoide, null, esNad27 = true)
            } else {
                Datum(nombre, elipsoide.elipsoide)
            }
        }
    }

    // ─── Marcos de referencia ────────────────────────────────────────────────────────────────

    /** SIRGAS 2000. */
    private val SIRGAS_2000 = Marco("SIRGAS 2000", "GCS_SIRGAS_2000", "D_SIRGAS_2000", GRS80)

    /** NAD83. */
    private val NAD83 = Marco("NAD83", "GCS_North_American_1983", "D_North_American_1983", GRS80)

    /** NAD27 sobre el elipsoide Clarke 1866; el único marco con `nad27 = true`. */
    private val NAD27 = Marco("NAD27", "GCS_North_American_1927", "D_North_American_1927", CLARKE_1866, nad27 = true)

    /** ETRS89. */
    private val ETRS89 = Marco("ETRS89", "GCS_ETRS_1989", "D_ETRS_1989", GRS80)

    /** REGCAN95: ETRS89 del archipiélago canario. */
    private val REGCAN95 = Marco("REGCAN95", "GCS_REGCAN95", "D_Red_Geodesica_de_Canarias_1995", GRS80)

    /** MAGNA-SIRGAS de Colombia. */
    private val MAGNA = Marco("MAGNA-SIRGAS", "GCS_MAGNA", "D_MAGNA", GRS80)

    /** MAGNA-SIRGAS 2018 de origen Nacional. */
    private val MAGNA_2018 = Marco(
        "MAGNA-SIRGAS 2018",
        "MAGNA-SIRGAS_2018",
        "Marco_Geocentrico_Nacional_de_Referencia_2018",
        GRS80,
    )

    /** CR05 de Costa Rica. */
    private val CR05 = Marco("CR05", "GCS_CR05", "D_Costa_Rica_2005", WGS84)

    /** REGVEN de Venezuela. */
    private val REGVEN = Marco("REGVEN", "GCS_REGVEN", "D_REGVEN", GRS80)

    /** México ITRF2008. */
    private val MEXICO_ITRF2008 = Marco("México ITRF2008", "GCS_Mexico_ITRF2008", "D_Mexico_ITRF2008", GRS80)

    /** POSGAR 2007 de Argentina. */
    private val POSGAR_2007 = Marco("POSGAR 2007", "GCS_POSGAR_2007", "D_POSGAR_2007", WGS84)

    /** SIRGAS-ROU98 de Uruguay. */
    private val SIRGAS_ROU98 = Marco("SIRGAS-ROU98", "GCS_SIRGAS-ROU98", "D_SIRGAS-ROU98", WGS84)

    // ─── Tipos de proyección nacional ────────────────────────────────────────────────────────

    /** Parámetros de la proyección. La variante determina la proyección, no una etiqueta suelta. */
    sealed class Parametros {
        // The parameters are kept as text in decimal degrees and metres. wktEsri writes them
        // verbatim, and esUtm compares them as strings. They are converted to numbers only when
        // `sistema` is built.
        abstract val falsoEste: String
        abstract val falsoNorte: String
        abstract val meridianoCentral: String
        abstract val latitudDeOrigen: String

        /** Transverse Mercator (incluye UTM). */
        class Transversa(
            override val falsoEste: String,
            override val falsoNorte: String,
            override val meridianoCentral: String,
            val factorDeEscala: String,
            override val latitudDeOrigen: String,
        ) : Parametros()

        /** Lambert Conformal Conic de 2 paralelos. */
        class Lambert(
            override val falsoEste: String,
            override val falsoNorte: String,
            override val meridianoCentral: String,
            val paralelo1: String,
            val paralelo2: String,
            override val latitudDeOrigen: String,
        ) : Parametros()
    }

    /** Un sistema nacional, identificado por su EPSG. */
    class Sistema private constructor(
        val epsg: Int,
        val nombre: String,
        val region: String,
        val paises: String,
        private val nombreEsri: String,
        private val marco: Marco,
        private val parametros: Parametros,
    ) {
        /** El sistema motor equivalente. Falla si algún parámetro no se puede convertir. */
        val sistema: SistemaDeCoordenadas by lazy {
            // This is built on first access. If any parameter text does not parse, the
            // NumberFormatException reaches the caller. Because lazy stores nothing after a
            // failure, the next access throws again.
            val el = marco.elipsoide.elipsoide
            // Angles go from degrees to radians here. Lambert always gets scale 1.0: its two
            // standard parallels fix the scale, and the Lambert WKT writes no Scale_Factor.
            val proyeccion: Proyeccion = when (val p = parametros) {
                is Parametros.Transversa -> MercatorTransversa(
                    elipsoide = el,
                    lon0 = Math.toRadians(p.meridianoCentral.toDouble()),
                    lat0 = Math.toRadians(p.latitudDeOrigen.toDouble()),
                    k0 = p.factorDeEscala.toDouble(),
                    falsoEste = p.falsoEste.toDouble(),
                    falsoNorte = p.falsoNorte.toDouble(),
                )
                is Parametros.Lambert -> ConicaConformeLambert(
                    elipsoide = el,
                    lon0 = Math.toRadians(p.meridianoCentral.toDouble()),
                    latOrigen = Math.toRadians(p.latitudDeOrigen.toDouble()),
                    paralelo1 = Math.toRadians(p.paralelo1.toDouble()),
                    paralelo2 = Math.toRadians(p.paralelo2.toDouble()),
                    k0 = 1.0,
                    falsoEste = p.falsoEste.toDouble(),
                    falsoNorte = p.falsoNorte.toDouble(),
                )
            }
            // The EPSG code is carried into the engine system, so the engine object can be matched
            // back to this catalog entry.
            SistemaDeCoordenadas(nombre, marco.datum, proyeccion, epsg = epsg)
        }

        /** "EPSG:9377". */
        val codigo: String get() = "EPSG:$epsg"

        /** Nombre del marco de referencia (datum geodésico) sobre el que está definido. */
        val datum: String get() = marco.nombre

        /** true si es la familia UTM estándar (transversa, k0=0.9996, FE=500000, LO=0). */
        val esUtm: Boolean get() = (parametros as? Parametros.Transversa)?.let {
            // This compares strings, so the text must match exactly what utm() writes: "500000.0"
            // passes but "500000" would not. The false northing is not checked, so 18S (FN
            // "10000000.0", MC 18*6-183 = "-75.0") counts as UTM just like 18N. CR05 (k "0.9999")
            // and the Gauss-Krüger zones (k "1.0") return false.
            it.factorDeEscala == "0.9996" && it.falsoEste == "500000.0" && it.latitudDeOrigen == "0.0"
        } ?: false

        /** true si es una proyección cónica conforme de Lambert. */
        val esLambert: Boolean get() = parametros is Parametros.Lambert

        /**
         * Nombre ESRI normalizado: en mayúscula y sin nada que no sea una letra A–Z o un dígito.
         */
        internal val nombreEsriNormalizado: String get() =
            nombreEsri.uppercase().replace(Regex("[^A-Z0-9]+"), "")

        /**
         * true si convertir esta proyección cambia también el datum. Solo ocurre con NAD27.
         */
        val cambiaDeDatum: Boolean get() = marco.nad27

        /** Proyecta un punto WGS84 a metros en este sistema. */
        fun proyectar(p: GeoPoint): ProjectedXY {
            // The input is always WGS84. For NAD27 this conversion also changes the datum (see
            // cambiaDeDatum), not just the projection.
            val (x, y) = sistema.desdeWgs84(p.lat, p.lon)
            // The unit is always metres, matching the UNIT["Meter",1.0] written in wktEsri.
            return ProjectedXY(x, y, unidad = "m")
        }

        /** Inversa: este sistema → lat/lon en WGS84. */
        fun aWgs84(x: Double, y: Double): GeoPoint {
            // This is the inverse of proyectar, so NAD27 coordinates are also returned on WGS84.
            val (lat, lon) = sistema.aWgs84(x, y)
            return GeoPoint(lat, lon)
        }

        /** WKT de PROJCS de ESRI, p. ej. para escribir un .prj. */
        val wktEsri: String get() {
            val e = marco.elipsoide
            // The GCS and datum names must be the exact ESRI names stored in Marco, and the
            // spheroid prints the original a and invf text. 0.0174532925199433 is π/180, the size
            // of one degree in radians.
            val gcsBloque = "GEOGCS[\"${marco.gcsEsri}\",DATUM[\"${marco.datumEsri}\"," +
                "SPHEROID[\"${e.nombre}\",${e.a},${e.invf}]]," +
                "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]"
            // Both branches start with False_Easting, False_Northing and Central_Meridian. Values
            // are inserted as stored, so the Colombian meridian "-80.07750791666666" keeps all its
            // digits.
            val proyeccion = when (val p = parametros) {
                is Parametros.Transversa ->
                    "PROJECTION[\"Transverse_Mercator\"]," +
                    "PARAMETER[\"False_Easting\",${p.falsoEste}]," +
                    "PARAMETER[\"False_Northing\",${p.falsoNorte}]," +
                    "PARAMETER[\"Central_Meridian\",${p.meridianoCentral}]," +
                    "PARAMETER[\"Scale_Factor\",${p.factorDeEscala}]," +
                    "PARAMETER[\"Latitude_Of_Origin\",${p.latitudDeOrigen}]"
                is Parametros.Lambert ->
                    "PROJECTION[\"Lambert_Conformal_Conic\"]," +
                    "PARAMETER[\"False_Easting\",${p.falsoEste}]," +
                    "PARAMETER[\"False_Northing\",${p.falsoNorte}]," +
                    "PARAMETER[\"Central_Meridian\",${p.meridianoCentral}]," +
                    "PARAMETER[\"Standard_Parallel_1\",${p.paralelo1}]," +
                    "PARAMETER[\"Standard_Parallel_2\",${p.paralelo2}]," +
                    "PARAMETER[\"Latitude_Of_Origin\",${p.latitudDeOrigen}]"
            }
            // The result is one line with no line breaks, for example
            // PROJCS["CRTM05",GEOGCS[...],PROJECTION["Transverse_Mercator"],...,UNIT["Meter",1.0]].
            return "PROJCS[\"$nombreEsri\",$gcsBloque,$proyeccion,UNIT[\"Meter\",1.0]]"
        }

        /**
         * For example, "EPSG:5367 CR05 / CRTM05".
         */
        override fun toString(): String = "$codigo $nombre"

        /**
         * The constructor is private, so a Sistema can only come from these two factories. The
         * factory chosen fixes the Parametros variant, and with it the projection.
         */
        companion object {
            /**
             * The arguments are passed through in order. `meridiano` becomes the central meridian,
             * `factor` the scale factor, and `latitud` the latitude of origin.
             */
            fun transversa(
                epsg: Int, nombre: String, region: String, paises: String, nombreEsri: String,
                marco: Marco, falsoEste: String, falsoNorte: String, meridiano: String,
                factor: String, latitud: String,
            ) = Sistema(epsg, nombre, region, paises, nombreEsri, marco, Parametros.Transversa(falsoEste, falsoNorte, meridiano, factor, latitud))

            /**
             * There is no scale-factor argument here. The engine projection is always built with
             * 1.0.
             */
            fun lambert(
                epsg: Int, nombre: String, region: String, paises: String, nombreEsri: String,
                marco: Marco, falsoEste: String, falsoNorte: String, meridiano: String,
                paralelo1: String, paralelo2: String, latitud: String,
            ) = Sistema(epsg, nombre, region, paises, nombreEsri, marco, Parametros.Lambert(falsoEste, falsoNorte, meridiano, paralelo1, paralelo2, latitud))
        }
    }

    // ─── Catálogo ──────────────────────────────────────────────────────────────────────────

    /** Entero escrito con sufijo ".0", como figuran los parámetros en el WKT de ESRI. */
    private fun entero(n: Int): String = "$n.0"

    /**
     * Proyección UTM (transversa, k0=0.9996, FE=500000, LO=0). `norte=true` = hemisferio N;
     * en el hemisferio S el falso norte es 10000000.
     */
    private fun utm(epsg: Int, nombreCorto: String, region: String, paises: String, prefijoEsri: String, marco: Marco, zona: Int, norte: Boolean) =
        Sistema.transversa(epsg, "$nombreCorto / UTM ${zona}${if (norte) "N" else "S"}", region, paises,
            "${prefijoEsri}_UTM_Zone_$zona${if (norte) "N" else "S"}",
            marco, "500000.0", if (norte) "0.0" else "10000000.0", entero(zona * 6 - 183), "0.9996", "0.0")

    /**
     * Busca por código "EPSG:nnnn" o solo por el número; admite espacios y minúsculas.
     */
    fun porCodigo(crs: String?): Sistema? =
        crs?.trim()?.uppercase()?.removePrefix("EPSG:")?.trim()?.toIntOrNull()
            ?.let { porEpsg[it] }

    /** Sistema con ese código EPSG, o null si no está en el catálogo. */
    fun porEpsg(epsg: Int): Sistema? = porEpsg[epsg]

    /** true si el código pertenece a este catálogo. */
    fun esNacional(crs: String?): Boolean = porCodigo(crs) != null

    /**
     * Todos los sistemas nacionales del catálogo:
     *
     *  - **SIRGAS 2000** (EPSG 31965–31976 N, 31977–31985 S).
     *  - **MAGNA-SIRGAS** (EPSG 9377 y 3114–3118): Colombia.
     *  - **CR05** (EPSG 5367): Costa Rica.
     *  - **México ITRF2008** (EPSG 6366–6372), **REGVEN** (2201–2203), **POSGAR 2007** (5343–5349),
     *    **SIRGAS-ROU98** (5382–5383).
     *  - **ETRS89** (25828–25838, 3763) y **REGCAN95** (4082–4083).
     *  - **NAD83** (26901–26923) y **NAD27** (26701–26722).
     */
    val todos: List<Sistema> by lazy { buildList {
        // ── SIRGAS 2000: zonas UTM 11N–22N (EPSG 31965–31976) ────────────────────────────────────
        for (z in 11..22) add(utm(
            31965 + (z - 11), "SIRGAS 2000", "SIRGAS 2000", PAISES_SIRGAS, "SIRGAS_2000", SIRGAS_2000, z, true))

        // ── SIRGAS 2000: zonas UTM 17S–25S (EPSG 31977–31985) ────────────────────────────────────
        for (z in 17..25) add(utm(31977 + (z - 17), "SIRGAS 2000", "SIRGAS 2000", PAISES_SIRGAS, "SIRGAS_2000", SIRGAS_2000, z, false))

        // ── MAGNA-SIRGAS / Colombia, origen Nacional: EPSG 9377 ──────────────────────────────────
        add(Sistema.transversa(9377, "MAGNA-SIRGAS 2018 / Origen Nacional", "Colombia", "Colombia CTM12",
            "MAGNA-SIRGAS_2018_Origen-Nacional", MAGNA_2018, "5000000.0", "2000000.0", "-73.0", "0.9992", "4.0"))

        // ── MAGNA-SIRGAS / Colombia, zonas Gauss-Krüger: EPSG 3114–3118 ─────────────────────────
        // Cada zona: (EPSG, nombre, nombre ESRI) → meridiano central.
        listOf(
            Triple(3114, "Oeste Oeste", "MAGNA_Colombia_Oeste_Oeste") to "-80.07750791666666",
            Triple(3115, "Oeste", "MAGNA_Colombia_Oeste") to "-77.07750791666666",
            Triple(3116, "Bogotá", "MAGNA_Colombia_Bogota") to "-74.07750791666666",
            Triple(3117, "Este Central", "MAGNA_Colombia_Este") to "-71.07750791666666",
            Triple(3118, "Este Este", "MAGNA_Colombia_Este_Este") to "-68.07750791666666",
        ).forEach { (zona, meridiano) ->
            add(Sistema.transversa(zona.first, "MAGNA-SIRGAS / Colombia ${zona.second}", "Colombia", "Colombia Gauss-Krüger",
                zona.third, MAGNA, "1000000.0", "1000000.0", meridiano, "1.0", "4.596200416666666"))
        }

        // ── CR05 / Costa Rica: EPSG 5367 ─────────────────────────────────────────────────────────
        // Transverse Mercator k0=0.9999 FE=500000 MC=-84° LO=0.
        add(Sistema.transversa(5367, "CR05 / CRTM05", "Costa Rica", "Costa Rica",
            "CRTM05", CR05, "500000.0", "0.0", "-84.0", "0.9999", "0.0"))

        // ── México ITRF2008, UTM 11N–16N (EPSG 6366–6371; INEGI) ─────────────────────────────────
        for (z in 11..16) add(utm(6366 + (z - 11), "México ITRF2008", "México", "México Mexico INEGI", "Mexico_ITRF2008", MEXICO_ITRF2008, z, true))

        // ── México ITRF2008, Lambert Conformal Conic (EPSG 6372) ─────────────────────────────────
        // Paralelos estándar 17°30′N y 29°30′N; origen de latitud 12°N; meridiano central 102°W.
        add(Sistema.lambert(6372, "México ITRF2008 / LCC", "México", "México Mexico INEGI Lambert", "Mexico_ITRF2008_LCC", MEXICO_ITRF2008,
            "2500000.0", "0.0", "-102.0", "17.5", "29.5", "12.0"))

        // ── REGVEN / Venezuela, UTM 18N–20N (EPSG 2201–2203) ─────────────────────────────────────
        for (z in 18..20) add(utm(2201 + (z - 18), "REGVEN", "Venezuela", "Venezuela", "REGVEN", REGVEN, z, true))

        // ── POSGAR 2007 / Argentina, Gauss-Krüger fajas 1–7 (EPSG 5343–5349) ───────────────────────
        // Fajas de 3° centradas en −72°,−69°,…,−54°; FE = faja×10⁶+500 000; LO = −90°.
        for (faja in 1..7) add(Sistema.transversa(5342 + faja, "POSGAR 2007 / Argentina $faja", "Argentina", "Argentina Gauss-Krüger faja",
            "POSGAR_2007_Argentina_Zone_$faja", POSGAR_2007,
            entero(faja * 1_000_000 + 500_000), "0.0", entero(-72 + 3 * (faja - 1)), "1.0", "-90.0"))

        // ── SIRGAS-ROU98 / Uruguay, UTM 21S–22S (EPSG 5382–5383) ─────────────────────────────────
        for (z in 21..22) add(utm(5382 + (z - 21), "SIRGAS-ROU98", "Uruguay", "Uruguay", "SIRGAS-ROU98", SIRGAS_ROU98, z, false))

        // ── ETRS89, UTM 28N–38N (EPSG 25828–25838) ───────────────────────────────────────────────
        for (z in 28..38) add(utm(25800 + z, "ETRS89", "Europa · ETRS89",
            "España Spain Portugal Francia France Alemania Germany Italia Europa Europe",
            "ETRS_1989", ETRS89, z, true))

        // ── REGCAN95 / Canarias, UTM 27N–28N (EPSG 4082–4083) ─────────────────────────────────────
        for (z in 27..28) add(utm(4082 + (z - 27), "REGCAN95", "España · Canarias", "España Spain Canarias", "REGCAN95", REGCAN95, z, true))

        // ── ETRS89 / Portugal TM06 (EPSG 3763) ───────────────────────────────────────────────────
        add(Sistema.transversa(3763, "ETRS89 / Portugal TM06", "Portugal", "Portugal PT-TM06",
            "ETRS_1989_Portugal_TM06", ETRS89, "0.0", "0.0", "-8.133108333333334", "1.0", "39.66825833333333"))

        // ── NAD83, UTM 1N–23N (EPSG 26901–26923): Canadá y Estados Unidos ────────────────────────
        for (z in 1..23) add(utm(26900 + z, "NAD83", "Norteamérica · NAD83", "Estados Unidos United States USA Canadá Canada Norteamérica", "NAD_1983", NAD83, z, true))

        // ── NAD27, UTM 1N–22N (EPSG 26701–26722): planos antiguos de Centroamérica y Norteamérica ──
        for (z in 1..22) add(utm(26700 + z, "NAD27", "NAD27 · planos antiguos",
            "Honduras Guatemala El Salvador Nicaragua Costa Rica Panamá Panama México Mexico Estados Unidos Centroamérica planos antiguos catastro",
            "NAD_1927", NAD27, z, true))
    } }

    private const val PAISES_SIRGAS = "Brasil Brazil Paraguay Chile Perú Peru Ecuador Bolivia Uruguay Venezuela Colombia Argentina México Mexico Guatemala Honduras El Salvador Nicaragua Costa Rica Panamá Panama América Latina"
    private const val PAISES_NORTEAMERICA = "Estados Unidos United States USA Canadá Canada Norteamérica"
    private const val PAISES_NAD27 = "Honduras Guatemala El Salvador Nicaragua Costa Rica Panamá Panama México Mexico Estados Unidos Centroamérica planos antiguos catastro"
    private const val PAISES_ETRS89 = "España Spain Portugal Francia France Alemania Germany Italia Europa Europe"

    /** Lookup O(1) por código EPSG. */
    private val porEpsg: Map<Int, Sistema> by lazy { todos.associateBy { it.epsg } }
}
