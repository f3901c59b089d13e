/*
 * Exposes a sectioned-tree taper study as named queries and edits. `editar` first checks a
 * revision token, then applies one action to the immutable `AhusamientoProjectData` and returns a
 * modified copy. `consultar` renders tables, volumes or fitted equations from the same data. Every
 * tree-changing path except deletion goes through `editarReemplazar` or `editarAgregar`, which run
 * `validar` before building the copy, so a rejected edit leaves the study untouched. Taper curve
 * fits are requested from a cache keyed by revision and species filter.
 */
package com.talbetec.data.claude

import com.talbetec.calc.Ahusamiento
import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.SeccionFuste
import com.talbetec.calc.StemSectionEngine
import com.talbetec.calc.TaperFitter
import com.talbetec.calc.VolumeEquationFitter
import com.talbetec.data.AhusamientoJson
import com.talbetec.data.AhusamientoProjectData
import org.json.JSONObject

/** Consulta y edición del estudio de ahusamiento: secciones, curva de ahusamiento y ecuaciones de volumen. */
object AhusamientoParaClaude {

    /**
     * Cache of fitted taper curves. The key built in consultar includes the revision, so any edit
     * to the study yields a new key instead of reusing a curve fitted to old data.
     */
    private val curvas = CacheCortoDeClaude<Ahusamiento>()

    /**
     * The revision is derived from the serialized JSON text of the whole study. consultar prefixes
     * each reply with it, and editar requires it back before changing anything.
     */
    fun revision(d: AhusamientoProjectData): String =
        SalidaParaClaude.revision(AhusamientoJson.aTexto(d))

    private fun texto(a: JSONObject, c: String, defecto: String? = null): String =
        SalidaParaClaude.texto(a, c, defecto)

    private fun num(a: JSONObject, c: String, min: Double, max: Double, defecto: Double? = null): Double =
        SalidaParaClaude.numero(a, c, min, max, defecto)

    /**
     * Resolves the single tree named by the "arbol" field for actions that target one tree.
     * singleOrNull yields null both when no tree matches and when several share the ID.
     */
    private fun arbol(d: AhusamientoProjectData, a: JSONObject): ArbolSeccionado {
        val id = texto(a, "arbol")
        // Un ID ausente o repetido se rechaza.
        return d.arboles.singleOrNull { it.id == id } ?: throw ArgumentoInvalido(
            "No hay un árbol único con ID '$id'. Consulta ahusamiento.arboles.")
    }

    /**
     * Requires an array with between 1 and máximo entries, each of them an object. A non-object
     * element is reported by its position, for example "secciones[3] debe ser un objeto".
     */
    private fun lista(a: JSONObject, campo: String, máximo: Int): List<JSONObject> {
        val items = a.optJSONArray(campo) ?: throw ArgumentoInvalido("Falta $campo")
        if (items.length() !in 1..máximo) throw ArgumentoInvalido("$campo admite entre 1 y $máximo registros")
        return List(items.length()) { i ->
            items.optJSONObject(i) ?: throw ArgumentoInvalido("$campo[$i] debe ser un objeto")
        }
    }

    /**
     * Rejects the first key outside the allowed set, so a misspelled field fails instead of being
     * silently ignored.
     */
    private fun JSONObject.campos(vararg válidos: String) {
        keySet().firstOrNull { it !in válidos.toSet() }?.let { throw ArgumentoInvalido("Campo desconocido: $it") }
    }

    /**
     * When base is given (editar_seccion), each field left out keeps the base value, so only the
     * sent fields change. The bark flag falls back to the base flag, otherwise to corteza, which
     * callers pass as the study's conCorteza.
     */
    private fun seccion(a: JSONObject, base: SeccionFuste? = null, corteza: Boolean = true) =
        SeccionFuste(
            num(a, "altura_m", 0.0, 150.0, base?.alturaM),
            num(a, "diametro_cm", 0.0, 500.0, base?.diametroCm),
            SalidaParaClaude.logico(a, "con_corteza", base?.conCorteza ?: corteza))

    /**
     * Each section object may carry only these three keys, and at most 1000 sections are accepted
     * per request.
     */
    private fun secciones(a: JSONObject, corteza: Boolean) =
        lista(a, "secciones", 1_000).map { seccion(it.apply { campos("altura_m", "diametro_cm", "con_corteza") }, corteza = corteza) }

    /**
     * Checks one tree in isolation. The stump must lie below total height, and every section
     * height must fall within 0 to alturaTotalM.
     */
    private fun validar(arbol: ArbolSeccionado) {
        if (arbol.id.isBlank() || arbol.id.length > 120 || arbol.especie.isBlank())
            throw ArgumentoInvalido("Cada árbol necesita ID (máximo 120 caracteres) y especie")
        if (!arbol.dapCm.isFinite() || arbol.dapCm !in 0.01..500.0 ||
            !arbol.alturaTotalM.isFinite() || arbol.alturaTotalM !in 0.01..150.0)
            throw ArgumentoInvalido("${arbol.id}: DAP o altura total fuera de rango")
        if (!arbol.alturaToconM.isFinite() || arbol.alturaToconM < 0.0 || arbol.alturaToconM >= arbol.alturaTotalM)
            throw ArgumentoInvalido("${arbol.id}: el tocón debe ser menor que la altura total")
        if (arbol.secciones.any { !it.alturaM.isFinite() || !it.diametroCm.isFinite() ||
                it.alturaM !in 0.0..arbol.alturaTotalM || it.diametroCm !in 0.0..500.0 })
            throw ArgumentoInvalido("${arbol.id}: rodaja fuera de altura o diámetro válido")
        // Grouping by height and bark flag lets 1.3 m with bark and 1.3 m without bark coexist,
        // but rejects two with-bark sections at 1.3 m.
        if (arbol.secciones.groupBy { it.alturaM to it.conCorteza }.any { it.value.size > 1 })
            throw ArgumentoInvalido("${arbol.id}: dos rodajas a la misma altura y tipo de corteza; usa editar_seccion")
    }

    /** Rechaza árboles de más de una especie (por código o, si falta, por nombre). */
    fun exigirUnaEspecie(arboles: List<ArbolSeccionado>) {
        // The species key is the code, or the name when the code is blank, normalized. A tree
        // coded "PIRA" and another with a blank code named "Pinus radiata" give two keys, so the
        // list is rejected.
        if (arboles.map { TablaCompacta.normal(it.codigoEspecie.ifBlank { it.especie }) }.distinct().size > 1)
            throw ArgumentoInvalido("El estudio mezcla especies. Consulta y exporta un estudio de una sola especie para no ajustar una ecuación conjunta incorrecta.")
    }

    /**
     * Whole-document check: every tree, unique IDs, and positive interval and log length with
     * non-negative minimum diameter and stump height.
     */
    fun validarDocumento(d: AhusamientoProjectData) {
        d.arboles.forEach(::validar)
        if (d.arboles.map { it.id }.distinct().size != d.arboles.size)
            throw ArgumentoInvalido("El estudio contiene IDs repetidos")
        if (!d.intervaloM.isFinite() || d.intervaloM <= 0.0 || !d.largoTrozaM.isFinite() ||
            d.largoTrozaM <= 0.0 || !d.diametroMinimoCm.isFinite() || d.diametroMinimoCm < 0.0 ||
            !d.alturaToconM.isFinite() || d.alturaToconM < 0.0)
            throw ArgumentoInvalido("El estudio contiene parámetros inválidos")
    }

    fun editar(accion: String, d: AhusamientoProjectData, a: JSONObject): AhusamientoProjectData {
        // Runs before any action, so no edit is applied without the caller's revision being
        // checked against the current one.
        SalidaParaClaude.exigirRevision(a, revision(d))
        return when (accion) {
            "importar_tabla" -> {
                val tabla = a.opt("tabla") as? String ?: throw ArgumentoInvalido("Falta tabla CSV/TSV")
                // Large tables must be sent in batches. The file name must end in .csv or .tsv,
                // ignoring case, and the default name passes.
                if (tabla.length > 500_000) throw ArgumentoInvalido("Divide la tabla en lotes de hasta 500000 caracteres")
                val origen = texto(a, "nombre_archivo", "ahusamiento.csv")
                if (!origen.endsWith(".csv", true) && !origen.endsWith(".tsv", true))
                    throw ArgumentoInvalido("tabla contiene texto CSV/TSV, no un archivo binario")
                // The table is parsed with the study's bark flag and stump height as defaults,
                // then added as an all-or-nothing batch.
                editarAgregar(d, TablaDeAhusamientoParaClaude.leer(tabla, origen, d.conCorteza, d.alturaToconM))
            }
            "editar" -> {
                val viejo = arbol(d, a)
                // When the species name changes and no codigo_especie is sent, the code is
                // cleared. Otherwise the old code would keep the tree grouped under its former
                // species in the filters and in exigirUnaEspecie.
                val cambiaEspecie = a.has("especie") && texto(a, "especie") != viejo.especie
                editarReemplazar(d, viejo.copy(
                    especie = texto(a, "especie", viejo.especie),
                    codigoEspecie = texto(a, "codigo_especie", if (cambiaEspecie) "" else viejo.codigoEspecie),
                    dapCm = num(a, "dap_cm", 0.01, 500.0, viejo.dapCm),
                    alturaTotalM = num(a, "altura_m", 0.01, 150.0, viejo.alturaTotalM),
                    alturaToconM = num(a, "tocon_m", 0.0, 10.0, viejo.alturaToconM),
                    secciones = if (a.has("secciones")) secciones(a, d.conCorteza) else viejo.secciones))
            }
            "agregar" -> {
                // Up to 200 trees per batch. Stump height defaults to the study's value, and
                // sections are optional.
                val nuevos = lista(a, "arboles", 200).map { o ->
                    o.campos("arbol", "especie", "codigo_especie", "dap_cm", "altura_m", "tocon_m", "secciones")
                    ArbolSeccionado(
                        texto(o, "arbol"), texto(o, "especie"), num(o, "dap_cm", 0.01, 500.0),
                        num(o, "altura_m", 0.01, 150.0), num(o, "tocon_m", 0.0, 10.0, d.alturaToconM),
                        if (o.has("secciones")) secciones(o, d.conCorteza) else emptyList(), texto(o, "codigo_especie", ""))
                }
                editarAgregar(d, nuevos)
            }
            "borrar_arbol" -> {
                val viejo = arbol(d, a)
                // Deletion only removes a tree, so no validation is run.
                d.copy(arboles = d.arboles.filterNot { it.id == viejo.id })
            }
            "agregar_secciones" -> {
                val viejo = arbol(d, a)
                // The combined list is revalidated. A new section duplicating an existing height
                // and bark flag rejects the whole edit.
                editarReemplazar(d, viejo.copy(secciones = viejo.secciones + secciones(a, d.conCorteza)))
            }
            "configurar" -> d.copy(
                conCorteza = SalidaParaClaude.logico(a, "con_corteza", d.conCorteza),
                intervaloM = num(a, "intervalo_m", 0.01, 50.0, d.intervaloM),
                largoTrozaM = num(a, "largo_troza_m", 0.01, 50.0, d.largoTrozaM),
                diametroMinimoCm = num(a, "diametro_minimo_cm", 0.0, 500.0, d.diametroMinimoCm),
                alturaToconM = num(a, "tocon_m", 0.0, 10.0, d.alturaToconM))
            "borrar_seccion", "editar_seccion" -> {
                val viejo = arbol(d, a)
                // The index is zero-based and checked against the tree's current section list. For
                // editar_seccion the new section is merged field by field with the old one.
                val indice = ArgumentosDeClaude.entero(a, "indice") ?: throw ArgumentoInvalido("Falta indice")
                if (indice !in viejo.secciones.indices)
                    throw ArgumentoInvalido("Índice fuera de las secciones del árbol; consulta secciones")
                val seccionesEditadas = viejo.secciones.toMutableList()
                if (accion == "borrar_seccion") seccionesEditadas.removeAt(indice)
                else seccionesEditadas[indice] = seccion(a, seccionesEditadas[indice])
                editarReemplazar(d, viejo.copy(secciones = seccionesEditadas))
            }
            else -> throw ArgumentoInvalido("Edición de ahusamiento no disponible: $accion")
        }
    }

    fun consultar(accion: String, d: AhusamientoProjectData, a: JSONObject): String {
        val rev = "revision=${revision(d)}"
        // optString gives an empty string when "especie" is absent, so every tree is selected.
        // Otherwise trees match by code or by name, ignoring case.
        val filtroEspecie = a.optString("especie")
        val especie = d.arboles.filter { filtroEspecie.isBlank() ||
            it.codigoEspecie.equals(filtroEspecie, true) || it.especie.equals(filtroEspecie, true) }
        return when (accion) {
            "resumen" -> "$rev; árboles=${d.arboles.size}; secciones=${d.nSecciones}; " +
                "útiles=${d.seccionesUtiles()}; faltan_para_curva=${d.faltanSecciones()}; con_corteza=${d.conCorteza}; " +
                "intervalo_m=${d.intervaloM}; largo_troza_m=${d.largoTrozaM}; punta_cm=${d.diametroMinimoCm}; " +
                "tocon_m=${d.alturaToconM}"
            "arboles" -> a.consultarTabla(rev, listOf("id", "especie", "codigo", "dap_cm", "altura_m", "tocon_m", "secciones"),
                especie.map { listOf(it.id, it.especie, it.codigoEspecie, it.dapCm, it.alturaTotalM, it.alturaToconM, it.secciones.size) })
            "secciones" -> {
                val t = arbol(d, a)
                a.consultarTabla(rev, listOf("indice", "altura_m", "diametro_cm", "con_corteza"),
                    t.secciones.mapIndexed { i, s -> listOf(i, s.alturaM, s.diametroCm, s.conCorteza.toString()) })
            }
            "volumen" -> {
                // When the section engine returns null for a tree, its volume and section count
                // show as null, with "Sin secciones suficientes" as the warning.
                val filas = especie.map { t ->
                    val volumen = StemSectionEngine.volumenPorSecciones(t, d.conCorteza)
                    listOf(t.id, volumen?.volumenM3, volumen?.seccionesUsadas,
                        volumen?.avisos?.joinToString("; ") ?: "Sin secciones suficientes")
                }
                a.consultarTabla(rev, listOf("id", "volumen_m3", "secciones", "avisos"), filas)
            }
            else -> {
                // Equations, curve and profile need a non-empty selection from a single species.
                if (especie.isEmpty()) throw ArgumentoInvalido("No hay árboles para esa especie")
                exigirUnaEspecie(especie)
                if (accion == "ecuaciones") {
                    val ajustes = VolumeEquationFitter.ajustar(especie, d.conCorteza)
                    if (ajustes.isEmpty()) throw ArgumentoInvalido("No hay suficientes árboles con volumen medido para ajustar; mínimo 20")
                    a.consultarTabla(rev,
                        listOf("modelo", "formula_aplicable_D_cm_H_m", "n", "rmse_aplicable_m3", "r2", "sesgo_pct"),
                        ajustes.map { listOf(it.forma.etiqueta, it.expresionAplicable, it.n, it.rmseAplicable, it.r2, it.sesgoPct) })
                } else {
                    // The producer throws when no curve can be fitted, so the failure reaches the
                    // caller as an invalid-argument error.
                    val curva = curvas.obtener("${revision(d)}:${TablaCompacta.normal(filtroEspecie)}") {
                        TaperFitter.ajustar(especie, d.conCorteza)
                            ?: throw ArgumentoInvalido("No hay secciones suficientes o rango suficiente para ajustar la curva")
                    }
                    when (accion) {
                        "curva" -> a.consultarTabla(rev,
                            listOf("b1", "b2", "b3", "b4", "a1", "a2", "rmse_cm", "rmse_validacion_cm", "arboles", "secciones", "avisos"),
                            listOf(listOf(curva.b1.toString(), curva.b2.toString(), curva.b3.toString(), curva.b4.toString(),
                                curva.a1.toString(), curva.a2.toString(),
                                curva.rmseDiametroCm, curva.rmseValidacionCm, curva.nArboles, curva.nSecciones,
                                curva.avisos.joinToString("; "))))
                        "perfil" -> {
                            val t = arbol(d, a)
                            // With a blank species filter, any existing tree passes this check.
                            if (t !in especie) throw ArgumentoInvalido("El árbol no pertenece a la especie seleccionada")
                            a.consultarTabla(rev, listOf("altura_m", "diametro_estimado_cm", "volumen_acumulado_m3"),
                                (0..20).map { paso ->
                                    val altura = t.alturaToconM + (t.alturaTotalM - t.alturaToconM) * paso / 20.0
                                    listOf(altura, curva.diametroCm(t.dapCm, t.alturaTotalM, altura),
                                        curva.volumenM3(t.dapCm, t.alturaTotalM, t.alturaToconM, altura))
                                })
                        }
                        else -> throw ArgumentoInvalido("Consulta de ahusamiento no disponible: $accion")
                    }
                }
            }
        }
    }

    /**
     * Only the new tree is validated. The edit paths build it with copy and keep the ID, so it
     * replaces exactly the tree it came from, and IDs stay unique.
     */
    private fun editarReemplazar(d: AhusamientoProjectData, nuevo: ArbolSeccionado): AhusamientoProjectData {
        validar(nuevo)
        return d.copy(arboles = d.arboles.map { if (it.id == nuevo.id) nuevo else it })
    }

    /**
     * The batch is all-or-nothing. Every new tree is validated, and IDs are checked across
     * existing and new trees together, which also catches duplicates within the batch.
     */
    private fun editarAgregar(d: AhusamientoProjectData, nuevos: List<ArbolSeccionado>): AhusamientoProjectData {
        if (nuevos.isEmpty()) throw ArgumentoInvalido("No se recibieron árboles válidos")
        nuevos.forEach(::validar)
        val todos = d.arboles + nuevos
        if (todos.map { it.id }.distinct().size != todos.size)
            throw ArgumentoInvalido("Hay IDs de árbol repetidos; no se guardó el lote. Usa editar para corregir un árbol existente.")
        return d.copy(arboles = todos)
    }

    /**
     * Every query table is titled with the same revision string, so a later edit can quote it
     * back.
     */
    private fun JSONObject.consultarTabla(rev: String, columnas: List<String>, filas: List<List<Any?>>) =
        SalidaParaClaude.tabla("Ahusamiento · $rev", columnas, filas, this)
}
