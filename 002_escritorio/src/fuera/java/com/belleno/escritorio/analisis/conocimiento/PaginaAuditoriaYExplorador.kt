package com.belleno.escritorio.analisis.conocimiento

/**
 * Builds the static help page for the volume audit module. The text states how the audit behaves:
 * it needs four tables, refuses a partial folder and never rewrites the file. If that behaviour
 * changes, these strings must change with it, or the help will contradict the program.
 */
fun paginaDeAuditoria(): PaginaDeModulo {
    // Shown in list order as a numbered sequence: open, check tables, recalculate, read results,
    // repeat. The four table names here (ventas, unidades, especies, arboles) are repeated in the
    // first tool's cuidado, so keep both lists identical.
    val pasos =
        listOf(
            "Pulsa \"Abrir expediente y auditar...\" y elige la carpeta que contiene el expediente.",
            "El modulo comprueba que la carpeta trae las tablas que hacen falta: ventas, unidades, especies y arboles. " +
                "Si le falta alguna, lo dice y no audita a medias.",
            "Recalcula el volumen de cada arbol con el motor de censo de esta version y lo compara, arbol por arbol, con el " +
                "volumen guardado.",
            "Lee la tabla de resultados: una fila por venta, con cuantos arboles coinciden en altura, cuantos coinciden en " +
                "volumen, el porcentaje de acuerdo y el desvio acumulado en m3.",
            "Si cambiaste algo -una ecuacion, el catalogo de especies- pulsa \"Repetir auditoria\" para volver a comprobar la " +
                "misma carpeta sin tener que buscarla otra vez.",
        )

    // Each Herramienta pairs a label the user sees with its purpose, usage and caveat. The first
    // two nombre values are also quoted inside the steps above, so renaming a button means editing
    // both places. "Tabla de resultados" lists the columns as the user sees them (Venta, Nombre,
    // Arboles, Altura igual, Volumen igual, %, Desvio m3), and that list goes stale if the headers
    // change. Only tools that can be run from a script or the console carry ordenes; the rest
    // leave the argument out.
    val herramientas =
        listOf(
            Herramienta(
                nombre = "Abrir expediente y auditar...",
                paraQue = "Elige la carpeta de un expediente terminado y lo audita entero de una vez.",
                comoSeUsa =
                    "Pulsa el boton, elige la carpeta del expediente -no un archivo suelto: la carpeta que los contiene- y " +
                        "espera. El programa avisa en la barra de estado mientras recalcula.",
                cuidado =
                    "La carpeta tiene que traer las cuatro tablas del censo: ventas, unidades, especies y arboles. Si falta una, " +
                        "el modulo se para y lo dice en vez de auditar lo que puede: una auditoria incompleta que no se declara es " +
                        "peor que ninguna.",
            ),
            Herramienta(
                nombre = "Repetir auditoria",
                paraQue = "Vuelve a auditar la misma carpeta, sin volver a buscarla.",
                comoSeUsa =
                    "Despues de cambiar una ecuacion de volumen o el catalogo de especies, pulsa este boton y compara el " +
                        "porcentaje de acuerdo con el de antes.",
                cuidado =
                    "Recalcula con las ecuaciones que tenga el programa EN ESE MOMENTO. Dos auditorias de la misma carpeta en dos " +
                        "versiones distintas pueden dar resultados distintos, y eso no es un fallo: es exactamente lo que este " +
                        "modulo mide.",
            ),
            Herramienta(
                nombre = "Tabla de resultados",
                paraQue = "Una fila por venta con el acuerdo entre lo guardado y lo recalculado.",
                comoSeUsa =
                    "Las columnas son Venta, Nombre, Arboles, Altura igual, Volumen igual, % y Desvio m3. Mira primero la columna " +
                        "del porcentaje: es la que ordena el trabajo. El desvio en m3 dice si la diferencia importa en madera o es " +
                        "de decimales.",
                cuidado =
                    "Un desacuerdo NO significa que el archivo este mal. Significa que se calculo con una version anterior de la " +
                        "ecuacion. Es justo lo que hay que saber antes de reusar un expediente viejo como referencia, y no es motivo " +
                        "para corregir nada por tu cuenta.",
            ),
            Herramienta(
                nombre = "Avisos de la revision de datos",
                paraQue = "Lo que hay que mirar en un inventario antes de firmar sus numeros.",
                comoSeUsa =
                    "Los avisos salen solos en el informe de cada modulo, en el PDF, en el Excel y en la consola, siempre con la misma " +
                        "redaccion. Desde un guion se piden con las ordenes de avisos de cada modulo.",
                cuidado =
                    "Tienen tres gravedades -nota, revisar y grave- y NO son un conteo de arboles erroneos: un mismo arbol puede " +
                        "aparecer en varios avisos, y las reglas no cubren todos los casos posibles. Que no haya avisos no certifica " +
                        "que el inventario este bien.",
                ordenes =
                    listOf(
                        "cuadrada.avisos",
                        "circular.avisos",
                        "inventario.avisos",
                        "censo.revisar",
                    ),
            ),
            Herramienta(
                nombre = "Respaldo de los inventarios",
                paraQue = "Copia todos los almacenes de inventarios a otro sitio, con la fecha en el nombre.",
                comoSeUsa = "Desde la consola o un guion, con la orden de respaldo, indicando la carpeta de destino.",
                cuidado =
                    "Hazlo ANTES de cualquier carga en lote o de una importacion grande. Es la unica vuelta atras que hay si la " +
                        "importacion trae los datos mal mapeados.",
                ordenes = listOf("archivo.respaldo"),
            ),
        )

    // Each entry names the mistake and then its reason. The second and third entries restate rules
    // already given in the tools above: refusal on missing tables, and results depending on the
    // equations in use. Keep them consistent when either side changes. The fourth entry tells
    // height mismatches apart from volume mismatches, matching the two separate columns in the
    // results table.
    val errores =
        listOf(
            "Creer que un desacuerdo es un error del archivo. Casi siempre es un cambio de ecuacion entre la version con la " +
                "que se calculo y la de hoy. El dato de campo sigue valiendo.",
            "Auditar una carpeta incompleta. Si faltan tablas el modulo se niega, y es a proposito: con media carpeta el " +
                "porcentaje de acuerdo saldria alto por no tener con que discrepar.",
            "Comparar dos auditorias hechas con versiones distintas del programa sin decirlo. Apunta la version con la que " +
                "auditaste, porque el resultado depende de las ecuaciones de ese dia.",
            "Confundir la columna de altura con la de volumen. Que la altura coincida y el volumen no senala a la ecuacion; que " +
                "no coincida la altura senala a la curva que estimo las alturas.",
        )

    // The explorer page refers to this module by this titulo ("Auditoria de volumen") in its
    // paraQueSirve and noHace. Renaming it here means editing those strings too. noHace limits the
    // audit to census tables, which the carbon and plot pages do not contradict. Keywords are
    // lowercase, without accents, and some are multiword phrases.
    return PaginaDeModulo(
        id = "auditoria",
        titulo = "Auditoria de volumen",
        resumen =
            "Recalcula el volumen de cada arbol de un expediente que ya estaba hecho y lo compara con el volumen que " +
                "quedo guardado dentro del archivo. Sirve para saber si un inventario antiguo sigue siendo reproducible " +
                "antes de reutilizarlo como referencia, de citarlo en un plan nuevo o de defenderlo ante quien lo revise. " +
                "La tabla de especies se puede editar, y editarla NO recalcula los expedientes ya cerrados: un inventario " +
                "entregado hace anos puede llevar volumenes que hoy ninguna formula del programa reproduce, y hasta que " +
                "existio este modulo no habia forma de saber cuales sin abrirlos uno a uno.",
        paraQueSirve =
            "Cuando el expediente YA EXISTE y no lo estas levantando tu ahora. Los modulos de premuestreo, parcelas y " +
                "censo sirven para capturar y calcular un inventario nuevo; este no captura nada: lee una carpeta de " +
                "expediente terminado y la comprueba. Uselo antes de apoyarse en un inventario viejo, y despues de cambiar " +
                "una ecuacion de volumen, para ver a que expedientes afecta el cambio.",
        comoSeUsa = pasos,
        herramientas = herramientas,
        noHace =
            "No corrige nada. No reescribe el expediente auditado, no ajusta los volumenes guardados y no decide cual de " +
                "los dos numeros es el bueno: ensena la diferencia y la decision es del tecnico. Tampoco audita inventarios " +
                "de parcelas -cuadradas, circulares o premuestreo-: trabaja sobre las tablas de un expediente de censo.",
        errores = errores,
        palabrasClave =
            listOf(
                "auditoria",
                "auditar",
                "expediente",
                "reproducible",
                "comprobar",
                "verificar",
                "antiguo",
                "volumen guardado",
                "desvio",
                "acuerdo",
                "control",
                "revisar expediente",
            ),
    )
}

/**
 * Help page for the data explorer. The read-only promise appears in three places: resumen, noHace,
 * and the CSV tool's cuidado. All three have to change together.
 */
fun paginaDeExplorador(): PaginaDeModulo {
    // The steps follow the screen order: folder, table list, tabs, filter, export, reload. The tab
    // names quoted here ("Contenido", "Estructura") are also the nombre of two tools below.
    val pasos =
        listOf(
            "Pulsa \"Abrir carpeta...\" y elige la carpeta que contiene los archivos del inventario.",
            "En la lista de la izquierda aparecen las tablas del expediente. Pincha una.",
            "En la pestana \"Contenido\" se ven sus filas; en \"Estructura\", sus campos con el tipo, la longitud, los " +
                "decimales y un ejemplo de cada uno.",
            "Escribe en el filtro para dejar solo las filas que contengan ese texto.",
            "Si necesitas ese trozo fuera del programa, pulsa \"Exportar tabla a CSV\".",
            "Si los archivos cambiaron mientras los mirabas, pulsa \"Recargar\".",
        )

    // The filter and the CSV export are defined against each other. The filter changes only what
    // is shown, while the export writes the whole table. The same rule is repeated in errores. The
    // "Abrir un archivo con Windows" caveat says the assistant does not run archivo.abrir by
    // itself, and that must stay true wherever that command is handled.
    val herramientas =
        listOf(
            Herramienta(
                nombre = "Abrir carpeta...",
                paraQue = "Elige la carpeta que contiene los archivos del inventario.",
                comoSeUsa =
                    "Pulsa el boton y elige la carpeta. El modulo lista solo las tablas que sabe leer.",
                cuidado =
                    "Se elige la CARPETA, no un archivo. Un expediente son varias tablas que se leen juntas, y abrir una suelta " +
                        "deja fuera las que le dan sentido.",
            ),
            Herramienta(
                nombre = "Recargar",
                paraQue = "Vuelve a leer los archivos por si cambiaron.",
                comoSeUsa = "Pulsalo despues de que otro programa -o el propio BelleNo- haya escrito en esa carpeta.",
                cuidado =
                    "Lo que ves es una foto del momento en que se leyo. Sin recargar, puedes estar mirando el contenido de antes " +
                        "de un cambio y no enterarte.",
            ),
            Herramienta(
                nombre = "Contenido",
                paraQue = "Las filas de la tabla elegida, tal como estan en el archivo.",
                comoSeUsa = "Pincha una tabla en la lista de la izquierda y mira la pestana Contenido.",
                cuidado =
                    "Son los datos CRUDOS, sin ninguna cuenta encima. Un volumen que veas aqui es el que quedo guardado, no el " +
                        "que el programa calcularia hoy con sus ecuaciones.",
            ),
            Herramienta(
                nombre = "Estructura",
                paraQue = "Los campos de la tabla: nombre, tipo, longitud, decimales y un ejemplo.",
                comoSeUsa = "Con una tabla elegida, abre la pestana Estructura.",
                cuidado =
                    "Los decimales del campo son los que admite el ARCHIVO, no la precision con la que se midio. Un campo con tres " +
                        "decimales no significa que el dato valga hasta el milimetro.",
            ),
            Herramienta(
                nombre = "Exportar tabla a CSV",
                paraQue = "Guarda la tabla que estas mirando como archivo CSV.",
                comoSeUsa = "Con una tabla cargada, pulsa el boton y elige donde guardarla.",
                cuidado =
                    "Exporta la tabla completa, no solo las filas que deje ver el filtro. Y escribe un archivo nuevo: no toca el " +
                        "original, que este modulo no escribe nunca.",
                ordenes = listOf("archivo.csv"),
            ),
            Herramienta(
                nombre = "Filtro de filas",
                paraQue = "Deja solo las filas que contengan un texto.",
                comoSeUsa = "Escribe en la caja del filtro. La tabla se reduce mientras escribes.",
                cuidado =
                    "Filtra lo que se VE, no lo que se exporta ni lo que se cuenta. El numero de filas de la tabla sigue siendo el " +
                        "del archivo.",
            ),
            Herramienta(
                nombre = "Abrir un archivo con Windows",
                paraQue = "Abre un archivo o una carpeta con el programa que le corresponda en el equipo.",
                comoSeUsa = "Desde un guion o la consola, con la orden de abrir, indicando la ruta.",
                cuidado =
                    "Le entrega el archivo a otro programa del equipo. BelleNo deja de tener control de lo que pase despues, " +
                        "asi que el asistente no la ejecuta por su cuenta.",
                ordenes = listOf("archivo.abrir"),
            ),
        )

    // The last entry sends users to the inventory modules for BelleNo's own inventories. This
    // page covers only files in the inventory file format.
    val errores =
        listOf(
            "Tomar un volumen que se ve aqui como el volumen que calcularia el programa. Es el que quedo guardado en el " +
                "archivo, que puede venir de otra version de la ecuacion.",
            "Exportar a CSV creyendo que se exporta lo filtrado. Se exporta la tabla entera.",
            "Mirar una tabla despues de que otro programa la haya escrito, sin pulsar Recargar.",
            "Buscar aqui un inventario del propio BelleNo. Este modulo abre expedientes en el formato de archivo de " +
                "inventario; los inventarios propios se abren en su modulo.",
        )

    // paraQueSirve and noHace send users to "Auditoria de volumen" by the titulo set on the audit
    // page, so the two pages must keep that name in step.
    return PaginaDeModulo(
        id = "explorador",
        titulo = "Explorador de datos",
        resumen =
            "Abre una carpeta de inventario y deja mirar sus tablas por dentro: cuantas filas tiene cada una, que campos " +
                "lleva, de que tipo son y que hay escrito en cada celda. Es la herramienta a la que se recurre cuando un " +
                "numero no cuadra y hace falta ver el dato crudo, sin pasar por ningun calculo. Solo lee: nunca escribe " +
                "en los archivos del usuario ni toca sus indices, que es precisamente lo que corrompe los expedientes en " +
                "los programas antiguos.",
        paraQueSirve =
            "Cuando quieras VER un archivo de inventario tal como esta, sin calcular nada. Si lo que quieres es trabajar " +
                "con esos datos -calcular, corregir, sacar un informe- el sitio es el modulo del tipo de inventario que sea. " +
                "Si lo que quieres es saber si sus volumenes siguen siendo reproducibles, el sitio es la Auditoria de " +
                "volumen. Este modulo es para mirar.",
        comoSeUsa = pasos,
        herramientas = herramientas,
        noHace =
            "No escribe, no corrige y no recalcula: es de solo lectura por decision de diseno, porque escribir en las " +
                "tablas de un expediente ajeno es como se corrompen. Tampoco interpreta lo que ve: no dice si un volumen " +
                "esta bien -para eso esta la Auditoria de volumen- ni importa esos datos al programa.",
        errores = errores,
        palabrasClave =
            listOf(
                "explorador",
                "explorar",
                "tablas",
                "campos",
                "filas",
                "ver datos",
                "dbf",
                "crudo",
                "estructura",
                "contenido",
                "csv",
                "exportar tabla",
                "mirar archivo",
            ),
    )
}
