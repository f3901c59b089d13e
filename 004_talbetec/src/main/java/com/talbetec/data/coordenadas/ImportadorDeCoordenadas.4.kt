package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint
import com.talbetec.data.SistemasNacionales
import com.talbetec.data.esGtm
import com.talbetec.data.georref.SistemaDeCoordenadas
import com.talbetec.data.utmZoneOfCrs
import kotlin.math.abs

object ImportadorDeCoordenadas {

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
        opciones.epsg?.let { epg ->
            SistemaDeCoordenadas.desdeEpsg(epg)?.let {
                return SistemaDetectado(epg, it.nombre, Mensaje("elegido por ti"))
            }
        }

        // Rows may differ in zone, so no single EPSG is returned. Only the datum name is kept,
        // with WGS 84 when the datum is missing or not listed.
        if (zonaPorFila) {
            val nombre = when (datum) {
                SistemaEnTexto.DatumEscrito.NAD27 -> "NAD27 / UTM"
                SistemaEnTexto.DatumEscrito.NAD83 -> "NAD83 / UTM"
                SistemaEnTexto.DatumEscrito.SIRGAS2000 -> "SIRGAS 2000 / UTM"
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

        SistemaEnTexto.epsgEnTexto(texto, norte)?.let { epg ->
            SistemaDeCoordenadas.desdeEpsg(epg)?.let {
                return SistemaDetectado(epg, it.nombre, Mensaje("escrito en la hoja"))
            }
        }

        contexto.crsDelProyecto?.let { crs ->
            if (esGtm(crs)) return SistemaDetectado(103598, "GTM", Mensaje("del proyecto"))
            SistemasNacionales.porCodigo(crs)?.let {
                return SistemaDetectado(it.epsg, it.nombre, Mensaje("del proyecto"))
            }
            utmZoneOfCrs(crs)?.let { (z, n) ->
                val epg = SistemaEnTexto.epsgUtm(z, n, datum ?: SistemaEnTexto.DatumEscrito.WGS84)
                SistemaDeCoordenadas.desdeEpsg(epg)?.let {
                    return SistemaDetectado(epg, it.nombre, Mensaje("del proyecto"))
                }
            }
        }

        contexto.referencia?.let { ref ->
            val zona = (((ref.lon + 180.0) / 6.0).toInt()).coerceIn(0, 59) + 1
            val epg = SistemaEnTexto.epsgUtm(zona, ref.lat >= 0, datum ?: SistemaEnTexto.DatumEscrito.WGS84)
            SistemaDeCoordenadas.desdeEpsg(epg)?.let {
                return SistemaDetectado(epg, it.nombre, Mensaje("de tu ubicaci\u00f3n"))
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

    /** Una fila de datos: su índice, sus celdas y el bloque al que pertenece. */
    private class FilaDeDatos(val indice: Int, val celdas: List<String>, val bloque: String?)
}
