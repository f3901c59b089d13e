/*
 * Builds the data-handling entries of a glossary of forestry-inventory terms, each a Concepto in
 * Area.DATOS with an id, a display term, search synonyms, prose fields and links to other entries
 * by id. The datos function lists twelve entries through the private Concepto factory declared
 * below it. That factory takes the field names definicion, explicacion and advertencia and maps
 * them onto enUnaFrase, aFondo and errores of the Concepto it builds. Calls pass id, term, area
 * and synonyms by position and everything else by name. No state is shared, and listOf builds a
 * new list on every call.
 */
package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Returns the entries in the order they are written, with no sorting or deduplication. In each
 * entry a non-blank advertencia becomes the first element of errores. For example, dato_crudo
 * gives one advertencia and two errores, so its Concepto ends with three errores, the warning
 * first, while metadato gives neither and ends with an empty errores list. Fields an entry leaves
 * out, such as formula or ejemplo, keep the factory's defaults. relacionados holds ids as plain
 * strings, and some of them, like epsg or shapefile, name ids that no entry of this list defines.
 */
fun datos(): List<Concepto> = listOf(
        Concepto("dato_crudo", "Dato crudo", Area.DATOS,
            listOf("dato crudo", "datos crudos", "dato original", "dato de campo"),
            definicion = "La medición tal como se tomó, antes de cualquier cálculo, conversión o depuración.",
            explicacion = "Es lo único irrepetible: un volumen se puede recalcular mil veces, pero un diámetro mal " +
                "anotado no se recupera nunca. De ahí la regla que sostiene todo lo demás: el dato crudo se conserva " +
                "SIEMPRE, y las correcciones se guardan aparte, con su motivo y su fecha. Un archivo donde se " +
                "sobrescribió el dato original con el corregido ya no se puede auditar, porque nadie puede ver qué se cambió.",
            advertencia = "Si un respaldo solo guarda resultados, no es un respaldo del inventario: es una copia del informe.",
            errores = listOf("Corregir sobre el dato original sin dejar rastro.",
                "Guardar únicamente los resultados calculados y borrar las mediciones."),
            relacionados = listOf("control_calidad_datos", "respaldo", "metadato", "valor_atipico"),
            ejemplo = "El respaldo en ZIP guarda el dato crudo y no solo el resultado, y el acta dice qué se guardó."),

        Concepto("metadato", "Metadatos", Area.DATOS,
            listOf("metadatos", "metadato", "ficha del dato", "documentación del dato"),
            definicion = "La información sobre el dato: quién lo tomó, cuándo, dónde, con qué instrumento y con qué criterio.",
            explicacion = "Es lo que permite INTERPRETAR una cifra y lo primero que se pierde. Sin metadatos, un archivo " +
                "con cuatro columnas de números es basura dentro de dos años: no se sabe si los diámetros están en " +
                "centímetros o en pulgadas, si las alturas son totales o comerciales, ni qué criterio de inclusión se usó. " +
                "En cartografía incluye además el sistema de coordenadas y la escala de captura.",
            relacionados = listOf("dato_crudo", "ficha_campo", "unidad_medida", "epsg", "control_calidad_datos")),

        Concepto("control_calidad_datos", "Control de calidad de datos", Area.DATOS,
            listOf("control de calidad", "depuracion", "validación de datos", "revisión de datos", "auditoría de datos"),
            definicion = "Las comprobaciones que detectan errores antes de que lleguen al cálculo.",
            explicacion = "Se hacen en tres momentos y los tres hacen falta. En CAMPO: revisar la boleta antes de salir " +
                "de la parcela, cuando todavía se puede volver a medir. En GABINETE, al capturar: rangos plausibles, " +
                "alturas imposibles para un diámetro, parcelas con superficie que no cuadra, códigos de especie " +
                "desconocidos. Y en el CÁLCULO: coherencia entre variables, valores atípicos, duplicados. La regla de " +
                "oro es que el control señala y el técnico decide: un programa que corrige por su cuenta destruye evidencia.",
            advertencia = "Un lote de avisos concentrado en una brigada o en un día apunta a un problema de " +
                "procedimiento, no a árboles raros.",
            errores = listOf("Corregir en automático sin dejar constancia.",
                "Confundir un aviso con un error: un aviso dice dónde mirar, no qué está mal."),
            relacionados = listOf("valor_atipico", "dato_crudo", "ficha_campo", "sesgo", "valor_ausente"),
            ejemplo = "El auditor de expedientes aplica reglas y produce avisos con su clave y su motivo, y nunca modifica un dato."),

        Concepto("valor_ausente", "Valor ausente", Area.DATOS,
            listOf("valor ausente", "dato faltante", "celda vacía", "sin dato", "nulo"),
            definicion = "Un dato que no se midió, que no es lo mismo que un cero.",
            explicacion = "La distinción es crítica: una parcela con cero árboles es un dato real y tiene que entrar en " +
                "la media; una parcela sin medir no existe para el cálculo. Si el vacío se convierte en cero, la media " +
                "baja y el error sube; si el cero se toma por vacío, la media sube. En alturas, lo habitual es que " +
                "falten a propósito -solo se mide una submuestra- y ahí lo correcto es estimarlas con la relación " +
                "hipsométrica y MARCARLAS como estimadas.",
            errores = listOf("Rellenar vacíos con cero al importar.",
                "Imputar una altura y no marcarla, con lo que el informe dice medido donde hubo estimación."),
            relacionados = listOf("control_calidad_datos", "relacion_hipsometrica", "importacion", "ficha_campo")),

        Concepto("unidad_medida", "Unidades de medida", Area.DATOS,
            listOf("unidades", "unidad de medida", "conversión de unidades", "sistema de unidades"),
            definicion = "Lo que convierte un número en una cantidad; declararlas no es formalismo, es parte del dato.",
            explicacion = "Las confusiones más caras del oficio son de unidades: centímetros y pulgadas en diámetros, " +
                "metros y pies en alturas, metros cúbicos y pies tablares en volumen, hectáreas y manzanas en " +
                "superficie. Un número sin unidad no se puede verificar ni comparar. Y hay una regla que evita la mitad " +
                "de los problemas: convertir una sola vez, al importar, y trabajar internamente en un único sistema.",
            formula = "1 pulgada = 2,54 cm ;  1 pie = 0,3048 m ;  1 m³ = 423,8 pt ;  1 manzana = 0,6987 ha " +
                "aproximadamente, según el país.",
            errores = listOf("Convertir dos veces. Pasa cuando una parte del proceso ya convirtió y la otra no lo sabe.",
                "Presentar un resultado sin unidad en un informe."),
            relacionados = listOf("metadato", "redondeo", "importacion", "pie_tablar")),

        Concepto("redondeo", "Redondeo y cifras significativas", Area.DATOS,
            listOf("redondeo", "cifras significativas", "decimales", "precisión de presentación"),
            definicion = "Cuántos dígitos tiene sentido enseñar, y la regla de no redondear antes de tiempo.",
            explicacion = "Dos reglas. Primera: el redondeo va SOLO en la presentación, nunca en el cálculo intermedio; " +
                "redondear a mitad de camino acumula error y, en cadenas largas como la del carbono, se nota. " +
                "Segunda: los decimales que se enseñan no pueden prometer más precisión de la que hay. Dar un volumen " +
                "por hectárea con tres decimales cuando el error de muestreo es del 15 % es ruido con apariencia de " +
                "exactitud.",
            advertencia = "El número de decimales de un informe es una afirmación sobre su precisión. Conviene que sea verdad.",
            errores = listOf("Redondear los valores por árbol antes de sumarlos.",
                "Copiar de una hoja de cálculo el valor mostrado en vez del valor real."),
            relacionados = listOf("unidad_medida", "error_muestreo", "dato_crudo"),
            ejemplo = "La regla está escrita en el programa: el redondeo va en la presentación y nunca en el cálculo intermedio."),

        Concepto("importacion", "Importación de datos", Area.DATOS,
            listOf("importar", "importacion", "cargar datos", "leer archivo", "traer datos"),
            definicion = "Traer mediciones desde otro archivo o programa, interpretando bien qué es cada columna.",
            explicacion = "El momento de mayor riesgo del ciclo del dato, porque es cuando se decide el SIGNIFICADO de " +
                "cada columna, y esa decisión ya no vuelve a revisarse. Los puntos que hay que resolver siempre: qué " +
                "columna es qué -y nunca deducirlo del nombre del archivo-, en qué unidades vienen, si el separador " +
                "decimal es coma o punto, qué codificación de texto trae -o los nombres de especie llegan con símbolos " +
                "raros-, y qué se hace con las filas incompletas. Un buen importador enseña lo que entendió ANTES de guardar nada.",
            errores = listOf("Aceptar el mapeo automático de columnas sin mirarlo.",
                "Importar un CSV con coma decimal como si fuera separador de campos, y partir cada número en dos columnas."),
            relacionados = listOf("csv", "excel_xlsx", "dbf", "unidad_medida", "valor_ausente", "formato_ancho_largo"),
            ejemplo = "La importación flexible del programa usa un motor único y NUNCA decide por el nombre del archivo: " +
                "enseña qué columna entendió como qué."),

        Concepto("csv", "CSV", Area.DATOS,
            listOf("csv", "texto separado por comas", "archivo de texto"),
            definicion = "Un archivo de texto plano con una fila por registro y campos separados por un carácter.",
            explicacion = "Su virtud es que lo lee todo el mundo y dura décadas; su defecto es que no lleva tipos ni " +
                "metadatos. Los tres tropiezos habituales: el separador -coma en inglés, punto y coma en " +
                "configuraciones que usan la coma decimal-, la codificación -si no es UTF-8, las tildes y la ñ se " +
                "rompen- y los textos con comas dentro, que hay que entrecomillar.",
            relacionados = listOf("importacion", "excel_xlsx", "dbf", "metadato")),

        Concepto("excel_xlsx", "Excel (XLSX)", Area.DATOS,
            listOf("excel", "xlsx", "hoja de cálculo", "libro de excel"),
            definicion = "El formato de hoja de cálculo, cómodo para capturar y peligroso como base de datos.",
            explicacion = "Es la herramienta con la que se captura la mayoría de los inventarios del mundo y no hay " +
                "nada malo en ello, siempre que se respeten unas reglas: una fila por registro, una columna por " +
                "variable, sin celdas combinadas, sin totales intercalados y sin colores que signifiquen algo -el " +
                "color no es un dato-. Sus trampas clásicas: la conversión automática de códigos a fechas, la pérdida " +
                "de ceros a la izquierda, y el hecho de que lo que se ve puede ser un valor redondeado del que hay guardado.",
            errores = listOf("Usar el color de celda como variable. No sobrevive a ninguna exportación.",
                "Dejar filas de subtotal mezcladas con los datos."),
            relacionados = listOf("importacion", "csv", "formato_ancho_largo", "redondeo"),
            ejemplo = "Los módulos exportan a XLSX con las mismas cifras del PDF, desde la misma orden del catálogo."),

        Concepto("dbf", "DBF", Area.DATOS,
            listOf("dbf", "dbase", "foxpro", "tabla dbf"),
            definicion = "El formato de tabla heredado de dBase, todavía vivo en programas forestales antiguos y dentro de los shapefiles.",
            explicacion = "Sus límites explican muchas rarezas de los datos heredados: nombres de campo de hasta 10 " +
                "caracteres, tipos pobres, y una codificación de caracteres que a menudo no está declarada, de donde " +
                "salen las tildes rotas. Los archivos de índice asociados pueden corromperse si el programa se cierra " +
                "mal, y entonces la tabla parece dañada sin estarlo.",
            relacionados = listOf("importacion", "shapefile", "csv")),

        Concepto("formato_ancho_largo", "Formato ancho y formato largo", Area.DATOS,
            listOf("formato ancho", "formato largo", "tabla ancha", "datos ordenados", "una fila por árbol"),
            definicion = "Dos maneras de organizar una tabla: una columna por variable, o una fila por observación.",
            explicacion = "El formato LARGO -una fila por árbol, con columnas parcela, especie, DAP, altura- es el que " +
                "admite cualquier análisis y el que espera casi todo programa. El formato ANCHO -una fila por parcela " +
                "con columnas arbol1_dap, arbol2_dap y siguientes- es cómodo para escribir en papel y pésimo para " +
                "calcular: cada árbol nuevo exige una columna nueva. Convertir de ancho a largo es de las primeras " +
                "cosas que hay que hacer con un inventario heredado.",
            relacionados = listOf("importacion", "excel_xlsx", "ficha_campo")),

        Concepto("respaldo", "Respaldo", Area.DATOS,
            listOf("respaldo", "copia de seguridad", "backup", "guardar copia"),
            definicion = "Una copia del trabajo que permite recuperarlo, y que tiene que incluir el dato crudo.",
            explicacion = "Un respaldo que solo guarda resultados no es un respaldo del inventario: si se pierde el " +
                "archivo original, no hay forma de recalcular nada con otra ecuación ni de corregir un dato. Tres " +
                "reglas prácticas: copias en más de un sitio, probar de vez en cuando que se pueden restaurar -un " +
                "respaldo que nunca se ha restaurado es una suposición-, y guardar con la copia el acta de qué contiene " +
                "y de cuándo se hizo.",
            relacionados = listOf("dato_crudo", "metadato", "control_calidad_datos"),
            ejemplo = "El respaldo en ZIP incluye el dato crudo además del resultado, y va con su acta de contenido."),

)

/** Las entradas de esta área nombran sus campos a su manera: la explicación va a fondo y la advertencia encabeza los errores. */
private fun Concepto(
    id: String, termino: String, area: Area,
    sinonimos: List<String> = emptyList(),
    errores: List<String> = emptyList(),
    relacionados: List<String> = emptyList(),
    definicion: String,
    explicacion: String = "",
    formula: String = "",
    ejemplo: String = "",
    advertencia: String = "",
) = Concepto(
    id = id,
    termino = termino,
    area = area,
    sinonimos = sinonimos,
    enUnaFrase = definicion,
    aFondo = explicacion,
    formula = formula,
    ejemplo = ejemplo,
    errores = listOf(advertencia).filter { it.isNotBlank() } + errores,
    relacionados = relacionados,
)
