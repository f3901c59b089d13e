/*
 * Turns a computed census inventory into a JSON dashboard and uploads it to the account files.
 * publicar checks that the inventory can be computed, runs InventariosCenso.calcular, finds the
 * owning project, builds the content with contenido, hashes the serialized text and passes name,
 * text, metadata and a hash-based reference to ArchivosDeLaCuenta.subir. Decimals go through the n
 * rounding helper, and overall and per-unit totals share one serializer. The caller gets a
 * Publicacion summary, or an exception saying why nothing was published.
 */
package com.belleno.escritorio.datos

import com.belleno.escritorio.cuenta.ArchivosDeLaCuenta
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.Proyectos
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.pow
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * El tablero de un inventario del censo, subido a los archivos de la cuenta.
 *
 * Los números salen de `InventariosCenso.calcular`: totales, por unidad, por especie, por clase,
 * por banda de diámetro, las ecuaciones aplicadas, y cada árbol con su cálculo (diámetro, altura con
 * su origen, defecto, volumen bruto y neto, clase) y su ubicación.
 */
object TableroDelCenso {

    /**
     * TIPO tags the upload metadata, FORMATO tags the content itself, and VERSION is written into
     * both.
     */
    const val TIPO = "tablero-censo"
    const val FORMATO = "belleno-tablero-censo"
    const val VERSION = 1

    /** Redondea a [d] decimales; lo que no es finito queda en 0. */
    private fun Double.n(d: Int): Double {
        // NaN and infinities become 0.0, so the JSON never carries a non-finite number.
        if (isInfinite() || isNaN()) return 0.0
        // kotlin.math.round rounds half to even: 3.14159.n(2) gives round(314.159)/100 = 3.14, but
        // 0.125.n(2) gives round(12.5)/100 = 0.12.
        val f = 10.0.pow(d)
        return round(this * f) / f
    }

    // ── El CONTENIDO ─────────────────────────────────────────────────────────────────────────────

    /** Arma el objeto `belleno-tablero-censo` v1. */
    fun contenido(
        r: InventariosCenso.Resultado,
        programa: String,
        claveMapaBase: String, // en blanco: el tablero va sin mapa base
        // El proyecto que agrupa el inventario, si hay uno.
        proyecto: Proyectos.Proyecto? = null,
    ): JSONObject {
        val inv = r.inventario
        // Maps rodal id to name so each tree row can show its unit by name; an unknown id later
        // falls back to an empty string.
        val nombreDeUnidad = inv.rodales.associate { it.id to it.nombre }
        // Keyed by species code; the tree rows look it up with the trimmed, uppercased species, so
        // only codes stored in that form match, and with duplicate codes the last entry wins.
        val nombreDeEspecie = r.porEspecie.associate { it.codigo to it.nombre }
        val t = r.totales

        // The header block carries inventory metadata; the area is rounded to 4 decimals and the
        // update time is written as an ISO-8601 instant.
        val o = JSONObject()
            .put("formato", FORMATO)
            .put("version", VERSION)
            .put("programa", programa)
            .put(
                "inventario",
                JSONObject()
                    .put("id", inv.id)
                    .put("nombre", InventariosCenso.nombreDe(inv))
                    .put("sitio", inv.metadata.sitio)
                    .put("municipio", inv.metadata.municipio)
                    .put("fecha", inv.metadata.fecha)
                    .put("tecnico", inv.metadata.tecnico)
                    .put("areaHa", inv.areaTotalHa.n(4))
                    .put("dapMinimoCm", inv.dapMinimoCm)
                    .put("defectoGeneralPct", inv.defectoGeneralPct)
                    .put("ecuacion", InventariosCenso.ecuacionVisible(inv))
                    .put("curva", InventariosCenso.nombreDeLaCurva(inv))
                    .put("actualizado", Instant.ofEpochMilli(inv.updatedAtMillis).toString()),
            )

        // The project block is written only when a project was passed in.
        proyecto?.let { o.put("proyecto", JSONObject().put("id", it.id).put("nombre", it.nombre)) }

        // The same totales serializer is reused below for each unit, which then adds its id and
        // name.
        o.put("totales", totales(t))

        o.put(
            "unidades",
            JSONArray().also { arr ->
                r.porRodal.forEach { (u, tu) ->
                    arr.put(
                        totales(tu).put("id", u.id).put("nombre", u.nombre).apply {
                            // A unit gets a limite object only when tieneLimite is true; otherwise
                            // the key is absent.
                            if (u.tieneLimite) put("limite", JSONObject(u.limite))
                        },
                    )
                }
            },
        )

        // One entry per species in the order of porEspecie; volumes keep 4 decimals and the volume
        // share 2.
        o.put(
            "especies",
            JSONArray().also { arr ->
                r.porEspecie.forEach { e ->
                    arr.put(
                        JSONObject()
                            .put("codigo", e.codigo)
                            .put("nombre", e.nombre)
                            .put("arboles", e.arboles)
                            .put("areaBasalM2", e.areaBasalM2.n(4))
                            .put("volumenM3", e.volumenTotalM3.n(4))
                            .put("volumenNetoM3", e.volumenNetoM3.n(4))
                            .put("porcentaje", e.porcentajeVolumen.n(2)),
                    )
                }
            },
        )

        // Per-class volume summary, in the order given by porClase.
        o.put(
            "clases",
            JSONArray().also { arr ->
                r.porClase.forEach { c ->
                    arr.put(
                        JSONObject()
                            .put("clase", c.clase)
                            .put("nombre", c.nombre)
                            .put("arboles", c.arboles)
                            .put("volumenM3", c.volumenTotalM3.n(4))
                            .put("volumenNetoM3", c.volumenNetoM3.n(4)),
                    )
                }
            },
        )

        // Per-diameter-band summary keyed by the band label.
        o.put(
            "bandas",
            JSONArray().also { arr ->
                r.porBandaDap.forEach { b ->
                    arr.put(
                        JSONObject()
                            .put("etiqueta", b.etiqueta)
                            .put("arboles", b.arboles)
                            .put("volumenM3", b.volumenTotalM3.n(4))
                            .put("volumenNetoM3", b.volumenNetoM3.n(4)),
                    )
                }
            },
        )

        // Each equation row records how many trees used it and how it was resolved.
        o.put(
            "ecuaciones",
            JSONArray().also { arr ->
                r.ecuaciones.forEach { e ->
                    arr.put(
                        JSONObject()
                            .put("codigo", e.codigo)
                            .put("nombre", e.nombre)
                            .put("formula", e.formula)
                            .put("arboles", e.arboles)
                            .put("resolucion", e.comoSeResolvio),
                    )
                }
            },
        )

        o.put(
            "arboles",
            JSONArray().also { arr ->
                r.calculados.forEach { c ->
                    val a = c.arbol
                    // Each row takes identity and measurements from the tree and computed values
                    // from its calculation, and lowercases the enum names for the height origin
                    // and exclusion.
                    arr.put(
                        JSONObject()
                            .put("id", a.id)
                            .put("numero", a.numero)
                            .put("unidad", nombreDeUnidad[a.rodalId] ?: "")
                            .put("especie", a.especie.trim().uppercase())
                            .put("nombre", nombreDeEspecie[a.especie.trim().uppercase()] ?: "")
                            .put("dap", a.dapCm.n(2))
                            .put("clase", c.clase)
                            .put("alturaOrigen", c.origenAltura.name.lowercase())
                            .apply {
                                // Height is written only when present and finite, so a missing or
                                // non-finite height leaves out the key instead of writing 0.
                                c.alturaM?.takeIf { !it.isInfinite() && !it.isNaN() }?.let { put("altura", it.n(2)) }
                                a.defectoPct?.let { put("defecto", it.n(2)) }
                                c.volumenTotalM3?.let { put("volumen", it.n(4)) }
                                c.volumenNetoM3?.let { put("volumenNeto", it.n(4)) }
                                // sinVolumen appears only for trees the calculation excluded from
                                // volume.
                                c.exclusion?.let { put("sinVolumen", it.name.lowercase()) }
                                // Coordinates are read with !!, so a tree with tieneCoordenadas
                                // true but a null lat or lon throws NullPointerException; 7
                                // decimals are kept.
                                if (a.tieneCoordenadas) {
                                    put("lat", a.lat!!.n(7))
                                    put("lon", a.lon!!.n(7))
                                }
                            },
                    )
                }
            },
        )

        // El mapa base solo se declara cuando hay clave.
        if (claveMapaBase.isNotBlank()) {
            // Only when the key is not blank is a map-base block with the key written into the
            // published content.
            o.put("mapaBase", JSONObject().put("proveedor", "arcgis").put("clave", claveMapaBase))
        }
        return o
    }

    /**
     * Shared by the overall totals and each unit; the per-hectare figures are left out when null.
     */
    private fun totales(t: InventariosCenso.Totales) = JSONObject().apply {
        put("arboles", t.arboles)
        put("especies", t.especies)
        put("areaHa", t.areaHa.n(4))
        put("areaBasalM2", t.areaBasalM2.n(4))
        put("volumenM3", t.volumenTotalM3.n(4))
        put("volumenNetoM3", t.volumenNetoM3.n(4))
        put("dapMedioCm", t.dapMedioCm.n(2))
        put("alturaMediaM", t.alturaMediaM.n(2))
        put("conAlturaMedida", t.conAlturaMedida)
        put("conAlturaDeCurva", t.conAlturaDeCurva)
        put("fueraDelVolumen", t.fueraDelVolumen)
        // densidadHa, volumenHa and volumenNetoHa are nullable, so readers must treat their
        // absence as "not computed".
        t.densidadHa?.let { put("densidadHa", it.n(2)) }
        t.volumenHa?.let { put("volumenHa", it.n(4)) }
        t.volumenNetoHa?.let { put("volumenNetoHa", it.n(4)) }
    }

    /** El nombre del archivo: `tablero-censo-<inventario>.json`, limpio. */
    internal fun nombreDeArchivo(inv: CensoInventario): String {
        // Example: "Roble Sur #2" becomes "roble sur #2", each run of characters outside a-z,
        // digits and the listed accented letters turns into one dash giving "roble-sur-2", edge
        // dashes are trimmed, the result is cut to 60 characters, and a blank result falls back to
        // "censo".
        val base = InventariosCenso.nombreDe(inv).lowercase()
            .replace(Regex("[^a-z0-9áéíóúñü]+"), "-").trim('-').take(60).ifBlank { "censo" }
        return "tablero-censo-$base.json"
    }

    /** La huella SHA-256 del contenido, en hexadecimal. */
    private fun huella(contenido: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each of the 32 digest bytes is formatted as two hex digits, with negative bytes taken as
        // unsigned, giving a 64-character string.
        return md.digest(contenido.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    // ── El resultado, y los errores con nombre ───────────────────────────────────────────────────

    data class Publicacion(
        val arboles: Int,
        val conCoordenadas: Int,
        val volumenTotalM3: Double,
        val volumenNetoM3: Double,
        val nombreDeArchivo: String,
        val unidadesConLimite: Int = 0,
        val unidades: Int = 0,
    )

    /** Falta algo para calcular el inventario, o el cálculo no salió. */
    class NoSeCalculo(mensaje: String) : Exception(mensaje)

    // ── LA PUBLICACIÓN ───────────────────────────────────────────────────────────────────────────

    /**
     * Calcula el inventario y lo sube a los archivos de la cuenta.
     *
     *   - [NoSeCalculo] si falta algo para calcular o el cálculo no salió.
     *   - [IllegalStateException] si el servidor no aceptó la subida.
     */
    fun publicar(inv: CensoInventario): Publicacion {
        val falta = InventariosCenso.faltaParaCalcular(inv)
        if (falta.isNotEmpty()) throw NoSeCalculo(falta.joinToString(" "))
        val r = InventariosCenso.calcular(inv)
            ?: throw NoSeCalculo("No se pudo calcular el inventario «${InventariosCenso.nombreDe(inv)}».")

        val programa = "BelleNo Desktop 0.59.2"
        /**
         * Trimmed so that a whitespace-only key counts as blank and contenido leaves out the
         * map-base block.
         */
        val mapaBase = "YOUR_ARCGIS_API_KEY".trim()

        val proyecto = proyectoDe(inv)
        /**
         * The content is serialized once, and that same string is both hashed and uploaded, so the
         * hash matches the uploaded text.
         */
        val contenido = contenido(r, programa, mapaBase, proyecto).toString()
        val huella = huella(contenido)
        val nombre = nombreDeArchivo(inv)

        val metadatos = JSONObject()
            .put("tipo", TIPO)
            .put("version", VERSION)
            .put("inventario", inv.id)
            .put("nombre", InventariosCenso.nombreDe(inv))
            .put("arboles", r.totales.arboles)
            .put("volumenM3", r.totales.volumenTotalM3.n(4))
        /**
         * Project id and name are added to the metadata only when the inventory belongs to a
         * project.
         */
        proyecto?.let {
            metadatos.put("proyecto", it.id).put("nombreProyecto", it.nombre)
        }

        // La referencia lleva el inventario y el principio de la huella del contenido.
        val referencia = "tablero-censo-${inv.id}-${huella.take(16)}"
        /**
         * The upload returns a boolean; false is turned into IllegalStateException below, so no
         * Publicacion is returned for a rejected upload.
         */
        val ok = ArchivosDeLaCuenta.subir(nombre, contenido, metadatos, referencia)
        if (!ok) throw IllegalStateException("El servidor no aceptó la publicación. Vuelve a intentarlo en unos minutos.")

        return Publicacion(
            arboles = r.totales.arboles,
            conCoordenadas = inv.arboles.count { it.tieneCoordenadas },
            volumenTotalM3 = r.totales.volumenTotalM3,
            volumenNetoM3 = r.totales.volumenNetoM3,
            nombreDeArchivo = nombre,
            unidadesConLimite = r.inventario.rodales.count { it.tieneLimite },
            unidades = r.inventario.rodales.size,
        )
    }

    /** El proyecto que tiene al inventario entre sus miembros; `null` si no hay o si falla la lectura. */
    internal fun proyectoDe(inv: CensoInventario): Proyectos.Proyecto? {
        // The membership key is built from the "censo" kind and the inventory id.
        val ref = Proyectos.ref("censo", inv.id)
        // Any exception while listing projects is swallowed by runCatching and becomes null; with
        // several matching projects the first one is used.
        return runCatching { Proyectos.todos().firstOrNull { it.miembros.contains(ref) } }.getOrNull()
    }
}
