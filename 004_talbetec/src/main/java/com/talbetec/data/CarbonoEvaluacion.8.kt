package com.talbetec.data

/**
 * aprendizajesEspecie is a MutableList inside a data class, so copy() hands the same list to both
 * instances: adding to one copy's list changes the other. Because equals() and hashCode() include
 * that list, mutating it also changes the evaluation's hash, so an evaluation must not be mutated
 * while it is a key in a HashMap or an element of a HashSet.
 */
data class CarbonoEvaluacion(
    // Carbono orgánico total (t C/ha)
    val cotHa: Double,
    // Biomasa aérea (t MS/ha)
    val biomasaHa: Double,
    // Biomasa aérea (t MS/ha) de los árboles medidos
    val biomasaMedidaHa: Double,
    // Biomasa aérea (t MS/ha) de la reserva a acumular (comprar)
    val biomasaReservaHa: Double,
    // Carbono total (t C/ha) de la misma producción, si NO se replantara
    val cotSinReplantarHa: Double,
    // Carbono que aporta la producción, sin contar lo ya sembrado (t C/ha)
    val cotProduccionHa: Double,
    // Fracción del carbono actual que aportan los árboles ya sembrados (no cuentan
    // para bonos ni para la línea base) — 0 a 1
    val fraccionRemocionesInicialesHa: Double,
    // Remociones que sí cuentan: t CO₂e/ha — la producción, sin lo ya sembrado
    val co2ProduccionHa: Double,
    // Horas según método
    val horasVolumen: Double,
    val horasChave: Double,
    val horasLocal: Double,
    // Total (t C/ha) sumando remociones + stocks + superficie
    val cotTotal: Double,
    // CO₂e total (t CO₂e/ha)
    val co2Ha: Double,
    val arbolesMedidosCO2: Int,
    val arbolesTotal: Int,
    val nArboles: Int,
    val nParcelas: Int,
    // Árboles de relevo: no se miden, salvo muestreados (lleva su volumen misionero).
    // Alimentan la poda y la madera cosechada.
    val nRelevo: Int,
    val arbolesRelevos: List<Arbol>,
    // Fracción de válidas (sin VC) que son relevo — para llevar al total de la especie.
    val fraccionRelevo: Double,
    // Remociones NO medidas (árboles de relevo no muestreados), t CO₂e/ha. Es
    // irrelevante: el aporte real del relevo ya va por poda + madera random.
    val co2RelevoHa: Double,
    // Remociones de las parcelas con exceso de pendiente (excluidas de los totales),
    // en %. -1 → no aplica (todas las parcelas limpias).
    val excesoPendientePct: Int,
    val nArboles100: Int,
    val diasCampo: Int,
    val cvAnualidad: Double,
    val cvContaje: Double,
    val cvEntre: Double,
    val biomasaPromedio: Double,
    val arbolesTotalExtrapolado: Double,
    // Totales de madera cosechada + stocks post-cosecha de la extracción
    // proyectada de TODOS los árboles válidos del lote. Se generan siempre
    // (independiente del modo análisis) y alimentan las secciones Madera
    // y Stocks del reporte cuando el toggle Modo Análisis = OFF.
    val madera: Madera,
    val stocksPostCosecha: Stocks,
    // Promedios por especie (t C/ha). La especie se guarda NORMALIZADA
    // (sin tildes, minúsculas, trim) → el catálogo se escribe sin tildes y los
    // datos viejos con tildes funden; cada entrada guarda el nombre de visualización.
    val cotPorEspecieHa: Map<String, Double>,
    val nombreVisPorEspecie: Map<String, String>,
    // Individuos extrapolados por especie (trees/ha)
    val indPorEspecieHa: Map<String, Double>,
    // Provisionales (locales / grupo): biomasa (t MS/ha) ESTIMADA antes de sembrar.
    val estimadosArboles: List<Arbol>,
    val biomasaEstimadaHa: Double,
    val cotEstimadoHa: Double,
    // Cobertura del polígono/campaña: parcelas realizadas y los días que tomó.
    // En un monitoreo pueden no coincidir si un día se midió sobre parcelas viejas.
    val plotsRealizados: Int,
    val diasRealizados: Int,
    // Método dominante sobre todas las especies (el del mayor total de árboles).
    val metodoUsado: MetodoUsado,
    val denominador: String,
    val incertidumbrePct: Double,
    val errorPromedioPct: Double,
    val parcelasDescartadas: Int,
    val parcelasEdicionesManuales: Int,
    val parcelasExcesoPendiente: Int,
    val arboles100CompletosPct: Double,
    val instrumentoUsado: String,
    val altimetroUsado: String,
    val errorAltura: Pair<Double, Double>?,
    val thresholdAlertas: Map<String, Double>,
    val plotsUsados: List<CarbonProjectPlot>,
    // Árboles de la evaluación como objetos estructurados (para exportar planilla).
    // La biomasa es la MISMA que alimenta aprendizajes, sin arrastrar pérdidas.
    val arboles: List<ArbolCalculado>,
    // Árboles apartados (sin VS válida / sin altura media) — se muestran en el PDF.
    val arbolesOmitidos: List<Arbol>,
    // Cuántos árboles VALIDAN el método: altura+al menos un DAP.
    val nCalidadAltura: Int,
    // Cuántos PUEDEN medir altura: altura anotada en la parcela o CALC.ALT proyectado
    // por la app (independiente del método, aunque todavía no midas nada). Potencial
    // de medición, no de validación.
    val nCapacidadAltura: Int,
    // Ecuación usada para cada especie: documenta qué (especie, D) sostiene el método.
    val ecuacionesUsadas: List<String>,
    // Incertidumbre: error total y modo elegido + su justificación.
    val errorTotalPct: Double,
    val modoIncertidumbre: String,
    val razonIncertidumbre: String,
    val factorIntervalo: Double,
    // Getter/setter: mutable para poder bajar a OTRA especie sin re-escanear el lote.
    val aprendizajesEspecie: MutableList<InfoEspecieExport>,
    // Proyección del vuelo ARBOLES fiel a la parcela (DataForest + el flujo real).
    val columnasArboles: Map<String, List<Map<String, String>>>,
    // Cuántas filas marcan al seleccionado + "divisor" si quedaron varios sin
    // seleccionar o ninguno. Solo informativo: la proyección va tal cual está.
    val seleccionParcelas: SeleccionParcelas,
    // El DBH normal y la altura quedaron obsoletos frente a un Caliper / Delimb posterior (se ignoran)
    val avisoObsoletos: String?,
    // Contribución al error por fuente. Vacía = sin base de error real todavía.
    val contribucionesError: List<Contribucion>,
    // Plan de recorrida (estratificado) + simulador de modo de almacenaje, o null
    // cuando el polígono es muy chico/uniforme para estratificar.
    val plan: EvaluacionPlan?
) {
    // Declaration order fixes ordinal and compareTo, so reordering the constants changes any
    // ordinal-based sort, comparison or stored ordinal.
    enum class MetodoUsado { VOLUMEN, CHAVE, LOCAL }

    // volumenM3, dapCm and alturaM are all nullable, so every consumer must handle a tree with no
    // measurement at all. Equality covers every field, so two trees with the same species, group
    // and measurements are equal and collapse into one entry in a Set or map key.
    data class Arbol(
        val especie: String,
        val grupo: ForestSpeciesGroup,
        val volumenM3: Double?,
        val dapCm: Double?,
        val alturaM: Double?,
        val unidad: String? = null
    )

    // Nothing here ties metodo to biomasaAereaT: either may be null while the other is set, so
    // readers must check each separately.
    data class ArbolCalculado(
        val arbol: Arbol,
        val densidad: Double,
        val densidadPropia: Boolean,
        val metodo: MetodoUsado?,
        val biomasaAereaT: Double?,
        val respaldoPorVolumen: Boolean
    )

    // Una contribución al error por fuente.
    data class Contribucion(val fuente: String, val desviacionRelativaPct: Double, val partePct: Double)

    // Diseño de la evaluación.
    enum class Diseno {
        /**
         * Same as MetodoUsado: declaration order sets ordinal and natural ordering, so add new
         * designs at the end.
         */
        PARCELAS,
        CENSO,
        ARBOLES
    }

    // Asignación de un estrato: muestras que tiene, las que necesita, su desviación y su peso.
    data class AsignacionEstrato(val estrato: String, val tiene: Int, val necesita: Int, val desviacion: Double, val peso: Double)
}
