package com.belleno.escritorio.cartostudio.datos

import java.util.Locale

/**
 * Convierte un nombre de capa/atributo "de archivo" (`limite_predio_pmf_UTM`) en un
 * nombre legible (`Límite predio PMF UTM`).
 *
 * Heurística conservadora: SOLO transforma el nombre si parece de archivo (lleva `_` o va en
 * mayúsculas con al menos 3 letras). Un nombre ya legible ("Acceso de la brecha") pasa intacto.
 * Corrige tildes SOLO de palabras conocidas del léxico forestal.
 */
object NombresLegibles {

  /** `true` si el nombre parece derivado de un archivo/atributo y conviene normalizarlo. */
  fun pareceDeArchivo(nombre: String): Boolean {
    val letras = nombre.filter { it.isLetter() }
    if (nombre.contains('_')) return true
    // Only letters are compared, so digits do not block the all-caps test. "UTM15" gives "UTM" →
    // true. "RN" has under 3 letters and stays as it is.
    if (letras.length >= 3 && letras == letras.uppercase()) return true
    return false
  }

  fun legible(nombre: String): String {
    val limpio = nombre.trim()
    // A name that already reads well only loses the whitespace around it.
    if (!pareceDeArchivo(limpio)) return limpio
    val palabras = limpio.replace('_', ' ').split(Regex("\\s+")).filter { it.isNotEmpty() }
    // An input such as "___" splits into nothing, and the trimmed original is returned unchanged.
    if (palabras.isEmpty()) return limpio
    return palabras.mapIndexed { i, p ->
      val baja = p.lowercase()
      // Branch order matters. Digits come first, then acronyms, then connectors (only after the
      // first word), then accents. So "RIO" becomes "río" before the common-word check, and a
      // first-word "DE" reaches the short-word branch as "de". For example, "LIMITE_PMF_UTM15"
      // becomes "Límite PMF UTM15".
      val w = when {
        // Palabras con dígitos ("UTM15", "ESRI2019") se dejan tal cual.
        p.any { it.isDigit() } -> p
        baja in SIGLAS -> p.uppercase()
        i > 0 && baja in MENORES -> baja
        baja in TILDES -> TILDES.getValue(baja)
        // Sigla SOLO si ya va en MAYÚSCULAS en el original (PLF→PLF, plf→plf); así un "LO" en mayús se
        // conserva pero un "Les"/"De" común del título no se convierte en "LES"/"DE".
        p.length <= 3 && baja !in MENORES -> if (p == p.uppercase() && TILDES[baja] == null && !esPalabraComun(baja)) p.uppercase() else baja
        else -> baja
      }
      // Only the first character is raised. Acronyms and words with digits keep their own casing.
      if (i == 0) w.replaceFirstChar { it.uppercaseChar() } else w
    }.joinToString(" ")
  }

  // Átonas/conectores que van en minúscula salvo al inicio del nombre.
  private val MENORES = setOf("de", "del", "la", "las", "el", "los", "y", "e", "o", "u", "a", "al", "en", "con", "por", "para", "sin", "su", "sus")

  // Palabras cortas que sí pueden ir en minúscula en un título (no son siglas): nunca se
  // acrónimizan aunque vengan en mayúsculas ("RED" → "red").
  private fun esPalabraComun(p: String): Boolean =
    p in setOf("red", "rio", "uso", "sur", "ano", "mes", "dia", "fin", "eje", "mar", "sol", "via", "pie", "rea", "bajo")

  // Acrónimos del léxico forestal: se ponen en mayúsculas en vez de Capitalizarse.
  private val SIGLAS = setOf("pmf", "poa", "uc", "utm", "gps", "vs", "avc", "aavc", "gnss", "dem", "mde", "ndvi", "shp", "id")

  // Palabras sin tilde y su forma acentuada (algunas se mapean a sí mismas).
  private val TILDES = mapOf(
    "limite" to "límite", "limites" to "límites",
    "proteccion" to "protección",
    "hidrica" to "hídrica", "hidricas" to "hídricas",
    "area" to "área", "areas" to "áreas",
    "arbol" to "árbol", "arboles" to "árboles",
    "rio" to "río", "rios" to "ríos",
    "poligono" to "polígono", "poligonos" to "polígonos",
    "vegetacion" to "vegetación", "regeneracion" to "regeneración",
    "plantacion" to "plantación", "plantaciones" to "plantaciones",
    "reforestacion" to "reforestación",
    "ubicacion" to "ubicación", "informacion" to "información",
    "hidrografia" to "hidrografía", "topografia" to "topografía",
    "via" to "vía", "vias" to "vías",
    "conservacion" to "conservación", "produccion" to "producción",
    "extraccion" to "extracción", "cuadricula" to "cuadrícula",
    "poblacion" to "población", "jurisdiccion" to "jurisdicción",
    "linea" to "línea", "lineas" to "líneas",
    "numero" to "número", "pais" to "país",
    "region" to "región", "division" to "división",
    "cartografica" to "cartográfica",
    "erosion" to "erosión", "deposito" to "depósito",
    "transito" to "tránsito", "vivero" to "vivero",
    "lindero" to "lindero", "rodal" to "rodal",
    "reserva" to "reserva", "semillero" to "semillero",
    "liberacion" to "liberación", "aprovechamiento" to "aprovechamiento",
    "vigilancia" to "vigilancia", "prevencion" to "prevención",
    "restauracion" to "restauración",
    "agricola" to "agrícola", "pecuaria" to "pecuaria",
    "periodo" to "período", "ano" to "año", "anos" to "años",
    "credito" to "crédito", "catastro" to "catastro", "catastral" to "catastral",
    "geologia" to "geología", "geografica" to "geográfica",
    "cafe" to "café", "cafetal" to "cafetal", "pino" to "pino",
    "latifoliado" to "latifoliado", "mangle" to "mangle"
  )
}
