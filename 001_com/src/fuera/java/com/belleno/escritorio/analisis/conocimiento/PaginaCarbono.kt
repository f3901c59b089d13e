/*
 * Describes the biomass-and-carbon module's help page as a single data value, with no logic and no
 * state. The function at the next line builds a PaginaDeModulo from literal texts: summary, when
 * to use it, ordered steps, one entry per tool, limits, common mistakes and search words. Each
 * tool's rutas list names the carbono.* commands that tool relates to.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Each multi-line text is joined with + into one String, so each step, mistake or field stays a
 * single entry. Nine entries are built with the Herramienta name. The Raíces and Densidades
 * entries pass no rutas, so those two tools name no command. The palabras list holds both accented
 * and unaccented spellings of the same word, such as raices and raíces, and subterranea and
 * subterránea. This way a search typed without accents also hits this page. Some entries are
 * multi-word phrases, such as "densidad de madera" and "mercado de carbono".
 */
fun paginaDeCarbono() = PaginaDeModulo(
    id = "carbono",
    nombre = "Biomasa y carbono",
    resumen = "Convierte los árboles de un inventario en biomasa, carbono y CO2 " +
        "equivalente, con su incertidumbre y con los supuestos a la vista. Sirve " +
        "para los informes de carbono de un proyecto, para saber cuánto carbono " +
        "sostiene un rodal antes de intervenirlo y para comparar rodales por lo " +
        "que almacenan y no solo por lo que producen. No mide nada nuevo: parte " +
        "de los árboles que ya anotaste.",
    cuando = "Después de tener un inventario medido árbol por árbol: parcelas " +
        "cuadradas, parcelas circulares, censo o un estudio de ahusamiento. Con " +
        "el premuestreo todavía no, y el motivo está en lo que no hace.",
    pasos = listOf(
        "Elige el inventario en el desplegable: aparecen todos los de los módulos " +
            "que miden árbol por árbol.",
        "Elige cómo se calcula la biomasa: Chave et al. (2014), la ruta del volumen " +
            "del IPCC o la mixta, que aplica Chave a las latifoliadas y el volumen " +
            "a las coníferas.",
        "Elige las raíces: Mokany et al. (2006), una razón raíz-vástago declarada " +
            "o ninguna.",
        "Revisa los supuestos y, si los tienes, las densidades de cada especie " +
            "con su fuente.",
        "Si hay un estudio de ahusamiento del sitio o una ecuación de volumen " +
            "propia, conviértela en ecuación alométrica con el botón Ecuación propia.",
        "Pulsa Calcular carbono y lee primero los avisos, que dicen qué sostiene " +
            "la cifra.",
        "Descarga el informe en PDF."
    ),
    herramientas = listOf(
        Herramienta(
            nombre = "Inventario",
            para = "Elige de qué inventario salen los árboles.",
            haz = "Despliega y elige uno de la lista: cada entrada dice su módulo " +
                "y su nombre, y un inventario creado en otro módulo aparece sin " +
                "cerrar el programa.",
            cuidado = "Si el inventario no tiene árboles con lo que pide el método " +
                "elegido (el diámetro, la altura o el volumen), la pantalla lo dice " +
                "en vez de dar una cifra a medias.",
            rutas = listOf("carbono.resumen")
        ),
        Herramienta(
            nombre = "Biomasa",
            para = "El método que da la biomasa aérea de cada árbol.",
            haz = "Chave et al. (2014) usa el diámetro, la altura y la densidad de " +
                "la madera; la ruta del volumen multiplica el volumen por la " +
                "densidad y por el factor de expansión del IPCC (2006); la mixta " +
                "aplica cada una donde corresponde.",
            cuidado = "La ecuación de Chave se ajustó con árboles tropicales de " +
                "latifoliadas y desde 5 cm de diámetro: en coníferas conviene la " +
                "ruta del volumen, que es lo que hace la mixta.",
            rutas = listOf("carbono.metodos")
        ),
        Herramienta(
            nombre = "Raíces",
            para = "Estima la biomasa de las raíces a partir de la aérea.",
            haz = "Mokany et al. (2006) la calcula con su ecuación; la razón " +
                "raíz-vástago usa el valor que prescriba tu estándar; «No se " +
                "estiman» las deja fuera y el informe lo declara.",
            cuidado = "No estimarlas no es lo mismo que cero: el informe dice que " +
                "la biomasa subterránea no se estimó. Incluirlas sube el carbono " +
                "total entre un quinto y un tercio, así que tiene que poder " +
                "defenderse con el estándar del proyecto."
        ),
        Herramienta(
            nombre = "Supuestos",
            para = "Densidades por grupo, factor de expansión, fracción de carbono, " +
                "sus incertidumbres y la confianza.",
            haz = "Vienen con los valores por defecto del IPCC. Cámbialos si tu " +
                "estándar o tu país fija otros, y escribe la incertidumbre de cada " +
                "uno para que entre en el Monte Carlo.",
            cuidado = "Mientras la densidad venga de un valor por grupo, el cálculo " +
                "es de nivel 1 del IPCC por bueno que sea el inventario; con " +
                "densidades por especie de una fuente citable sube a nivel 2.",
            rutas = listOf("carbono.supuestos")
        ),
        Herramienta(
            nombre = "Densidades",
            para = "La densidad básica de cada especie del inventario, con su fuente.",
            haz = "Escribe la densidad y de dónde sale (una base de datos, una " +
                "publicación, un ensayo propio).",
            cuidado = "Una densidad sin fuente no se puede auditar. La densidad " +
                "real va de 0.30 a más de 0.80 t/m3 según la especie, así que el " +
                "total se mueve a la par."
        ),
        Herramienta(
            nombre = "Ecuación propia",
            para = "Una ecuación alométrica del sitio, a partir de un estudio de " +
                "ahusamiento o de una ecuación de volumen.",
            haz = "Elige el estudio de ahusamiento (árboles apeados del sitio, " +
                "nivel 3) o escribe la ecuación de volumen con su densidad y su " +
                "factor de expansión (nivel 2). El programa detecta si la ecuación " +
                "espera el diámetro en otra unidad y propone la corrección sin " +
                "aplicarla sola.",
            cuidado = "La especie de la ecuación tiene que casar con la del " +
                "inventario por su código o por su nombre; si la ecuación no toca " +
                "ningún árbol, el aviso es grave y la cifra no la usa.",
            rutas = listOf("carbono.convertir_ecuacion", "carbono.alometria_ahusamiento")
        ),
        Herramienta(
            nombre = "Calcular carbono",
            para = "Recalcula con los métodos y los supuestos elegidos y enseña " +
                "el informe completo.",
            haz = "Púlsalo después de cambiar cualquier cosa. El informe trae " +
                "cómo se calculó cada árbol, la incertidumbre por Monte Carlo con " +
                "la estimación conservadora, las parcelas que faltan para un error " +
                "de ±10 %, la comparación de métodos y el reparto por estrato, " +
                "parcela, especie y clase diamétrica.",
            cuidado = "Si un supuesto no es un número válido, la pantalla se para " +
                "y lo dice en vez de usar el valor por defecto en silencio.",
            rutas = listOf(
                "carbono.resumen", "carbono.incertidumbre", "carbono.plan_de_muestreo",
                "carbono.por_especie", "carbono.por_parcela", "carbono.por_clase",
                "carbono.avisos"
            )
        ),
        Herramienta(
            nombre = "Descargar PDF",
            para = "El informe completo en formato APA, con sus fórmulas, sus " +
                "supuestos y sus referencias.",
            haz = "Calcula primero y después pulsa el botón. Las tablas también " +
                "salen en Excel por la orden de automatización.",
            cuidado = "La cifra y sus supuestos van juntos: separarlos es como un " +
                "informe de carbono deja de poder verificarse.",
            rutas = listOf("carbono.pdf", "carbono.excel")
        )
    ),
    noHace = "No mide: convierte los árboles que ya están medidos. Un árbol sin " +
        "los datos que pide el método se cuenta aparte y no como cero. No calcula " +
        "el carbono del suelo, de la hojarasca ni de la madera muerta. Y todavía " +
        "no funciona con el premuestreo, porque ahí el conteo es por clase " +
        "diamétrica y no por árbol: no hay un árbol con su especie, su diámetro " +
        "y su volumen que convertir sin rehacer el volumen fuera de su motor.",
    errores = listOf(
        "Confundir carbono con CO2 equivalente. Se diferencian en un factor de " +
            "44/12, unas 3.67 veces: llamar carbono al CO2e infla la cifra casi " +
            "cuatro veces. El informe los enseña por separado y con su unidad, " +
            "t C y t CO2e.",
        "Dar por bueno un nivel 1 donde piden nivel 2. Mientras la densidad venga " +
            "de un valor por grupo, el cálculo es nivel 1 aunque el inventario " +
            "sea excelente; el informe declara el nivel alcanzado para que no " +
            "haya sorpresas en la auditoría.",
        "Creer que el total incluye las raíces cuando se eligió «No se estiman».",
        "Aplicar Chave a pinos. La ecuación pantropical no se ajustó con " +
            "coníferas; para ellas está la ruta del volumen o la opción mixta.",
        "Comparar dos informes calculados con supuestos distintos: antes de " +
            "comparar, revisa la tabla de supuestos de los dos.",
        "Usar el volumen neto del censo para el carbono. No se usa: el neto " +
            "descuenta los defectos porque lo que se vende es la madera sana, " +
            "pero la biomasa está en el fuste entero."
    ),
    palabras = listOf(
        "carbono", "biomasa", "co2", "dioxido", "dióxido", "equivalente",
        "secuestro", "captura", "densidad de madera", "ipcc", "chave", "mokany",
        "raices", "raíces", "subterranea", "subterránea", "aerea", "aérea",
        "monte carlo", "incertidumbre", "mercado de carbono", "bono", "bonos",
        "credito", "creditos", "nivel", "tier", "alometria", "alometría"
    )
)
