package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.Referencia
import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales
import com.belleno.escritorio.ui.Idiomas

import java.io.File
import java.util.Locale

import org.locationtech.jts.geom.Envelope

/**
 * Adivina los datos de un mapa a partir de lo que ya trae: el nombre de la
 * carpeta del plan y la ubicación de las capas. Lo que se deduce MUESTRA DE
 * DÓNDE SALIÓ.
 */
object DatosDeducidos {

    data class Dato(val clave: String, val valor: String, val deDonde: String)

    // Carpetas que contienen las capas pero no nombran el plan.
    private val CARPETAS_DE_CAPAS = setOf(
        "shapes", "shape", "shp", "capas", "gis", "sig", "mapas", "datos",
        "shapes files", "shapefiles", "layers", "vectores",
    )

    // Términos propios de un plan de manejo. Si un nombre de carpeta empieza
    // con alguno, ese pedazo es un PLAN y no un sitio: prevalece el más
    // largo del catálogo.
    private val PREDIOS_Y_PLANES_NOTA = Unit

    private val PLANES = listOf(
        "pmf y poa", "pmf", "poa", "pm", "pgmf", "pmfs", "poaf",
        "plan de manejo forestal", "plan de manejo", "plan operativo anual",
        "plan operativo", "plan general de manejo",
    )

    // Términos de predio que pueden preceder al nombre del sitio.
    private val PREDIOS = listOf("sitio", "finca", "hacienda", "predio", "lote",
        "rancho", "propiedad", "comunidad", "aldea")

    // Abreviaturas de dos letras de los departamentos. Las formas largas se
    // resuelven por el catálogo de divisiones.
    private val ABREVIATURAS = mapOf(
        "fm" to "Francisco Morazán", "ep" to "El Paraíso", "ol" to "Olancho",
        "cm" to "Comayagua", "cp" to "Copán", "cr" to "Cortés",
        "at" to "Atlántida", "ch" to "Choluteca", "cl" to "Colón",
        "gd" to "Gracias a Dios", "ib" to "Islas de la Bahía",
        "in" to "Intibucá", "le" to "Lempira", "lp" to "La Paz",
        "oc" to "Ocotepeque", "sb" to "Santa Bárbara", "va" to "Valle",
        "yo" to "Yoro",
    )

    private fun normal(s: String): String =
        ConvencionesForestales.normal(s).replace('_', ' ').replace(Regex("\\s+"), " ").trim()

    /**
     * Pone un nombre en FORMA DE TÍTULO. Las palabras menores del español se
     * quedan en minúscula salvo al inicio, y los números romanos van en
     * mayúsculas.
     */
    fun titulo(s: String): String {
        val menores = setOf("de", "del", "la", "las", "los", "el", "y", "e", "en")
        return s.trim().lowercase().split(Regex("\\s+")).mapIndexed { i, w ->
            when {
                // Roman numerals of up to four letters are upper-cased: "ii" becomes "II".
                w.matches(Regex("[ivxlc]+")) && w.length <= 4 -> w.uppercase()
                // Minor words stay lower-case except as the first word.
                i > 0 && w in menores -> w
                else -> w.replaceFirstChar { it.titlecase(Locale.ROOT) }
            }
        }.joinToString(" ")
    }

    /** La carpeta que contiene las capas, subiendo mientras sea una carpeta
     *  genérica de capas. */
    fun carpetaDelPlan(capa: CapaCarto): File? {
        // Only file-backed layers count. The path is the text between "archivo|" and the next '|'.
        if (!capa.claveDeOrigen.startsWith("archivo|")) return null
        var d = File(capa.claveDeOrigen.removePrefix("archivo|").substringBefore("|"))
            .parentFile ?: return null
        // Climbs past every generic layer folder, so ".../Plan X/shp/shapes/a.shp" yields "Plan
        // X". Reaching the root gives null.
        while (normal(d.name) in CARPETAS_DE_CAPAS) d = d.parentFile ?: return null
        return d
    }

    /** Datos que se pueden leer del NOMBRE de la carpeta. */
    fun deCarpeta(nombre: String): List<Dato> {
        val etiqueta = Idiomas.conValores("del nombre de la carpeta «%s»", nombre)
        var resto = nombre.trim()
        // Longest plan terms are tried first, so "pmf y poa" wins over "pmf". The trailing space
        // requires a whole word. For example, "PMF y POA Finca El Roble, Santa Ana, FM" drops
        // three words and keeps "Finca El Roble, Santa Ana, FM".
        PLANES.sortedByDescending { it.length }
            .firstOrNull { normal(resto).startsWith("$it ") }
            ?.let { resto = resto.substring(primerasPalabras(resto, it.split(' ').size)).trim() }
        val partes = resto.split(',').map { it.trim() }.filter { it.isNotBlank() }
        if (partes.isEmpty()) return emptyList()

        val salida = mutableListOf<Dato>()
        // Un término de predio al frente se quita y lo que sigue es el sitio.
        // Sin término ni comas, un nombre de más de dos palabras no se toma
        // como sitio.
        val primera = partes.first()
        val predio = PREDIOS.firstOrNull { normal(primera).startsWith("$it ") }
        if (predio != null) {
            val resto1 = primera.substring(primerasPalabras(primera, 1)).trim()
            if (resto1.isNotBlank()) salida += Dato("sitio", titulo(resto1), etiqueta)
        } else if (partes.size > 1 || primera.split(Regex("\\s+")).size <= 2) {
            if (primera.isNotBlank()) salida += Dato("sitio", titulo(primera), etiqueta)
        }

        if (partes.size >= 2) {
            val ultimo = partes.last()
            // The last comma part is tried as an abbreviation first. The catalogue is consulted
            // only when the reference data is available.
            val depto = ABREVIATURAS[normal(ultimo)]
                ?: if (Referencia.disponible) nombreDeDivision(ultimo) else null
            if (depto != null) {
                salida += Dato("departamento", depto, etiqueta)
                // The municipality is the second-to-last part. It is taken only with three or more
                // parts and a recognised department.
                if (partes.size >= 3) {
                    salida += Dato("municipio", titulo(partes[partes.size - 2]), etiqueta)
                }
            }
        }
        return salida
    }

    private fun nombreDeDivision(texto: String): String? {
        val q = normal(texto)
        // Texts under four characters are never searched in the catalogue.
        if (q.length < 4) return null
        return runCatching {
            // The whole-world envelope covers every division. Any failure becomes null through
            // runCatching.
            Referencia.divisionesEn(Envelope(-180.0, 180.0, -90.0, 90.0))
                .firstOrNull { normal(Referencia.nombreEnEspanol(it.nombre)) == q
                    || normal(it.nombre) == q }
                ?.let { Referencia.nombreEnEspanol(it.nombre) }
        }.getOrNull()
    }

    /** Índice donde empieza la palabra que sigue a las primeras [palabras];
     *  el largo del texto si no hay más. */
    private fun primerasPalabras(texto: String, palabras: Int): Int {
        val matches = Regex("\\S+").findAll(texto).toList()
        // With too few words the full length is returned, so the caller's substring is empty.
        if (matches.size <= palabras) return texto.length
        return matches[palabras].range.first
    }

    /** Datos que se pueden leer del DÓNDE quedan las capas. */
    fun deUbicacion(capas: List<CapaCarto>): List<Dato> {
        if (!Referencia.disponible) return emptyList()
        val case = Envelope()
        capas.forEach { case.expandToInclude(GeometriasEnCache.extensionWgs84(it)) }
        // The envelope stays null when no layer added an extent, for example with an empty list.
        if (case.isNull) return emptyList()
        // Department and country both come from this single centre point of the combined extent.
        val c = case.centre()
        val etiqueta = Idiomas.t("de la ubicación de las capas")
        val salida = mutableListOf<Dato>()
        runCatching { Referencia.divisionEn(c.x, c.y) }.getOrNull()?.let {
            salida += Dato("departamento", Referencia.nombreEnEspanol(it.nombre), etiqueta)
        }
        runCatching { Referencia.paisEn(c.x, c.y) }.getOrNull()?.let {
            salida += Dato("pais", Referencia.nombreEnEspanol(it.nombre), etiqueta)
        }
        return salida
    }

    /** Todo lo que se sabe, la carpeta contradiciendo a la ubicación cuando
     *  no coinciden: más vale el nombre que puso el técnico. */
    fun de(capas: List<CapaCarto>): List<Dato> {
        // La carpeta del plan es aquella a la que más capas pertenecen.
        val carpeta = capas.mapNotNull { carpetaDelPlan(it) }
            .groupingBy { it.absolutePath }.eachCount().maxByOrNull { it.value }
            ?.key
            ?.let { File(it) }
        val deCarpeta = carpeta?.let { deCarpeta(it.name) } ?: emptyList()
        val deLugar = deUbicacion(capas)
        // Lo que dice la carpeta reemplaza a lo deducido de la ubicación.
        val salida = LinkedHashMap<String, Dato>()
        // Order matters: folder data is written second, so it overwrites location data under the
        // same key.
        deLugar.forEach { salida[it.clave] = it }
        deCarpeta.forEach { salida[it.clave] = it }
        // La ubicación completa: municipio, departamento y país.
        val ubicacion = listOfNotNull(salida["municipio"]?.valor,
            salida["departamento"]?.valor, salida["pais"]?.valor)
        if (ubicacion.isNotEmpty()) {
            // For example, municipality "Santa Ana" and department "Francisco Morazán" join with
            // the country into one comma-separated line.
            salida["ubicacion"] = Dato("ubicacion", ubicacion.joinToString(", "),
                Idiomas.t("del municipio, el departamento y el país"))
        }
        return salida.values.toList()
    }

    /**
     * Keys are unique because they come from the map in de.
     */
    fun valores(capas: List<CapaCarto>): Map<String, String> =
        de(capas).associate { it.clave to it.valor }
}
