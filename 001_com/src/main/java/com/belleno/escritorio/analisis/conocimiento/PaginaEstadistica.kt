package com.belleno.escritorio.analisis.conocimiento

/** Módulo "Estadística y muestreo": regresión lineal y ponderada, modelo mixto, Weibull, diseños y validación con R. */
fun paginaDeEstadistica() = PaginaDeModulo(
    id = "estadistica",
    titulo = "Estadística y muestreo",
    objetivo = "Ajusta regresiones lineales y ponderadas con su diagnóstico, modelos mixtos con " +
        "efecto de parcela y la distribución diamétrica de Weibull, y resuelve los diseños de " +
        "muestreo que el inventario normal no cubre: Bitterlich, conglomerados, muestreo doble, " +
        "razón, regresión y sistemático. También guarda la validación del motor de cálculo frente a R.",
    cuandoUsarlo = "Cuando tienes una tabla con una fila por observación y quieres ajustar una ecuación " +
        "de volumen o de altura, comprobar si un modelo cumple sus supuestos, describir la distribución " +
        "de los diámetros o estimar una media con un diseño de muestreo distinto del aleatorio simple.",
    flujo = listOf(
        "Pulsa Abrir tabla y elige un archivo de Excel, CSV, texto o DBF.",
        "Elige el análisis en el desplegable: solo se muestran los campos que ese análisis pide.",
        "Elige las columnas y escribe los datos que falten (la media auxiliar, la primera fase, " +
            "el factor de área basal, la confianza).",
        "Pulsa Calcular y lee el diagnóstico antes que los coeficientes.",
        "Descarga el resultado en PDF, con sus fórmulas y referencias.",
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Regresión lineal y ponderada",
            paraQue = "Coeficientes con su error estándar, R², AIC y el diagnóstico completo de los residuos.",
            comoSeUsa = "Elige la respuesta y las variables; marca los logaritmos si el modelo es potencial. " +
                "En la ponderada, elige la variable de la que crece la varianza (D o D²H): se prueban " +
                "las potencias 0 a 2 y se queda la de mayor verosimilitud.",
            ojo = "Al deshacer el logaritmo, la media necesita el factor de corrección de Baskerville " +
                "(1972), que el resultado escribe junto a la ecuación. Breusch-Pagan dice si la " +
                "varianza es constante; Jarque-Bera, si los residuos son normales; el VIF, si hay " +
                "colinealidad, y la distancia de Cook señala las filas del archivo que conviene revisar.",
            ordenes = listOf("estadistica.columnas", "estadistica.analizar"),
        ),
        Herramienta(
            nombre = "Modelo mixto",
            paraQue = "Regresión con un efecto aleatorio de grupo (la parcela, el rodal), ajustada por REML.",
            comoSeUsa = "Elige la respuesta, las variables y la columna del grupo.",
            ojo = "Con una correlación intraclase alta, los errores estándar de la regresión ordinaria " +
                "son demasiado pequeños: la tabla los pone al lado para compararlos.",
            ordenes = listOf("estadistica.analizar"),
        ),
        Herramienta(
            nombre = "Distribución de Weibull",
            paraQue = "Ajusta la distribución diamétrica por máxima verosimilitud, con dos o tres parámetros.",
            comoSeUsa = "Elige la columna de los diámetros y la amplitud de clase.",
            ojo = "El de tres parámetros solo se elige cuando mejora el AIC. El valor p de " +
                "Kolmogorov-Smirnov es aproximado y conservador, porque los parámetros salen de los " +
                "mismos datos.",
            ordenes = listOf("estadistica.analizar"),
        ),
        Herramienta(
            nombre = "Diseños de muestreo",
            paraQue = "Bitterlich, conglomerados, muestreo doble, estimadores de razón y de regresión y sistemático.",
            comoSeUsa = "Cada diseño pide sus columnas: el punto y el diámetro en Bitterlich, el " +
                "conglomerado y el valor en conglomerados, el estrato y las unidades de la primera " +
                "fase en el muestreo doble, la variable auxiliar y su media poblacional en razón y regresión.",
            ojo = "En el sistemático, las filas tienen que estar en el orden en que se recorrieron las " +
                "parcelas: la varianza sale de las diferencias sucesivas. Cada resultado se compara " +
                "con el aleatorio simple para ver lo que gana el diseño.",
            ordenes = listOf("estadistica.analizar"),
        ),
        Herramienta(
            nombre = "Validación con R",
            paraQue = "Demuestra que el motor de BelleNo calcula lo mismo que R en 105 magnitudes de 15 casos.",
            comoSeUsa = "Pulsa Validación con R: se recalculan los casos y se muestra el resumen. " +
                "Desde ahí se descarga el documento de validación en PDF y se guardan el guion de " +
                "R y sus tablas para repetirla por fuera con Rscript.",
            ojo = "Valida que el programa calcula bien, no que un modelo sea el adecuado para un " +
                "bosque, y no sustituye una revisión externa. El documento dice qué partes del " +
                "programa quedan fuera de la comparación.",
            ordenes = listOf("validacion.ejecutar", "validacion.pdf", "validacion.exportar"),
        ),
    ),
    loQueNoHace = "No guarda las tablas que abre ni toca ningún inventario: trabaja sobre el archivo " +
        "que eliges. No elige el modelo por ti: enseña el diagnóstico para que decidas. " +
        "No ajusta modelos no lineales generales; las curvas de sitio y de rendimiento están " +
        "en Crecimiento y rendimiento.",
    trampas = listOf(
        "Mirar el R² y no el diagnóstico: un R² alto con la varianza creciente da intervalos " +
            "falsos; para eso está la regresión ponderada.",
        "Deshacer el logaritmo sin el factor de Baskerville: la media sale sesgada hacia abajo.",
        "Tratar como independientes los árboles de una misma parcela: el modelo mixto dice " +
            "cuánto subestima eso los errores.",
        "Escribir mal la primera fase del muestreo doble: va como «A=60; B=40», con las unidades " +
            "de cada estrato en la primera fase.",
    ),
    palabras = listOf(
        "estadistica", "estadística", "regresion", "regresión", "ponderada", "mixto", "reml", "weibull",
        "bitterlich", "relascopio", "conglomerados", "muestreo doble", "dos fases", "razon", "razón",
        "sistematico", "sistemático", "heterocedasticidad", "breusch", "jarque", "cook", "vif",
        "validacion", "validación", "rscript",
    ),
)
