package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Silvicultura: tratamiento del bosque -cortas, regeneración, plantación y
 * turnos- y las amenazas que obligan a intervenir.
 */
internal fun silvicultura(): List<Concepto> = listOf(

    Concepto("silvicultura", "Silvicultura", Area.SILVICULTURA,
        listOf("silvicultura", "tratamiento silvícola", "tratamientos silvicolas"),
        definicion = "El arte y la ciencia de dirigir el establecimiento, la composición y el crecimiento del bosque para unos objetivos dados.",
        intuicion = "Es decidir qué árboles se quedan, cuáles se van, cuándo y cómo se reemplazan, para que el bosque dé lo que se quiere de él: madera, agua, refugio, paisaje o varias cosas a la vez.",
        rigor = "Se apoya en tres patas: la ecología de las especies -qué necesita cada una para regenerarse y crecer-, la dasometría -cuánto hay y cómo cambia-, y los objetivos del propietario, que son los que convierten un dato en una decisión. Sin la tercera, la silvicultura no tiene criterio: no existe el tratamiento correcto en abstracto.",
        relacionados = listOf("raleo", "regeneracion_natural", "sistema_coetaneo", "plan_manejo_forestal")),

    Concepto("regeneracion_natural", "Regeneración natural", Area.SILVICULTURA,
        listOf("regeneración natural", "regeneracion", "semilla natural", "renuevo"),
        definicion = "El reemplazo del bosque a partir de la semilla o el rebrote de los propios árboles del sitio.",
        rigor = "Es la vía más barata y la que conserva la adaptación local del material genético, pero no ocurre sola: necesita semilla -árboles semilleros en edad reproductiva-, un suelo receptivo y la cantidad de luz que esa especie requiera. Las especies heliófilas -pino, muchas latifoliadas pioneras- necesitan apertura grande; las tolerantes a la sombra se establecen bajo dosel. Un tratamiento que no case con el temperamento de la especie no regenera aunque el bosque esté sano.",
        interpretacion = "Un rodal maduro y bien conservado sin regeneración es un rodal con fecha de caducidad: hay que averiguar qué la impide -sombra, ganado, fuego, falta de semilleros- antes de intervenir.",
        errores = listOf(
            "Contar la regeneración solo bajo el dosel cerrado y concluir que no hay. A veces está en los claros.",
            "No controlar el ganado después de la corta. Es la causa más común de fracaso."),
        relacionados = listOf("regeneracion_conteo", "corta_regeneracion", "arboles_semilleros", "reclutamiento")),

    Concepto("plantacion", "Plantación forestal", Area.SILVICULTURA,
        listOf("plantacion", "plantaciones", "reforestacion", "regeneración artificial"),
        definicion = "El establecimiento del bosque mediante plantas producidas en vivero, con espaciamiento y especie elegidos.",
        rigor = "Permite controlar especie, procedencia, densidad inicial y distribución, lo que hace posible planificar la producción con bastante precisión. A cambio, concentra riesgos: un monocultivo coetáneo es más vulnerable a plagas y a incendio. La densidad inicial es la decisión más determinante: fija cuándo llega la competencia, qué diámetro se alcanza a cada edad y cuántos raleos harán falta.",
        relacionados = listOf("espaciamiento", "densidad_plantacion", "raleo", "turno")),

    Concepto("densidad_plantacion", "Densidad de plantación", Area.SILVICULTURA,
        listOf("densidad de plantación", "plantas por hectárea", "densidad inicial"),
        definicion = "Cuántos árboles se plantan por hectárea, que depende del marco de plantación elegido.",
        rigor = "Densidades altas dan fustes más rectos y con ramas finas -mejor calidad de madera- y cierran antes el dosel, pero adelantan la competencia y obligan a ralear pronto. Densidades bajas dan crecimiento diametral rápido y ramas gruesas. La elección depende del producto objetivo: aserrío de calidad pide densidad alta y poda; postes o leña admiten densidades menores.",
        formula = "N = 10.000 / (distancia entre hileras × distancia entre plantas)",
        unidad = "plantas por hectárea",
        ejemplo = "Marco de 3 × 3 m -> 10.000 / 9 = 1.111 plantas/ha.",
        relacionados = listOf("espaciamiento", "plantacion", "raleo", "poda")),

    Concepto("espaciamiento", "Espaciamiento y marco de plantación", Area.SILVICULTURA,
        listOf("espaciamiento", "marco de plantación", "distancia de siembra", "tresbolillo"),
        definicion = "La distancia y la disposición geométrica con la que se colocan las plantas.",
        rigor = "El marco real -cuadrado, rectangular o a tresbolillo- cambia la densidad para la misma distancia nominal: el tresbolillo permite meter alrededor de un 15 % más de plantas con la misma separación mínima entre vecinos, y reparte mejor el espacio de crecimiento. En ladera, las hileras se trazan siguiendo la curva de nivel para controlar la erosión.",
        relacionados = listOf("densidad_plantacion", "plantacion", "pendiente")),

    Concepto("raleo", "Raleo (aclareo)", Area.SILVICULTURA,
        listOf("raleo", "aclareo", "entresaca de mejora", "clareo", "ralear"),
        definicion = "La corta parcial de árboles de un rodal para concentrar el crecimiento en los que quedan.",
        intuicion = "Es quitar árboles para que los que se quedan crezcan mejor. No se hace para sacar madera -aunque se saque-, se hace para mejorar lo que queda en pie.",
        rigor = "El raleo no aumenta el volumen total que produce un rodal a lo largo de su vida: lo REDISTRIBUYE, concentrándolo en menos árboles y más gruesos, que valen mucho más por metro cúbico. También recupera como producto el volumen que de otro modo se perdería por mortalidad natural. Se prescribe casi siempre en términos de área basal residual -'bajar a 18 m²/ha'- porque es lo que se puede medir y comprobar en campo con un relascopio. La intensidad y la oportunidad importan más que el método: un raleo tardío en un rodal ya estancado no recupera el crecimiento perdido, porque las copas no se reconstruyen.",
        interpretacion = "Si el rodal ya perdió copa por competencia prolongada, ralear fuerte no lo salva y además lo expone al viento. La oportunidad es la mitad de la decisión.",
        errores = listOf(
            "Ralear solo por lo que se puede vender. Eso es una corta de selección negativa: se llevan los mejores y quedan los peores, y el rodal empeora con cada intervención.",
            "Prescribir por número de árboles sin mirar el área basal. Mil árboles finos y quinientos gruesos pueden ocupar el mismo sitio."),
        relacionados = listOf("raleo_por_lo_bajo", "area_basal_rodal", "indice_densidad_rodal", "espesura", "poda")),

    Concepto("raleo_por_lo_bajo", "Tipos de raleo", Area.SILVICULTURA,
        listOf("raleo por lo bajo", "raleo por lo alto", "raleo selectivo", "raleo sistemático", "tipos de raleo"),
        definicion = "Según qué árboles se quitan: por lo bajo, por lo alto, selectivo o sistemático.",
        rigor = "POR LO BAJO: se retiran los dominados y suprimidos. Es el más suave, imita la mortalidad natural y deja el dosel intacto; su pega es que los árboles retirados valen poco. POR LO ALTO: se retiran árboles del dosel que compiten con los mejores; libera más espacio y da producto vendible, pero exige buen criterio. SELECTIVO o de árboles objetivo: se eligen los mejores del rodal y se les quitan los competidores directos, uno a uno. SISTEMÁTICO: se quitan hileras completas en plantación; es barato y mecanizable, pero ciego a la calidad individual, así que suele combinarse con uno selectivo después.",
        relacionados = listOf("raleo", "arbol_tipo", "plantacion")),

    Concepto("poda", "Poda", Area.SILVICULTURA,
        listOf("poda", "podar", "poda de formación", "eliminación de ramas"),
        definicion = "La eliminación de ramas bajas para producir madera limpia, sin nudos, en la parte más valiosa del fuste.",
        rigor = "La madera que se forma DESPUÉS de podar es limpia; la que ya está formada sigue teniendo los nudos dentro. Por eso la poda solo rinde si se hace temprano y sobre árboles que van a llegar al turno: podar un árbol que se va a ralear es dinero tirado. Se hace por levantes sucesivos, sin quitar de una vez más de un tercio o la mitad de la copa viva, porque si no se frena el crecimiento. El corte va a ras del cuello de la rama, sin dañarlo, para que cierre bien.",
        errores = listOf(
            "Podar demasiada copa de golpe: se pierde crecimiento y se estresa el árbol.",
            "Podar todo el rodal en vez de solo los árboles objetivo."),
        relacionados = listOf("raleo", "producto_forestal", "plantacion")),

    // -------------------------------------------- Densidad y competencia
    Concepto("indice_densidad_rodal", "Índice de densidad del rodal (Reineke)", Area.SILVICULTURA,
        listOf("índice de densidad del rodal", "reineke", "idr", "sdi", "densidad relativa"),
        definicion = "Una medida de ocupación del sitio que combina número de árboles y diámetro medio cuadrático, comparable entre edades.",
        rigor = "Reineke observó que, en rodales completamente ocupados, el número máximo de árboles y el diámetro medio cuadrático siguen una recta en escala logarítmica con pendiente cercana a -1,605. El índice expresa cuántos árboles tendría ese rodal si su Dg fuera 25 cm, lo que permite comparar rodales de edades y tamaños distintos. Las guías de densidad se construyen sobre él: por debajo del 25 % del máximo el sitio está desaprovechado, entre el 35 y el 60 % suele estar la zona de manejo, y cerca del 100 % empieza la mortalidad por competencia.",
        formula = "IDR = N · (Dg / 25)^1,605",
        unidad = "árboles por hectárea equivalentes a Dg = 25 cm",
        interpretacion = "Es la forma técnica de contestar si un rodal está lleno, y por tanto si toca ralear.",
        relacionados = listOf("diametro_medio_cuadratico", "densidad_arboles_ha", "raleo", "espesura", "area_basal_rodal")),

    Concepto("espesura", "Espesura y competencia", Area.SILVICULTURA,
        listOf("espesura", "competencia", "densidad relativa", "ocupación del sitio"),
        definicion = "Cuán lleno está el sitio; el grado en que los árboles se estorban entre sí.",
        rigor = "La competencia es por luz, agua y nutrientes, y su primer síntoma medible es que el crecimiento en diámetro se frena mientras el de altura sigue: los fustes se estilizan y la copa viva se reduce. Cuando la proporción de copa viva baja de alrededor de un tercio de la altura, el árbol pierde capacidad de responder a un raleo, y ahí la intervención llega tarde.",
        interpretacion = "Un rodal con copas cortas y fustes finos ya pasó el momento del raleo oportuno.",
        relacionados = listOf("indice_densidad_rodal", "raleo", "area_basal_rodal", "cobertura_dosel")),

    Concepto("cobertura_dosel", "Cobertura de dosel", Area.SILVICULTURA,
        listOf("cobertura de dosel", "cobertura de copas", "dosel", "fracción de cabida cubierta"),
        definicion = "La proporción del suelo cubierta por la proyección vertical de las copas.",
        rigor = "Se mide con densiómetro, con fotografía hemisférica o por teledetección. Es la variable con la que la mayoría de las definiciones legales deciden qué es bosque y qué no -normalmente un umbral del 10 % o del 30 % junto con una altura mínima-, y por eso aparece en los informes de cambio de uso del suelo. No es lo mismo que el índice de área foliar, y confundirlos al citar una fuente es frecuente.",
        unidad = "porcentaje (%)",
        relacionados = listOf("espesura", "teledeteccion", "ndvi", "deteccion_cambio")),

    // -------------------------------------------- Sistemas y cortas de regeneración
    Concepto("corta_regeneracion", "Cortas de regeneración", Area.SILVICULTURA,
        listOf("corta de regeneración", "cortas de regeneración", "corta final", "método de regeneración"),
        definicion = "Las cortas cuyo objetivo es instalar la siguiente generación del bosque, no cosechar por cosechar.",
        rigor = "Las principales son: matarrasa -se corta todo y se regenera a pleno sol-, cortas sucesivas o de aclareo sucesivo -se abre el dosel en dos o tres pasadas para que la regeneración se instale bajo protección y luego se libera-, árboles semilleros -se dejan unos pocos árboles buenos repartidos para que siembren-, y corta de selección -se extraen árboles individuales o grupos pequeños, manteniendo el bosque irregular-. Cuál conviene lo decide el temperamento de la especie frente a la luz, el riesgo de erosión y los objetivos del propietario.",
        relacionados = listOf("matarrasa", "arboles_semilleros", "corta_seleccion", "regeneracion_natural", "sistema_coetaneo")),

    Concepto("matarrasa", "Corta a hecho (matarrasa)", Area.SILVICULTURA,
        listOf("matarrasa", "corta a hecho", "corta rasa", "tala rasa"),
        definicion = "Se corta toda la masa del rodal y la regeneración se instala a pleno sol.",
        rigor = "Es el método más simple y barato, y el adecuado para especies heliófilas que no se regeneran bajo sombra. Sus problemas son de escala y de sitio: en pendiente fuerte o en suelos frágiles expone al suelo a la erosión, y en superficies grandes tiene impacto paisajístico e hidrológico. Por eso casi todas las normativas limitan el tamaño de la corta y exigen franjas de protección junto a los cauces.",
        relacionados = listOf("corta_regeneracion", "sistema_coetaneo", "impacto_reducido")),

    Concepto("arboles_semilleros", "Árboles semilleros", Area.SILVICULTURA,
        listOf("árboles semilleros", "árboles padres", "semilleros", "árboles porta semilla"),
        definicion = "Árboles que se dejan en pie tras la corta para que siembren el rodal.",
        rigor = "Se eligen por calidad genética aparente -fuste recto, copa sana, buena fructificación- y se distribuyen para cubrir toda el área con su lluvia de semilla. Hay que dejar suficientes para asegurar semilla en un año malo, y hay que protegerlos del viento: un árbol que creció rodeado y queda solo de golpe es un árbol que se cae.",
        relacionados = listOf("corta_regeneracion", "regeneracion_natural")),

    Concepto("corta_seleccion", "Corta de selección (entresaca)", Area.SILVICULTURA,
        listOf("corta de selección", "entresaca", "selección individual", "bosque irregular"),
        definicion = "Se extraen árboles individuales o grupos pequeños en cada entrada, manteniendo el bosque siempre con todas las edades.",
        rigor = "Produce y mantiene un bosque irregular con distribución en J invertida. Es el sistema más exigente en criterio y control: como no hay una corta final que ponga el contador a cero, la sostenibilidad depende de que en cada ciclo se extraiga solo el crecimiento y de que la regeneración reponga las clases pequeñas. Su degradación típica es la selección negativa: entrada tras entrada se llevan los mejores árboles y queda lo peor, y el bosque se empobrece sin que ninguna cifra de volumen lo delate de inmediato.",
        relacionados = listOf("sistema_incoetaneo", "distribucion_diametrica", "ciclo_corta", "reclutamiento")),

    // -------------------------------------------- Sistemas de manejo
    Concepto("sistema_coetaneo", "Masa coetánea (regular)", Area.SILVICULTURA,
        listOf("coetanea", "masa regular", "rodal coetáneo", "misma edad"),
        definicion = "Rodal cuyos árboles tienen aproximadamente la misma edad, con estructura en campana.",
        rigor = "Es la estructura de las plantaciones y de los bosques regenerados tras matarrasa o incendio. Se maneja por turnos: se establece, se ralea varias veces y se cosecha entera. Su ventaja es la simplicidad de planificación; su desventaja, la concentración de riesgo y la discontinuidad del paisaje.",
        relacionados = listOf("sistema_incoetaneo", "turno", "plantacion", "distribucion_diametrica")),

    Concepto("sistema_incoetaneo", "Masa incoetánea (irregular)", Area.SILVICULTURA,
        listOf("incoetanea", "masa irregular", "rodal irregular", "todas las edades"),
        definicion = "Rodal con árboles de todas las edades conviviendo, con distribución en J invertida.",
        rigor = "Se maneja por ciclos de corta y no por turnos: no hay una edad de cosecha del rodal, sino un diámetro objetivo por árbol y una periodicidad de entrada. Da cobertura continua -mejor para suelo, agua y paisaje- y reparte el riesgo, a cambio de exigir mucho más control y de complicar la logística de la corta.",
        relacionados = listOf("corta_seleccion", "ciclo_corta", "distribucion_diametrica", "sistema_coetaneo")),

    Concepto("turno", "Turno", Area.SILVICULTURA,
        listOf("turno", "rotacion", "edad de corta", "turno de corta"),
        definicion = "La edad a la que se cosecha un rodal coetáneo.",
        rigor = "Hay varios turnos y no dan el mismo número. El TÉCNICO o de máxima renta en volumen es la edad donde el IMA es máximo, es decir donde el ICA lo corta. El FINANCIERO maximiza el valor actual neto y suele ser bastante más corto, porque el dinero tiene coste de oportunidad. El de máximo DIÁMETRO OBJETIVO se fija por el producto que se quiere. Decir 'el turno' sin decir cuál es una fuente segura de malentendidos entre el técnico y el propietario.",
        relacionados = listOf("incremento_medio_anual", "ciclo_corta", "sistema_coetaneo", "posibilidad")),

    Concepto("ciclo_corta", "Ciclo de corta", Area.SILVICULTURA,
        listOf("ciclo de corta", "ciclo de aprovechamiento", "período de retorno"),
        definicion = "El tiempo que pasa entre dos entradas de aprovechamiento en la misma unidad de un bosque irregular.",
        rigor = "Es el equivalente del turno en masas irregulares. Se fija de modo que lo extraído en cada entrada no supere lo que el bosque creció en ese período. Ciclos de 20 a 40 años son habituales en bosque tropical bajo manejo. Un ciclo demasiado corto degrada el bosque aunque cada entrada parezca moderada.",
        relacionados = listOf("corta_seleccion", "sistema_incoetaneo", "posibilidad", "turno")),

    // -------------------------------------------- Amenazas
    Concepto("incendio_forestal", "Incendio forestal", Area.SILVICULTURA,
        listOf("incendio", "incendios forestales", "fuego", "quema"),
        definicion = "Fuego no controlado en vegetación forestal; también, en algunos sistemas, una herramienta de manejo cuando es prescrito.",
        rigor = "Su comportamiento depende del triángulo combustible-topografía-meteorología. En pinares adaptados al fuego, la quema prescrita de baja intensidad reduce el combustible superficial y previene incendios de copa; en bosque húmedo tropical, el fuego no es parte del régimen natural y su entrada indica degradación. En inventario importa porque cambia la estructura y porque las cicatrices de fuego afectan al valor de la madera y al crecimiento.",
        relacionados = listOf("silvicultura", "plagas_forestales", "deteccion_cambio")),

    Concepto("plagas_forestales", "Plagas y enfermedades forestales", Area.SILVICULTURA,
        listOf("plaga", "plagas", "gorgojo", "descortezador", "enfermedad forestal", "ataque de insectos"),
        definicion = "Organismos que dañan al arbolado, y cuyo efecto suele depender del estado de la masa.",
        rigor = "En pinares, los escarabajos descortezadores son el caso más conocido: atacan preferentemente rodales sobredensos o estresados por sequía, y cuando la población supera cierto umbral pasan a matar árboles sanos. Por eso el control silvícola -bajar la densidad a tiempo- suele ser más eficaz que cualquier tratamiento posterior. En el inventario, un rodal con ataque activo pide medición urgente y decisiones rápidas, porque el volumen afectado pierde valor deprisa.",
        interpretacion = "Una mortalidad agrupada en rodales densos apunta a competencia más plaga, no a un evento aislado.",
        relacionados = listOf("mortalidad", "espesura", "raleo", "incendio_forestal")),

    Concepto("monte_bajo", "Monte alto y monte bajo", Area.SILVICULTURA,
        listOf("monte bajo", "monte alto", "rebrote", "cepa", "monte medio"),
        definicion = "Según el origen de la masa: de semilla (monte alto) o de rebrote de cepa o raíz (monte bajo).",
        rigor = "El monte bajo regenera rapidísimo porque aprovecha el sistema radical ya existente, y es el sistema clásico para leña y carbón con especies que rebrotan bien. Su límite es que los turnos cortos repetidos agotan la cepa y la calidad de la madera es menor. El monte medio combina los dos estratos: rebrotes para leña y pies de semilla reservados para madera.",
        relacionados = listOf("regeneracion_natural", "lena", "turno")),
)

/** Las entradas de esta área nombran sus campos a su manera: la intuición va en llano y el rigor a fondo. */
private fun Concepto(
    id: String, termino: String, area: Area,
    sinonimos: List<String> = emptyList(),
    errores: List<String> = emptyList(),
    relacionados: List<String> = emptyList(),
    definicion: String,
    intuicion: String = "",
    rigor: String = "",
    formula: String = "",
    unidad: String = "",
    interpretacion: String = "",
    ejemplo: String = "",
) = Concepto(
    id = id,
    termino = termino,
    area = area,
    sinonimos = sinonimos,
    enUnaFrase = definicion,
    enCastellanoLlano = intuicion,
    aFondo = rigor,
    formula = formula,
    unidades = unidad,
    comoSeInterpreta = interpretacion,
    ejemplo = ejemplo,
    errores = errores,
    relacionados = relacionados,
)
