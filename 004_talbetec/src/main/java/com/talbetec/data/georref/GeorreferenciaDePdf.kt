package com.talbetec.data.georref

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow

/**
 * Georreferencia de un mapa PDF, tal como viene en su marco de datos, expresada como una
 * transformación de **coordenadas visuales** (origen arriba‑izquierda, en puntos) al sistema
 * de coordenadas del mapa.
 *
 * La conversión hasta WGS 84 sigue esta cadena:
 * ```
 *   coordenadas visuales → (pagina) → coordenadas de usuario → (usuarioASistema) → sistema del mapa
 *     → (sistema) → WGS 84
 * ```
 * Si el PDF no trae los datos necesarios, se rechaza (ver [Resultado]).
 */
class GeorreferenciaDePdf(
    val pagina: PaginaPdf,
    /** Región útil del PDF (data frame), en coordenadas visuales: xMin, yMin, xMax, yMax. */
    val marcoVisual: DoubleArray,
    val sistema: SistemaDeCoordenadas,
    /** Transformación de las coordenadas de usuario de la página al sistema del mapa. */
    val usuarioASistema: Transformacion2D,
    val modelo: Modelo,
    /** Error del ajuste en cada punto de control, en metros. Vacío si el modelo no usa puntos. */
    val residuosMetros: List<Double>,
    /** Error de redondeo de las coordenadas del PDF, en metros. Los residuos por debajo no tienen sentido. */
    val redondeoMetros: Double,
    /** "ISO 32000" o "OGC LGIDict". */
    val formato: String,
    /** Nombre del marco de datos, cuando existe. */
    val nombreDelMarco: String?,
    /** Aplicación que produjo el PDF, si lo declara. */
    val creador: String?,
    /** Avisos no bloqueantes (datum no reconocido, sistema asumido, ajuste afín, etc.). */
    val avisos: List<String>,
) {
    /** ¿El datum del sistema necesita una transformación para llegar a WGS 84? */
    val tieneDatumAlternativo: Boolean get() = sistema.datum.requiereTransformacion

    /**
     * Si la ruta por defecto aplica la transformación de datum. No se aplica cuando el datum la
     * requiere y el PDF lo produjo ArcMap; en los demás casos, sí.
     */
    val transformarDatumPorDefecto: Boolean
        get() = if (!tieneDatumAlternativo) {
            true
        } else {
            // A null creator also counts as not ArcMap, so the transformation is applied when the
            // PDF does not name its creator.
            creador?.contains("ArcMap", ignoreCase = true) != true
        }

    /** Ancho del marco en coordenadas visuales. */
    val anchoMarco: Double get() = marcoVisual[2] - marcoVisual[0]

    /** Alto del marco en coordenadas visuales. */
    val altoMarco: Double get() = marcoVisual[3] - marcoVisual[1]

    /** Metros de terreno que representa un punto tipográfico (1/72") en el centro del mapa. */
    val metrosPorPunto: Double
        get() {
            // One visual point to the right of the frame centre is projected. Its displacement in
            // the map system is converted to metres with the scale of each axis at that spot.
            val cx = (marcoVisual[0] + marcoVisual[2]) / 2
            val cy = (marcoVisual[1] + marcoVisual[3]) / 2
            val u = pagina.desdeVisual(cx, cy)
            val uDerecha = pagina.desdeVisual(cx + 1.0, cy)
            val p0 = usuarioASistema.aplicar(u[0], u[1])
            val p1 = usuarioASistema.aplicar(uDerecha[0], uDerecha[1])
            val m = sistema.metrosPorUnidad(p0[0], p0[1])
            return hypot((p1[0] - p0[0]) * m[0], (p1[1] - p0[1]) * m[1])
        }

    /** Denominador de la escala "1 : n" del mapa, medida en el centro del marco. */
    val escalaNumerica: Double get() = metrosPorPunto / PULGADA_EN_METROS

    /** WGS 84 (lat, lon) de un punto en coordenadas visuales. */
    fun visualAWgs84(
        xv: Double,
        yv: Double,
        transformarDatum: Boolean = transformarDatumPorDefecto,
    ): DoubleArray {
        val u = pagina.desdeVisual(xv, yv)
        val p = usuarioASistema.aplicar(u[0], u[1])
        return sistema.aWgs84(p[0], p[1], transformarDatum)
    }

    /** WGS 84 (lat, lon) de un punto en coordenadas de usuario. */
    fun usuarioAWgs84(
        x: Double,
        y: Double,
        transformarDatum: Boolean = transformarDatumPorDefecto,
    ): DoubleArray {
        val p = usuarioASistema.aplicar(x, y)
        return sistema.aWgs84(p[0], p[1], transformarDatum)
    }

    /** Rectángulo de la hoja completa en coordenadas visuales (origen arriba‑izquierda, en puntos). */
    val hojaVisual: DoubleArray
        get() = doubleArrayOf(0.0, 0.0, pagina.anchoVisual, pagina.altoVisual)

    /**
     * Correspondencia entre puntos de la imagen decodificada y WGS 84.
     *
     * @param pixelesPorPunto resolución con la que se decodificó la imagen (1 = un píxel por punto).
     * @param recorte región que la imagen cubre, en coordenadas visuales. Por defecto, el marco de
     *   datos. Debe ser la que se pasó al decodificador.
     */
    fun paraImagen(
        pixelesPorPunto: Double,
        transformarDatum: Boolean = transformarDatumPorDefecto,
        recorte: DoubleArray = marcoVisual,
    ): DePixelAWgs84 = DePixelAWgs84 { x, y ->
        visualAWgs84(
            recorte[0] + x / pixelesPorPunto,
            recorte[1] + y / pixelesPorPunto,
            transformarDatum,
        )
    }

    enum class Modelo {
        /** Misma escala en los dos ejes. */
        SEMEJANZA,

        /** Escala distinta en cada eje. */
        AFIN,

        /** Matriz leída directamente del LGIDict. */
        MATRIZ,
    }

    sealed class Resultado {
        /** El PDF trae el dato y se pudo interpretar. */
        class Georreferenciado(val georreferencia: GeorreferenciaDePdf) : Resultado()

        /** El PDF es un PDF normal, sin ningún dato de georreferencia. No es un error. */
        class SinGeorreferencia(val motivo: String) : Resultado() {
            override fun toString(): String = "SinGeorreferencia($motivo)"
        }

        /** El PDF trae dato de georreferencia, pero no se puede usar. */
        class NoUtilizable(val motivo: String) : Resultado() {
            override fun toString(): String = "NoUtilizable($motivo)"
        }

        /** El archivo no es un PDF legible. */
        class Ilegible(val motivo: String, val causa: Throwable? = null) : Resultado() {
            override fun toString(): String = "Ilegible($motivo${causa?.let { ": $it" } ?: ""})"
        }
    }

    companion object {
        /** 1 punto tipográfico = 1/72 pulgadas, en metros. */
        private const val PULGADA_EN_METROS = 0.00035277777777777776

        /** Metros por grado de latitud, aproximado. */
        private const val METROS_POR_GRADO = 111_320.0

        fun leer(bytes: ByteArray): Resultado = leer(OrigenEnMemoria(bytes))

        fun leer(origen: OrigenDeBytes): Resultado {
            val lector = try {
                LectorPdf(origen)
            } catch (e: Exception) {
                return Resultado.Ilegible("El archivo no es un PDF legible", e)
            }
            // Creator takes precedence over Producer. Values that are empty after trimming are
            // skipped.
            val creador = lector.diccionario(lector.trailer["Info"])
                ?.let { info ->
                    listOf("Creator", "Producer")
                        .firstNotNullOfOrNull { k -> (lector.resolver(info[k]) as? CadenaPdf)?.texto()?.trim()?.takeIf { it.isNotEmpty() } }
                }

            // If the page list cannot be read, the result is Ilegible without a cause.
            val paginas = runCatching { lector.paginas() }.getOrElse { return Resultado.Ilegible("El PDF no tiene páginas legibles") }
            if (paginas.isEmpty()) return Resultado.Ilegible("El PDF no tiene páginas legibles")

            val catalogo = lector.diccionario(lector.trailer["Root"])
            // Only the first failure message is kept. It is reported only if no page yields a
            // usable georeference.
            var problema: String? = null

            // Pages are visited in order, and the first page that yields a result wins.
            for (pagina in paginas) {
                val validos = mutableListOf<GeorreferenciaDePdf>()
                // On the same page, ISO frames take precedence over LGIDict.
                for (vp in marcosIso(lector, pagina)) {
                    when (val r = construirIso(lector, pagina, vp, creador)) {
                        is Resultado.Georreferenciado -> validos += r.georreferencia
                        is Resultado.NoUtilizable -> if (problema == null) problema = r.motivo
                        else -> Unit
                    }
                }
                // If several frames are valid, the one with the largest visual area is chosen.
                validos.maxByOrNull { it.anchoMarco * it.altoMarco }
                    ?.let { return Resultado.Georreferenciado(it) }

                // A falta de marco, el diccionario de proyección por página (LGIDict).
                val lgi = pagina.diccionario["LGIDict"] ?: catalogo?.get("LGIDict")
                if (lgi != null) {
                    when (val r = construirLgi(lector, pagina, lgi, creador)) {
                        is Resultado.Georreferenciado -> return r
                        is Resultado.NoUtilizable -> if (problema == null) problema = r.motivo
                        else -> Unit
                    }
                }
            }

            // A usable-data problem is reported before the encryption notice.
            problema?.let { return Resultado.NoUtilizable(it) }
            // Un PDF cifrado puede esconder la georreferencia: se avisa en lugar de decir que no la trae.
            if (lector.cifrado) return Resultado.NoUtilizable("El PDF está protegido; expórtalo sin contraseña ni cifrado")
            return Resultado.SinGeorreferencia("El PDF no trae georreferencia")
        }

        // ---- ISO 32000 ------------------------------------------------------------

        private fun marcosIso(lector: LectorPdf, pagina: PaginaPdf): List<DiccionarioPdf> {
            // VP may be a single dictionary or an array of them. Any other type means no frames.
            val vp = lector.resolver(pagina.diccionario["VP"]) ?: return emptyList()
            val lista = when (vp) {
                is ArregloPdf -> vp.elementos.mapNotNull { lector.diccionario(it) }
                is DiccionarioPdf -> listOf(vp)
                else -> return emptyList()
            }
            // Solo los marcos cuya medida es geoespacial.
            return lista.filter { lector.diccionario(it["Measure"])?.let { m -> lector.nombre(m["Subtype"]) } == "GEO" }
        }

        private fun construirIso(
            lector: LectorPdf,
            pagina: PaginaPdf,
            vp: DiccionarioPdf,
            creador: String?,
        ): Resultado {
            val medida = lector.diccionario(vp["Measure"]) ?: return Resultado.NoUtilizable(INCOMPLETA)
            val bbox = lector.rectangulo(vp["BBox"]) ?: return Resultado.NoUtilizable(INCOMPLETA)
            val gpts = lector.numeros(medida["GPTS"]) ?: return Resultado.NoUtilizable(INCOMPLETA)
            // When LPTS is missing, Bounds is used as the local points.
            val lpts = lector.numeros(medida["LPTS"]) ?: lector.numeros(medida["Bounds"]) ?: return Resultado.NoUtilizable(INCOMPLETA)
            val gcs = lector.diccionario(medida["GCS"])

            val avisos = mutableListOf<String>()
            val sistema = when (val s = sistemaIso(lector, gcs)) {
                is LectorWkt.Resultado.Exito -> s.sistema.also { avisos += s.avisos }
                is LectorWkt.Resultado.Fallo -> return Resultado.NoUtilizable(s.motivo)
            }

            data class Par(val usuario: DoubleArray, val geografico: DoubleArray)

            val pares = mutableListOf<Par>()
            var decimalesMin = Int.MAX_VALUE
            // Points are paired up to the shorter of the two arrays. A trailing odd number is
            // ignored.
            val n = minOf(gpts.size, lpts.size) / 2
            for (i in 0 until n) {
                val lat = gpts[2 * i].valor
                val lon = gpts[2 * i + 1].valor
                // Los puntos no válidos se saltan, no anulan el conjunto.
                if (!lat.isFinite() || !lon.isFinite() || abs(lat) > 90 || abs(lon) > 360) continue
                val lx = lpts[2 * i].valor
                val ly = lpts[2 * i + 1].valor
                // LPTS are fractions of BBox. With x from 100 to 500 and lx = 0.25, the user x is
                // 200.
                pares += Par(
                    usuario = doubleArrayOf(
                        bbox[0] + lx * (bbox[2] - bbox[0]),
                        bbox[1] + ly * (bbox[3] - bbox[1]),
                    ),
                    geografico = doubleArrayOf(lat, lon),
                )
                decimalesMin = minOf(decimalesMin, gpts[2 * i].decimales, gpts[2 * i + 1].decimales)
            }
            // At least two valid pairs are needed. This also guarantees that decimalesMin is no
            // longer Int.MAX_VALUE.
            if (pares.size < 2) return Resultado.NoUtilizable(INCOMPLETA)

            // Media unidad del último decimal de los grados, pasada a metros.
            val redondeo = if (decimalesMin >= 12) 0.0 else 0.5 * 10.0.pow(-decimalesMin) * METROS_POR_GRADO
            val ajuste = ajustar(pares.map { it.usuario }, pares.map { it.geografico }, sistema, redondeo)
                ?: return Resultado.NoUtilizable("Los puntos de control del marco no definen una posición")
            avisos += ajuste.avisos

            val nombre = (lector.resolver(vp["Name"]) as? CadenaPdf)?.texto()
            return Resultado.Georreferenciado(
                GeorreferenciaDePdf(
                    pagina = pagina,
                    marcoVisual = marcoVisual(pagina, bbox),
                    sistema = sistema,
                    usuarioASistema = ajuste.transformacion,
                    modelo = ajuste.modelo,
                    residuosMetros = ajuste.residuos,
                    redondeoMetros = redondeo,
                    formato = "ISO 32000",
                    nombreDelMarco = nombre,
                    creador = creador,
                    avisos = avisos,
                ),
            )
        }

        private fun sistemaIso(lector: LectorPdf, gcs: DiccionarioPdf?): LectorWkt.Resultado {
            if (gcs == null) {
                // Without a GCS dictionary, WGS 84 geographic coordinates are assumed, with a
                // warning.
                return LectorWkt.Resultado.Exito(
                    SistemaDeCoordenadas.wgs84Geografico(),
                    avisos = listOf("El PDF no declara sistema de coordenadas; se asume WGS 84"),
                )
            }
            val wkt = (lector.resolver(gcs["WKT"]) as? CadenaPdf)?.texto()?.takeIf { it.isNotBlank() }
            // The EPSG code is truncated to an integer.
            val epsg = lector.numero(gcs["EPSG"])?.toInt()

            // Web Mercator se reconoce por código, antes de mirar el WKT.
            epsg?.let { if (it in setOf(3857, 900913, 102100, 102113, 3785)) {
                return LectorWkt.Resultado.Exito(SistemaDeCoordenadas.webMercator(it), emptyList())
            } }

            if (wkt != null) {
                val r = LectorWkt.interpretar(wkt)
                if (r is LectorWkt.Resultado.Exito) return r
                // Si el WKT no se entiende, se intenta con el código EPSG.
                val porCodigo = epsg?.let { SistemaDeCoordenadas.desdeEpsg(it) }
                if (porCodigo != null) return LectorWkt.Resultado.Exito(porCodigo, emptyList())
                // If the EPSG code does not help either, the WKT's failure reason is reported.
                return r
            }
            if (epsg != null) {
                return SistemaDeCoordenadas.desdeEpsg(epsg)
                    ?.let { LectorWkt.Resultado.Exito(it, emptyList()) }
                    ?: LectorWkt.Resultado.Fallo("Sistema de coordenadas no soportado: EPSG:$epsg")
            }
            return LectorWkt.Resultado.Fallo("El PDF no dice en qué sistema de coordenadas está el mapa")
        }

        // ---- ajuste ---------------------------------------------------------------------

        internal fun ajustar(
            usuario: List<DoubleArray>,
            geograficas: List<DoubleArray>,
            sistema: SistemaDeCoordenadas,
            redondeoMetros: Double,
        ): Ajuste? {
            // Geographic coordinates are projected into the map system before fitting, so the
            // transformation goes from user coordinates to that system.
            val puntosSistema = geograficas.map { sistema.desdeGeograficas(it[0], it[1]) }
            // Una proyección que no alcanza a representar un punto anula todo el conjunto,
            // no solo ese punto.
            if (puntosSistema.any { !it[0].isFinite() || !it[1].isFinite() }) return null

            val semejanza = AjusteGeometrico.semejanza(usuario, puntosSistema)
            // An affine fit needs at least three points. With two, only the similarity is
            // possible.
            val afin = if (usuario.size >= 3) AjusteGeometrico.afin(usuario, puntosSistema) else null

            val avisos = mutableListOf<String>()
            // The tolerance is four times the rounding error, and never below 5 cm. Example: a
            // rounding of 0.056 m gives 0.22 m.
            val umbral = max(4 * redondeoMetros, 0.05)

            if (semejanza != null && semejanza.determinante != 0.0) {
                val residuos = ajustarResiduos(usuario, sistema, puntosSistema, semejanza)
                // The similarity is kept if there is no affine alternative or if its largest
                // residual fits within the tolerance.
                if (afin == null || residuos.max() <= umbral) {
                    return Ajuste(semejanza, Modelo.SEMEJANZA, residuos, avisos)
                }
            }
            if (afin != null && afin.determinante != 0.0) {
                val residuos = ajustarResiduos(usuario, sistema, puntosSistema, afin)
                // Choosing the affine always adds this warning. It also adds the mismatch warning
                // if the residuals still exceed the tolerance.
                avisos += "El marco del mapa no tiene la misma escala en los dos ejes; se ajusta con una afín"
                if (residuos.max() > umbral) avisos += "Los puntos de control no cuadran entre sí; diferencia máxima en metros: %.1f".format(Locale.ROOT, residuos.max())
                return Ajuste(afin, Modelo.AFIN, residuos, avisos)
            }
            // Null if both fits are missing or degenerate.
            return null
        }

        private fun ajustarResiduos(
            usuario: List<DoubleArray>,
            sistema: SistemaDeCoordenadas,
            plano: List<DoubleArray>,
            t: Transformacion2D,
        ): List<Double> = usuario.indices.map { i ->
            val p = t.aplicar(usuario[i][0], usuario[i][1])
            // Metres per unit are taken at each control point, so residuals in geographic degrees
            // also come out in metres.
            val m = sistema.metrosPorUnidad(plano[i][0], plano[i][1])
            hypot((p[0] - plano[i][0]) * m[0], (p[1] - plano[i][1]) * m[1])
        }

        /**
         * The four corners are transformed and their bounding box is taken, so a rotated page
         * still gives an aligned rectangle, clamped to the sheet.
         */
        private fun marcoVisual(pagina: PaginaPdf, bbox: DoubleArray): DoubleArray {
            val esquinas = listOf(
                pagina.aVisual(bbox[0], bbox[1]),
                pagina.aVisual(bbox[2], bbox[1]),
                pagina.aVisual(bbox[2], bbox[3]),
                pagina.aVisual(bbox[0], bbox[3]),
            )
            return doubleArrayOf(
                esquinas.minOf { it[0] }.coerceIn(0.0, pagina.anchoVisual),
                esquinas.minOf { it[1] }.coerceIn(0.0, pagina.altoVisual),
                esquinas.maxOf { it[0] }.coerceIn(0.0, pagina.anchoVisual),
                esquinas.maxOf { it[1] }.coerceIn(0.0, pagina.altoVisual),
            )
        }

        // ---- LGIDict --------------------------------------------------------------------

        private fun construirLgi(
            lector: LectorPdf,
            pagina: PaginaPdf,
            lgi: ObjetoPdf,
            creador: String?,
        ): Resultado {
            val dics = when (val r = lector.resolver(lgi)) {
                is ArregloPdf -> r.elementos.mapNotNull { lector.diccionario(it) }
                is DiccionarioPdf -> listOf(r)
                else -> emptyList()
            }
            var problema: String? = null
            for (d in dics) {
                val p = lector.diccionario(d["Projection"]) ?: continue
                val avisos = mutableListOf<String>()
                val sistema = when (val s = sistemaLgi(lector, p)) {
                    is LectorWkt.Resultado.Exito -> s.sistema.also { avisos += s.avisos }
                    is LectorWkt.Resultado.Fallo -> { problema = problema ?: s.motivo; continue }
                }
                val neatline = lector.numeros(d["Neatline"])?.map { it.valor }
                // Neatline alternates x and y. With fewer than four numbers, the page's visible
                // box is used.
                val marco = neatline
                    ?.takeIf { it.size >= 4 }
                    ?.let { doubleArrayOf(it.filterIndexed { i, _ -> i % 2 == 0 }.min(), it.filterIndexed { i, _ -> i % 2 == 1 }.min(), it.filterIndexed { i, _ -> i % 2 == 0 }.max(), it.filterIndexed { i, _ -> i % 2 == 1 }.max()) }
                    ?: pagina.cajaVisible

                val ctm = lector.numeros(d["CTM"])?.map { it.valor }
                // A CTM takes precedence over Registration points.
                if (ctm != null && ctm.size >= 6) {
                    val t = Transformacion2D(ctm[0], ctm[2], ctm[4], ctm[1], ctm[3], ctm[5])
                    // A degenerate matrix skips this dictionary without trying its registration
                    // points.
                    if (t.determinante == 0.0) { problema = problema ?: "La matriz del mapa es degenerada"; continue }
                    return Resultado.Georreferenciado(
                        GeorreferenciaDePdf(pagina, marcoVisual(pagina, marco), sistema, t, Modelo.MATRIZ, emptyList(), 0.0, "OGC LGIDict", null, creador, avisos),
                    )
                }

                // Sin matriz, quedan los puntos de registro: coordenadas de página y de mapa.
                val registro = lector.arreglo(d["Registration"])?.elementos
                    ?.mapNotNull { lector.numeros(it)?.map { n -> n.valor } }
                    ?.filter { it.size >= 4 }
                // At least two registration entries with four or more numbers each are needed:
                // page x, y and then map x, y.
                if (registro == null || registro.size < 2) {
                    problema = problema ?: "El diccionario LGIDict no trae matriz ni puntos de registro"
                    continue
                }

                val usuario = registro.map { doubleArrayOf(it[0], it[1]) }
                // Las coordenadas de mapa se pasan a geográficas del sistema.
                val geograficas = registro.map { sistema.aGeograficas(it[2], it[3]) }
                // A failed fit moves on to the next dictionary without recording a problem.
                val ajuste = ajustar(usuario, geograficas, sistema, redondeoMetros = 0.0) ?: continue
                avisos += ajuste.avisos
                return Resultado.Georreferenciado(
                    GeorreferenciaDePdf(pagina, marcoVisual(pagina, marco), sistema, ajuste.transformacion, ajuste.modelo, ajuste.residuos, 0.0, "OGC LGIDict", null, creador, avisos),
                )
            }
            // This message appears only if no dictionary had a usable Projection and no other
            // failure was recorded.
            return Resultado.NoUtilizable(problema ?: "LGIDict sin proyección")
        }

        private fun sistemaLgi(lector: LectorPdf, p: DiccionarioPdf): LectorWkt.Resultado {
            val avisos = mutableListOf<String>()
            // A missing datum means WGS 84. An unknown code keeps its name with the WGS 84
            // ellipsoid and a warning.
            val datum = (textoDe(lector, p, "Datum") ?: "WGE").uppercase().let { codigo ->
                when {
                    codigo in setOf("WE", "WGE", "WGS84", "WGS 84", "WGS_84") -> Datum.WGS84
                    codigo.startsWith("NAR") || "NAD83" in codigo -> Datum("NAD83", Elipsoide.GRS80)
                    codigo.startsWith("NAS") || "NAD27" in codigo -> Datum("NAD27", Elipsoide.CLARKE_1866, null, esNad27 = true)
                    else -> { avisos += "Datum no reconocido, se trata como WGS 84: $codigo"; Datum(codigo, Elipsoide.WGS84, null, false) }
                }
            }
            val unidades = (textoDe(lector, p, "Units") ?: "M").uppercase()
            // Order matters: anything starting with FT or FEET uses the international foot, even
            // if it also contains US. Otherwise, US uses the survey foot (1200/3937 m).
            val factor = when {
                unidades.startsWith("FT") || unidades.startsWith("FEET") -> 0.3048
                "US" in unidades -> 0.3048006096012192
                else -> 1.0
            }
            val e = datum.elipsoide
            // Missing angles are taken as 0°.
            fun rad(k: String) = Math.toRadians(numeroDe(lector, p, k) ?: 0.0)
            val l0 = rad("CentralMeridian")
            val p0 = rad("OriginLatitude")
            val k0 = numeroDe(lector, p, "ScaleFactor") ?: 1.0
            // False easting and northing are converted to metres with the unit factor.
            val fe = (numeroDe(lector, p, "FalseEasting") ?: 0.0) * factor
            val fn = (numeroDe(lector, p, "FalseNorthing") ?: 0.0) * factor
            // Sin segundo paralelo estándar se repite el primero.
            val segundoParalelo = Math.toRadians(numeroDe(lector, p, "StandardParallelTwo") ?: numeroDe(lector, p, "StandardParallelOne") ?: 0.0)
            val tipo = (textoDe(lector, p, "ProjectionType") ?: "").uppercase()
            // Códigos de ProjectionType del LGIDict.
            val proyeccion: Proyeccion? = when (tipo) {
                "MC" -> ProyeccionMercator(e, l0, k0, fe, fn)
                "TC" -> MercatorTransversa(e, l0, p0, k0, fe, fn)
                "AC" -> AlbersEquivalente(e, l0, p0, rad("StandardParallelOne"), segundoParalelo, fe, fn)
                "LE" -> ConicaConformeLambert(e, l0, p0, rad("StandardParallelOne"), segundoParalelo, k0, fe, fn)
                "UT" -> {
                    // UTM returns early and ignores Units and the other projection parameters. A
                    // missing zone is a failure.
                    val zona = numeroDe(lector, p, "Zone")?.toInt() ?: return LectorWkt.Resultado.Fallo("LGIDict UTM sin zona")
                    // A missing hemisphere means north. Only a value starting with S means south.
                    val sur = (textoDe(lector, p, "Hemisphere") ?: "N").uppercase().startsWith("S")
                    return LectorWkt.Resultado.Exito(SistemaDeCoordenadas.utm(zona, !sur, datum), avisos)
                }
                "GEODETIC", "GEO", "GEOG", "GEOGRAPHIC" -> null
                else -> return LectorWkt.Resultado.Fallo("Proyección LGIDict no soportada: $tipo")
            }
            return LectorWkt.Resultado.Exito(SistemaDeCoordenadas("LGIDict $tipo", datum, proyeccion, factor), avisos)
        }

        private fun textoDe(lector: LectorPdf, p: DiccionarioPdf, k: String): String? = when (val o = lector.resolver(p[k])) {
            is CadenaPdf -> o.texto().trim()
            is NombrePdf -> o.nombre.trim()
            else -> null
        }

        /**
         * A number may come as a number or as text.
         */
        private fun numeroDe(lector: LectorPdf, p: DiccionarioPdf, k: String): Double? =
            lector.numero(p[k]) ?: textoDe(lector, p, k)?.toDoubleOrNull()

        private const val INCOMPLETA = "La georreferencia del marco del mapa está incompleta"

        class Ajuste(val transformacion: Transformacion2D, val modelo: Modelo, val residuos: List<Double>, val avisos: List<String>)
    }
}
