/*
 * Parses WKT coordinate reference system text and turns it into a SistemaDeCoordenadas.
 * interpretar first calls analizar, where the recursive Analizador moves one shared cursor through
 * the text and builds a tree of Nodo values (strings, Doubles and nested nodes). interpretarNodo
 * then reads the root key and unwraps BOUNDCRS and compound wrappers, passing any TOWGS84
 * parameters down the recursion. resolver handles geographic nodes through geografico; for
 * projected nodes it gathers PARAMETER values in radians and metres, and deProyeccion chooses the
 * projection from the normalised method name, falling back to an EPSG lookup. Warnings build up in
 * one list that is returned with the success.
 */
package com.talbetec.data.georref

/**
 * Lectura tolerante de WKT de sistemas de referencia, en sus versiones 1
 * (GEOGCS/PROJCS/DATUM/SPHEROID) y 2 (GEOGCRS/PROJCRS/BOUNDCRS/COMPOUNDCRS).
 *
 * Maneja geográficos, Mercator Transversa, Lambert, Mercator y Albers; lo demás se
 * resuelve por su código EPSG o devuelve un fallo descriptivo en vez de proyectar mal en silencio.
 */
object LectorWkt {

    /** Resultado de interpretar un WKT. */
    sealed class Resultado {
        /**
         * Exito carries the system together with non-fatal warnings, such as an unrecognised
         * datum; Fallo carries only a readable reason.
         */
        class Exito(val sistema: SistemaDeCoordenadas, val avisos: List<String>) : Resultado()
        class Fallo(val motivo: String) : Resultado()
    }

    /**
     * Unreadable text and unsupported content both come back as Fallo, so callers never need to
     * catch parser exceptions.
     */
    fun interpretar(texto: String): Resultado {
        val nodo = analizar(texto) ?: return Resultado.Fallo("El sistema de coordenadas (WKT) está mal escrito")
        return interpretarNodo(nodo)
    }

    /** Solo el árbol, o null si el texto no es un WKT legible. */
    fun analizar(texto: String): Nodo? = runCatching { Analizador(texto.trim()).nodo() }.getOrNull()

    // ── interpretación del árbol ────────────────────────────────────────────────

    private fun interpretarNodo(
        nodo: Nodo,
        towgs84: DoubleArray? = null,
    ): Resultado = when (nodo.clave.uppercase()) {

        "PROJCS", "PROJCRS", "PROJECTEDCRS", "GEOGCS", "GEOGCRS", "GEOGRAPHICCRS", "GEODCRS" -> resolver(nodo, towgs84)

        // BOUNDCRS: se interpreta el CRS origen, con los parámetros de la transformación
        // abreviada como TOWGS84.
        "BOUNDCRS" -> {
            // Takes the first nested node inside SOURCECRS, whatever its key; any strings or
            // numbers inside SOURCECRS are skipped.
            val origen = nodo.hijo("SOURCECRS")?.valores?.firstOrNull { it is Nodo } as? Nodo
                ?: return Resultado.Fallo("El sistema de coordenadas no trae su sistema de origen")
            val trans = nodo.hijo("ABRIDGEDTRANSFORMATION")
            // A PARAMETER with no numeric second value is dropped, so the positions of the later
            // values shift down by one.
            val p = trans?.hijos("PARAMETER")?.mapNotNull { it.numero(1) }
            val metodo = trans?.hijo("METHOD")?.nombre?.lowercase().orEmpty()
            // Fewer than three numbers gives null, so the source datum's own TOWGS84 is used; more
            // than seven are cut to seven. A three-parameter shift stays a three-element array
            // with no sign change.
            val siete = if (p != null && p.size >= 3) {
                p.take(7).toMutableList().also { lista ->
                    // En la convención de marco de coordenadas las rotaciones cambian de signo
                    if (lista.size == 7 && metodo.contains("coordinate frame")) {
                        // Indices 3 to 5 hold the three rotations of a seven-value list; negating
                        // them puts coordinate frame parameters into the sign convention expected
                        // wherever this array is used as TOWGS84.
                        for (i in 3..5) lista[i] = -lista[i]
                    }
                }.toDoubleArray()
            } else null
            // A non-null array here replaces any TOWGS84 found inside the source datum, because
            // geografico prefers the external value.
            interpretarNodo(origen, siete)
        }
        // Compuestos: se usa la parte horizontal.
        "COMPD_CS", "COMPOUNDCRS" -> {
            // Only the first matching horizontal child is used; a nested BOUNDCRS is accepted and
            // unwrapped by the recursive call.
            val horizontal = nodo.hijo("PROJCS", "PROJCRS", "PROJECTEDCRS", "GEOGCS", "GEOGCRS", "GEOGRAPHICCRS", "GEODCRS", "BOUNDCRS")
                ?: return Resultado.Fallo("El sistema compuesto no trae parte horizontal")
            interpretarNodo(horizontal, towgs84)
        }
        else -> Resultado.Fallo("Tipo de sistema de coordenadas no soportado: ${nodo.clave}")
    }

    /**
     * A geographic node returns at once; a projected node also needs a base geographic node for
     * its datum, angular unit and prime meridian.
     */
    private fun resolver(nodo: Nodo, towgs84Externo: DoubleArray?): Resultado {
        val esProyectado = nodo.clave.uppercase() in
            setOf("PROJCS", "PROJCRS", "PROJECTEDCRS")
        val avisos = mutableListOf<String>()

        if (!esProyectado) {
            val geo = geografico(nodo, towgs84Externo)
                ?: return Resultado.Fallo("El sistema geográfico no trae datum")
            // An unknown datum still succeeds, but the result carries a warning.
            if (!geo.datum.reconocido) avisos += "Datum no reconocido, se trata como WGS 84: ${geo.datum.nombre}"
            return Resultado.Exito(geo, avisos)
        }

        val base = nodo.hijo("GEOGCS", "BASEGEOGCRS", "BASEGEODCRS", "GEOGCRS", "GEODCRS")
        val geo = base?.let { geografico(it, towgs84Externo) }
            ?: return Resultado.Fallo("El sistema proyectado no trae su sistema geográfico")
        if (!geo.datum.reconocido) avisos += "Datum no reconocido, se trata como WGS 84: ${geo.datum.nombre}"

        // The linear unit comes from the node's own UNIT or LENGTHUNIT, otherwise from the first
        // AXIS that carries one; with neither, 1.0 is used.
        val unidadMetrica = nodo.hijo("UNIT", "LENGTHUNIT")
            ?: nodo.hijos("AXIS").firstNotNullOfOrNull { it.hijo("LENGTHUNIT", "UNIT") }
        val unidadMetros = unidadMetrica?.let { SistemaDeCoordenadas.unidadLinealPorNombre(it.nombre, it.numero(1)) } ?: 1.0

        val epsg = autoridad(nodo)
        val nombre = nodo.nombre
        val conversion = nodo.hijo("CONVERSION")
        // WKT2 puts METHOD inside CONVERSION, while WKT1 puts PROJECTION directly on the CRS node;
        // a missing method becomes an empty string.
        val metodo = (conversion?.hijo("METHOD", "PROJECTION") ?: nodo.hijo("PROJECTION"))?.nombre.orEmpty()
        // geo.unidadAngular is degrees per unit, so a degree-based CRS gives 1.0 here and
        // aRadianes becomes π/180.
        val aRadianes = Math.toRadians(geo.unidadAngular)
        val params = HashMap<String, Double>()
        // Parameters are read from CONVERSION when it exists, otherwise from the CRS node itself.
        for (p in (conversion ?: nodo).hijos("PARAMETER")) {
            val valor = p.numero(1) ?: continue
            // Normalising makes "Central_Meridian" and "central meridian" both become
            // "centralmeridian", which is the form the alias lookups below expect.
            val clave = normalizar(p.nombre)
            val unidad = p.hijo("ANGLEUNIT", "LENGTHUNIT", "SCALEUNIT", "UNIT")
            // la unidad declarada del PARAMETER manda (WKT2); si no hay, las propias del WKT
            params[clave] = when {
                // A WKT2 unit factor is multiplied in directly. For example, 40 with
                // ANGLEUNIT["degree",0.0174532925199433] gives about 0.698 radians; an ANGLEUNIT
                // without a factor falls back to aRadianes.
                unidad != null && unidad.clave.equals("ANGLEUNIT", true) -> valor * (unidad.numero(1) ?: aRadianes)
                unidad != null && unidad.clave.equals("LENGTHUNIT", true) -> valor * (unidad.numero(1) ?: 1.0)
                unidad != null && unidad.clave.equals("SCALEUNIT", true) -> valor * (unidad.numero(1) ?: 1.0)
                // With no unit of its own, the key name decides the scaling: angle-like keys go to
                // radians, easting and northing keys go to metres, and everything else stays raw.
                esAngulo(clave) -> valor * aRadianes
                esLongitud(clave) -> valor * unidadMetros
                else -> valor
            }
        }
        // Returns the first alias that is present, so the order of the names decides which wins
        // when a WKT carries several.
        fun p(vararg claves: String): Double? = claves.firstNotNullOfOrNull { params[it] }

        val lon0 = p("centralmeridian", "longitudeofnaturalorigin", "longitudeofcenter",
            "longitudeoforigin", "longitudeoffalseorigin", "longitudeofprojectioncentre") ?: 0.0
        val lat0 = p("latitudeoforigin", "latitudeofnaturalorigin", "latitudeofcenter",
            "latitudeoffalseorigin", "latitudeofprojectioncentre") ?: 0.0
        // Because the lookup is by exact name, a scale factor stored under any other name is
        // ignored and 1.0 is used.
        val k0 = p("scalefactor", "scalefactoratnaturalorigin", "scalefactoratprojectioncentre") ?: 1.0
        val fe = p("falseeasting", "eastingatfalseorigin", "eastingofprojectioncentre") ?: 0.0
        val fn = p("falsenorthing", "northingatfalseorigin", "northingofprojectioncentre") ?: 0.0
        val sp1 = p("standardparallel1", "latitudeof1ststandardparallel", "latitudeoffirststandardparallel", "latitudeofstandardparallel")
        val sp2 = p("standardparallel2", "latitudeof2ndstandardparallel", "latitudeofsecondstandardparallel")

        // Missing origin values default to 0.0 and the scale to 1.0; the standard parallels stay
        // null, so each projection can choose its own fallback.
        return deProyeccion(nodo, params, metodo, geo, unidadMetros, lon0, lat0, k0, fe, fn,
            sp1, sp2, epsg, nombre, avisos)
    }

    private fun deProyeccion(
        nodo: Nodo, params: Map<String, Double>, metodo: String, geo: SistemaDeCoordenadas,
        unidadMetros: Double, lon0: Double, lat0: Double, k0: Double, fe: Double, fn: Double,
        sp1: Double?, sp2: Double?, epsg: Int?, nombre: String, avisos: MutableList<String>,
    ): Resultado {
        val m = normalizar(metodo)
        val el = geo.datum.elipsoide
        // Reads the PROJ4 string from an EXTENSION["PROJ4", "..."] child, or an empty string when
        // there is none.
        val proj4 = nodo.hijo("EXTENSION")?.takeIf { it.nombre.equals("PROJ4", true) }?.texto(1).orEmpty()
        // The normalised CRS name is used below to detect pseudo-Mercator by name.
        val nombreNorm = normalizar(nombre)
        // Web Mercator: esfera auxiliar de tipo 0, códigos conocidos, nombre o PROJ4 con a = b = 6378137
        val pseudoMercator = (m == "mercatorauxiliarysphere" &&
            0.0 == (params["auxiliaryspheretype"] ?: 0.0)) ||
            m.contains("pseudomercator") || epsg in setOf(3857, 900913, 102100, 102113, 3785) ||
            nombreNorm.contains("pseudomercator") || nombreNorm.contains("webmercator") ||
            (proj4.contains("+proj=merc") && proj4.contains("+a=6378137") && proj4.contains("+b=6378137"))

        // esfera auxiliar: solo se admite el tipo 0
        if (m == "mercatorauxiliarysphere") {
            val tipo = params["auxiliaryspheretype"] ?: 0.0
            // Type 0 was already treated as pseudo-Mercator; any other auxiliary sphere type stops
            // here, before a projection is chosen.
            if (tipo != 0.0) {
                return Resultado.Fallo("Mercator de esfera auxiliar no soportada, tipo: ${tipo.toInt()}")
            }
        }

        val proyeccion: Proyeccion = when {
            // This is checked first, so the projection uses the spherical ellipsoid with scale 1.0
            // and ignores both k0 and the base datum's ellipsoid.
            pseudoMercator -> ProyeccionMercator(Elipsoide.ESFERA_WEB, lon0, 1.0, fe, fn)
            m.contains("transversemercator") || m.contains("gausskruger") -> {
                // la variante orientada al sur no se admite
                if (m.contains("south"))
                    return Resultado.Fallo("Mercator Transversa orientada al sur no soportada")
                MercatorTransversa(el, lon0, lat0, k0, fe, fn)
            }
            // Mercator: sin factor de escala explícito, se deriva del paralelo estándar
            m.startsWith("mercator") -> {
                // The factor is derived only when sp1 is non-zero and no explicit scale parameter
                // exists. So a 2SP Mercator with a standard parallel of 30 takes its factor from
                // that parallel, while sp1 = 0 or a given scale keeps k0.
                val factor = if (sp1 != null && sp1 != 0.0 && params["scalefactor"] == null &&
                    params["scalefactoratnaturalorigin"] == null) {
                    ProyeccionMercator.factorDesdeParalelo(el, sp1)
                } else k0
                ProyeccionMercator(el, lon0, factor, fe, fn)
            }
            // Missing parallels fall back in the order sp2, then sp1, then lat0. A WKT with only a
            // latitude of origin of 30 gets 30 and 30 as its standard parallels.
            m.contains("lambertconformalconic") || m.contains("lambertconicconformal") ->
                ConicaConformeLambert(el, lon0, lat0, sp1 ?: lat0, sp2 ?: sp1 ?: lat0, k0, fe, fn)
            // Albers uses the same parallel fallback as Lambert and takes no scale factor.
            m.contains("albers") -> AlbersEquivalente(el, lon0, lat0, sp1 ?: lat0, sp2 ?: sp1 ?: lat0, fe, fn)
            else -> {
                // proyección desconocida: se intenta por su código EPSG
                val desdePaquete = epsg?.let { SistemaDeCoordenadas.desdeEpsg(it) }
                // Only an unrecognised method reaches the EPSG lookup; a recognised method with a
                // known code still uses the parsed parameters.
                return if (desdePaquete != null) Resultado.Exito(desdePaquete, avisos)
                else Resultado.Fallo("Proyección no soportada: ${metodo.ifBlank { nombre }}")
            }
        }

        // The datum, angular unit and prime meridian come from the base geographic node, while the
        // name and EPSG code come from the projected node.
        val sistema = SistemaDeCoordenadas(
            nombre = nombre,
            datum = geo.datum,
            proyeccion = proyeccion,
            unidadLineal = unidadMetros,
            unidadAngular = geo.unidadAngular,
            meridianoOrigen = geo.meridianoOrigen,
            epsg = epsg,
        )
        return Resultado.Exito(sistema, avisos)
    }

    private fun geografico(nodo: Nodo, towgs84Externo: DoubleArray?): SistemaDeCoordenadas? {
        // With no datum-like child, this returns null, and the caller turns that into Fallo.
        val datumNodo = nodo.hijo("DATUM", "GEODETICDATUM", "TRF", "ENSEMBLE", "DATUMENSEMBLE") ?: return null
        // The ellipsoid may sit inside the datum (WKT1 style) or directly under the CRS node.
        val spheroid = datumNodo.hijo("SPHEROID", "ELLIPSOID") ?: nodo.hijo("SPHEROID", "ELLIPSOID")
        // semieje mayor (escalado por su LENGTHUNIT, si la trae) e inverso del aplanamiento
        val elipsoide = spheroid?.let { s ->
            val a = s.numero(1) ?: return@let null
            // A missing inverse flattening becomes 0.0 and is passed to Elipsoide as it is.
            val rf = s.numero(2) ?: 0.0
            // The semi-major axis is multiplied by its LENGTHUNIT factor; a spheroid with no axis
            // value gives a null ellipsoid.
            Elipsoide(s.nombre, a * (s.hijo("LENGTHUNIT")?.numero(1) ?: 1.0), rf)
        }
        // An external value from BOUNDCRS wins; otherwise only a TOWGS84 with at least three
        // numbers is kept.
        val towgs84 = towgs84Externo ?: datumNodo.hijo("TOWGS84")?.valores
            ?.filterIsInstance<Double>()?.takeIf { it.size >= 3 }?.toDoubleArray()
        val datum = Datum.porNombre(datumNodo.nombre, elipsoide, towgs84)
        // The unit factor is in radians and is stored as degrees per unit, so 0.0174532925199433
        // becomes about 1.0; with no unit, 1.0 is used.
        val unidadAngular = (nodo.hijo("UNIT", "ANGLEUNIT")
            ?: nodo.hijos("AXIS").firstNotNullOfOrNull { it.hijo("ANGLEUNIT", "UNIT") })
            ?.let { it.numero(1)?.let(Math::toDegrees) } ?: 1.0
        val primem = nodo.hijo("PRIMEM")
        // The prime meridian value is scaled by its own ANGLEUNIT when present, otherwise by the
        // CRS angular unit, so both paths give degrees.
        val meridianoOrigen = (primem?.numero(1) ?: 0.0) *
            (primem?.hijo("ANGLEUNIT")?.numero(1)?.let(Math::toDegrees) ?: unidadAngular)
        // A null projection marks the result as geographic.
        return SistemaDeCoordenadas(
            nodo.nombre, datum, null,
            unidadAngular = unidadAngular,
            meridianoOrigen = meridianoOrigen,
            epsg = autoridad(nodo),
        )
    }

    /** Código de autoridad EPSG o ESRI del nodo (AUTHORITY o ID), o null si no lo trae. */
    private fun autoridad(nodo: Nodo): Int? {
        // Only the first AUTHORITY or ID child is checked, and other authorities give null.
        val auth = nodo.hijo("AUTHORITY", "ID") ?: return null
        if (!auth.nombre.equals("EPSG", true) && !auth.nombre.equals("ESRI", true)) return null
        // The code may be a bare number or a quoted string; a string that is not an integer gives
        // null.
        return (auth.valores.getOrNull(1)).let { it as? Double }?.toInt()
            ?: (auth.valores.getOrNull(1) as? String)?.trim()?.toIntOrNull()
    }

    internal fun normalizar(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Any key containing "parallel" counts as an angle, not just the listed prefixes.
     */
    private fun esAngulo(k: String) = k.startsWith("latitude") || k.startsWith("longitude") ||
        k.startsWith("standardparallel") || k == "centralmeridian" ||
        k.startsWith("azimuth") || k.startsWith("rectifiedgridangle") || k.contains("parallel")

    private fun esLongitud(k: String) = k.startsWith("false") || k.startsWith("easting") || k.startsWith("northing")

    // ── árbol ──────────────────────────────────────────────────────────────────

    class Nodo(val clave: String, val valores: List<Any>) {
        // Looks only at direct children and matches keys without regard to case.
        fun hijo(vararg claves: String): Nodo? = valores.filterIsInstance<Nodo>()
            .firstOrNull { n -> claves.any { it.equals(n.clave, true) } }

        fun hijos(vararg claves: String): List<Nodo> = valores.filterIsInstance<Nodo>()
            .filter { n -> claves.any { it.equals(n.clave, true) } }

        fun texto(i: Int) = valores.getOrNull(i) as? String
        // The parser only produces Double for numbers, so an integer in the text is still read
        // here; a string at that index gives null.
        fun numero(i: Int) = valores.getOrNull(i) as? Double
        val nombre get() = (valores.getOrNull(0) as? String).orEmpty()
    }

    /** Analizador recursivo descendente: CLAVE[valor, valor, ...] con números, "textos" y anidados. */
    private class Analizador(private val s: String) {
        /**
         * This single cursor is shared by nodo and valor, and each one leaves it just past what it
         * consumed.
         */
        private var i = 0

        private fun blancos() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun nodo(): Nodo {
            blancos()
            val inicio = i
            // A key may contain letters, digits and underscores, and an empty key is not rejected.
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
            val clave = s.substring(inicio, i)
            blancos()
            // WKT allows either bracket style, and the closing character must match the opening
            // one.
            require(i < s.length && (s[i] == '[' || s[i] == '(')) { "Se esperaba [ tras $clave" }
            val cierre = if (s[i] == '[') ']' else ')'
            i++
            val valores = mutableListOf<Any>()
            while (true) {
                blancos()
                // Reaching the end of the text throws, and analizar turns that into null.
                require(i < s.length) { "WKT sin cerrar" }
                if (s[i] == cierre) { i++; break }
                // Commas are simply skipped, so repeated or missing commas are tolerated.
                if (s[i] == ',') { i++; continue }
                valores += valor()
            }
            return Nodo(clave, valores)
        }

        private fun valor(): Any {
            blancos()
            val c = s[i]
            return when {
                c == '"' -> {
                    val b = StringBuilder()
                    i++
                    while (i < s.length) {
                        if (s[i] == '"') {
                            // A doubled quote inside a string stands for one literal quote; an
                            // unterminated string stops at the end of the text, and nodo then
                            // fails.
                            if (i + 1 < s.length && s[i + 1] == '"') { b.append('"'); i += 2 } else { i++; break }
                        } else { b.append(s[i]); i++ }
                    }
                    b.toString()
                }
                c == '-' || c == '+' || c == '.' || c.isDigit() -> {
                    val inicio = i
                    i++
                    while (i < s.length && (s[i].isDigit() || s[i] == '.' || s[i] == 'e' || s[i] == 'E' ||
                            ((s[i] == '-' || s[i] == '+') && (s[i - 1] == 'e' || s[i - 1] == 'E')))) i++
                    s.substring(inicio, i).toDoubleOrNull() ?: 0.0
                }
                else -> {
                    // identificador: palabra suelta (NORTH, EAST...) o nodo anidado
                    val inicio = i
                    while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
                    val palabra = s.substring(inicio, i)
                    blancos()
                    // A word followed by a bracket is a nested node, so the cursor is rewound and
                    // nodo parses it. A bare word such as EAST stays a string, and an unexpected
                    // character is consumed as an empty string.
                    if (i < s.length && (s[i] == '[' || s[i] == '(')) {
                        i = inicio
                        nodo()
                    } else palabra.ifEmpty { i++; "" }
                }
            }
        }
    }
}
