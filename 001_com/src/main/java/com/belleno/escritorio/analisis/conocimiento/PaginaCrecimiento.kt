/*
 * Describes the growth-and-yield module's help page as data and declares two file-private adapters
 * that the calls in this file go through. The page function passes short parameter names: nombre,
 * para, haz, cuidado and rutas for tools, and nombre, resumen, cuando, pasos, noHace and errores
 * for the page. The adapters forward these under the names titulo, objetivo, cuandoUsarlo, flujo,
 * loQueNoHace and trampas for the page. For tools they become paraQue, comoSeUsa, ojo and ordenes.
 * The texts can therefore be written in the short vocabulary while the built objects keep their
 * own field names.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Order matters in pasos, since the list is the step-by-step flow shown to the reader. Two
 * palabras entries are split with + across lines, "parcelas " + "permanentes" and "indice de " +
 * "sitio". Each pair is still one element, so the list holds 21 search terms, not 23. The
 * Descargar PDF y Excel tool passes no cuidado, so the adapter's default is used for ojo. Every
 * tool here passes rutas, each pointing at crecimiento.* commands. Importar mediciones names three
 * commands, and so do Remedición and Matriz's neighbours where listed.
 */
fun paginaDeCrecimiento() = PaginaDeModulo(
    id = "crecimiento",
    nombre = "Crecimiento y rendimiento",
    resumen = "Mide cuánto crece, cuánto muere y cuánto entra en un bosque a " +
        "partir de parcelas permanentes medidas más de una vez, ajusta las " +
        "curvas de índice de sitio y arma las tablas de rendimiento con raleos " +
        "para proyectar el rodal en el tiempo. Es lo que hace falta para fijar " +
        "un turno, una corta anual o un régimen de raleos con números propios y " +
        "no prestados.",
    cuando = "Cuando tienes parcelas permanentes con al menos dos mediciones " +
        "del mismo árbol, o parcelas con la edad y la altura dominante para el " +
        "índice de sitio. Con una sola medición no hay crecimiento que medir: " +
        "para eso están los módulos de inventario.",
    pasos = listOf(
        "Pulsa Nuevo estudio y dale un nombre.",
        "Pulsa Importar mediciones y elige el archivo: una fila por árbol y " +
            "medición, con la parcela, el número de árbol, el año y el " +
            "diámetro. La vista previa propone cada columna por su nombre y " +
            "por sus valores; confírmala antes de importar.",
        "Abre Datos del estudio y revisa el diámetro mínimo de inclusión, la " +
            "amplitud de las clases, la edad base del índice de sitio y la " +
            "superficie y el año de plantación de cada parcela.",
        "Si vas a simular un régimen de manejo, escribe los raleos: edad, " +
            "fracción del área basal que se extrae y tipo.",
        "Pulsa Calcular y lee primero los avisos: árboles que encogen, saltos " +
            "de más de una clase, clases sin árboles y asíntotas increíbles.",
        "Descarga el informe en PDF o las tablas en Excel."
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Importar mediciones",
            para = "Lleva al estudio las remediciones de las parcelas " +
                "permanentes desde Excel, CSV, texto o DBF.",
            haz = "Elige el archivo; la vista previa propone las columnas y las " +
                "unidades (milímetros, metros, circunferencia) con su motivo, y " +
                "nada se aplica sin que lo confirmes.",
            cuidado = "Cada árbol tiene que llevar el mismo número en todas las " +
                "mediciones: es lo que permite saber que sobrevivió. Un árbol " +
                "renumerado cuenta como un muerto y un ingreso.",
            rutas = listOf(
                "crecimiento.crear", "crecimiento.importar", "crecimiento.estudios"
            )
        ),
        Herramienta(
            nombre = "Remedición",
            para = "Sobrevivientes, muertos, cortados e ingresos entre cada par " +
                "de mediciones, con sus tasas anuales.",
            haz = "Sale al calcular. La mortalidad y el ingreso anuales usan las " +
                "fórmulas de Sheil et al. (1995), que no dependen de la duración " +
                "del intervalo, y el área basal se descompone según Beers (1962).",
            cuidado = "Los cortados no cuentan como mortalidad: salieron por una " +
                "decisión de manejo, no por la dinámica del bosque.",
            rutas = listOf(
                "crecimiento.resumen", "crecimiento.intervalos", "crecimiento.incremento"
            )
        ),
        Herramienta(
            nombre = "Matriz de transición",
            para = "La probabilidad de quedarse, pasar de clase o morir en un " +
                "periodo, y la proyección de la tabla de rodal.",
            haz = "Sale al calcular, con el periodo igual a la mediana de los " +
                "intervalos medidos. Es el modelo de Buongiorno y Michie (1980).",
            cuidado = "Supone que un árbol avanza como mucho una clase por " +
                "periodo; si alguno saltaría más, se avisa y conviene acortar " +
                "el periodo o ensanchar las clases.",
            rutas = listOf("crecimiento.matriz")
        ),
        Herramienta(
            nombre = "Índice de sitio",
            para = "Ajusta siete curvas de altura dominante y clasifica cada " +
                "parcela en su clase de sitio.",
            haz = "Con una medición por parcela se ajustan las curvas guía " +
                "(Chapman-Richards, Schumacher, Hossfeld y Korf); con " +
                "remediciones, además las ecuaciones en diferencias. Se elige " +
                "por AIC entre las de asíntota creíble.",
            cuidado = "Un modelo cuya altura máxima pasa de tres veces la mayor " +
                "altura medida no se elige aunque tenga mejor AIC, y se dice: " +
                "encaja en las edades medidas y es absurdo fuera de ellas.",
            rutas = listOf("crecimiento.sitio", "crecimiento.modelos_de_sitio")
        ),
        Herramienta(
            nombre = "Rendimiento y raleos",
            para = "Tabla de rendimiento por clase de sitio y simulación del " +
                "rodal con los raleos escritos.",
            haz = "El sistema compatible de Clutter (1963) da el volumen y el " +
                "área basal; la densidad máxima de Reineke limita el número de " +
                "árboles y activa el autoaclareo cuando se alcanza.",
            cuidado = "El turno técnico es el del máximo incremento medio anual; " +
                "si no se alcanza dentro de las edades simuladas, se dice en " +
                "vez de inventarlo.",
            rutas = listOf("crecimiento.rendimiento", "crecimiento.simulacion")
        ),
        Herramienta(
            nombre = "Descargar PDF y Excel",
            para = "El informe completo con sus fórmulas y referencias, y todas " +
                "las tablas en hojas separadas.",
            haz = "Calcula primero el estudio y después pulsa el botón del " +
                "formato que quieras.",
            rutas = listOf("crecimiento.pdf", "crecimiento.excel")
        )
    ),
    noHace = "No inventa crecimiento a partir de una sola medición ni de la " +
        "edad de un inventario corriente. No mezcla parcelas sin superficie en " +
        "los valores por hectárea: las deja fuera y avisa. Las curvas de sitio " +
        "y el rendimiento valen dentro de las edades medidas; fuera de ellas " +
        "son extrapolación, y el informe lo advierte cuando la edad base queda " +
        "fuera.",
    errores = listOf(
        "Renumerar los árboles entre mediciones: cada árbol renumerado aparece " +
            "como un muerto y un ingreso, y las tasas salen falsas.",
        "Olvidar la superficie de las parcelas: sin ella no hay valores por " +
            "hectárea.",
        "Tomar el índice de sitio de un modelo con asíntota de cientos de " +
            "metros: por eso se descarta.",
        "Dar por bueno un incremento con árboles que encogen: casi siempre es " +
            "un error de medición o del punto de medida, y conviene revisarlos " +
            "antes."
    ),
    palabras = listOf(
        "crecimiento", "rendimiento", "parcela permanente", "parcelas " +
            "permanentes", "remedicion", "remedición", "mortalidad", "ingreso",
        "reclutamiento", "incremento", "ipa", "ima", "turno", "indice de " +
            "sitio", "índice de sitio", "altura dominante", "raleo", "raleos",
        "matriz de transicion", "reineke", "proyeccion"
    )
)

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    rutas: List<String> = emptyList(),
    para: String,
    haz: String,
    cuidado: String = "",
) = Herramienta(nombre = nombre, paraQue = para, comoSeUsa = haz, ojo = cuidado, ordenes = rutas)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    nombre: String,
    herramientas: List<Herramienta>,
    resumen: String,
    cuando: String,
    pasos: List<String>,
    noHace: String,
    errores: List<String>,
    palabras: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = nombre, objetivo = resumen, cuandoUsarlo = cuando, flujo = pasos,
    herramientas = herramientas, loQueNoHace = noHace, trampas = errores, palabras = palabras,
)
