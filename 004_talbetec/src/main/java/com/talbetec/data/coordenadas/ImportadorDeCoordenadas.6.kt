package com.talbetec.data.coordenadas

import com.talbetec.data.GeoPoint
import com.talbetec.data.geodesicDistanceMeters
import com.talbetec.data.importer.HojaTabular
import com.talbetec.data.importer.ImportText
import kotlin.math.abs

object ImportadorDeCoordenadas {

    /** Una fila de datos de la hoja: su índice, sus celdas y el bloque al que pertenece. */
    private class FilaDeDatos(
        val indice: Int,
        val celdas: List<String>,
        val bloque: String?,
    )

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

    private fun leerHojaCelda(
        roles: Map<RolDeColumna, Int>,
        f: FilaDeDatos,
        rol: RolDeColumna,
    ): String {
        val i = roles[rol] ?: return ""
        // A role with no column, or a row shorter than that column, gives an empty cell.
        return f.celdas.getOrElse(i) { "" }.trim()
    }

    private fun leerHojaOmitir(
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
    private fun detectarRolesLetraSola(encabezados: List<String>, i: Int): Boolean =
        ColumnasDeCoordenadas.palabras(encabezados[i]).let { it.size == 1 && it.first().length == 1 }
}
