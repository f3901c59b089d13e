/*
 * Holds a fixed catalogue of GNSS receiver brands. Each entry lists its models, its connection
 * types, a setup note for the user, flags for phone-fed RTK corrections or use only through the
 * maker's app, and lowercase substrings that identify the device by its Bluetooth name. porNombre
 * matches an advertised Bluetooth name against this catalogue, and the first brand in list order
 * that matches wins. chipPorFrases does not use the catalogue: it names a chip maker from the
 * prefixes of proprietary sentences already received. Neither function keeps state, and both read
 * only read-only lists built when the object is first used.
 */
package com.talbetec.data.gnss

/**
 * Marcas y receptores que BelleNo sabe usar, y cómo conectar cada uno.
 */
object MarcasDeReceptores {

    /**
     * @param rtkPorElTelefono el receptor hace RTK con las correcciones
     *   que le pasa el teléfono.
     * @param soloConSuApp el receptor solo se usa a través de la app del
     *   fabricante.
     * @param nombresBluetooth subcadenas (en minúsculas) con las que estos
     *   aparatos se anuncian por Bluetooth; sirven para reconocer el
     *   receptor por el nombre del dispositivo.
     */
    data class Marca(
        val nombre: String,
        val modelos: String,
        val conexiones: List<Conexion>,
        val nota: String,
        val rtkPorElTelefono: Boolean = false,
        val soloConSuApp: Boolean = false,
        val nombresBluetooth: List<String> = emptyList(),
    )

    /**
     * Entry order is part of the matching rules, because porNombre returns the first brand whose
     * substring appears in the name. For example, "Trimble Catalyst DA2" contains "trimble", so it
     * resolves to the Trimble entry before the Catalyst entry is ever checked. Short substrings
     * such as "r10", "chc" or "arrow" match anywhere inside a name, so a new entry placed earlier
     * can take names from a later one. Trimble Catalyst is the one entry with an empty conexiones
     * list, paired with soloConSuApp = true.
     */
    val todas: List<Marca> = listOf(
        Marca(
            nombre = "Garmin",
            modelos = "GLO, GLO 2",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Empareja el GLO en los ajustes de Bluetooth del teléfono " +
                   "y elígelo aquí.",
            nombresBluetooth = listOf("garmin glo", "glo #", "glo 2"),
        ),
        Marca(
            nombre = "Bad Elf",
            modelos = "GNSS Surveyor, Flex, GPS Pro+",
            conexiones = listOf(Conexion.BLUETOOTH, Conexion.BLUETOOTH_LE),
            nota = "Empareja el receptor y elígelo aquí. El Flex hace RTK con " +
                   "correcciones del teléfono.",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("bad elf", "badelf"),
        ),
        Marca(
            nombre = "Emlid",
            modelos = "Reach RX, RS2, RS2+, RS3, RS+",
            conexiones = listOf(Conexion.BLUETOOTH, Conexion.WIFI),
            nota = "En Emlid Flow, activa la salida de posición NMEA por " +
                   "Bluetooth (o por TCP si vas por wifi). El Reach RX " +
                   "necesita correcciones del teléfono.",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("reach"),
        ),
        Marca(
            nombre = "Trimble",
            modelos = "R1, R2, R8s, R10, R12",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "El R1 y el R2 mandan NMEA por Bluetooth tal cual. Con " +
                   "Trimble Mobile Manager puedes usarlo también como " +
                   "ubicación simulada.",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("trimble", "r1-", "r2-", "r1 ", "r2 ", "r10", "r12"),
        ),
        Marca(
            nombre = "Trimble Catalyst",
            modelos = "DA1, DA2",
            conexiones = emptyList(),
            nota = "Solo funciona con Trimble Mobile Manager: actívalo como " +
                   "ubicación simulada y deja BelleNo en «GPS del teléfono».",
            soloConSuApp = true,
            nombresBluetooth = listOf("catalyst", "da2"),
        ),
        Marca(
            nombre = "Leica",
            modelos = "Zeno FLX100, GG04 plus, GS07",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Con Zeno Connect se usa como ubicación simulada. El GS07 " +
                   "manda NMEA por Bluetooth si se le activa la salida.",
            nombresBluetooth = listOf("leica", "zeno", "gg04", "flx100", "gs07"),
        ),
        Marca(
            nombre = "EOS Positioning",
            modelos = "Arrow 100, Arrow Gold, Arrow Lite",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Empareja el Arrow y elígelo aquí. Manda su propia " +
                   "precisión (GST).",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("arrow"),
        ),
        Marca(
            nombre = "Juniper Systems",
            modelos = "Geode",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Empareja el Geode y elígelo aquí.",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("geode"),
        ),
        Marca(
            nombre = "Geneq",
            modelos = "SXblue II, SXblue Platinum",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Empareja el SXblue y elígelo aquí.",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("sxblue"),
        ),
        Marca(
            nombre = "CHCNAV",
            modelos = "i50, i73, i83, i93, LT700",
            conexiones = listOf(Conexion.BLUETOOTH, Conexion.WIFI),
            nota = "Activa la salida NMEA (GGA, GST, RMC) por Bluetooth en " +
                   "LandStar o en la web del receptor.",
            nombresBluetooth = listOf("chc", "i50", "i73", "i83", "i93"),
        ),
        Marca(
            nombre = "South",
            modelos = "Galaxy G1/G6, Insight, ALPS2",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Activa la salida NMEA por Bluetooth en SurvStar o en la " +
                   "web del receptor.",
            nombresBluetooth = listOf("south", "galaxy g", "alps"),
        ),
        Marca(
            nombre = "Stonex",
            modelos = "S580, S700A, S900A, S990A",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Activa la salida NMEA por Bluetooth en Cube-a o en la " +
                   "web del receptor.",
            nombresBluetooth = listOf("stonex", "s580", "s900", "s990"),
        ),
        Marca(
            nombre = "Hi-Target",
            modelos = "V200, vRTK, iRTK",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Activa la salida NMEA por Bluetooth en Hi-Survey.",
            nombresBluetooth = listOf("hi-target", "v200", "irtk", "vrtk"),
        ),
        Marca(
            nombre = "ComNav",
            modelos = "T300, T30, N3",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Activa la salida NMEA por Bluetooth en Survey Master.",
            nombresBluetooth = listOf("comnav", "t300"),
        ),
        Marca(
            nombre = "Spectra Geospatial",
            modelos = "SP20, SP60, SP85, SP90m",
            conexiones = listOf(Conexion.BLUETOOTH),
            nota = "Empareja el receptor y elígelo aquí. El SP20 lleva el " +
                   "receptor dentro: úsalo como GPS del teléfono.",
            nombresBluetooth = listOf("sp60", "sp85", "sp90", "spectra"),
        ),
        Marca(
            nombre = "Septentrio",
            modelos = "Altus NR3, APS3G",
            conexiones = listOf(Conexion.BLUETOOTH, Conexion.USB, Conexion.WIFI),
            nota = "Activa la salida NMEA en la web del receptor, en la " +
                   "conexión que vayas a usar.",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("altus", "septentrio"),
        ),
        Marca(
            nombre = "u-blox / ArduSimple / SparkFun",
            modelos = "ZED-F9P, ZED-X20P, simpleRTK2B/3B, RTK Facet, Torch",
            conexiones = listOf(Conexion.BLUETOOTH, Conexion.BLUETOOTH_LE, Conexion.USB),
            nota = "Salen de fábrica con NMEA. Para RTK, el teléfono les pasa " +
                   "las correcciones: configura NTRIP abajo.",
            rtkPorElTelefono = true,
            nombresBluetooth = listOf("ardusimple", "simplertk", "facet", "torch", "sparkfun", "ublox", "u-blox"),
        ),
    )

    /**
     * Si el nombre con el que se anuncia un dispositivo Bluetooth contiene
     * alguna de las subcadenas de una marca de esta lista, devuelve esa
     * marca; si no, null.
     */
    fun porNombre(nombreBluetooth: String?): Marca? {
        // A null name becomes an empty string through orEmpty. The name is lowercased because
        // every substring in the table is lowercase, which makes the match case-insensitive. trim
        // removes only outer whitespace, and that matters for "r1 " and "r2 ". "R1 12345" still
        // contains "r1 ", but a name of exactly "R1 " is trimmed to "r1" and no longer matches
        // either Trimble substring for that model.
        val n = nombreBluetooth?.lowercase()?.trim().orEmpty()
        // Null, empty and whitespace-only names return null straight away. The scan below would
        // also give null for an empty string, because no table substring is empty, so this check
        // only skips the loop.
        if (n.isEmpty()) return null
        // Brands are checked in list order, and within a brand any one substring is enough. For
        // example, "Reach RS2+" becomes "reach rs2+", which contains "reach", so the result is
        // Emlid. A name that matches nothing, such as "my phone", gives null.
        return todas.firstOrNull { marca -> marca.nombresBluetooth.any { n.contains(it) } }
    }

    /**
     * Fabricante del chip GNSS según el prefijo de las sentencias
     * propietarias ($P…) recibidas. Devuelve null si no se reconoce ninguno.
     */
    fun chipPorFrases(propietarias: Collection<String>): String? {
        // Pairs a sentence prefix with a chip maker's name. The list is searched in order with
        // startsWith, so a prefix that is itself the start of another prefix would hide the longer
        // one. No pair here has that overlap, so the order of these pairs does not change the
        // result at present.
        val prefijos = listOf(
            "PGRM" to "Garmin", "PTNL" to "Trimble", "PUBX" to "u-blox",
            "PSTI" to "SkyTraq", "PQTM" to "Quectel", "PAIR" to "Airoha",
            "PMTK" to "MediaTek", "PSRF" to "SiRF", "PSAT" to "Hemisphere",
            "PASHR" to "Ashtech / Spectra", "PSTM" to "STMicroelectronics",
        )
        // Walks the sentences in the collection's own iteration order and returns the maker for
        // the first sentence that starts with any known prefix. Later sentences from other makers
        // are ignored. For example, ["PUBX,00,…", "PGRME,…"] gives "u-blox" because the PUBX
        // sentence comes first. An empty collection, or one where no sentence has a known prefix,
        // gives null.
        return propietarias.firstNotNullOfOrNull { f ->
            prefijos.firstOrNull { f.startsWith(it.first) }?.second
        }
    }
}
