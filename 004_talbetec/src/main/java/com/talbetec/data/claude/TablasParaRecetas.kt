/*
 * Builds the named tables that a recipe can request, each a Tabla of column names, rows of values
 * and notes, from the project's taper, plot, pre-sampling, census and map data. The builders that
 * take a table name switch on it and throw ArgumentoInvalido for a name they do not handle.
 * CATALOGO lists every name with its arguments and columns, and catalogo renders that list.
 * Arguments arrive in a JSONObject and are read with optString or bounded through
 * SalidaParaClaude.numero. The volume, curve and statistics figures come from the engines. Locally
 * the code derives only basal area, relative height and diameter, the expansion factor and map
 * unit conversions.
 */
package com.talbetec.data.claude

import com.talbetec.calc.ArbolSeccionado
import com.talbetec.calc.StemSectionEngine
import com.talbetec.calc.TaperFitter
import com.talbetec.calc.VolumeEquationFitter
import com.talbetec.data.AhusamientoProjectData
import com.talbetec.data.ArbolTipo
import com.talbetec.data.GeoFeature
import com.talbetec.data.InventoryTree
import com.talbetec.data.ParcelaPre
import com.talbetec.data.PremuestreoEcuacion
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.claude.RecetaParaClaude.Tabla
import com.talbetec.data.featureDraftPoints
import com.talbetec.data.lineLengthMeters
import com.talbetec.data.polygonAreaSquareMeters
import com.talbetec.data.polygonPerimeterMeters
import com.talbetec.data.squareplot.FrozenEquationSquareVolumeResolver
import com.talbetec.data.squareplot.SquareMetricStatistics
import com.talbetec.data.squareplot.SquarePlotEngine
import com.talbetec.data.squareplot.SquarePlotInventory
import kotlin.math.PI

import org.json.JSONObject

/**
 * Tablas que una receta puede pedir.
 *
 * Cada tabla se construye con los mismos motores que usa la pantalla
 * correspondiente; no repite la matemática del motor.
 *
 * Una tabla desconocida lanza [ArgumentoInvalido].
 */
object TablasParaRecetas {

    /** Catálogo de todas las tablas; lo devuelve [catalogo]. */
    val CATALOGO: List<Descripcion> = listOf(
        // Ahusamiento
        Descripcion(
            "ahusamiento.arboles", "especie",
            "arbol,especie,codigo,dap_cm,altura_m,tocon_m,secciones,vol_medido_m3,secciones_usadas",
            "Árboles apeados; vol_medido_m3 = Smalian entre rodajas + cono en la punta, como la pantalla."
        ),
        Descripcion(
            "ahusamiento.secciones", "especie",
            "arbol,especie,dap_cm,altura_total_m,h_m,d_cm,con_corteza,hr,dr,g_m2",
            "Cada rodaja con su altura relativa hr=h/H, diámetro relativo dr=d/DAP y área g=π/40000·d²."
        ),
        Descripcion(
            "ahusamiento.curva", "especie",
            "parametro,valor",
            "Max y Burkhart (1976) ajustado por la app: b1..b4, uniones a1 y a2, errores y tamaño de muestra."
        ),
        Descripcion(
            "ahusamiento.residuos", "especie",
            "arbol,h_m,hr,d_medido_cm,d_curva_cm,residuo_cm",
            "Diámetro medido frente al que da la curva en cada rodaja."
        ),
        Descripcion(
            "ahusamiento.tramos", "especie",
            "desde_hr,hasta_hr,secciones,sesgo_cm,rmse_cm",
            "Dónde falla la curva a lo largo del fuste."
        ),
        Descripcion(
            "ahusamiento.perfil", "especie,dap_cm,altura_m,paso_m,tocon_m",
            "h_m,hr,d_cm,vol_acumulado_m3",
            "La curva aplicada a un árbol: diámetro y volumen acumulado desde el tocón."
        ),
        Descripcion(
            "ahusamiento.ecuaciones", "especie",
            "forma,expresion,expresion_aplicable,rmse_loo_m3,rmse_aplicable_m3,mae_m3,sesgo_m3,sesgo_pct,r2,n,valido",
            "Las formas de ecuación de volumen que compiten, ordenadas como las ordena la app (la primera gana)."
        ),
        // Parcelas
        Descripcion(
            "parcelas.parcelas", "modulo",
            "numero,estrato,area_m2,notas",
            "Parcelas de cuadradas o circulares."
        ),
        Descripcion(
            "parcelas.arboles", "modulo",
            "parcela,subparcela,especie,codigo,dap_cm,altura_m,edad,estado,area_parcela_m2,fe_ha,g_m2,vol_m3,metodo_vol",
            "Árboles con su factor de expansión fe_ha=10000/área y su volumen por la ecuación congelada del árbol."
        ),
        Descripcion(
            "parcelas.especies", "modulo",
            "especie,codigo,n,densidad_ha,ab_rel_pct,frec_abs_pct,frec_rel_pct,g_m2_ha,dom_rel_pct,ivi,ivi_pct,vol_m3_ha",
            "Resultado por especie del motor de parcelas (IVI incluido)."
        ),
        Descripcion(
            "parcelas.clases", "modulo",
            "desde_cm,hasta_cm,n,especies,densidad_ha,g_m2_ha,vol_m3_ha",
            "Distribución diamétrica del motor."
        ),
        Descripcion(
            "parcelas.por_parcela", "modulo",
            "parcela,n,especies,densidad_ha,g_m2_ha,vol_m3_ha,shannon,simpson_1_d",
            "Valores por parcela que entran en la estadística entre parcelas."
        ),
        Descripcion(
            "parcelas.estadistica", "modulo",
            "variable,n,media,desv,ee,cv_pct,t,error_abs,error_rel_pct,li,ls",
            "Estadística entre parcelas del motor (t de Student al 95 %)."
        ),
        // Premuestreo
        Descripcion(
            "premuestreo.parcelas", "",
            "numero,estrato,rodal,area_m2,arboles_tipo,arboles_contados,coordenada",
            "Parcelas del premuestreo."
        ),
        Descripcion(
            "premuestreo.arboles_tipo", "",
            "parcela,estrato,especie,dap_cm,altura_m,edad",
            "Árboles tipo medidos (los que ajustan la curva altura-diámetro)."
        ),
        Descripcion(
            "premuestreo.conteos", "",
            "parcela,estrato,especie,clase_cm,n",
            "Conteos por clase diamétrica de 2 cm (solo las clases con árboles)."
        ),
        Descripcion(
            "premuestreo.resultado", "error_pct,confianza",
            "parcela,estrato,area_m2,n,vol_parcela_m3,vol_m3_ha",
            "Volumen por parcela con el motor del premuestreo y los parámetros guardados en la pantalla."
        ),
        Descripcion(
            "premuestreo.estratos", "error_pct,confianza",
            "estrato,parcelas,area_muestreada_ha,area_ha,vol_m3_ha,desv,cv_pct,vol_total_m3,peso_pct",
            "Resumen por estrato del motor del premuestreo."
        ),
        // Censo
        Descripcion(
            "censo.arboles", "",
            "n,especie,dap_cm,altura_m,clase,defecto,defecto_pct,lat,lon,g_m2",
            "Árboles del censo abierto."
        ),
        // Mapa
        Descripcion(
            "mapa.elementos", "capa",
            "ref,capa,tipo,nombre,vertices,area_ha,perimetro_m,longitud_m",
            "Elementos del mapa; área y longitud geodésicas sobre el elipsoide WGS84."
        ),
        Descripcion(
            "mapa.vertices", "capa,elemento",
            "ref,orden,lat,lon",
            "Vértices de un elemento o de una capa (WGS84)."
        )
    )

    /** Descripción de una tabla disponible. */
    data class Descripcion(
        val nombre: String,
        val args: String,
        val columnas: String,
        val que: String
    )

    /** `receta.tablas`: todo lo que se puede pedir, con sus argumentos. */
    fun catalogo(a: JSONObject): String = SalidaParaClaude.tabla(
        "Tablas para receta.ejecutar. Pasos: ${RecetaParaClaude.VERBOS.joinToString()}. " +
            "Agrupar: ${RecetaParaClaude.FUNCIONES_DE_GRUPO.joinToString()}. " +
            "Fórmulas: + - * / ^ %, comparaciones, y/o/no, &, " +
            "${ExpresionDeReceta.FUNCIONES.keys.joinToString()}, pi.",
        listOf("tabla", "args", "columnas", "que"),
        CATALOGO.map { listOf(it.nombre, it.args, it.columnas, it.que) },
        a
    )
    // ─────────────────────────────────────────── ahusamiento ──────────────────

    /** Área basal (m²) de un diámetro en centímetros. */
    private fun areaBasal(dCm: Double) = PI / 40000.0 * dCm * dCm

    /** Árboles de la especie pedida; sin argumento, todos. */
    private fun delAjuste(
        datos: AhusamientoProjectData,
        a: JSONObject,
        exigirUna: Boolean
    ): List<ArbolSeccionado> {
        // A missing "especie" key gives an empty string after trim, which keeps every tree.
        // Otherwise a tree matches when its name or its species code equals the argument, ignoring
        // case.
        val especie = a.optString("especie").trim()
        val arboles = if (especie.isEmpty()) datos.arboles
        else datos.arboles.filter {
            it.especie.equals(especie, true) || it.codigoEspecie.equals(especie, true)
        }
        // A species that was named but matches no tree is an error rather than an empty table.
        // With no species given, an empty project still returns an empty list, unless the check
        // below refuses it.
        if (especie.isNotEmpty() && arboles.isEmpty()) {
            throw ArgumentoInvalido("No hay árboles de la especie «$especie»")
        }
        // The ecuaciones table and the curve-based tables pass true, so their tree list also goes
        // through AhusamientoParaClaude.exigirUnaEspecie. The arboles and secciones tables pass
        // false and skip that check.
        if (exigirUna) AhusamientoParaClaude.exigirUnaEspecie(arboles)
        return arboles
    }

    /**
     * Builds one taper table by name. The ecuaciones branch and the four curve-based names apply
     * the species filter with exigirUna set to true. The arboles and secciones branches apply it
     * with false. Any other name throws ArgumentoInvalido.
     */
    fun ahusamiento(
        nombre: String,
        datos: AhusamientoProjectData,
        a: JSONObject
    ): Tabla {
        // The study's bark flag is read once. It is passed to every engine call and to the note,
        // so the volumes, the fitted equations and the curve all use the same bark class.
        val corteza = datos.conCorteza
        // Most of these tables attach this note, so a reader can tell which bark measurement
        // produced the numbers.
        val notaCorteza = "Medición ${if (corteza) "con" else "sin"} corteza, la activa del estudio."
        return when (nombre) {
            "ahusamiento.arboles" -> {
                val columnas = listOf(
                    "arbol", "especie", "codigo", "dap_cm", "altura_m", "tocon_m",
                    "secciones", "vol_medido_m3", "secciones_usadas"
                )
                // Each tree's volume is wrapped in runCatching. A tree whose section volume throws
                // still gets a row, with vol_medido_m3 and secciones_usadas left null.
                val filas = delAjuste(datos, a, exigirUna = false).map { arbol ->
                    val v = runCatching {
                        StemSectionEngine.volumenPorSecciones(arbol, corteza)
                    }.getOrNull()
                    // The secciones column counts only the sections of the active bark class.
                    // secciones_usadas is whatever count the engine reports, so the two can
                    // differ.
                    listOf(
                        arbol.id, arbol.especie, arbol.codigoEspecie, arbol.dapCm,
                        arbol.alturaTotalM, arbol.alturaToconM,
                        arbol.secciones.count { it.conCorteza == corteza },
                        v?.volumenM3, v?.seccionesUsadas
                    )
                }
                // The note is passed by name because the table has no other optional argument
                // here.
                Tabla(columnas, filas, notas = listOf(notaCorteza))
            }
            "ahusamiento.secciones" -> {
                val columnas = listOf(
                    "arbol", "especie", "dap_cm", "altura_total_m",
                    "h_m", "d_cm", "con_corteza", "hr", "dr", "g_m2"
                )
                // Sections are sorted by height within each tree, and both bark classes are
                // listed. hr and dr are null when total height or DAP is not positive, which
                // avoids dividing by zero. For example, a section at 6.5 m on a 13 m tree gives hr
                // 0.5. A 20 cm diameter on a 40 cm DAP gives dr 0.5 and g = π/40000·400 ≈ 0.0314
                // m².
                val filas = delAjuste(datos, a, exigirUna = false).flatMap { arbol ->
                    arbol.secciones.sortedBy { it.alturaM }.map { s ->
                        listOf(
                            arbol.id, arbol.especie, arbol.dapCm, arbol.alturaTotalM,
                            s.alturaM, s.diametroCm, s.conCorteza,
                            if (arbol.alturaTotalM > 0) s.alturaM / arbol.alturaTotalM else null,
                            if (arbol.dapCm > 0) s.diametroCm / arbol.dapCm else null,
                            areaBasal(s.diametroCm)
                        )
                    }
                }
                Tabla(columnas, filas, notas = listOf(
                    "Incluye las dos clases de corteza; filtra con con_corteza si hace falta."
                ))
            }
            "ahusamiento.ecuaciones" -> {
                // Equation fitting needs the one-species check, so exigirUna is true here.
                val arboles = delAjuste(datos, a, exigirUna = true)
                val columnas = listOf(
                    "forma", "expresion", "expresion_aplicable", "rmse_loo_m3", "rmse_aplicable_m3",
                    "mae_m3", "sesgo_m3", "sesgo_pct", "r2", "n", "valido"
                )
                // Rows keep the order that VolumeEquationFitter.ajustar returns. Only the two RMSE
                // values are filtered with isFinite, so an infinite or NaN RMSE appears as null.
                // mae, sesgo, r2 and the other fields pass through unchanged.
                val filas = VolumeEquationFitter.ajustar(arboles, corteza).map { f ->
                    listOf(
                        f.forma.etiqueta, f.expresionFinal, f.expresionAplicable,
                        f.rmse?.takeIf(Double::isFinite), f.rmseAplicable?.takeIf(Double::isFinite),
                        f.mae, f.sesgo, f.sesgoPct, f.r2, f.n, f.valido
                    )
                }
                // The first note restates that the first row is the chosen form. This holds only
                // as long as the fitter returns its results already ranked.
                Tabla(columnas, filas, notas = listOf(
                    "Ordenadas por el criterio de la app: la primera es la elegida. " +
                        "rmse_loo = validación dejando un árbol fuera.",
                    notaCorteza
                ))
            }
            "ahusamiento.curva", "ahusamiento.residuos", "ahusamiento.perfil",
            "ahusamiento.tramos" -> ahusamientoCurva(
                nombre, datos, a, corteza, notaCorteza, delAjuste(datos, a, true)
            )
            else -> throw ArgumentoInvalido(
                "Tabla desconocida: $nombre. Pide receta.tablas"
            )
        }
    }

    /** Tablas basadas en la curva de ahusamiento ajustada. */
    private fun ahusamientoCurva(
        nombre: String,
        datos: AhusamientoProjectData,
        a: JSONObject,
        corteza: Boolean,
        notaCorteza: String,
        arboles: List<ArbolSeccionado>
    ): Tabla {
        // TaperFitter.ajustar returns null when it cannot fit a curve. That null is turned into a
        // user-facing error, so none of the four curve tables is built without a curve.
        val curva = TaperFitter.ajustar(arboles, corteza)
            ?: throw ArgumentoInvalido(
                "Con estos árboles no hay secciones suficientes para ajustar la curva " +
                    "(mínimo 60)"
            )
        // This text only goes into the notes. The curve's own diametroCm and volumenM3 do the
        // computing, so editing the text changes nothing numeric.
        val modelo = "(d/D)² = b1(x−1) + b2(x²−1) + b3(a1−x)²·[x≤a1] + b4(a2−x)²·[x≤a2], " +
            "x = h/H"
        // Turns null, NaN or infinite values into null. It is applied to the validation RMSE, the
        // bias and the deviation at DAP. The b and a parameters and the sample RMSE are written as
        // they are.
        fun fila(v: Double?) = v?.takeIf(Double::isFinite)
        // The caller routes only the curva, residuos, perfil and tramos names here, so the else
        // branch is the perfil table.
        return when (nombre) {
            "ahusamiento.curva" -> Tabla(
                columnas = listOf("parametro", "valor"),
                filas = listOf(
                    listOf("b1", curva.b1), listOf("b2", curva.b2),
                    listOf("b3", curva.b3), listOf("b4", curva.b4),
                    listOf("a1", curva.a1), listOf("a2", curva.a2),
                    listOf("rmse_muestra_cm", curva.rmseDiametroCm),
                    listOf("rmse_validacion_cm", fila(curva.rmseValidacionCm)),
                    listOf("sesgo_cm", fila(curva.sesgoDiametroCm)),
                    listOf(
                        "desviacion_en_dap_cm",
                        fila(curva.desviacionEnDapCm)
                    ),
                    listOf("perfil_monotono", curva.perfilMonotono),
                    listOf("arboles", curva.nArboles),
                    listOf("secciones", curva.nSecciones)
                ),
                notas = listOf("Modelo: $modelo", notaCorteza) + curva.avisos
            )
            "ahusamiento.residuos" -> {
                // Residuals compare each measured section with the curve's prediction for the same
                // tree's DAP, total height and section height.
                val columnas = listOf(
                    "arbol", "h_m", "hr", "d_medido_cm", "d_curva_cm", "residuo_cm"
                )
                // Only sections of the active bark class that lie strictly below the total height
                // are kept, sorted by height. The residual is measured minus predicted. For
                // example, 24.0 cm measured against 22.5 cm from the curve gives 1.5 cm.
                val filas = arboles.flatMap { arbol ->
                    arbol.secciones
                        .filter { it.conCorteza == corteza && it.alturaM < arbol.alturaTotalM }
                        .sortedBy { it.alturaM }
                        .map { s ->
                            val pred = curva.diametroCm(arbol.dapCm, arbol.alturaTotalM, s.alturaM)
                            listOf(
                                arbol.id, s.alturaM, s.alturaM / arbol.alturaTotalM,
                                s.diametroCm, pred, s.diametroCm - pred
                            )
                        }
                }
                Tabla(columnas, filas, notas = listOf(
                    "residuo = medido − curva; positivo: la curva adelgaza el fuste ahí.",
                    notaCorteza
                ))
            }
            "ahusamiento.tramos" -> {
                val columnas = listOf("desde_hr", "hasta_hr", "secciones", "sesgo_cm", "rmse_cm")
                // One row per segment of the stem, in the order the fitter stores sesgoPorTramo,
                // with its relative height range, section count, bias and RMSE.
                val filas = curva.sesgoPorTramo.map {
                    listOf(it.desdeRelativa, it.hastaRelativa, it.nSecciones, it.sesgoCm, it.rmseCm)
                }
                Tabla(columnas, filas, notas = listOf(notaCorteza))
            }
            else -> {
                // "ahusamiento.perfil": el modelo aplicado a un árbol hipotético.
                val dap = SalidaParaClaude.numero(a, "dap_cm", 1.0, 500.0)
                // Bounds used for the hypothetical tree: DAP 1–500 cm, height 1.5–150 m, step
                // 0.05–20 m with a default of 0.5 m. DAP and height are given no default value.
                val altura = SalidaParaClaude.numero(a, "altura_m", 1.5, 150.0)
                // The stump height is bounded by the requested tree height and defaults to the
                // study's own stump height.
                val paso = SalidaParaClaude.numero(a, "paso_m", 0.05, 20.0, 0.50)
                val tocon = SalidaParaClaude.numero(
                    a, "tocon_m", 0.0, altura, datos.alturaToconM
                )
                // Heights start at the stump and grow by the step while they stay below the total
                // height, then the total height is appended so the last row is the tip. For
                // example, stump 0.3, step 0.5 and height 1.5 give 0.3, 0.8, 1.3 and 1.5. If the
                // stump equals the height, only the tip row remains.
                val alturas = generateSequence(tocon) { it + paso }
                    .takeWhile { it < altura }.toList() + altura
                if (alturas.size > 5000) {
                    throw ArgumentoInvalido("Demasiados puntos; usa un paso_m mayor")
                }
                // hr is each height over the requested height. The cumulative volume integrates
                // the curve from the stump up to that height. The third positional argument is the
                // notes list.
                Tabla(
                    listOf("h_m", "hr", "d_cm", "vol_acumulado_m3"),
                    alturas.map { h ->
                        listOf(
                            h, h / altura, curva.diametroCm(dap, altura, h),
                            curva.volumenM3(dap, altura, tocon, h)
                        )
                    },
                    listOf(
                        "Árbol de DAP $dap cm y $altura m, desde el tocón a " +
                            "$tocon m. Volumen integrado de la curva.",
                        "Modelo: $modelo"
                    )
                )
            }
        }
    }
    // ─────────────────────────────────────────── parcelas ─────────────────────

    fun parcelas(nombre: String, inv: SquarePlotInventory?, a: JSONObject): Tabla {
        // A module with no inventory in the project is reported as an error instead of returning
        // empty tables.
        val inventario = inv ?: throw ArgumentoInvalido("No hay inventario de ese módulo en el proyecto")
        // Both maps are keyed by plot id. A plot without its own area falls back to the area of
        // the inventory's shared geometry.
        val numeroDeParcela = inventario.plots.associate { it.id to it.number }
        val areaPorParcela = inventario.plots.associate { it.id to (it.areaM2 ?: inventario.geometry.areaM2) }
        return when (nombre) {
            "parcelas.parcelas" -> Tabla(
                listOf("numero", "estrato", "area_m2", "notas"),
                inventario.plots.sortedBy { it.number }.map {
                    // This uses the same area fallback as the per-plot map, so area_m2 here
                    // matches area_parcela_m2 in the tree table.
                    listOf(it.number, it.stratum, it.areaM2 ?: inventario.geometry.areaM2, it.notes)
                }
            )
            "parcelas.arboles" -> Tabla(
                listOf(
                    "parcela", "subparcela", "especie", "codigo", "dap_cm", "altura_m",
                    "edad", "estado", "area_parcela_m2", "fe_ha", "g_m2", "vol_m3", "metodo_vol"
                ),
                inventario.trees.map { arbol ->
                    val area = areaPorParcela[arbol.plotId]
                    // A volume typed in by hand takes precedence. Otherwise the frozen equation is
                    // resolved, and its result is kept only if it is finite and not negative. A
                    // throwing resolver or a rejected value leaves vol_m3 null. The expansion
                    // factor is 10000 over the plot area, so a 500 m² plot gives 20 trees per
                    // hectare, and a tree whose plot has no area gets a null factor.
                    val volumen = arbol.volumeOverrideM3 ?: runCatching {
                        FrozenEquationSquareVolumeResolver.resolve(arbol)
                    }.getOrNull()?.takeIf { it.volumeM3.isFinite() && it.volumeM3 >= 0.0 }?.volumeM3
                    listOf(
                        numeroDeParcela[arbol.plotId], arbol.subplotId, arbol.speciesName,
                        arbol.speciesCode, arbol.dbhCm, arbol.heightM, arbol.ageYears,
                        arbol.status, area,
                        area?.let { 10000.0 / it }, areaBasal(arbol.dbhCm), volumen,
                        when {
                            // metodo_vol names the source of the volume. It shows the typed-volume
                            // label when there is an override, and otherwise the formula of the
                            // tree's equation snapshot, which can be present even when the
                            // resolved volume was discarded.
                            arbol.volumeOverrideM3 != null -> "volumen escrito"
                            else -> arbol.equationSnapshot?.formula
                        }
                    )
                },
                notas = listOf(
                    "fe_ha = 10000 / área de la parcela (m²). vol_m3 vacío: el árbol no tiene ecuación que lo " +
                        "resuelva; no se inventa."
                )
            )
            else -> {
                // The engine runs once for the four engine-based tables. It also runs before an
                // unknown name is rejected by the inner when.
                val t = SquarePlotEngine.calculate(inventario)
                when (nombre) {
                    "parcelas.especies" -> Tabla(
                        listOf(
                            "especie", "codigo", "n", "densidad_ha", "ab_rel_pct", "frec_abs_pct",
                            "frec_rel_pct", "g_m2_ha", "dom_rel_pct", "ivi", "ivi_pct", "vol_m3_ha"
                        ),
                        t.species.map {
                            // Species rows follow the engine's order, with the raw IVI (at most
                            // 300) and its version normalised to 100.
                            listOf(
                                it.speciesName, it.speciesCode, it.individuals, it.densityHa,
                                it.abundanceRelativePct, it.frequencyAbsolutePct, it.frequencyRelativePct,
                                it.basalAreaM2Ha, it.dominanceRelativePct, it.iviRaw, it.iviNormalizedPct,
                                it.volumeM3Ha
                            )
                        },
                        notas = listOf(
                            "IVI = abundancia relativa + frecuencia relativa + dominancia relativa (máximo 300); " +
                                "ivi_pct lo lleva a 100."
                        )
                    )
                    "parcelas.clases" -> Tabla(
                        listOf(
                            "desde_cm", "hasta_cm", "n", "especies", "densidad_ha", "g_m2_ha", "vol_m3_ha"
                        ),
                        t.diameterClasses.map {
                            // Each diameter class covers from its lower bound, inclusive, up to
                            // its upper bound, exclusive.
                            listOf(
                                it.lowerInclusiveCm, it.upperExclusiveCm, it.individuals,
                                it.speciesRichness, it.densityHa, it.basalAreaM2Ha, it.volumeM3Ha
                            )
                        }
                    )
                    "parcelas.estadistica" -> Tabla(
                        listOf(
                            "variable", "n", "media", "desv", "ee", "cv_pct", "t",
                            "error_abs", "error_rel_pct", "li", "ls"
                        ),
                        listOfNotNull(
                            parcelasFila("arboles_ha", t.betweenPlots.individualsPerHa),
                            parcelasFila("g_m2_ha", t.betweenPlots.basalAreaM2Ha),
                            parcelasFila("vol_m3_ha", t.betweenPlots.volumeM3Ha)
                        ),
                        notas = listOf(
                            "ee = desv/√n; error_abs = t·ee; error_rel_pct = error_abs/media·100; " +
                                "li y ls: intervalo al 95 %."
                        )
                    )
                    "parcelas.por_parcela" -> Tabla(
                        listOf(
                            "parcela", "n", "especies", "densidad_ha", "g_m2_ha", "vol_m3_ha",
                            "shannon", "simpson_1_d"
                        ),
                        t.plots.map {
                            // Each row gives one plot's own values, with Shannon diversity in
                            // natural logarithm and Simpson as 1 − D.
                            listOf(
                                it.plotNumber, it.individuals, it.speciesRichness, it.densityHa,
                                it.basalAreaM2Ha, it.volumeM3Ha, it.diversity.shannonNatural,
                                it.diversity.simpsonOneMinusD
                            )
                        }
                    )
                    else -> throw ArgumentoInvalido(
                        "Tabla desconocida: $nombre. Pide receta.tablas"
                    )
                }
            }
        }
    }

    // ─────────────────────────────────────────── premuestreo ──────────────────

    /** Parámetros del premuestreo guardados en la pantalla. */
    data class ParametrosPremuestreo(
        val errorPct: Double = 15.0,
        val t: Double = 2.0,
        /** `null` = t fijo. */
        val confianza: Double? = 0.95,
        /** Superficie por estrato en hectáreas. */
        val areasEstratoHa: Map<String, Double> = emptyMap()
    )

    /**
     * Builds one pre-sampling table by name. The three descriptive tables return early without the
     * engine. Resultado and estratos first check that the volume equations agree, then run
     * PremuestreoEngine with the saved parameters and any overrides.
     */
    fun premuestreo(
        nombre: String,
        parcelas: List<ParcelaPre>,
        guardados: ParametrosPremuestreo,
        a: JSONObject
    ): Tabla {
        /**
         * An empty plot list is rejected before any table, including the descriptive ones.
         */
        if (parcelas.isEmpty()) {
            throw ArgumentoInvalido("No hay parcelas de premuestreo en el proyecto")
        }
        /**
         * These are the lower bounds of the 2 cm classes. They are read by position, with the same
         * index as each species' count array.
         */
        val clases = ParcelaPre.clases()
        /**
         * The type-tree table lists every measured type tree of every plot, in plot order.
         */
        if (nombre == "premuestreo.arboles_tipo") {
            return Tabla(
                listOf("parcela", "estrato", "especie", "dap_cm", "altura_m", "edad"),
                parcelas.flatMap { p ->
                    p.arbolesTipo.map { arbol: ArbolTipo ->
                        listOf(
                            p.numero, p.estrato, arbol.especie, arbol.dap, arbol.altura, arbol.edad
                        )
                    }
                }
            )
        }
        /**
         * arboles_contados comes from totalArboles() of each plot, and arboles_tipo is the number
         * of type trees measured.
         */
        if (nombre == "premuestreo.parcelas") {
            return Tabla(
                listOf("numero", "estrato", "rodal", "area_m2", "arboles_tipo", "arboles_contados", "coordenada"),
                parcelas.map {
                    listOf(
                        it.numero, it.estrato, it.rodal, it.areaM2, it.arbolesTipo.size,
                        it.totalArboles(), it.coordenada
                    )
                }
            )
        }
        /**
         * Each count index maps to a class through getOrNull, so an index past the class list
         * gives a null clase_cm. Zero counts are skipped. For example, counts [0, 3, 0, 1] give
         * rows only for indices 1 and 3.
         */
        if (nombre == "premuestreo.conteos") {
            return Tabla(
                listOf("parcela", "estrato", "especie", "clase_cm", "n"),
                parcelas.flatMap { p ->
                    p.conteos.flatMap { c ->
                        c.conteos.mapIndexedNotNull { i, n ->
                            if (n > 0) listOf(p.numero, p.estrato, c.especie, clases.getOrNull(i), n) else null
                        }
                    }
                },
                notas = listOf("clase_cm es el límite inferior de la clase de 2 cm.")
            )
        }
        /**
         * Any other remaining name is rejected here, before the equation check and the engine.
         */
        if (nombre != "premuestreo.resultado" && nombre != "premuestreo.estratos") {
            throw ArgumentoInvalido("Tabla desconocida: $nombre. Pide receta.tablas")
        }
        // Resultado / estratos: el motor, con lo guardado y lo que vino por parámetro.
        val error = SalidaParaClaude.numero(a, "error_pct", 1.0, 100.0, guardados.errorPct)
        /**
         * A confidence argument is bounded to 0.5–0.999 with no fallback. Without one, the saved
         * confidence is used, and a null saved value means a fixed t.
         */
        val confianza = when {
            a.has("confianza") -> SalidaParaClaude.numero(a, "confianza", 0.5, 0.999)
            else -> guardados.confianza
        }
        /**
         * Plots that mix volume equations are refused outright instead of being computed with more
         * than one equation.
         */
        if (PremuestreoEcuacion.evaluar(parcelas) is PremuestreoEcuacion.Estado.Mezclada) {
            throw ArgumentoInvalido(
                "Las parcelas usan ecuaciones de volumen distintas; la pantalla tampoco " +
                    "calcula hasta unificarlas"
            )
        }
        // Superficie por estrato, como la pantalla: solo se pasa si todos los
        // estratos la tienen.
        val estratos = parcelas.map { it.estrato.ifBlank { "TODOS" } }.distinct()
        val areas = estratos.associateWith { guardados.areasEstratoHa[it] ?: 0.0 }
        /**
         * Areas are used only when every stratum has a positive area. For example, A = 10 ha with
         * B missing sends no areas, while A = 10 and B = 5 sends a total of 15 ha plus both
         * per-stratum areas.
         */
        val areasFijadas = areas.takeIf { it.values.all { ha -> ha > 0.0 } }.orEmpty()
        /**
         * t is always the saved value, and the error target may come from the argument or the
         * saved default. A null result from the engine becomes an error rather than an empty
         * table.
         */
        val resultado = PremuestreoEngine.calcular(
            parcelas = parcelas,
            errorObjetivoPct = error,
            t = guardados.t,
            areaTotalHa = areasFijadas.values.sum().takeIf { areasFijadas.isNotEmpty() },
            areasEstratoHa = areasFijadas.takeIf { it.isNotEmpty() },
            confianza = confianza
        ) ?: throw ArgumentoInvalido(
            "El motor del premuestreo no pudo calcular con estas parcelas; revisa la pantalla"
        )
        /**
         * The shared note repeats the error target and either the confidence or the fixed t, so
         * the output records the parameters used.
         */
        val avisos = listOf(
            "Mismo motor y mismas superficies por estrato que la pantalla; error objetivo " +
                "$error %, confianza " +
                (confianza ?: "t fijo ${guardados.t}") + "."
        )
        /**
         * Resultado gives one row per plot from the engine. Estratos gives one row per stratum
         * plus a summary note.
         */
        return if (nombre == "premuestreo.resultado") {
            Tabla(
                listOf("parcela", "estrato", "area_m2", "n", "vol_parcela_m3", "vol_m3_ha"),
                resultado.parcelas.map {
                    listOf(
                        it.numero, it.estrato, it.areaM2, it.nArboles, it.volumenParcela, it.volumenHa
                    )
                },
                notas = avisos
            )
        } else {
            // The summary note adds the area-weighted mean volume, the simple CV and the t used,
            // formatted by TablaCompacta.numero.
            Tabla(
                listOf(
                    "estrato", "parcelas", "area_muestreada_ha", "area_ha", "vol_m3_ha",
                    "desv", "cv_pct", "vol_total_m3", "peso_pct"
                ),
                resultado.estratos.map {
                    // area_ha is the area to intervene for the stratum, and peso_pct is its share
                    // of the volume as reported by the engine.
                    listOf(
                        it.nombre, it.numParcelas, it.areaMuestreadaHa, it.areaIntervenirHa,
                        it.volumenHaPromedio, it.desviacion, it.cvPct, it.volTotalEstrato,
                        it.pesoVolumenPct
                    )
                },
                notas = avisos + ("Media ponderada por superficie: " +
                    "${TablaCompacta.numero(resultado.volMedioHa)} m³/ha; " +
                    "CV simple ${TablaCompacta.numero(resultado.cvPct)} %; " +
                    "t = ${TablaCompacta.numero(resultado.t)}.")
            )
        }
    }
    // ─────────────────────────────────────────── censo ────────────────────────

    fun censo(arboles: List<InventoryTree>): Tabla = Tabla(
        listOf("n", "especie", "dap_cm", "altura_m", "clase", "defecto", "defecto_pct", "lat", "lon", "g_m2"),
        arboles.sortedBy { it.numero }.map {
            // Trees are ordered by their number. g_m2 is null when the DAP is missing, and a
            // missing height is left empty as it was recorded.
            listOf(
                it.numero, it.especie, it.dap, it.alt, it.clase, it.defecto,
                it.defectoPorcentaje, it.lat, it.lon, it.dap?.let(::areaBasal)
            )
        },
        notas = listOf(
            "altura_m vacía = no medida; la estima la curva altura-diámetro del cálculo, no el dato."
        )
    )

    // ─────────────────────────────────────────── mapa ─────────────────────────

    fun mapa(nombre: String, features: List<GeoFeature>, a: JSONObject): Tabla {
        // The layer filter compares groupingName ignoring case. A missing or blank "capa" keeps
        // every feature.
        val capa = a.optString("capa").trim()
        val porCapa = features.filter {
            capa.isEmpty() || it.groupingName.equals(capa, true)
        }
        return when (nombre) {
            "mapa.elementos" -> Tabla(
                listOf("ref", "capa", "tipo", "nombre", "vertices", "area_ha", "perimetro_m", "longitud_m"),
                porCapa.map { f ->
                    val vertices = runCatching { featureDraftPoints(f.geometryJson) }.getOrNull().orEmpty()
                    // The geometry type is read from the feature's JSON. If parsing fails, the
                    // type is empty, and the feature gets no area, perimeter or length.
                    val tipo = runCatching { JSONObject(f.geometryJson).optString("type") }.getOrNull().orEmpty()
                    // Vertices come from featureDraftPoints, and a failure there counts as zero
                    // vertices. Area and perimeter are given only for a Polygon with at least 3
                    // vertices, with area converted from m² to hectares, so 25 000 m² shows as 2.5
                    // ha. Length is given only for a LineString with at least 2 vertices.
                    listOf(
                        Referencias.corta(f.id), f.groupingName, f.tipo, f.nombre,
                        vertices.size,
                        // Misma geodesia del elipsoide WGS84 que usa el mapa; solo el
                        // anillo exterior.
                        if (tipo == "Polygon" && vertices.size >= 3)
                            polygonAreaSquareMeters(vertices) / 10_000.0 else null,
                        if (tipo == "Polygon" && vertices.size >= 3) polygonPerimeterMeters(vertices) else null,
                        if (tipo == "LineString" && vertices.size >= 2) lineLengthMeters(vertices) else null
                    )
                },
                notas = listOf(
                    "Área y longitud geodésicas (elipsoide WGS84), con el mismo cálculo del mapa; " +
                        "solo el anillo exterior."
                )
            )
            "mapa.vertices" -> {
                // With an "elemento" argument, exactly one feature is picked from the
                // layer-filtered list by Referencias.resolver, matching by id or by name. Without
                // it, every feature of the layer is listed.
                val elemento = a.optString("elemento").trim()
                val objetivo = elemento.takeIf { it.isNotEmpty() }?.let {
                    listOf(
                        Referencias.resolver(
                            it, porCapa, { f: GeoFeature -> f.id }, { f: GeoFeature -> f.nombre }, "elemento"
                        )
                    )
                } ?: porCapa
                val filas = objetivo.flatMap { f ->
                    val vertices = runCatching { featureDraftPoints(f.geometryJson) }.getOrNull().orEmpty()
                    // Vertex order is numbered from 1 within each feature. The ref column uses the
                    // same short reference as mapa.elementos, so rows of the two tables can be
                    // joined.
                    vertices.mapIndexed { i, p -> listOf(Referencias.corta(f.id), i + 1, p.lat, p.lon) }
                }
                Tabla(listOf("ref", "orden", "lat", "lon"), filas)
            }
            else -> throw ArgumentoInvalido(
                "Tabla desconocida: $nombre. Pide receta.tablas"
            )
        }
    }

    // ─────────────────────────────────────────── utilidades ───────────────────

    /** Una fila de la estadística entre parcelas; `null` si no hay estadística. */
    private fun parcelasFila(variable: String, m: SquareMetricStatistics?): List<Any?>? =
        m?.let {
            // The row follows the column order of parcelas.estadistica. A null statistic gives
            // null, and the caller's listOfNotNull then drops that variable's row.
            listOf(
                variable, it.sampleSize, it.mean, it.sampleStandardDeviation,
                it.standardError, it.coefficientVariationPct, it.criticalT95,
                it.absoluteError95, it.relativeError95Pct, it.confidence95Lower,
                it.confidence95Upper
            )
        }
}
