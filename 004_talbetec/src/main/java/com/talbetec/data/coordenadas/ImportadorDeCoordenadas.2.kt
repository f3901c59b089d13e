package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint
import com.talbetec.data.georref.SistemaDeCoordenadas
import com.talbetec.data.importer.HojaTabular
import com.talbetec.data.importer.ImportText
import kotlin.math.abs

object ImportadorDeCoordenadas {

    // ── Proceso ──────────────────────────────────────────────────────────────

    /** Una fila de datos que sigue viva tras aplicar las reglas globales. */
    private class FilaDeDatos(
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

        val puntos = mutableListOf<Punto>()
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
                val xX = mx in 100_000.0..1_000_000.0
                val mientras = sistemaNoUtmConocido(opciones, textoDelSistema, contexto)
                // The swap needs the X median outside the easting band, the Y median inside it,
                // and X within 0 to 10,000,000. For example, mx=4,480,000 and my=440,000 trigger
                // it. A known non-UTM system blocks it.
                if (!mientras && !xX && my in 100_000.0..1_000_000.0 && mx in 0.0..10_000_000.0) {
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

}
