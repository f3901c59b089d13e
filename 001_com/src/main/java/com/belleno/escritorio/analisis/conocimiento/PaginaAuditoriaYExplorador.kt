/*
 * Builds the help pages for two modules, the volume audit and the data explorer, as PaginaDeModulo
 * values filled with Spanish text. Each page function writes its arguments by name, and those
 * names (queEs, paraQue, queHace, como, cuidado and so on) match the two private helpers at the
 * end of the file, not the real constructors. Kotlin picks the overload from the named arguments,
 * so every call here goes through a helper that passes the same values on under the constructor's
 * own names. Nothing is shared or cached, and each call returns a newly built page.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Builds the audit page with id "auditoria" and five tools. Only the tools that list ordenes get
 * command names: the data-review warnings get four and the backup gets one. The other three fall
 * back to the helper's emptyList() default. Through the helpers, queEs becomes objetivo, paraQue
 * becomes cuandoUsarlo, comoSeUsa becomes flujo, noHace becomes loQueNoHace, erroresFrecuentes
 * becomes trampas and buscar becomes palabras. At the page level, paraQue is a helper input. At
 * the tool level, paraQue is where the helper stores queHace. The function only builds text and
 * does not open or check any folder itself.
 */
fun paginaDeAuditoria() = PaginaDeModulo(
    id = "auditoria",
    titulo = "Auditor\u00eda de volumen",
    queEs = "Recalcula el volumen de cada \u00e1rbol de un expediente que ya estaba hecho y " +
        "lo compara con el volumen que quedo guardado dentro del archivo. Sirve para saber " +
        "si un inventario antiguo sigue siendo reproducible antes de reutilizarlo como " +
        "referencia, de citarlo en un plan nuevo o de defenderlo ante quien lo revise. La " +
        "tabla de especies se puede editar, y editarla NO recalcula los expedientes ya " +
        "cerrados: un inventario entregado hace a\u00f1os puede llevar vol\u00famenes que hoy " +
        "ninguna f\u00f3rmula del programa reproduce, y hasta que existi\u00f3 este m\u00f3dulo " +
        "no hab\u00eda forma de saber cu\u00e1les sin abrirlos uno a uno.",
    paraQue = "Cuando el expediente YA EXISTE y no lo est\u00e1s levantando t\u00fa ahora. Los " +
        "m\u00f3dulos de premuestreo, parcelas y censo sirven para capturar y calcular un " +
        "inventario nuevo; este no captura nada: lee una carpeta de expediente terminado y " +
        "la comprueba. Uselo antes de apoyarse en un inventario viejo, y despu\u00e9s de " +
        "cambiar una ecuaci\u00f3n de volumen, para ver a que expedientes afecta el cambio.",
    comoSeUsa = listOf(
        "Pulsa \"Abrir expediente y auditar\" y elige la carpeta que contiene el expediente.",
        "El m\u00f3dulo comprueba que la carpeta trae las tablas que hacen falta: ventas, " +
            "unidades, especies y \u00e1rboles. Si le falta alguna, lo dice y no audita a medias.",
        "Recalcula el volumen de cada \u00e1rbol con el motor de censo de esta versi\u00f3n y lo " +
            "compara, \u00e1rbol por \u00e1rbol, con el volumen guardado.",
        "Lee la tabla de resultados: una fila por venta, con cu\u00e1ntos \u00e1rboles coinciden " +
            "en altura, cu\u00e1ntos coinciden en volumen, el porcentaje de acuerdo y el desvio " +
            "acumulado en m3.",
        "Si cambiaste algo -una ecuaci\u00f3n, el cat\u00e1logo de especies- pulsa \"Repetir " +
            "auditor\u00eda\" para volver a comprobar la misma carpeta sin tener que buscarla " +
            "otra vez.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Abrir expediente y auditar",
            queHace = "Elige la carpeta de un expediente terminado y lo audita entero de una vez.",
            como = "Pulsa el bot\u00f3n, elige la carpeta del expediente -no un archivo suelto: la " +
                "carpeta que los contiene- y espera. El programa avisa en la barra de estado mientras " +
                "recalcula.",
            cuidado = "La carpeta tiene que traer las cuatro tablas del censo: ventas, unidades, " +
                "especies y \u00e1rboles. Si falta una, el m\u00f3dulo se para y lo dice en vez de " +
                "auditar lo que puede: una auditor\u00eda incompleta que no se declara es peor que " +
                "ninguna.",
        ),
        Herramienta(
            nombre = "Repetir auditor\u00eda",
            queHace = "Vuelve a auditar la misma carpeta, sin volver a buscarla.",
            como = "Despu\u00e9s de cambiar una ecuaci\u00f3n de volumen o el cat\u00e1logo de " +
                "especies, pulsa este bot\u00f3n y compara el porcentaje de acuerdo con el de antes.",
            cuidado = "Recalcula con las ecuaciones que tenga el programa EN ESE MOMENTO. Dos " +
                "auditor\u00edas de la misma carpeta en dos versiones distintas pueden dar resultados " +
                "distintos, y eso no es un fallo: es exactamente lo que este m\u00f3dulo mide.",
        ),
        Herramienta(
            nombre = "Tabla de resultados",
            queHace = "Una fila por venta con el acuerdo entre lo guardado y lo recalculado.",
            como = "Las columnas son Venta, Nombre, \u00c1rboles, Altura igual, Volumen igual, % y " +
                "Desvio m3. Mira primero la columna del porcentaje: es la que ordena el trabajo. El " +
                "desvio en m3 dice si la diferencia importa en madera o es de decimales.",
            cuidado = "Un desacuerdo NO significa que el archivo este mal. Significa que se calcul\u00f3 " +
                "con una versi\u00f3n anterior de la ecuaci\u00f3n. Es justo lo que hay que saber antes " +
                "de reusar un expediente viejo como referencia, y no es motivo para corregir nada por " +
                "tu cuenta.",
        ),
        Herramienta(
            nombre = "Avisos de la revisi\u00f3n de datos",
            queHace = "Lo que hay que mirar en un inventario antes de firmar sus n\u00fameros.",
            como = "Los avisos salen solos en el informe de cada m\u00f3dulo, en el PDF, en el Excel " +
                "y en la consola, siempre con la misma redacci\u00f3n. Desde un guion se piden con " +
                "las \u00f3rdenes de avisos de cada m\u00f3dulo.",
            cuidado = "Tienen tres gravedades -nota, revisar y grave- y N" + "O son un conteo de " +
                "\u00e1rboles err\u00f3neos: un mismo \u00e1rbol puede aparecer en varios avisos, y " +
                "las reglas no cubren todos los casos posibles. Que no haya avisos no certifica que " +
                "el inventario este bien.",
            ordenes = listOf("cuadrada.avisos", "circular.avisos", "inventario.avisos", "censo.revisar"),
        ),
        Herramienta(
            nombre = "Respaldo de los inventarios",
            queHace = "Copia todos los almacenes de inventarios a otro sitio, con la fecha en el nombre.",
            como = "Desde la consola o un guion, con la orden de respaldo, indicando la carpeta de " +
                "destino.",
            cuidado = "Hazlo ANTES de cualquier carga en lote o de una importaci\u00f3n grande. Es la " +
                "\u00fanica vuelta atr\u00e1s que hay si la importaci\u00f3n trae los datos mal mapeados.",
            ordenes = listOf("archivo.respaldo"),
        ),
    ),
    noHace = "No corrige nada. No reescribe el expediente auditado, no ajusta los vol\u00famenes " +
        "guardados y no decide cu\u00e1l de los dos n\u00fameros es el bueno: ense\u00f1a la " +
        "diferencia y la decisi\u00f3n es del t\u00e9cnico. Tampoco audita inventarios de " +
        "parcelas -cuadradas, circulares o premuestreo-: trabaja sobre las tablas de un " +
        "expediente de censo.",
    erroresFrecuentes = listOf(
        "Creer que un desacuerdo es un error del archivo. Casi siempre es un cambio de " +
            "ecuaci\u00f3n entre la versi\u00f3n con la que se calcul\u00f3 y la de hoy. El " +
            "dato de campo sigue valiendo.",
        "Auditar una carpeta incompleta. Si faltan tablas el m\u00f3dulo se niega, y es a " +
            "prop\u00f3sito: con media carpeta el porcentaje de acuerdo saldr\u00eda alto por " +
            "no tener con que discrepar.",
        "Comparar dos auditor\u00edas hechas con versiones distintas del programa sin decirlo. " +
            "Apunta la versi\u00f3n con la que auditaste, porque el resultado depende de las " +
            "ecuaciones de ese d\u00eda.",
        "Confundir la columna de altura con la de volumen. Que la altura coincida y el " +
            "volumen no se\u00f1ala a la ecuaci\u00f3n; que no coincida la altura se\u00f1ala a " +
            "la curva que estimo las alturas.",
    ),
    buscar = listOf(
        "auditoria", "auditar", "expediente", "reproducible", "comprobar", "verificar",
        "antiguo", "volumen guardado", "desvio", "acuerdo", "control", "revisar expediente",
    ),
)

/**
 * Builds the explorer page with id "explorador" and seven tools, using the same renaming as the
 * audit page. Only the CSV export ("archivo.csv") and the open-with-system tool ("archivo.abrir")
 * list commands. The other five get an empty ordenes list. For example, the "Recargar" call
 * becomes Herramienta(nombre = "Recargar", paraQue = its queHace text, comoSeUsa = its como text,
 * ojo = its cuidado text, ordenes = emptyList()). The buscar words, including "dbf" and "csv", are
 * passed on unchanged as palabras, in the order written.
 */
fun paginaDeExplorador() = PaginaDeModulo(
    id = "explorador",
    titulo = "Explorador de datos",
    queEs = "Abre una carpeta de inventario y deja mirar sus tablas por dentro: cu\u00e1ntas " +
        "filas tiene cada una, que campos lleva, de que tipo son y que hay escrito en cada " +
        "celda. Es la herramienta a la que se recurre cuando un n\u00famero no cuadra y hace " +
        "falta ver el dato crudo, sin pasar por ning\u00fan c\u00e1lculo. Solo lee: nunca " +
        "escribe en los archivos del usuario ni toca sus \u00edndices, que es precisamente lo " +
        "que corrompe los expedientes en los programas antiguos.",
    paraQue = "Cuando quieras VER un archivo de inventario tal como est\u00e1, sin calcular " +
        "nada. Si lo que quieres es trabajar con esos datos -calcular, corregir, sacar un " +
        "informe- el sitio es el m\u00f3dulo del tipo de inventario que sea. Si lo que quieres " +
        "es saber si sus vol\u00famenes siguen siendo reproducibles, el sitio es la Auditor\u00eda " +
        "de volumen. Este m\u00f3dulo es para mirar.",
    comoSeUsa = listOf(
        "Pulsa \"Abrir carpeta\" y elige la carpeta que contiene los archivos del inventario.",
        "En la lista de la izquierda aparecen las tablas del expediente. Selecciona una.",
        "En la pesta\u00f1a \"Contenido\" se ven sus filas; en \"Estructura\", sus campos con el " +
            "tipo, la longitud, los decimales y un ejemplo de cada uno.",
        "Escribe en el filtro para dejar solo las filas que contengan ese texto.",
        "Si necesitas ese trozo fuera del programa, pulsa \"Exportar tabla a CSV\".",
        "Si los archivos cambiaron mientras los mirabas, pulsa \"Recargar\".",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Abrir carpeta",
            queHace = "Elige la carpeta que contiene los archivos del inventario.",
            como = "Pulsa el bot\u00f3n y elige la carpeta. El m\u00f3dulo lista solo las tablas " +
                "que sabe leer.",
            cuidado = "Se elige la CARPETA, no un archivo. Un expediente son varias tablas que " +
                "se leen juntas, y abrir una suelta deja fuera las que le dan sentido.",
        ),
        Herramienta(
            nombre = "Recargar",
            queHace = "Vuelve a leer los archivos por si cambiaron.",
            como = "P\u00falsalo despu\u00e9s de que otro programa -o el propio BelleNo- haya " +
                "escrito en esa carpeta.",
            cuidado = "Lo que ves es una foto del momento en que se ley\u00f3. Sin recargar, " +
                "puedes estar mirando el contenido de antes de un cambio y no enterarte.",
        ),
        Herramienta(
            nombre = "Contenido",
            queHace = "Las filas de la tabla elegida, tal como est\u00e1n en el archivo.",
            como = "Selecciona una tabla en la lista de la izquierda y mira la pesta\u00f1a Contenido.",
            cuidado = "Son los datos CRUDOS, sin ninguna cuenta encima. Un volumen que veas aqu\u00ed " +
                "es el que quedo guardado, no el que el programa calcular\u00eda hoy con sus " +
                "ecuaciones.",
        ),
        Herramienta(
            nombre = "Estructura",
            queHace = "Los campos de la tabla: nombre, tipo, longitud, decimales y un ejemplo.",
            como = "Con una tabla elegida, abre la pesta\u00f1a Estructura.",
            cuidado = "Los decimales del campo son los que admite el ARCHIVO, no la precisi\u00f3n " +
                "con la que se midi\u00f3. Un campo con tres decimales no significa que el dato " +
                "valga hasta el mil\u00edmetro.",
        ),
        Herramienta(
            nombre = "Exportar tabla a CSV",
            queHace = "Guarda la tabla que estas mirando como archivo CSV.",
            como = "Con una tabla cargada, pulsa el bot\u00f3n y elige d\u00f3nde guardarla.",
            cuidado = "Exporta la tabla completa, no solo las filas que deje ver el filtro. Y " +
                "escribe un archivo nuevo: no toca el original, que este m\u00f3dulo no escribe " +
                "nunca.",
            ordenes = listOf("archivo.csv"),
        ),
        Herramienta(
            nombre = "Filtro de filas",
            queHace = "Deja solo las filas que contengan un texto.",
            como = "Escribe en la caja del filtro. La tabla se reduce mientras escribes.",
            cuidado = "Filtra lo que se VE, no lo que se exporta ni lo que se cuenta. El n\u00famero " +
                "de filas de la tabla sigue siendo el del archivo.",
        ),
        Herramienta(
            nombre = "Abrir un archivo con Windows",
            queHace = "Abre un archivo o una carpeta con el programa que le corresponda en el equipo.",
            como = "Desde un guion o la consola, con la orden de abrir, indicando la ruta.",
            cuidado = "Le entrega el archivo a otro programa del equipo. BelleNo deja de tener " +
                "control de lo que pase despu\u00e9s, as\u00ed que el asistente no la ejecuta por su cuenta.",
            ordenes = listOf("archivo.abrir"),
        ),
    ),
    noHace = "No escribe, no corrige y no recalcula: es de solo lectura por decisi\u00f3n de " +
        "dise\u00f1o, porque escribir en las tablas de un expediente ajeno es como se corrompen. " +
        "Tampoco interpreta lo que ve: no dice si un volumen est\u00e1 bien -para eso esta la " +
        "Auditor\u00eda de volumen- ni importa esos datos al programa.",
    erroresFrecuentes = listOf(
        "Tomar un volumen que se ve aqu\u00ed como el volumen que calcular\u00eda el programa. " +
            "Es el que quedo guardado en el archivo, que puede venir de otra versi\u00f3n de la " +
            "ecuaci\u00f3n.",
        "Exportar a CSV creyendo que se exporta lo filtrado. Se exporta la tabla entera.",
        "Mirar una tabla despu\u00e9s de que otro programa la haya escrito, sin pulsar Recargar.",
        "Buscar aqu\u00ed un inventario del propio BelleNo. Este m\u00f3dulo abre expedientes " +
            "en el formato de archivo de inventario; los inventarios propios se abren en su m\u00f3dulo.",
    ),
    buscar = listOf(
        "explorador", "explorar", "tablas", "campos", "filas", "ver datos", "dbf", "crudo",
        "estructura", "contenido", "csv", "exportar tabla", "mirar archivo",
    ),
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    ordenes: List<String> = emptyList(),
    queHace: String,
    como: String,
    cuidado: String = "",
) = Herramienta(nombre = nombre, paraQue = queHace, comoSeUsa = como, ojo = cuidado, ordenes = ordenes)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    titulo: String,
    herramientas: List<Herramienta>,
    queEs: String,
    paraQue: String,
    comoSeUsa: List<String>,
    noHace: String,
    erroresFrecuentes: List<String>,
    buscar: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = titulo, objetivo = queEs, cuandoUsarlo = paraQue, flujo = comoSeUsa,
    herramientas = herramientas, loQueNoHace = noHace, trampas = erroresFrecuentes, palabras = buscar,
)
