/*
 * Turns a square-plot forest inventory into text-driven edits and queries. editar checks the
 * caller's revision token, applies one named action to a copy of the inventory, validates the
 * result and returns it; nothing here stores it, so the caller must keep the returned inventory
 * and pass it back. consultar prefixes every answer with the current revision, so the caller
 * always has the token the next edit needs. Arguments come as JSONObject and are range-checked by
 * small extension helpers; bad input raises ArgumentoInvalido. Engine results are cached per
 * revision and confidence level.
 */
package com.talbetec.data.claude

import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquarePlotEngine
import com.talbetec.data.squareplot.SquarePlotGeometry
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquarePlotValidator
import com.talbetec.data.squareplot.SquareTreeRecord
import org.json.JSONObject

object ParcelasParaClaude {

    /**
     * Keyed by "revision:confidence". The revision is derived from the inventory's JSON, so an
     * edit that changes that JSON yields a new key instead of reusing a stale result.
     */
    private val calculos = CacheCortoDeClaude<SquareInventoryResult>()

    // ---- Estado ----------------------------------------------------------------

    fun revision(d: SquarePlotInventory?): String =
        d?.toJson()?.toString()?.let(SalidaParaClaude::revision) ?: "vacio"

    private fun JSONObject.num(clave: String, min: Double, max: Double, defecto: Double? = null) =
        SalidaParaClaude.numero(this, clave, min, max, defecto)

    private fun JSONObject.texto(clave: String, defecto: String? = null) =
        SalidaParaClaude.texto(this, clave, defecto)

    /**
     * Requires the array to exist with 1 to 200 entries, each a JSON object. An empty array or 201
     * items is rejected, and a non-object at index 3 is reported as "clave[3]".
     */
    private fun JSONObject.lote(clave: String): List<JSONObject> {
        val arr = optJSONArray(clave) ?: throw ArgumentoInvalido("Falta $clave")
        if (arr.length() !in 1..200) throw ArgumentoInvalido("Envía entre 1 y 200 $clave por lote")
        return (0 until arr.length()).map {
            arr.optJSONObject(it)
                ?: throw ArgumentoInvalido("$clave[$it] debe ser un objeto")
        }
    }

    /**
     * Takes the set difference of the present keys and the allowed names. Only the first leftover
     * key is reported, and key order is not fixed.
     */
    private fun JSONObject.campos(vararg validos: String) {
        (keys().asSequence().toSet() - validos.toSet()).firstOrNull()?.let {
            throw ArgumentoInvalido("Campo desconocido: $it")
        }
    }

    /**
     * Resolves the "arbol" text argument against the tree list, matching on tree id.
     */
    private fun SquarePlotInventory.arbol(args: JSONObject): SquareTreeRecord =
        Referencias.resolver(args.texto("arbol"), trees, { it.id }, { it.id }, "árbol")

    fun editar(
        accion: String,
        original: SquarePlotInventory?,
        a: JSONObject,
        projectId: String
    ): SquarePlotInventory {
        // The revision of a null inventory is "vacio", so even crear must carry the token of the
        // empty state. A stale token stops the call before any change is made.
        SalidaParaClaude.exigirRevision(a, revision(original))
        if (accion == "crear") {
            // crear never replaces existing work; the caller must have no inventory to start one.
            if (original != null) throw ArgumentoInvalido("Ya hay inventario en curso; crear no lo reemplaza")
            // A new inventory always starts with the FOREST_STOCK objective, and its geometry is
            // built from area_m2, which must lie between 0.01 and 10,000,000.
            return SquarePlotInventory(
                projectId = projectId,
                objective = SquareInventoryObjective.FOREST_STOCK,
                geometry = SquarePlotGeometry.fromArea(a.num("area_m2", 0.01, 10_000_000.0))
            )
        }
        val base = original ?: throw ArgumentoInvalido("No hay inventario; primero parcelas.crear")
        val siguiente = when (accion) {
            "configurar" -> base.copy(
                diameterClassWidthCm = a.num("ancho_clase_cm", 0.1, 300.0, base.diameterClassWidthCm),
                diameterClassOriginCm = a.num("origen_clase_cm", 0.0, 300.0, base.diameterClassOriginCm),
                metadata = base.metadata.copy(
                    site = a.texto("sitio", base.metadata.site),
                    technician = a.texto("tecnico", base.metadata.technician),
                    notes = a.texto("notas", base.metadata.notes)
                )
            )
            "agregar_parcelas" -> {
                // Each new plot takes its area from the inventory geometry, not from the batch
                // entry, which may only hold numero, estrato and notas.
                val nuevas = a.lote("parcelas").map {
                    it.campos("numero", "estrato", "notas")
                    val numero = ArgumentosDeClaude.entero(it, "numero")
                        ?: throw ArgumentoInvalido("Falta numero")
                    if (numero < 1) throw ArgumentoInvalido("numero debe ser positivo")
                    SquarePlotRecord(
                        number = numero,
                        areaM2 = base.geometry.areaM2,
                        stratum = it.texto("estrato", ""),
                        notes = it.texto("notas", "")
                    )
                }
                // Checks existing and new plots together. With existing plots 1 and 2 and a batch
                // of 2 and 3, number 2 repeats, so the whole batch is dropped, including plot 3.
                val duplicados = (base.plots + nuevas).groupBy { it.number }.any { it.value.size > 1 }
                if (duplicados) throw ArgumentoInvalido("Hay números de parcela repetidos; no se guardó nada")
                base.copy(plots = base.plots + nuevas)
            }
            "agregar_arboles" -> {
                val nuevos = a.lote("arboles").map {
                    it.campos("parcela", "especie", "dap_cm", "altura_m", "notas", "subparcela")
                    val numero = ArgumentosDeClaude.entero(it, "parcela")
                        ?: throw ArgumentoInvalido("Falta parcela")
                    // singleOrNull fails both when no plot has this number and when several do.
                    // The tree stores the plot's id, not its number.
                    val padre = base.plots.singleOrNull { p -> p.number == numero }
                        ?: throw ArgumentoInvalido("No existe una parcela única #$numero")
                    // A blank subparcela becomes null. An absent altura_m gives a null height, and
                    // an explicit 0 also becomes null, so 0 means "not measured".
                    SquareTreeRecord(
                        plotId = padre.id,
                        subplotId = it.optString("subparcela").ifBlank { null },
                        speciesCode = it.texto("especie"),
                        dbhCm = it.num("dap_cm", 0.01, 500.0),
                        // Una altura de 0 equivale a no medida
                        heightM = it.takeIf { a -> a.has("altura_m") }
                            ?.num("altura_m", 0.0, 150.0)?.takeIf { a -> a > 0 },
                        notes = it.texto("notas", "")
                    )
                }
                base.copy(trees = base.trees + nuevos)
            }
            "editar_arbol" -> {
                // The tree is resolved before any field is read, so an unknown reference fails
                // without touching the other arguments.
                val viejo = base.arbol(a)
                val especie = a.texto("especie", viejo.speciesCode)
                // Any change of species code clears the cached species name, equation id and
                // equation snapshot below.
                val cambioEspecie = especie != viejo.speciesCode
                // The volume override and its source are dropped whenever dap_cm or altura_m is
                // present, even if the value is unchanged. Sending dap_cm equal to the old
                // diameter still clears a fixed volume.
                val nuevo = viejo.copy(
                    speciesCode = especie,
                    speciesName = if (cambioEspecie) "" else viejo.speciesName,
                    dbhCm = a.num("dap_cm", 0.01, 500.0, viejo.dbhCm),
                    heightM = if (a.has("altura_m")) {
                        // An explicit altura_m of 0 clears the stored height instead of keeping
                        // it.
                        a.num("altura_m", 0.0, 150.0).takeIf { it > 0 }
                    } else {
                        viejo.heightM
                    },
                    notes = a.texto("notas", viejo.notes),
                    // El volumen fijado solo se conserva si no cambian especie ni medidas
                    volumeOverrideM3 = if (cambioEspecie || a.has("dap_cm") || a.has("altura_m")) {
                        null
                    } else {
                        viejo.volumeOverrideM3
                    },
                    equationId = if (cambioEspecie) null else viejo.equationId,
                    equationSnapshot = if (cambioEspecie) null else viejo.equationSnapshot,
                    volumeSource = if (cambioEspecie || a.has("dap_cm") || a.has("altura_m")) {
                        null
                    } else {
                        viejo.volumeSource
                    }
                )
                // Replaces the tree by id in place, so list order is preserved.
                base.copy(trees = base.trees.map { if (it.id == viejo.id) nuevo else it })
            }
            "borrar_arbol" -> {
                val viejo = base.arbol(a)
                // filterNot removes every entry with that id.
                base.copy(trees = base.trees.filterNot { it.id == viejo.id })
            }
            else -> throw ArgumentoInvalido("Edición de parcelas no disponible: $accion")
        }
        // Validation runs on the whole resulting inventory, not only on the changed records, so an
        // edit is rejected if the inventory as a whole is invalid afterward.
        val errores = SquarePlotValidator.validate(siguiente)
        if (errores.isNotEmpty()) {
            // Only the first 8 messages are joined, keeping the reply short when many records
            // fail.
            throw ArgumentoInvalido(errores.take(8).joinToString("; ") { it.message })
        }
        // The timestamp is set only after validation passes, so a rejected edit leaves updatedAtMillis
        // untouched.
        return siguiente.copy(updatedAtMillis = System.currentTimeMillis())
    }

    // ---- Consultas -------------------------------------------------------------

    fun consultar(
        accion: String,
        d: SquarePlotInventory?,
        a: JSONObject
    ): String {
        // Every reply starts with this token; the caller passes it back to editar as proof it saw
        // the current state.
        val rev = "revision=${revision(d)}"
        if (d == null) {
            // With no inventory, every action, including computed ones, gets this hint instead of
            // an error.
            return "$rev; No hay inventario en curso. Usa parcelas.crear para comenzar."
        }
        if (accion == "resumen") {
            return "$rev; parcelas=${d.plots.size}; árboles=${d.trees.size}; " +
                "area_parcela_m2=${d.geometry.areaM2}; " +
                "clase_cm=${d.diameterClassWidthCm}; sitio=${d.metadata.site}"
        }
        if (accion == "parcelas") {
            return consultarTabla(
                rev, a,
                listOf("n", "ref", "estrato", "area_m2", "notas"),
                d.plots.map {
                    // A plot with a null area shows the inventory's geometry area instead.
                    listOf(it.number, Referencias.corta(it.id), it.stratum,
                        it.areaM2 ?: d.geometry.areaM2, it.notes)
                }
            )
        }
        if (accion == "arboles") {
            // The parcela filter is optional. numeros maps plot id to plot number. A tree whose
            // plot id is absent from the map shows a null parcela and never matches a set filter.
            val filtro = ArgumentosDeClaude.entero(a, "parcela")
            val numeros = d.plots.associate { it.id to it.number }
            return consultarTabla(
                rev, a,
                listOf("ref", "parcela", "especie", "dap_cm", "altura_m", "subparcela",
                    "ecuacion", "notas"),
                d.trees.filter { filtro == null || numeros[it.plotId] == filtro }.map {
                    listOf(Referencias.corta(it.id), numeros[it.plotId], it.speciesCode, it.dbhCm,
                        it.heightM, it.subplotId, it.equationId, it.notes)
                }
            )
        }
        if (accion == "validar") {
            return consultarTabla(
                rev, a,
                listOf("codigo", "registro", "problema"),
                SquarePlotValidator.validate(d)
                    .map { listOf(it.code, it.recordId, it.message) }
            )
        }

        // Defaults to 0.95 within 0.80–0.999. It is read only for computed queries, since resumen,
        // parcelas, arboles and validar return earlier.
        val confianza = a.num("confianza", 0.80, 0.999, 0.95)
        // The engine runs only on a cache miss. Asking calcular and then especies at the same
        // revision and confidence reuses one result.
        val result = calculos.obtener("${revision(d)}:$confianza") {
            SquarePlotEngine.calculate(d, confianza)
        }
        return when (accion) {
            "calcular" -> {
                val s = result.summary
                consultarTabla(
                    rev, a,
                    listOf("parcelas", "arboles", "especies", "area_ha", "arboles_ha",
                        "g_m2_ha", "vol_m3", "vol_m3_ha", "sin_volumen"),
                    listOf(listOf(s.plots, s.individuals, s.speciesRichness, s.evaluatedAreaHa,
                        s.densityHa, s.basalAreaM2Ha, s.volumeM3, s.volumeM3Ha,
                        s.volumeMissingTrees))
                )
            }
            "especies" -> consultarTabla(
                rev, a,
                listOf("especie", "n", "n_ha", "g_m2_ha", "vol_m3_ha", "ivi_300",
                    "frecuencia_pct", "sin_volumen"),
                result.species.map {
                    // The ivi_300 column carries the engine's iviRaw value unchanged.
                    listOf(it.speciesKey, it.individuals, it.densityHa, it.basalAreaM2Ha,
                        it.volumeM3Ha, it.iviRaw, it.frequencyAbsolutePct,
                        it.volumeMissingTrees)
                }
            )
            "clases" -> consultarTabla(
                rev, a,
                listOf("desde_cm", "hasta_cm_excl", "n", "n_ha", "g_m2_ha", "vol_m3_ha"),
                result.diameterClasses.map {
                    // Class bounds are half-open. A tree of exactly the upper bound falls in the
                    // next class.
                    listOf(it.lowerInclusiveCm, it.upperExclusiveCm, it.individuals,
                        it.densityHa, it.basalAreaM2Ha, it.volumeM3Ha)
                }
            )
            "diversidad" -> {
                val div = result.diversity
                consultarTabla(
                    rev, a,
                    listOf("riqueza", "shannon_ln", "simpson_D", "simpson_1_D", "pielou"),
                    listOf(listOf(div.richness, div.shannonNatural, div.simpsonD,
                        div.simpsonOneMinusD, div.pielouEvenness))
                )
            }
            "estadistica" -> consultarTabla(
                rev, a,
                listOf("variable", "n", "media", "cv_pct", "error_pct",
                    "limite_inferior", "limite_superior", "confianza"),
                listOf("arboles_ha" to result.betweenPlots.individualsPerHa,
                       "g_m2_ha" to result.betweenPlots.basalAreaM2Ha,
                       "vol_m3_ha" to result.betweenPlots.volumeM3Ha).map { (nombre, e) ->
                    listOf(nombre, e?.sampleSize, e?.mean, e?.coefficientVariationPct,
                        e?.relativeError95Pct, e?.confidence95Lower, e?.confidence95Upper,
                        confianza)
                }
            )
            else -> throw ArgumentoInvalido("Consulta de parcelas no disponible: $accion")
        }
    }

    /**
     * All tables share the title "Parcelas · revision=…" and receive the caller's arguments
     * unchanged for SalidaParaClaude.tabla to use.
     */
    private fun consultarTabla(
        rev: String,
        args: JSONObject,
        cols: List<String>,
        filas: List<List<Any?>>
    ) = SalidaParaClaude.tabla("Parcelas · $rev", cols, filas, args)
}
