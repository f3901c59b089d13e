/*
 * Supplies the carbon-area entries of a glossary of forestry concepts, each a Concepto holding a
 * definition, plain and technical explanations, formula, units, worked example, common mistakes
 * and related entry ids. Entries are written with this area's own argument names (definicion,
 * explicacionSimple, explicacionTecnica, unidadSI, interpretacion, erroresComunes,
 * aplicacionEnLaApp). The private Concepto helper at the end of the file takes those names and
 * forwards each value under the name Concepto itself uses, so the list and the helper must change
 * together. Any text field left out reaches Concepto as an empty string, and any list left out as
 * an empty list.
 */
package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Builds all thirteen entries, each tagged Area.CARBONO, as a fresh list on every call, in the
 * order written; nothing here sorts, deduplicates or checks ids. The calls match the private
 * helper rather than Concepto's own parameters because they pass definicion and the other
 * area-specific names, so adding a field means adding it to the helper first. Values in
 * relacionados are plain id strings with nothing here checking them against the ids in this list.
 * Three examples chain into one another: 120 × 0.50 × 1.3 gives 78 t/ha of aboveground biomass, 78
 * × 0.47 gives 36.7 t C/ha, and that figure is then multiplied by 3.667 to reach CO2e.
 */
fun carbono(): List<Concepto> = listOf(

  Concepto("biomasa", "Biomasa forestal", Area.CARBONO,
    sinonimos = listOf("biomasa", "biomasa forestal", "materia seca", "peso seco"),
    definicion = "La masa de materia orgánica seca del bosque, expresada en toneladas.",
    explicacionSimple =
      "Es lo que pesaría el bosque si se le quitara toda el agua. Se mide en toneladas " +
      "de materia seca y es el paso previo a hablar de carbono.",
    explicacionTecnica =
      "Se divide en compartimentos: biomasa aérea -fuste, ramas, hojas-, subterránea " +
      "-raíces-, madera muerta, hojarasca y carbono orgánico del suelo. Un inventario " +
      "de carbono tiene que declarar CUÁLES incluye, porque incluir o no las raíces " +
      "cambia el resultado alrededor de un 20 %, y el suelo puede contener tanto " +
      "carbono como toda la vegetación. Hay dos caminos para estimarla: aplicar " +
      "ecuaciones alométricas de biomasa directamente al árbol, que es lo más directo " +
      "y preciso; o partir del volumen ya calculado y multiplicar por densidad y por " +
      "un factor de expansión, que es lo que se hace cuando ya hay un inventario de " +
      "volumen y no hay alometría local.",
    unidadSI = "toneladas de materia seca (t), normalmente por hectárea (t/ha)",
    interpretacion = "Una cifra de biomasa sin la lista de compartimentos incluidos no " +
      "se puede comparar con ninguna otra.",
    erroresComunes = listOf("Comparar biomasas de estudios distintos sin comprobar qué " +
      "compartimentos entran.", "Usar peso verde donde la fórmula pide peso seco."),
    relacionados = listOf("biomasa_aerea", "biomasa_subterranea", "densidad_madera",
      "factor_expansion_biomasa", "alometria_biomasa", "fraccion_carbono"),
    aplicacionEnLaApp = "El módulo de biomasa y carbono parte del volumen ya calculado " +
      "por el inventario y deja escritos todos los supuestos dentro del propio resultado."),

  Concepto("biomasa_aerea", "Biomasa aérea", Area.CARBONO,
    sinonimos = listOf("biomasa aérea", "agb", "biomasa sobre el suelo", "parte aérea"),
    definicion = "La materia seca de todo lo que está por encima del suelo: fuste, " +
      "ramas, corteza y follaje.",
    explicacionTecnica =
      "Es el compartimento que más se mide porque es el único accesible sin destruir " +
      "el sitio. Por la ruta del volumen se calcula como volumen del fuste por " +
      "densidad básica por factor de expansión de biomasa; el factor de expansión es " +
      "justamente lo que añade ramas, corteza y follaje al fuste.",
    formula = "BA = V · densidad básica · FEB",
    unidadSI = "toneladas por hectárea (t/ha)",
    ejemplo = "V = 120 m³/ha, densidad 0,50 t/m³, FEB = 1,3  ->  BA = 120 × 0,50 × 1,3 = 78 t/ha.",
    relacionados = listOf("biomasa", "factor_expansion_biomasa", "densidad_madera",
      "biomasa_subterranea")),

  Concepto("biomasa_subterranea", "Biomasa subterránea", Area.CARBONO,
    sinonimos = listOf("biomasa subterranea", "raices", "bgb", "razón raíz vástago", "biomasa radicular"),
    definicion = "La materia seca de las raíces, que casi nunca se mide y se estima a " +
      "partir de la aérea.",
    explicacionTecnica =
      "Se estima con la razón raíz-vástago: biomasa subterránea dividida entre aérea. " +
      "Los valores por defecto del IPCC rondan 0,20-0,30 según tipo de bosque, aunque " +
      "varían mucho. Es la parte más incierta del inventario de carbono, porque " +
      "medirla exige excavar. Un punto importante de honestidad: si no se declara una " +
      "razón, NO se estiman raíces, y el informe debe decirlo en vez de dejar suponer " +
      "que están dentro.",
    formula = "BS = BA · R   (R = razón raíz-vástago)",
    unidadSI = "toneladas por hectárea (t/ha)",
    erroresComunes = listOf("Dar por hecho que las raíces están incluidas cuando nadie " +
      "declaró la razón."),
    relacionados = listOf("biomasa_aerea", "biomasa", "stock_carbono")),

  Concepto("factor_expansion_biomasa", "Factor de expansión de biomasa (FEB)", Area.CARBONO,
    sinonimos = listOf("factor de expansión de biomasa", "feb", "bef", "expansión de biomasa"),
    definicion = "El multiplicador que pasa de la biomasa del fuste a la biomasa aérea " +
      "total.",
    explicacionTecnica =
      "Recoge lo que no es fuste: ramas, corteza y follaje. Depende de la especie, de " +
      "la edad y de la densidad del rodal, y es mayor en árboles jóvenes y en árboles " +
      "de copa ancha -donde las ramas pesan proporcionalmente más- que en fustes altos " +
      "y limpios de un rodal denso. Valores entre 1,1 y 1,6 son habituales. Como es un " +
      "multiplicador, su error se transmite íntegro al resultado final.",
    unidadSI = "adimensional",
    relacionados = listOf("biomasa_aerea", "densidad_madera", "biomasa")),

  Concepto("alometria_biomasa", "Ecuación alométrica de biomasa", Area.CARBONO,
    sinonimos = listOf("alometria", "ecuación alométrica", "alométrica de biomasa",
      "chave", "modelo de biomasa"),
    definicion = "Una ecuación que estima directamente la biomasa de un árbol a partir " +
      "de su diámetro, altura y densidad de la madera.",
    explicacionTecnica =
      "Es la ruta preferible cuando existe una ecuación adecuada, porque evita la " +
      "cadena volumen-densidad-expansión y sus errores acumulados. Las ecuaciones " +
      "pantropicales de Chave y colaboradores, que usan diámetro, altura y densidad de " +
      "la madera, son la referencia más usada en bosque tropical. Se ajustan en escala " +
      "logarítmica, así que al volver a la escala original hay que aplicar la " +
      "corrección de Baskerville. Como toda ecuación, vale dentro del rango de " +
      "diámetros con que se ajustó, y los árboles muy grandes -que concentran una " +
      "parte enorme de la biomasa- suelen estar mal representados en los ajustes.",
    formula = "Forma típica:  B = a · (densidad · D² · H)^b",
    unidadSI = "kilogramos o toneladas de materia seca por árbol",
    erroresComunes = listOf("No aplicar la corrección logarítmica al volver de " +
      "logaritmos.", "Usar una alométrica de otro tipo de bosque. El error puede ser " +
      "de decenas de puntos."),
    relacionados = listOf("biomasa", "transformacion_logaritmica",
      "factor_correccion_baskerville", "densidad_madera")),

  Concepto("fraccion_carbono", "Fracción de carbono", Area.CARBONO,
    sinonimos = listOf("fracción de carbono", "contenido de carbono", "factor de carbono",
      "0.47", "0.5"),
    definicion = "La proporción de la biomasa seca que es carbono; por defecto, " +
      "alrededor del 47 %.",
    explicacionTecnica =
      "El IPCC recomienda 0,47 como valor por defecto para biomasa aérea, aunque " +
      "durante mucho tiempo se usó 0,50 y todavía se ve. La diferencia entre 0,47 y " +
      "0,50 es un 6 % en el resultado final, que en un proyecto de carbono es dinero. " +
      "Varía algo por especie y por compartimento, y cuando hay medición local se usa " +
      "la local y se declara.",
    formula = "C = biomasa × 0,47",
    unidadSI = "toneladas de carbono (t C)",
    ejemplo = "78 t/ha de biomasa aérea × 0,47 = 36,7 t C/ha.",
    relacionados = listOf("biomasa", "co2_equivalente", "stock_carbono")),

  Concepto("co2_equivalente", "CO2 equivalente", Area.CARBONO,
    sinonimos = listOf("co2", "co2 equivalente", "dioxido de carbono", "toneladas de co2", "44/12"),
    definicion = "El carbono expresado como la masa de dióxido de carbono que " +
      "representaría; se obtiene multiplicando por 3,667.",
    explicacionTecnica =
      "El factor 44/12 = 3,667 es la razón entre el peso molecular del CO2 y el peso " +
      "atómico del carbono. Es pura estequiometría, no un supuesto: no admite " +
      "discusión ni ajuste local. Los mercados de carbono operan en toneladas de CO2 " +
      "equivalente, así que es la unidad en la que acaba todo.",
    formula = "CO2e = C × 44/12 = C × 3,667",
    unidadSI = "toneladas de CO2 equivalente (t CO2e)",
    ejemplo = "36,7 t C/ha × 3,667 = 134,5 t CO2e/ha.",
    erroresComunes = listOf("Aplicar 3,667 dos veces, o aplicarlo a la biomasa en vez de " +
      "al carbono. Da cifras que un auditor detecta al primer vistazo."),
    relacionados = listOf("fraccion_carbono", "stock_carbono", "biomasa")),

  Concepto("stock_carbono", "Stock de carbono", Area.CARBONO,
    sinonimos = listOf("stock de carbono", "existencias de carbono", "carbono almacenado",
      "reservorio"),
    definicion = "La cantidad de carbono almacenada en el bosque en un momento dado.",
    explicacionTecnica =
      "Es una foto, no una tasa. Un bosque maduro tiene un stock grande y un flujo " +
      "pequeño; una plantación joven, al revés. Confundir stock con captura es el " +
      "malentendido más frecuente del tema, y tiene consecuencias de política: " +
      "proteger un bosque maduro conserva un stock enorme aunque capture poco cada año.",
    unidadSI = "t C/ha o t CO2e/ha",
    relacionados = listOf("flujo_carbono", "fraccion_carbono", "co2_equivalente", "biomasa")),

  Concepto("flujo_carbono", "Flujo de carbono (captura)", Area.CARBONO,
    sinonimos = listOf("flujo de carbono", "captura de carbono", "secuestro",
      "fijación de carbono", "tasa de captura"),
    definicion = "La velocidad a la que el bosque incorpora o pierde carbono, por año.",
    explicacionTecnica =
      "Se estima como la diferencia de stock entre dos mediciones, lo que exige " +
      "parcelas permanentes: comparar dos inventarios independientes arrastra el " +
      "error de los dos y suele dar diferencias sin significado. El flujo NETO " +
      "descuenta la mortalidad y la extracción, y es el que importa para un proyecto.",
    unidadSI = "t CO2e/ha/año",
    erroresComunes = listOf("Presentar el stock como si fuera captura anual. Son " +
      "magnitudes distintas y la confusión infla los números por un factor enorme."),
    relacionados = listOf("stock_carbono", "parcela_permanente", "mortalidad",
      "incremento_medio_anual")),

  Concepto("linea_base", "Línea base", Area.CARBONO,
    sinonimos = listOf("línea base", "escenario de referencia", "baseline"),
    definicion = "Lo que habría pasado con el carbono del sitio si el proyecto no existiera.",
    explicacionTecnica =
      "Es la parte más discutida de cualquier proyecto de carbono, porque es " +
      "contrafactual: nadie puede medirla, solo argumentarla. De ella depende el " +
      "crédito emitido, así que una línea base generosa infla los resultados sin que " +
      "ningún cálculo quede mal. Se construye con datos históricos de deforestación de " +
      "la región y con supuestos explícitos.",
    relacionados = listOf("adicionalidad", "mrv", "stock_carbono", "deteccion_cambio")),

  Concepto("adicionalidad", "Adicionalidad", Area.CARBONO,
    sinonimos = listOf("adicionalidad", "adicional", "criterio de adicionalidad"),
    definicion = "Que el carbono acreditado no se habría capturado sin el proyecto.",
    explicacionTecnica =
      "Es el criterio que separa un crédito real de uno que solo contabiliza lo que " +
      "iba a pasar igual. Se demuestra con barreras -económicas, técnicas o " +
      "institucionales- y con la comparación contra la línea base. Un proyecto sin " +
      "adicionalidad demostrada puede tener un inventario impecable y aun así no valer " +
      "nada.",
    relacionados = listOf("linea_base", "mrv")),

  Concepto("mrv", "Medición, reporte y verificación (MRV)", Area.CARBONO,
    sinonimos = listOf("mrv", "medición reporte y verificación", "verificación de carbono",
      "monitoreo de carbono"),
    definicion = "El sistema que hace auditable un resultado de carbono: cómo se mide, " +
      "cómo se informa y quién lo comprueba.",
    explicacionTecnica =
      "Sus exigencias marcan el diseño del inventario desde el principio: parcelas " +
      "permanentes georreferenciadas, procedimientos escritos, datos crudos conservados, " +
      "incertidumbre cuantificada, y trazabilidad completa desde la boleta de campo " +
      "hasta la cifra del informe. La regla práctica es que cualquier número del " +
      "informe tiene que poder reconstruirse sin hablar con quien lo hizo.",
    relacionados = listOf("parcela_permanente", "control_calidad_datos", "linea_base",
      "error_muestreo", "dato_crudo")),

  Concepto("nivel_ipcc", "Niveles del IPCC (Tier 1, 2 y 3)", Area.CARBONO,
    sinonimos = listOf("tier", "nivel ipcc", "tier 1", "tier 2", "tier 3", "niveles de detalle"),
    definicion = "La escala con la que se declara cuán específicos son los datos usados " +
      "en un inventario de carbono.",
    explicacionTecnica =
      "NIVEL 1: factores por defecto del IPCC, genéricos por tipo de bosque y región. " +
      "NIVEL 2: factores propios del país o de la zona -densidades medidas localmente, " +
      "ecuaciones regionales-. NIVEL 3: modelos y mediciones específicos, con parcelas " +
      "permanentes. Lo que decide el nivel es el eslabón MÁS DÉBIL de la cadena: un " +
      "inventario magníficamente medido que usa dos densidades genéricas por grupo de " +
      "especies sigue siendo nivel 1 en ese factor, por muy bueno que sea el trabajo " +
      "de campo. Declararlo honestamente es parte del informe.",
    interpretacion = "Subir de nivel exige medir localmente el factor que está frenando, " +
      "no mejorar lo que ya estaba bien.",
    relacionados = listOf("fraccion_carbono", "densidad_madera", "factor_expansion_biomasa",
      "mrv"),
    aplicacionEnLaApp = "El módulo de carbono declara el nivel alcanzado y por qué factor " +
      "se queda ahí."))

/** Las entradas de esta área nombran sus campos a su manera: la explicación simple va en llano, la técnica a fondo y su aplicación a lo que hace el programa. */
private fun Concepto(
    id: String, termino: String, area: Area,
    sinonimos: List<String> = emptyList(),
    erroresComunes: List<String> = emptyList(),
    relacionados: List<String> = emptyList(),
    definicion: String,
    explicacionSimple: String = "",
    explicacionTecnica: String = "",
    formula: String = "",
    unidadSI: String = "",
    interpretacion: String = "",
    ejemplo: String = "",
    aplicacionEnLaApp: String = "",
) = Concepto(
    id = id,
    termino = termino,
    area = area,
    sinonimos = sinonimos,
    enUnaFrase = definicion,
    enCastellanoLlano = explicacionSimple,
    aFondo = explicacionTecnica,
    formula = formula,
    unidades = unidadSI,
    comoSeInterpreta = interpretacion,
    ejemplo = ejemplo,
    errores = erroresComunes,
    relacionados = relacionados,
    enElPrograma = aplicacionEnLaApp,
)
