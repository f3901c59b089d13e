package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint
import com.talbetec.data.SistemasNacionales
import com.talbetec.data.esGtm
import com.talbetec.data.geodesicDistanceMeters
import com.talbetec.data.georref.SistemaDeCoordenadas
import com.talbetec.data.importer.HojaTabular
import com.talbetec.data.importer.ImportException
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.TabularSource
import com.talbetec.data.utmZoneOfCrs
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsLast
import kotlin.math.abs

object ImportadorDeCoordenadas {

    // === Análisis ==========================================================

    fun analizar(
        bytes: ByteArray,
        nombreArchivo: String,
        contexto: ContextoDeCoordenadas = ContextoDeCoordenadas(),
        opciones: OpcionesDeCoordenadas = OpcionesDeCoordenadas(),
    ): AnalisisDeCoordenadas = analizar(TabularSource.leer(bytes, nombreArchivo), nombreArchivo, contexto, opciones)

    fun analizar(
        hojas: List<HojaTabular>,
        nombreArchivo: String,
        contexto: ContextoDeCoordenadas = ContextoDeCoordenadas(),
        opciones: OpcionesDeCoordenadas = OpcionesDeCoordenadas(),
    ): AnalisisDeCoordenadas {
        // Fails when every cell of every sheet is blank, which also guarantees the first{} below
        // finds a sheet.
        if (hojas.none { h -> h.filas.any { f -> f.any { it.isNotBlank() } } }) {
            throw ImportException("El archivo no contiene datos.")
        }
        val avisos = mutableListOf<Mensaje>()

        // Hoja y fila de encabezado.
        val detectado = buscarEncabezado(hojas, opciones.hoja)
        val hoja = when {
            // An explicit sheet index is clamped into range, not rejected.
            opciones.hoja != null -> opciones.hoja.coerceIn(0, hojas.lastIndex)
            detectado != null -> detectado.hoja
            else -> hojas.indices.first { h -> hojas[h].filas.any { f -> f.any { it.isNotBlank() } } }
        }
        val filaEncabezado = when {
            // -1 means the sheet has no header row.
            opciones.filaEncabezado != null -> opciones.filaEncabezado.coerceIn(-1, hojas[hoja].filas.lastIndex)
            // A detected header is used only if it lies on the chosen sheet.
            detectado != null && detectado.hoja == hoja -> detectado.fila
            else -> -1
        }
        val compatibles = hojasCompatibles(hojas, hoja, filaEncabezado)
        val hojasALeer = if (opciones.todasLasHojas && compatibles.size > 1) compatibles else listOf(hoja)

        val lecturas = hojasALeer.map { h ->
            val fila = when {
                h == hoja -> filaEncabezado
                else -> buscarEncabezado(hojas, h)?.fila ?: filaEncabezado
            }
            leerHoja(hojas[h], fila, contexto, opciones, porHoja = hojasALeer.size > 1)
        }
        val principal = lecturas.first()
        lecturas.forEach { avisos += it.avisos }
        val puntos = lecturas.flatMap { it.puntos }
        val omitidas = lecturas.flatMap { it.omitidas }

        avisos += avisosDeLejania(puntos, contexto)

        val (sugerida, motivoGeometria) = geometriaSugerida(puntos, principal)
        val geometria = opciones.geometria ?: sugerida
        val nombreCapa = nombreDeCapa(hojas, hoja, nombreArchivo, hojasALeer.size > 1)
        val (elementosImportados, gruposOmitidos) = elementos(puntos, geometria, nombreCapa, principal)
        return AnalisisDeCoordenadas(
            hojas.map { it.nombre },
            hoja,
            compatibles,
            filaEncabezado,
            principal.encabezados,
            principal.columnas,
            principal.geograficas,
            principal.sistema,
            lecturas.any { it.necesitaSistema },
            sugerida,
            geometria,
            puntos,
            omitidas,
            avisos.distinct(),
            motivoGeometria,
            nombreCapa,
            elementosImportados,
            gruposOmitidos,
            opciones,
        )
    }

    // === Detección de encabezado y hojas ==================================

    /**
     * Puntaje de una fila como posible encabezado. 0 = no es un encabezado. Una fila cuyas celdas
     * son mayoritariamente números (una fila de datos) jamás puntúa.
     */
    internal fun puntajeDeEncabezado(fila: List<String>): Int {
        val celdas = fila.filter { it.isNotBlank() }
        if (celdas.isEmpty()) return 0
        // A row with more than half its non-blank cells parsing as coordinates is a data row. For
        // example, 3 of 5 numeric cells gives 6 > 5 and is rejected, while 2 of 4 gives 4 > 4 and
        // is kept.
        if (celdas.count { numeroDeCoordenada(it) != null } * 2 > celdas.size) return 0
        val roles = fila.map { ColumnasDeCoordenadas.candidatos(it).toSet() }
        fun hay(r: RolDeColumna): Boolean = roles.any { it.contains(r) }
        var p = 0
        if (hay(RolDeColumna.X) && hay(RolDeColumna.Y)) p += 10
        if (hay(RolDeColumna.LATITUD) && hay(RolDeColumna.LONGITUD)) p += 10
        // A combined column scores only when neither pair is present, and its 6 stays below a
        // pair's 10.
        if (p == 0 && hay(RolDeColumna.COMBINADA)) p += 6
        if (p == 0) return 0
        // Each extra role present adds 1. For example, X, Y, NOMBRE and ZONA score 10 + 2 = 12.
        p += listOf(
            RolDeColumna.NOMBRE, RolDeColumna.ZONA, RolDeColumna.GRUPO,
            RolDeColumna.ORDEN, RolDeColumna.ELEVACION, RolDeColumna.SISTEMA,
        ).count { hay(it) }
        return p
    }

    private fun buscarEncabezado(hojas: List<HojaTabular>, soloHoja: Int?): Encabezado? {
        val indices = soloHoja?.let { listOf(it.coerceIn(0, hojas.lastIndex)) } ?: hojas.indices.toList()
        var mejor: Encabezado? = null
        for (h in indices) {
            val filas = hojas[h].filas
            // Only the first 60 rows of each sheet are searched for a header.
            for (f in 0 until minOf(filas.size, 60)) {
                val p = puntajeDeEncabezado(filas[f])
                // Strict > means ties keep the earliest sheet and row.
                if (p > 0 && (mejor == null || p > mejor.puntaje)) mejor = Encabezado(h, f, p)
            }
        }
        return mejor
    }

    private fun hojasCompatibles(hojas: List<HojaTabular>, hoja: Int, fila: Int): List<Int> {
        // Without a header there is no signature to compare, so only the chosen sheet qualifies.
        if (fila < 0) return listOf(hoja)
        val propia = hojasCompatiblesFirma(hojas[hoja].filas[fila])
        return hojas.indices.filter { h ->
            if (h == hoja) true
            else {
                val e = buscarEncabezado(hojas, h)
                e != null && hojasCompatiblesFirma(hojas[h].filas[e.fila]) == propia
            }
        }
    }

    // ── Proceso ──────────────────────────────────────────────────────────────

    /** Una fila de datos que sigue viva tras aplicar las reglas globales. */
    internal class FilaDeDatos(
        val indice: Int,
        val celdas: List<String>,
        /** El rótulo del cuadro al que pertenece; `null` fuera de todo cuadro. */
        val bloque: String?,
    )

    /**
     * Reads one sheet into a Lectura with points in WGS 84, the omitted rows sorted by row, and
     * warnings. A negative filaEncabezado means the sheet has no header row, and reading then
     * starts at row 0.
     */
    private fun leerHoja(
        hoja: HojaTabular,
        filaEncabezado: Int,
        contexto: ContextoDeCoordenadas,
        opciones: OpcionesDeCoordenadas,
        porHoja: Boolean,
    ): Lectura {
        val avisos = mutableListOf<Mensaje>()
        val filas = hoja.filas
        val conEncabezado = filaEncabezado >= 0

        // ── Nombres de columna ───────────────────────────────────────────────
        val cabecera = if (conEncabezado) filas[filaEncabezado] else emptyList()
        /**
         * The width covers the longest row and the header, so cells beyond the header get
         * generated names.
         */
        val ancho = maxOf(filas.maxOfOrNull { it.size } ?: 0, cabecera.size)
        val nombres = (0 until ancho).map { i ->
            cabecera.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() }
                ?: ("Columna ${letraDeColumna(i)}")
        }
        val encabezados = nombresUnicos(nombres)

        // ── Filas de datos y cuadros ─────────────────────────────────────────
        val cabeceraNormalizada = cabecera.map { ImportText.normalizar(it) }
        val firmaCabecera = cabeceraNormalizada.filter { it.isNotEmpty() }
        val datos = mutableListOf<FilaDeDatos>()
        val saltadas = mutableSetOf<Int>() // filas que formaron parte de un rótulo
        var bloque: String? = if (conEncabezado) tituloEncima(filas, filaEncabezado, saltadas) else null
        var bloques = if (conEncabezado) 1 else 0
        for (i in (filaEncabezado + 1) until filas.size) {
            val f = filas[i]
            if (f.all { it.isBlank() }) continue
            if (i in saltadas) continue
            // Un rótulo de columnas repetido es un cuadro nuevo, no un dato.
            if (conEncabezado) {
                val normalizada = f.map { ImportText.normalizar(it) }.filter { it.isNotEmpty() }
                // Cells are compared after normalizing and dropping empty ones, so a repeated
                // header with other spacing or gaps still starts a new block.
                if (normalizada == firmaCabecera) {
                    bloques++
                    bloque = tituloEncima(filas, i, saltadas) ?: "Cuadro $bloques"
                    continue
                }
            }
            datos += FilaDeDatos(i, f, bloque)
        }
        /**
         * tituloEncima marks title rows that sit above a repeated header, and those rows were
         * already collected as data earlier in the loop. They can only be dropped now, once every
         * title is known.
         */
        datos.removeAll { it.indice in saltadas }
        /**
         * Blocks exist only when the header appears again in the sheet.
         */
        val porBloques = bloques > 1
        if (porBloques) {
            // Lo suelto antes del primer rótulo forma su propio cuadro.
            datos.replaceAll { fd ->
                if (fd.bloque == null) FilaDeDatos(fd.indice, fd.celdas, "Cuadro 1") else fd
            }
        }
        /**
         * The label of the first data row's block, which after the relabelling above is "Cuadro 1"
         * for loose leading rows.
         */
        val tituloDeGrupo = if (porBloques) datos.firstNotNullOfOrNull { it.bloque } else null

        val columnas = (0 until ancho).map { c ->
            Columna(datos.map { it.celdas.getOrElse(c) { "" } })
        }

        // ── Columnas: roles ──────────────────────────────────────────────────
        val candidatos = encabezados.mapIndexed { i, e ->
            if (conEncabezado && cabecera.getOrNull(i)?.isNotBlank() == true)
                ColumnasDeCoordenadas.candidatos(e) else emptyList()
        }
        /**
         * Columns chosen by hand replace detection entirely. Indices outside the sheet are
         * dropped, which can leave a role unassigned.
         */
        val roles = opciones.columnas
            ?.filterValues { it in 0 until ancho }
            ?.toMutableMap()
            ?: detectarRoles(encabezados, candidatos, columnas, conEncabezado)

        // ── Sistema: nombre, datum y signos ──────────────────────────────────
        // El texto donde se busca el sistema: el nombre de la hoja, las filas
        // hasta el encabezado (o las tres primeras si no lo hay) y, si hay
        // columna SISTEMA, sus celdas en las primeras 20 filas de datos.
        val textoDelSistema = buildString {
            append(hoja.nombre).append(' ')
            // With no header this loop covers no rows, and the next line adds the first three rows
            // instead.
            for (i in 0 until maxOf(filaEncabezado + 1, 0)) filas[i].forEach { append(it).append(' ') }
            if (!conEncabezado) filas.take(3).forEach { f -> f.forEach { append(it).append(' ') } }
            roles[RolDeColumna.SISTEMA]?.let { s ->
                datos.take(20).forEach { f -> append(f.celdas.getOrElse(s) { "" }).append(' ') }
            }
        }

        val puntos = mutableListOf<PuntoImportado>()
        val omitidas = mutableListOf<FilaOmitida>()
        var geograficas = false
        var sistema: SistemaDetectado? = null
        var necesitaSistema = false

        val hayLatLon = RolDeColumna.LATITUD in roles && RolDeColumna.LONGITUD in roles
        val hayXY = RolDeColumna.X in roles && RolDeColumna.Y in roles
        val combinada = roles[RolDeColumna.COMBINADA]
        val datumEscrito = SistemaEnTexto.datumEnTexto(textoDelSistema)

        // ── Lectura celda a celda ────────────────────────────────────────────
        // Cada fila queda como (valorA, valorB, zona); luego se decide el caso.
        data class Par(
            val fila: FilaDeDatos,
            val a: Double,
            val b: Double,
            val conSignoA: Boolean,
            val conSignoB: Boolean,
            val zona: SistemaEnTexto.Zona?,
        )
        val pares = mutableListOf<Par>()

        if (hayLatLon) {
            geograficas = true
            for (f in datos) {
                val tLat = celda(roles, f, RolDeColumna.LATITUD)
                val tLon = celda(roles, f, RolDeColumna.LONGITUD)
                // Two empty cells mean no coordinates. A single empty cell is reported as an
                // unreadable value.
                if (tLat.isEmpty() && tLon.isEmpty()) { omitir(omitidas, f, "Fila %d: sin coordenadas.", f.indice + 1); continue }
                val lat = LectorDeGrados.leer(tLat)
                val lon = LectorDeGrados.leer(tLon)
                if (lat == null) { omitir(omitidas, f, "Fila %d: «%s» no es una latitud.", f.indice + 1, tLat); continue }
                if (lon == null) { omitir(omitidas, f, "Fila %d: «%s» no es una longitud.", f.indice + 1, tLon); continue }
                pares += Par(f, lat.valor, lon.valor, lat.conSigno, lon.conSigno, null)
            }
        } else if (hayXY) {
            // Coordenadas planas: la zona, si la hay, sale de cada fila.
            for (f in datos) {
                val tx = celda(roles, f, RolDeColumna.X)
                val ty = celda(roles, f, RolDeColumna.Y)
                if (tx.isEmpty() && ty.isEmpty()) { omitir(omitidas, f, "Fila %d: sin coordenadas.", f.indice + 1); continue }
                val x = numeroDeCoordenada(tx)
                val y = numeroDeCoordenada(ty)
                if (x == null) { omitir(omitidas, f, "Fila %d: «%s» no es una coordenada.", f.indice + 1, tx); continue }
                if (y == null) { omitir(omitidas, f, "Fila %d: «%s» no es una coordenada.", f.indice + 1, ty); continue }
                // Plane coordinates are marked as signed. If they are later read as degrees, the
                // west and south guesses below never apply to them.
                pares += Par(f, x, y, true, true, zonaDeFila(f, roles))
            }
        } else if (combinada != null) {
            for (f in datos) {
                val t = f.celdas.getOrElse(combinada) { "" }.trim()
                if (t.isEmpty()) { omitir(omitidas, f, "Fila %d: sin coordenadas.", f.indice + 1); continue }
                when (val c = leerCombinada(t)) {
                    is Combinada.Geo -> {
                        geograficas = true
                        pares += Par(f, c.lat, c.lon, c.conSignoLat, c.conSignoLon, null)
                    }
                    is Combinada.Utm -> pares += Par(f, c.x, c.y, true, true, c.zona)
                    is Combinada.XY -> pares += Par(f, c.x, c.y, true, true, zonaDeFila(f, roles))
                    null -> omitir(omitidas, f, "Fila %d: «%s» no es una coordenada.", f.indice + 1, t)
                }
            }
            // Si la columna trae grados, los pares con valores de metros se omiten.
            if (geograficas && pares.any { abs(it.a) > 180 }) {
                val fuera = pares.filter { abs(it.a) > 180 || abs(it.b) > 180 }
                for (p in fuera) omitir(omitidas, p.fila, "Fila %d: mezcla metros con grados.", p.fila.indice + 1)
                pares.removeAll(fuera)
            }
        } else {
            avisos += Mensaje("No se reconocieron las columnas de coordenadas. Elígelas a mano.")
        }

        // ── Rescate geométrico: X e Y invertidos ─────────────────────────────
        // Con coordenadas planas los números deciden: si todas caben en grados
        // son longitud y latitud; si la X no parece un Este UTM y la Y sí, se
        // intercambian, salvo que el sistema conocido no sea UTM.
        var intercambiar = false
        if (!geograficas && pares.isNotEmpty()) {
            val mx = mediana(pares.map { it.a })   // mediana: un valor loco no decide
            val my = mediana(pares.map { it.b })
            // For example, X=-3.7 and Y=40.4 fit in degrees, so after the swap a=40.4 is the
            // latitude and b=-3.7 the longitude.
            if (pares.all { abs(it.a) <= 180 && abs(it.b) <= 90 }) {
                // X e Y traen longitud y latitud: se intercambian para dejar
                // la latitud primero.
                geograficas = true
                intercambiar = true
                avisos += Mensaje("Las columnas X e Y traen grados: se leyeron como longitud y latitud.")
            } else {
                val xEnBandaDeEste = mx in 100_000.0..1_000_000.0
                val sistemaNoUtm = sistemaNoUtmConocido(opciones, textoDelSistema, contexto)
                // The swap needs the X median outside the easting band, the Y median inside it,
                // and X within 0 to 10,000,000. For example, mx=4,480,000 and my=440,000 trigger
                // it. A known non-UTM system blocks it.
                if (!sistemaNoUtm && !xEnBandaDeEste && my in 100_000.0..1_000_000.0 && mx in 0.0..10_000_000.0) {
                    intercambiar = true
                    avisos += Mensaje("Este y Norte estaban cambiados de columna: se intercambiaron.")
                }
            }
        }
        if (intercambiar) {
            for (i in pares.indices) pares[i] = pares[i].copy(a = pares[i].b, b = pares[i].a, conSignoA = pares[i].conSignoB, conSignoB = pares[i].conSignoA)
        }

        // ── Geográficas: direcciones + rescates ──────────────────────────────
        if (geograficas && pares.isNotEmpty()) {
            // ¿Latitud y longitud cambiadas de columna? La latitud no supera 90
            // y la longitud sí. Si así ocurre en más de la mitad, manda sobre
            // el contexto y deja aviso.
            val latFuera = pares.count { abs(it.a) > 90 && abs(it.b) <= 90 }
            // This requires a strict majority: 3 of 5 rows swap, 2 of 4 do not.
            var cambiar = latFuera * 2 > pares.size
            // Si todo cabe en ambos sentidos, decide la referencia del contexto:
            // se cambian si así quedan cerca y sin cambiar quedan lejos.
            contexto.referencia?.let { ref ->
                if (!cambiar && pares.all { abs(it.a) <= 90 && abs(it.b) <= 90 }) {
                    val m = GeoPoint(mediana(pares.map { it.a }), mediana(pares.map { it.b }))
                    val directa = distanciaSegura(m, ref)
                    val cambiada = distanciaSegura(GeoPoint(m.lon, m.lat), ref)
                    // Both thresholds are in the units distanciaSegura returns. A swap needs the
                    // direct median to be far and the swapped median to be near; otherwise the
                    // order stays.
                    cambiar = directa > 1_000_000.0 && cambiada < 300_000.0
                }
            }
            if (cambiar) {
                for (i in pares.indices) pares[i] = pares[i].copy(a = pares[i].b, b = pares[i].a, conSignoA = pares[i].conSignoB, conSignoB = pares[i].conSignoA, zona = null)
                avisos += Mensaje("Latitud y longitud estaban cambiadas de columna: se intercambiaron.")
            }
            // Si ninguna longitud trae signo ni letra y el proyecto está al
            // oeste, se toman como oeste.
            if (hemisferioOeste(contexto) == true && pares.none { it.conSignoB } && pares.all { it.b >= 0 }) {
                for (i in pares.indices) pares[i] = pares[i].copy(a = pares[i].a, b = -pares[i].b, conSignoA = pares[i].conSignoA, conSignoB = true, zona = null)
                avisos += Mensaje("Las longitudes venían sin signo ni W: se tomaron como oeste, que es donde está tu proyecto.")
            }
            // Lo mismo con la latitud si el proyecto está en el hemisferio sur.
            if (hemisferioSur(contexto) == true && pares.none { it.conSignoA } && pares.all { it.a >= 0 }) {
                for (i in pares.indices) pares[i] = pares[i].copy(a = -pares[i].a, b = pares[i].b, conSignoA = true, conSignoB = pares[i].conSignoB, zona = null)
                avisos += Mensaje("Las latitudes venían sin signo ni S: se tomaron como sur, que es donde está tu proyecto.")
            }
            // Los grados en NAD27 se pasan a WGS 84.
            val nad27 = datumEscrito == SistemaEnTexto.DatumEscrito.NAD27
            val geoNad27 = if (nad27) SistemaDeCoordenadas.geograficoEpsg(4267) else null
            if (geoNad27 != null) avisos += Mensaje("Latitud y longitud en NAD27: se transformaron a WGS 84.")
            for (p in pares) {
                // The range check runs after swaps and sign changes, on the values as they will be
                // stored.
                if (abs(p.a) > 90 || abs(p.b) > 180) {
                    omitir(omitidas, p.fila, "Fila %d: coordenada fuera de rango.", p.fila.indice + 1)
                    continue
                }
                val punto = if (geoNad27 != null) {
                    // aWgs84 takes longitude then latitude, and its result holds latitude first.
                    val w = geoNad27.aWgs84(p.b, p.a)
                    GeoPoint(w[0], w[1])
                } else GeoPoint(p.a, p.b)
                // Numbering counts accepted points only, so omitted rows leave no gaps.
                puntos += punto(p.fila, punto, roles, encabezados, puntos.size + 1, porHoja, hoja.nombre, porBloques)
            }
        } else if (pares.isNotEmpty()) {
            // ── Planas: el sistema ───────────────────────────────────────────
            val hayZona = pares.any { it.zona != null }
            sistema = resolverSistema(opciones, hayZona, textoDelSistema, datumEscrito, contexto)
            if (sistema == null) {
                necesitaSistema = true
                avisos += Mensaje("Las coordenadas son UTM pero no se sabe su zona. Elige el sistema de coordenadas.")
            } else {
                // Con un EPSG fijo todos los puntos lo usan; si no, cada punto
                // usa su zona, y el hemisferio sale de la zona, de la fila o,
                // por defecto, del contexto.
                val epsg = sistema.epsg
                val fijo = epsg?.let { SistemaDeCoordenadas.desdeEpsg(it) }
                // With no hemisphere from the context, zones are taken as north.
                val norteDeReferencia = hemisferioSur(contexto)?.not() ?: true
                for (p in pares) {
                    val sis = fijo ?: p.zona?.let { z ->
                        val norte = when {
                            // An ambiguous zone letter is ignored, together with any hemisphere
                            // column, in favour of the context.
                            z.letraAmbigua -> norteDeReferencia
                            else -> z.norte ?: hemisferioDeFila(p.fila, roles) ?: norteDeReferencia
                        }
                        SistemaDeCoordenadas.desdeEpsg(
                            SistemaEnTexto.epsgUtm(z.numero, norte, datumEscrito ?: SistemaEnTexto.DatumEscrito.WGS84),
                        )
                    }
                    // This happens only without a fixed EPSG and with no zone read from the row.
                    if (sis == null) { omitir(omitidas, p.fila, "Fila %d: sin zona UTM.", p.fila.indice + 1); continue }
                    if (fueraDeRango(sis, p.a, p.b)) {
                        omitir(omitidas, p.fila, "Fila %d: coordenada fuera de rango.", p.fila.indice + 1)
                        continue
                    }
                    // A projection that throws omits just this row instead of ending the import.
                    val g = runCatching { sis.aWgs84(p.a, p.b) }.getOrNull()
                    // Un fallo o un NaN de la transformación deja la fila omitida.
                    if (g == null || g[0].isInfinite() || g[0].isNaN() || g[1].isInfinite() || g[1].isNaN() ||
                        abs(g[0]) > 90 || abs(g[1]) > 180
                    ) {
                        omitir(omitidas, p.fila, "Fila %d: coordenada fuera de rango.", p.fila.indice + 1)
                        continue
                    }
                    puntos += punto(p.fila, GeoPoint(g[0], g[1]), roles, encabezados, puntos.size + 1, porHoja, hoja.nombre, porBloques)
                }
                // Se avisa del paso de NAD27 a WGS 84 cuando el sistema elegido es NAD27.
                if (epsg != null && datumEscrito == SistemaEnTexto.DatumEscrito.NAD27) {
                    val utm = SistemaDeCoordenadas.desdeEpsg(epsg)
                    if (utm?.datum?.esNad27 == true) avisos += Mensaje("Coordenadas en NAD27: se transformaron a WGS 84.")
                }
            }
        }

        /**
         * Omissions are added in several passes, such as mixed units and later range checks, so
         * they are re-sorted by row.
         */
        val list = omitidas.sortedBy { it.fila }

        /**
         * Points are grouped by block only when there are several blocks and no GRUPO column. The
         * group title comes first from the block label, then from the GRUPO header, then from the
         * sheet name when reading per sheet.
         */
        return Lectura(
            encabezados, roles, geograficas, sistema, necesitaSistema, puntos, list, avisos,
            porBloques && RolDeColumna.GRUPO !in roles,
            tituloDeGrupo
                ?: roles[RolDeColumna.GRUPO]?.let { encabezados[it] }
                ?: if (porHoja) hoja.nombre else null,
        )
    }

    private fun tituloEncima(
        filas: List<List<String>>,
        encabezado: Int,
        saltadas: MutableSet<Int>
    ): String? {
        // Searches up to three rows above the header, nearest first; a header on row 0 gives an
        // empty range and no title.
        val primera = (encabezado - 1 downTo maxOf(0, encabezado - 3)).firstNotNullOfOrNull { i ->
            val celdas = filas[i].filter { it.isNotBlank() }
            if (celdas.isEmpty()) {
                null
            } else {
                (i to celdas)
            }
        } ?: return null
        val (i, celdas) = primera

        // Un título ocupa pocas celdas. Una fila de datos también puede llegar
        // con pocas celdas llenas; si la primera es un número, no es un título.
        val pocasCeldas = celdas.size <= 2
        val primeraNumerica = numeroDeCoordenada(celdas.first()) != null
        if (!pocasCeldas || primeraNumerica) return null

        // The title row is recorded so it is not read as data.
        saltadas += i
        return celdas.joinToString(" ").trim()
    }

    private fun detectarRoles(
        encabezados: List<String>,
        candidatos: List<List<RolDeColumna>>,
        columnas: List<Columna>,
        conEncabezado: Boolean
    ): Map<RolDeColumna, Int> {
        val roles = mutableMapOf<RolDeColumna, Int>()
        val usadas = mutableSetOf<Int>()

        // Coordenadas: latitud y longitud con al menos la mitad de los valores a
        // escala de grados; si no, un par x/y; si no, una columna combinada; y si
        // tampoco la hay, se deducen por los valores.
        val latitud = detectarRolesCon(candidatos, usadas, RolDeColumna.LATITUD)
            .firstOrNull { columnas[it].tasaGrados >= 0.5 }
        val longitud = detectarRolesCon(candidatos, usadas, RolDeColumna.LONGITUD)
            .firstOrNull { columnas[it].tasaGrados >= 0.5 }
        val x = detectarRolesCon(candidatos, usadas, RolDeColumna.X).let { indices ->
            indices.firstOrNull { detectarRolesAceptaXY(columnas, encabezados, it) }
        }
        val y = detectarRolesCon(candidatos, usadas, RolDeColumna.Y).let { indices ->
            indices.firstOrNull { detectarRolesAceptaXY(columnas, encabezados, it) }
        }

        when {
            // The latitude and longitude searches run before either column is marked as used, so
            // one column can win both; requiring different indices rejects that pair.
            latitud != null && longitud != null && latitud != longitud -> {
                roles[RolDeColumna.LATITUD] = latitud
                roles[RolDeColumna.LONGITUD] = longitud
            }
            x != null && y != null && x != y -> {
                roles[RolDeColumna.X] = x
                roles[RolDeColumna.Y] = y
            }
            else -> {
                val combinada = detectarRolesCon(candidatos, usadas, RolDeColumna.COMBINADA).firstOrNull { c ->
                    val valores = columnas[c].llenos
                    // Multiplying by two avoids division: at least half of the filled cells must
                    // parse as combined, for example 3 of 6.
                    valores.isNotEmpty() && valores.count { leerCombinada(it) != null } * 2 >= valores.size
                }
                if (combinada != null) {
                    roles[RolDeColumna.COMBINADA] = combinada
                } else {
                    // Sin columnas reconocibles, se deducen por el contenido.
                    porValores(columnas, roles)
                }
            }
        }
        // Coordinate columns are reserved before any other role is searched.
        usadas += roles.values

        // Zona: la mayoría de las celdas deben leerse como zona.
        val zona = detectarRolesCon(candidatos, usadas, RolDeColumna.ZONA)
            .firstOrNull { columnas[it].tasaZona >= 0.8 }
        if (zona != null) {
            roles[RolDeColumna.ZONA] = zona
            usadas += zona
        }

        // Sin encabezados, una columna libre que casi siempre se lee como zona
        // y que lleva alguna letra en cada celda sirve también de zona.
        if (!conEncabezado && RolDeColumna.ZONA !in roles) {
            val zonaSinEncabezado = columnas.indices.firstOrNull { i ->
                i !in usadas && columnas[i].tasaZona >= 0.9 &&
                    columnas[i].llenos.all { it.any { c -> c.isLetter() } }
            }
            if (zonaSinEncabezado != null) {
                roles[RolDeColumna.ZONA] = zonaSinEncabezado
                usadas += zonaSinEncabezado
            }
        }

        // Hemisferio: al menos cuatro de cada cinco celdas deben indicarlo.
        val hemisferio = detectarRolesCon(candidatos, usadas, RolDeColumna.HEMISFERIO)
            .firstOrNull { c ->
                val celdas = columnas[c].llenos
                // Five times the hits against four times the total means at least 80%, for example
                // 4 of 5 cells.
                celdas.isNotEmpty() && celdas.count { SistemaEnTexto.hemisferioDeCelda(it) != null } * 5 >= celdas.size * 4
            }
        if (hemisferio != null) {
            roles[RolDeColumna.HEMISFERIO] = hemisferio
            usadas += hemisferio
        }

        val sistema = detectarRolesCon(candidatos, usadas, RolDeColumna.SISTEMA).firstOrNull { c ->
            columnas[c].llenos.any { SistemaEnTexto.epsgEnTexto(it) != null }
        }
        if (sistema != null) {
            roles[RolDeColumna.SISTEMA] = sistema
            usadas += sistema
        }

        // Elevación: columna mayormente numérica.
        val elevacion = detectarRolesCon(candidatos, usadas, RolDeColumna.ELEVACION).firstOrNull { c ->
            val celdas = columnas[c]
            celdas.tasaNumerica >= 0.8
        }
        if (elevacion != null) {
            roles[RolDeColumna.ELEVACION] = elevacion
            usadas += elevacion
        }

        // Orden: se registra, pero su columna aún puede servir de nombre.
        val orden = detectarRolesCon(candidatos, usadas, RolDeColumna.ORDEN).firstOrNull { c ->
            columnas[c].tasaNumerica >= 0.8
        }
        if (orden != null) roles[RolDeColumna.ORDEN] = orden

        // Se prefiere la columna con encabezado y, a igualdad, la primera.
        val nombreCandidato = candidatos.indices
            .filter { RolDeColumna.NOMBRE in candidatos[it] && it !in usadas }
            .maxWithOrNull(compareBy<Int> { i ->
                !encabezados.getOrNull(i).isNullOrBlank()
            }.thenByDescending { it })
        // The fallback applies only without headers: the first free, non-empty column that is less
        // than half numeric.
        val nombre = nombreCandidato ?: run {
            if (!conEncabezado) {
                columnas.indices.firstOrNull { i ->
                    i !in usadas && columnas[i].llenos.isNotEmpty() &&
                        columnas[i].tasaNumerica < 0.5
                }
            } else null
        }
        if (nombre != null) {
            roles[RolDeColumna.NOMBRE] = nombre
            if (nombre != orden) usadas += nombre
        }

        // The order column is marked as used only after the name is chosen, so the same column can
        // also hold the name.
        if (orden != null) usadas += orden

        // Grupo: una columna con valores repetidos; primero las que tienen encabezado.
        val grupo = detectarRolesCon(candidatos, usadas, RolDeColumna.GRUPO)
            .filter { columnas[it].llenos.size >= 2 && columnas[it].distintos < columnas[it].llenos.size }
            .sortedBy { encabezados.getOrNull(it).isNullOrBlank() }
            .firstOrNull()
        if (grupo != null) {
            roles[RolDeColumna.GRUPO] = grupo
            usadas += grupo
        }

        return roles
    }

    /**
     * Cuando el nombre no alcanzó: por los valores. Una X de 451933.06 y una Y
     * de 9576206.66 se reconocen sin saber las siglas.
     */
    private fun porValores(columnas: List<Columna>, roles: MutableMap<RolDeColumna, Int>) {
        val numericas = columnas.indices.filter {
            columnas[it].tasaNumerica >= 0.8 && columnas[it].llenos.size >= 1
        }
        for (i in numericas) {
            val m = porValoresMed(columnas, i)
            // A median easting between 100,000 and 900,000 fits a UTM X. The first such column
            // wins, and Y is looked for only in columns to its right.
            if (m !in 100_000.0..900_000.0) continue
            // Y needs a median between 1,000 and 10,000,000, the range of UTM northings. The lower
            // bound keeps small counters and codes from being taken as Y.
            val j = numericas.firstOrNull { it > i && porValoresMed(columnas, it) in 0.0..10_000_000.0
                && abs(porValoresMed(columnas, it)) >= 1_000.0 } ?: continue
            roles[RolDeColumna.X] = i
            roles[RolDeColumna.Y] = j
            // Degree columns are only considered when no projected pair was found.
            return
        }
        val deGrados = columnas.indices.filter {
            columnas[it].tasaGrados >= 0.8 && columnas[it].grados.all { g -> abs(g.valor) <= 180.0 }
        }
        // Only adjacent degree columns are paired, so latitude and longitude must sit side by
        // side.
        for (k in 0 until deGrados.size - 1) {
            val a = deGrados[k]; val b = deGrados[k + 1]
            if (porValoresPareceGrado(columnas, a) && porValoresPareceGrado(columnas, b)) {
                // Solo la longitud pasa de 90°.
                val aEsLon = columnas[a].grados.any { abs(it.valor) > 90.0 }
                if (aEsLon) { roles[RolDeColumna.LONGITUD] = a; roles[RolDeColumna.LATITUD] = b }
                else { roles[RolDeColumna.LATITUD] = a; roles[RolDeColumna.LONGITUD] = b }
                return
            }
        }
    }

    /** Zona de una fila, de la columna de zona o de la columna de sistema. */
    private fun zonaDeFila(f: FilaDeDatos, roles: Map<RolDeColumna, Int>): SistemaEnTexto.Zona? {
        // A zone cell that does not parse falls back to the system column.
        roles[RolDeColumna.ZONA]?.let { c ->
            SistemaEnTexto.zonaDeCelda(f.celdas.getOrNull(c) ?: "")?.let { return it }
        }
        roles[RolDeColumna.SISTEMA]?.let { c ->
            val epsg = SistemaEnTexto.epsgEnTexto(f.celdas.getOrNull(c) ?: "")
            if (epsg != null) {
                val u = utmZoneOfCrs("EPSG:$epsg")
                if (u != null) return SistemaEnTexto.Zona(u.first, u.second)
            }
        }
        return null
    }

    private fun sistemaNoUtmConocido(
        opciones: OpcionesDeCoordenadas, texto: String, contexto: ContextoDeCoordenadas,
    ): Boolean {
        // An EPSG chosen in the options overrides one written in the text. With neither, the
        // project CRS decides.
        val epsg = opciones.epsg ?: SistemaEnTexto.epsgEnTexto(texto)
        val n = if (epsg != null) SistemasNacionales.porEpsg(epsg)
            else SistemasNacionales.porCodigo(contexto.crsDelProyecto)
        return n != null && !n.esUtm
    }

    /** Coordenadas proyectadas fuera del rango posible para el sistema. */
    private fun fueraDeRango(sis: SistemaDeCoordenadas, este: Double, norte: Double): Boolean {
        // Systems without a projection are never out of range.
        if (sis.proyeccion == null) return false
        val nat = sis.epsg?.let { SistemasNacionales.porEpsg(it) }
        return if (nat != null && !nat.esUtm) {
            // Non-UTM national systems get only a loose bound, since their false origins vary.
            abs(este) > 100_000_000.0 || abs(norte) > 100_000_000.0
        } else {
            este !in 0.0..1_000_000.0 || norte !in 0.0..10_000_000.0
        }
    }

    private fun hemisferioDeFila(f: FilaDeDatos, roles: Map<RolDeColumna, Int>): Boolean? {
        val c = roles[RolDeColumna.HEMISFERIO] ?: return null
        return SistemaEnTexto.hemisferioDeCelda(f.celdas.getOrNull(c) ?: "")
    }

    /**
     * ¿Qué sistema aplica a estas filas?
     *
     * Las fuentes, en este orden:
     *
     *   1. **Lo que elegiste**.
     *   2. **La zona de cada fila**, con el datum escrito en la hoja.
     *   3. **Lo que esté escrito en la hoja**.
     *   4. **El sistema del proyecto**.
     *   5. **Tu ubicación**.
     */
    private fun resolverSistema(
        opciones: OpcionesDeCoordenadas,
        zonaPorFila: Boolean,
        texto: String,
        datum: SistemaEnTexto.DatumEscrito?,
        contexto: ContextoDeCoordenadas,
    ): SistemaDetectado? {
        // If the hemisphere is unknown, it is taken as north.
        val norte = hemisferioSur(contexto)?.not() ?: true

        // A chosen EPSG that desdeEpsg cannot resolve falls through to the other sources.
        opciones.epsg?.let { epsg ->
            SistemaDeCoordenadas.desdeEpsg(epsg)?.let {
                return SistemaDetectado(epsg, it.nombre, Mensaje("elegido por ti"))
            }
        }

        // Rows may differ in zone, so no single EPSG is returned. Only the datum name is kept,
        // with WGS 84 when the datum is missing or not listed.
        if (zonaPorFila) {
            val nombre = when (datum) {
                SistemaEnTexto.DatumEscrito.NAD27 -> "NAD27 / UTM"
                SistemaEnTexto.DatumEscrito.NAD83 -> "NAD83 / UTM"
                SistemaEnTexto.DatumEscrito.SIRGAS -> "SIRGAS 2000 / UTM"
                SistemaEnTexto.DatumEscrito.ETRS89 -> "ETRS89 / UTM"
                SistemaEnTexto.DatumEscrito.REGCAN95 -> "REGCAN95 / UTM"
                SistemaEnTexto.DatumEscrito.REGVEN -> "REGVEN / UTM"
                SistemaEnTexto.DatumEscrito.MEXICO_ITRF2008 -> "M\u00e9xico ITRF2008 / UTM"
                SistemaEnTexto.DatumEscrito.SIRGAS_ROU98 -> "SIRGAS-ROU98 / UTM"
                else -> "WGS 84 / UTM"
            }
            return SistemaDetectado(
                null, nombre, Mensaje("zona de cada fila"),
            )
        }

        SistemaEnTexto.epsgEnTexto(texto, norte)?.let { epsg ->
            SistemaDeCoordenadas.desdeEpsg(epsg)?.let {
                return SistemaDetectado(epsg, it.nombre, Mensaje("escrito en la hoja"))
            }
        }

        contexto.crsDelProyecto?.let { crs ->
            if (esGtm(crs)) return SistemaDetectado(103598, "GTM", Mensaje("del proyecto"))
            SistemasNacionales.porCodigo(crs)?.let {
                return SistemaDetectado(it.epsg, it.nombre, Mensaje("del proyecto"))
            }
            utmZoneOfCrs(crs)?.let { (z, n) ->
                val epsg = SistemaEnTexto.epsgUtm(z, n, datum ?: SistemaEnTexto.DatumEscrito.WGS84)
                SistemaDeCoordenadas.desdeEpsg(epsg)?.let {
                    return SistemaDetectado(epsg, it.nombre, Mensaje("del proyecto"))
                }
            }
        }

        contexto.referencia?.let { ref ->
            val zona = (((ref.lon + 180.0) / 6.0).toInt()).coerceIn(0, 59) + 1
            val epsg = SistemaEnTexto.epsgUtm(zona, ref.lat >= 0, datum ?: SistemaEnTexto.DatumEscrito.WGS84)
            SistemaDeCoordenadas.desdeEpsg(epsg)?.let {
                return SistemaDetectado(epsg, it.nombre, Mensaje("de tu ubicaci\u00f3n"))
            }
        }

        return null
    }

    /** Como [hemisferioSur], pero para el oeste: por la ubicación o por las zonas UTM 1 a 30. */
    private fun hemisferioOeste(contexto: ContextoDeCoordenadas): Boolean? {
        // The reference location wins over the project CRS. Zones 1 to 30 lie west of 0°.
        contexto.referencia?.let { return it.lon < 0 }
        contexto.crsDelProyecto?.let { crs ->
            utmZoneOfCrs(crs)?.let { (z, _) -> return z <= 30 }
        }
        return null
    }

    private fun hemisferioSur(contexto: ContextoDeCoordenadas): Boolean? {
        contexto.referencia?.let { return it.lat < 0 }
        contexto.crsDelProyecto?.let { crs ->
            utmZoneOfCrs(crs)?.let { (_, norte) -> return !norte }
        }
        return null
    }

    /**
     * Arma el punto de una fila.
     *
     * El grupo sale de, en este orden:
     *
     *   1. la columna de grupo;
     *   2. el bloque de la fila, si se agrupa por bloque y no hay columna de grupo;
     *   3. la hoja, si se agrupa por hoja y no hay columna de grupo;
     *   4. `null` si no hay ninguno.
     */
    private fun punto(
        f: FilaDeDatos,
        p: GeoPoint,
        roles: Map<RolDeColumna, Int>,
        encabezados: List<String>,
        consecutivo: Int,
        porHoja: Boolean,
        hoja: String,
        bloqueComoGrupo: Boolean,
    ): PuntoImportado {
        val atributos = mutableMapOf<String, String>()
        // With duplicate headers, the later column overwrites the earlier. Missing cells become
        // "".
        encabezados.forEachIndexed { i, h -> atributos[h] = f.celdas.getOrNull(i).orEmpty().trim() }
        // A sheet column named "Hoja" keeps its own value.
        if (porHoja) atributos.putIfAbsent("Hoja", hoja)

        // If a GRUPO column exists but its cell is empty, the group stays null. It does not fall
        // back to the block or the sheet.
        var grupo = puntoCelda(roles, f, RolDeColumna.GRUPO)
            ?: if (!roles.containsKey(RolDeColumna.GRUPO) && bloqueComoGrupo) f.bloque else null
        if (grupo == null && !roles.containsKey(RolDeColumna.GRUPO) && porHoja) {
            grupo = hoja
        }
        val ord = puntoCelda(roles, f, RolDeColumna.ORDEN)?.let { numeroDeCoordenada(it) }
        return PuntoImportado(
            f.indice + 1,
            p,
            puntoCelda(roles, f, RolDeColumna.NOMBRE) ?: "Punto $consecutivo",
            grupo,
            ord,
            puntoCelda(roles, f, RolDeColumna.ELEVACION)?.let { numeroDeCoordenada(it) },
            atributos,
        )
    }

    // Advertencias de integridad (lo atípico, no lo legítimo)
    private fun avisosDeLejania(puntos: List<PuntoImportado>, contexto: ContextoDeCoordenadas): List<Mensaje> {
        if (puntos.isEmpty()) return emptyList()
        val avisos = mutableListOf<Mensaje>()
        // The centre uses medians, so a few stray rows cannot drag it away as they would an
        // average.
        val centro = GeoPoint(mediana(puntos.map { it.punto.lat }), mediana(puntos.map { it.punto.lon }))

        // ¿La zona entera cae lejos del trabajo?
        contexto.referencia?.let { ref ->
            val km = distanciaSegura(centro, ref) / 1000.0
            if (km > 300) avisos += Mensaje(
                "Los puntos quedan a %s km de tu zona de trabajo. Revisa el sistema de coordenadas.",
                listOf(String.format(Locale.ROOT, "%.0f", km))
            )
        }
        // ¿Hay puntos sueltos, lejos del resto (error de tecleo)?
        if (puntos.size >= 5) {
            val distancias = puntos.map { distanciaSegura(it.punto, centro) }
            val tipica = mediana(distancias)
            // The limit is at least 5 km or 20 times the median distance. For example, a median of
            // 1 km gives 20 km, and a median of 100 m gives 5 km.
            val limite = Math.max(5_000.0, tipica * 20.0)
            val lejos = puntos.filterIndexed { i, _ -> distancias[i] > limite }
            // Warns only when the far rows are fewer than a fifth of the total: with 10 points
            // that means 1 row, with 20 up to 3. More than that suggests a spread-out layer, not
            // typos.
            if (lejos.isNotEmpty() && lejos.size * 5 < puntos.size) {
                avisos += Mensaje(
                    "Filas %s: quedan muy lejos del resto. Revisa si les sobra o les falta un dígito.",
                    listOf(lejos.take(8).joinToString(", ") { (it.fila + 1).toString() })
                )
            }
        }
        return avisos
    }

    private fun geometriaSugerida(puntos: List<PuntoImportado>, lectura: Lectura):
        Pair<GeometriaImportada, Mensaje?> {
        fun cerrado(lista: List<PuntoImportado>): Boolean = lista.size >= 4 && vuelveAlInicio(lista)

        if (puntos.isEmpty()) return GeometriaImportada.PUNTOS to null
        val grupos = puntos.groupBy { it.grupo }
        val hayGrupos = grupos.keys.any { it != null }

        if (hayGrupos) {
            val titulo = lectura.tituloDeGrupo ?: ""
            val sugerencia = ColumnasDeCoordenadas.sugerenciaDeGrupo(titulo)
            val conVarios = grupos.values.filter { it.size >= 3 }
            val cerrados = conVarios.count { cerrado(it) }
            return when {
                // Branch order matters: a hint from the group column title beats the geometric
                // checks below.
                sugerencia == ColumnasDeCoordenadas.SugerenciaDeGrupo.POLIGONO && conVarios.isNotEmpty() ->
                    GeometriaImportada.POLIGONOS to Mensaje("Un polígono por cada valor de «%s».", listOf(titulo))
                sugerencia == ColumnasDeCoordenadas.SugerenciaDeGrupo.LINEA && grupos.values.any { it.size >= 2 } ->
                    GeometriaImportada.LINEAS to Mensaje("Una línea por cada valor de «%s».", listOf(titulo))
                // Polygons when at least half of the groups with 3 or more points close. For
                // example, 2 closed out of 4 is enough.
                conVarios.isNotEmpty() && cerrados * 2 >= conVarios.size ->
                    GeometriaImportada.POLIGONOS to Mensaje("Cada grupo vuelve a su primer vértice: son polígonos.")
                lectura.gruposPorBloque && conVarios.isNotEmpty() ->
                    // Cada bloque de la hoja se toma como un polígono.
                    GeometriaImportada.POLIGONOS to Mensaje("Un polígono por cada cuadro de la hoja.")
                else -> GeometriaImportada.PUNTOS to null
            }
        }
        if (cerrado(puntos)) {
            return GeometriaImportada.POLIGONOS to
                Mensaje("El último vértice repite el primero: es un polígono.")
        }
        return GeometriaImportada.PUNTOS to null
    }

    /** ¿El primer y el último vértice coinciden? Entonces la línea cierra un área. */
    private fun vuelveAlInicio(lista: List<PuntoImportado>): Boolean {
        // A single point cannot close an area.
        if (lista.size <= 1) return false
        return distanciaSegura(lista.first().punto, lista.last().punto) < 0.5
    }

    private fun ordenar(lista: List<PuntoImportado>): List<PuntoImportado> {
        val hayOrden = lista.any { it.orden != null }
        // Rows without an order go last. The sort is stable, so ties keep their sheet order.
        return if (hayOrden) lista.sortedWith(compareBy(nullsLast()) { it.orden })
        else lista
    }

    /** Convierte filas planas en elementos del tipo pedido. */
    private fun elementos(
        puntos: List<PuntoImportado>,
        geometria: GeometriaImportada,
        nombreCapa: String,
        lectura: Lectura
    ): Pair<List<ElementoImportado>, List<Mensaje>> {
        if (geometria == GeometriaImportada.PUNTOS) {
            val puntosSalida = puntos.map {
                ElementoImportado(GeometriaImportada.PUNTOS, it.nombre, listOf(it.punto), listOf(it.z), it.atributos)
            }
            return puntosSalida to emptyList()
        }

        val (elementos, omitidos) = puntos.groupBy { it.grupo }.map { (grupo, lista) ->
            var orden = ordenar(lista).fold(mutableListOf<PuntoImportado>()) { acc, p ->
                if (acc.isEmpty() || distanciaSegura(acc.last().punto, p.punto) > 0) acc.add(p)
                acc
            }
            // ¿Repite el primero? Se quita el duplicado: el polígono lo cierra él solo.
            if (geometria == GeometriaImportada.POLIGONOS && orden.size > 1 &&
                distanciaSegura(orden.first().punto, orden.last().punto) < 0.5
            ) {
                // The closing repeat is removed before the minimum check, so 4 rows ending on the
                // first one give 3 vertices.
                orden = orden.dropLast(1).toMutableList()
            }
            val minimo = if (geometria == GeometriaImportada.POLIGONOS) 3 else 2
            val nombre = grupo ?: nombreCapa
            if (orden.size < minimo) {
                val patron = if (geometria == GeometriaImportada.POLIGONOS)
                    "«%s» tiene %d vértices: no alcanza para un polígono."
                else "«%s» tiene %d vértice: no alcanza para una línea."
                // A group that is too small becomes a message, not an element.
                return@map null to Mensaje(patron, listOf(nombre, orden.size))
            }
            ElementoImportado(
                geometria, nombre, orden.map { it.punto },
                orden.map { it.z },
                atributosComunes(lista, lectura)
            ) to null
        }.unzip()

        return elementos.filterNotNull() to omitidos.filterNotNull()
    }

    private fun atributosComunes(
        lista: List<PuntoImportado>,
        lectura: Lectura,
    ): Map<String, String> {
        val indicesDeVertice = setOf(
            RolDeColumna.X, RolDeColumna.Y, RolDeColumna.LATITUD,
            RolDeColumna.LONGITUD, RolDeColumna.COMBINADA, RolDeColumna.ORDEN,
            RolDeColumna.ELEVACION, RolDeColumna.ZONA, RolDeColumna.HEMISFERIO,
        ).mapNotNull { lectura.columnas[it] }
        val encabezadosDeVertice = indicesDeVertice.map { lectura.encabezados[it] }.toSet()
        // Un atributo es común si no está vacío y vale lo mismo en todos los puntos.
        val primerPunto = lista.first()
        val comunes = LinkedHashMap<String, String>()
        for ((clave, valor) in primerPunto.atributos) {
            // Vertex columns are never treated as common attributes, even when a zone or
            // hemisphere is the same on every point.
            if (clave in encabezadosDeVertice) continue
            if (valor.isEmpty()) continue
            // Only keys of the first point are checked, and a point missing the key breaks the
            // match.
            if (lista.all { it.atributos[clave] == valor }) comunes[clave] = valor
        }
        return comunes
    }

    /**
     * Nombre de la capa: el de la hoja si es la única y su nombre no es
     * genérico ("Hoja 1") ni igual al del archivo; si no, el del archivo
     * (o el de la hoja, o "Coordenadas", cuando está en blanco).
     */
    private fun nombreDeCapa(
        hojas: List<HojaTabular>,
        hoja: Int,
        nombreArchivo: String,
        variasHojas: Boolean,
    ): String {
        // Both path separators and the extension are removed: "C:\campo\parcela.xlsx" gives
        // "parcela".
        val base = nombreArchivo.substringAfterLast('/').substringAfterLast('\\')
            .substringBeforeLast('.').trim()
        val nombreHoja = hojas[hoja].nombre.trim()
        // The match ignores case and allows a trailing number, so "Sheet3" and "datos" count as
        // generic.
        val generica = Regex("""(?i)^(hoja|sheet|datos|data|plan|feuille|planilha)\s*\d*$""")
            .matches(nombreHoja) || nombreHoja == base
        return when {
            // La pestaña tiene un nombre propio -> manda la hoja.
            !variasHojas && !generica -> nombreHoja
            else -> base.ifBlank { nombreHoja.ifBlank { "Coordenadas" } }
        }
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    /**
     * Número de coordenada: primero lo intenta [ImportText.numero]; si no,
     * acepta separadores de miles como "4.500.000" o "4,500,000.5" (el
     * separador decimal tiene que ser distinto del de miles).
     */
    fun numeroDeCoordenada(texto: String): Double? {
        ImportText.numero(texto)?.let { return it }
        val compacto = texto.trim()
            .replace("\u00A0", "")
            .replace(" ", "")
        // The backreference \3 makes every thousands group use the first separator, and at least
        // one group is required: "4.500.000" gives 4500000 and "4,500,000.5" gives 4500000.5.
        val miles = Regex("""^([+-]?)(\d{1,3}(?:([.,])\d{3})(?:\3\d{3})*)(?:([.,])(\d+))?$""")
            .matchEntire(compacto) ?: return null
        val separadorMiles = miles.groupValues[3]
        val separadorDecimal = miles.groupValues[4]
        // Here a trailing group with the same separator is read as decimals, so "1,234,56" is
        // rejected instead of being guessed.
        if (separadorDecimal == separadorMiles) return null
        val entero = miles.groupValues[2].replace(separadorMiles, "")
        val decimal = if (separadorDecimal.isNotEmpty()) ".${miles.groupValues[5]}" else ""
        return (miles.groupValues[1] + entero + decimal).toDoubleOrNull()
    }

    /**
     * Decide qué son los números de una celda «combinada». Devuelve null si
     * no reconoce en ella un par de coordenadas.
     */
    internal fun leerCombinada(texto: String): Combinada? {
        val t = texto.trim()

        // 1) "18N 1234567 9876543" — zona UTM + este + norte.
        Regex("""^(\d{1,2}\s*[A-Za-z]?)\s+([\d.,]+)\s*[,;\s]\s*([\d.,]+)$""")
            .matchEntire(t)?.let { m ->
                val zona = SistemaEnTexto.zonaDeCelda(m.groupValues[1])
                val x = numeroDeCoordenada(m.groupValues[2])
                val y = numeroDeCoordenada(m.groupValues[3])
                // Both numbers must be at least 1000, so small pairs after a zone-like prefix fall
                // through to the later forms.
                if (zona != null && x != null && y != null && x >= 1000 && y >= 1000) {
                    return Combinada.Utm(zona, x, y)
                }
            }

        // 2) Dos partes separadas por ";", ", ", tabulador o "|".
        val partes = listOf(";", ", ", "\t", "|")
            .firstNotNullOfOrNull { sep ->
                t.split(sep).map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.size == 2 }
            }
            ?: run {
                // 3) Dos partes que terminan en letra de rumbo (N/S/E/W/O).
                val conRumbo = Regex("""^(.+?[NSEWO])\s*,?\s*(.+?[NSEWO])$""", RegexOption.IGNORE_CASE)
                    .matchEntire(t)
                if (conRumbo != null) listOf(conRumbo.groupValues[1], conRumbo.groupValues[2])
                else null
            }
            // 4) Una sola coma con dos partes no vacías.
            ?: t.split(',').map { it.trim() }
                .takeIf { it.size == 2 && it.none { p -> p.isEmpty() } }
            // 5) Dos trozos separados por espacios.
            ?: Regex("""\s+""").split(t).takeIf { it.size == 2 }
            ?: return null

        val g0 = LectorDeGrados.leer(partes[0])
        val g1 = LectorDeGrados.leer(partes[1])
        if (g0 != null && g1 != null && abs(g0.valor) <= 180 && abs(g1.valor) <= 180) {
            // Longitude comes first when the first part has E/W, the second has N/S, or the first
            // exceeds 90, which no latitude can. Otherwise the order is latitude, longitude.
            val primeroEsLon = g0.hemisferio == 'E' || g0.hemisferio == 'W' ||
                g1.hemisferio == 'N' || g1.hemisferio == 'S' ||
                abs(g0.valor) > 90
            return if (primeroEsLon) {
                Combinada.Geo(g1.valor, g0.valor, g1.conSigno, g0.conSigno)
            } else {
                Combinada.Geo(g0.valor, g1.valor, g0.conSigno, g1.conSigno)
            }
        }

        val x = numeroDeCoordenada(partes[0])
        val y = numeroDeCoordenada(partes[1])
        // Plain numbers count as projected XY only if one exceeds 180. Small pairs that could not
        // be read as degrees return null.
        if (x != null && y != null && (abs(x) > 180 || abs(y) > 180)) {
            return Combinada.XY(x, y)
        }
        return null
    }

    private fun mediana(v: List<Double>): Double {
        val s = v.sorted()
        // For an even count this takes the upper middle value: [1, 2, 3, 4] gives 3. An empty list
        // throws.
        return s[s.size / 2]
    }

    /**
     * Distancia geodésica, o Double.MAX_VALUE si las coordenadas están fuera
     * de rango o el cálculo falla.
     */
    private fun distanciaSegura(a: GeoPoint, b: GeoPoint): Double {
        // Longitudes up to 360 are accepted. Out-of-range points get MAX_VALUE, so they compare as
        // the farthest.
        if (abs(a.lat) > 90 || abs(b.lat) > 90 || abs(a.lon) > 360 || abs(b.lon) > 360) {
            return Double.MAX_VALUE
        }
        return runCatching { geodesicDistanceMeters(a, b) }.getOrDefault(Double.MAX_VALUE)
    }

    /**
     * Column letters count from zero: 0 gives A, 25 gives Z, 26 gives AA and 27 gives AB.
     */
    private fun letraDeColumna(indice: Int): String {
        val sb = StringBuilder()
        var n = indice + 1
        while (n > 0) {
            val resto = (n - 1) % 26
            sb.insert(0, ('A'.code + resto).toChar())
            n = (n - 1) / 26
        }
        return sb.toString()
    }

    private fun nombresUnicos(nombres: List<String>): List<String> {
        val vistos = mutableMapOf<String, Int>()
        // Repeats are matched without regard to case: ["Alto", "alto", "ALTO"] becomes ["Alto",
        // "alto (2)", "ALTO (3)"].
        return nombres.map { nombre ->
            val clave = nombre.lowercase()
            val n = (vistos[clave] ?: 0) + 1
            vistos[clave] = n
            if (n == 1) nombre else "$nombre ($n)"
        }
    }

    private val COORDENADAS = setOf(
        RolDeColumna.X, RolDeColumna.Y, RolDeColumna.LATITUD,
        RolDeColumna.LONGITUD, RolDeColumna.COMBINADA, RolDeColumna.ORDEN,
    )

    /** ¿Alguna columna tiene el rol [r]? */
    private fun puntajeDeEncabezadoHay(roles: List<Set<RolDeColumna>>, r: RolDeColumna) =
        roles.any { r in it }

    /** Roles de coordenada que pueden tener los encabezados [f]. */
    private fun hojasCompatiblesFirma(f: List<String>): Set<RolDeColumna> {
        return f.map { ColumnasDeCoordenadas.candidatos(it).toSet() }
            .flatten().filter { it in COORDENADAS }.toSet()
    }

    private fun celda(
        roles: Map<RolDeColumna, Int>,
        f: FilaDeDatos,
        rol: RolDeColumna,
    ): String {
        val i = roles[rol] ?: return ""
        // A role with no column, or a row shorter than that column, gives an empty cell.
        return f.celdas.getOrElse(i) { "" }.trim()
    }

    private fun omitir(
        omitidas: MutableList<FilaOmitida>,
        f: FilaDeDatos,
        msg: String,
        vararg args: Any,
    ) { omitidas += FilaOmitida(f.indice + 1, Mensaje(msg, args.toList())) }

    private fun detectarRolesCon(
        candidatos: List<List<RolDeColumna>>,
        usadas: Set<Int>,
        rol: RolDeColumna,
    ): List<Int> = candidatos.indices.filter { rol in candidatos[it] && it !in usadas }

    /** ¿El encabezado [i] es una sola palabra de una letra? */
    private fun letraSola(encabezados: List<String>, i: Int): Boolean =
        ColumnasDeCoordenadas.palabras(encabezados[i]).let { it.size == 1 && it.first().length == 1 }

    /**
     * Una columna sirve como X/Y si es numérica en al menos la mitad de sus celdas y, cuando su
     * cabecera es una letra sola, o sus valores son grandes o la letra es "x" / "y".
     */
    private fun detectarRolesAceptaXY(columnas: List<Columna>, encabezados: List<String>, i: Int): Boolean =
        columnas[i].tasaNumerica >= 0.5 &&
            (!letraSola(encabezados, i) ||
                abs(columnas[i].mediana ?: 0.0) >= 1000.0 ||
                ColumnasDeCoordenadas.palabras(encabezados[i]).first() in setOf("x", "y"))

    /**
     * A column with no numeric cells counts as 0.0. mediana takes the upper middle value for even
     * counts, so [1, 2, 3, 4] gives 3.
     */
    private fun porValoresMed(columnas: List<Columna>, i: Int): Double = columnas[i].mediana ?: 0.0

    /** Alguna celda lleva decimales, el símbolo de grado o letras. */
    private fun porValoresPareceGrado(columnas: List<Columna>, i: Int): Boolean =
        columnas[i].llenos.any { celda ->
            '.' in celda || ',' in celda || '°' in celda || celda.any { it.isLetter() }
        }

    /** El texto de la celda del rol en la fila, o null si no hay columna o está vacía. */
    private fun puntoCelda(roles: Map<RolDeColumna, Int>, f: FilaDeDatos, rol: RolDeColumna): String? =
        roles[rol]
            ?.let { f.celdas.getOrElse(it) { "" }.trim() }
            ?.takeIf { it.isNotEmpty() }

    /**
     * Fewer than four points is never treated as closed, whatever vuelveAlInicio returns. A closed
     * list repeats its first point at the end.
     */
    private fun cerrado(lista: List<PuntoImportado>): Boolean =
        lista.size >= 4 && vuelveAlInicio(lista)

    /**
     * Resume una columna. Sobre estos números se apoya la decisión del tipo de la tabla.
     */
    private class Columna(valores: List<String>) {
        /** Celdas no vacías ni ausentes. */
        val llenos = valores.map { it.trim() }.filter { it.isNotEmpty() && !ImportText.esAusente(it) }
        /** De ellas, las que se leen como número. */
        val numeros = llenos.mapNotNull { ImportadorDeCoordenadas.numeroDeCoordenada(it) }

        /** Qué tanto de la columna es un número. */
        val tasaNumerica = if (llenos.isEmpty()) 0.0 else numeros.size.toDouble() / llenos.size

        /** El valor central. */
        val mediana = numeros.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }

        /** Las celdas que se leen como grados. */
        val grados = llenos.mapNotNull { LectorDeGrados.leer(it) }

        // Share of filled cells that LectorDeGrados reads, so 3 readable cells out of 4 gives
        // 0.75. An empty column gives 0.0 instead of dividing by zero.
        val tasaGrados = if (llenos.isEmpty()) 0.0 else grados.size.toDouble() / llenos.size

        /** Qué tanto trae una zona UTM. */
        val tasaZona = if (llenos.isEmpty()) 0.0
        else llenos.count { SistemaEnTexto.zonaDeCelda(it) != null }.toDouble() / llenos.size.toDouble()

        /** Valores distintos. */
        val distintos = llenos.toSet().size
    }

    /** Coordenadas leídas de una sola celda: X/Y, geográficas o UTM. */
    sealed class Combinada {
        /**
         * A plain pair with no zone or system of its own.
         */
        data class XY(val x: Double, val y: Double) : Combinada()
        data class Geo(
            val lat: Double,
            val lon: Double,
            val conSignoLat: Boolean,
            val conSignoLon: Boolean,
        ) : Combinada()
        /**
         * Unlike XY, the zone travels with the values because it was read from the same cell.
         */
        data class Utm(val zona: SistemaEnTexto.Zona, val x: Double, val y: Double) : Combinada()
    }

    private data class Encabezado(val hoja: Int, val fila: Int, val puntaje: Int)

    private class Lectura(
        val encabezados: List<String>,
        val columnas: Map<RolDeColumna, Int>,
        val geograficas: Boolean,
        val sistema: SistemaDetectado?,
        val necesitaSistema: Boolean,
        val puntos: List<PuntoImportado>,
        val omitidas: List<FilaOmitida>,
        val avisos: List<Mensaje>,
        val gruposPorBloque: Boolean,
        val tituloDeGrupo: String?,
    )
}
