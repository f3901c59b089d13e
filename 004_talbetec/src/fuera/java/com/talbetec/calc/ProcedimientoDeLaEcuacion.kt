package com.talbetec.calc

/**
 * Los pasos del cálculo de la ecuación de volumen, cada uno con su explicación
 * y sus fórmulas.
 */
val PROCEDIMIENTO_ECUACION: List<PasoDelCalculo> = listOf(

    PasoDelCalculo(
        "1 · Volumen medido de cada árbol",
        "Del árbol apeado se conoce el diámetro a varias alturas. El fuste se trata como una " +
            "sucesión de trozas: cada tramo entre dos rodajas se cubica con la fórmula de Smalian, " +
            "el tramo del tocón como un cilindro y la punta como un cono. No interviene ninguna " +
            "ecuación: es el volumen medido, la referencia con la que se ajusta todo lo demás.",
        listOf(
            "g = (π/4) · (d/100)²        área de la rodaja, m², con d en cm",
            "v_tramo = L · (g₁ + g₂) / 2        Smalian entre dos rodajas",
            "v_tocón = g₁ · (h₁ − h_tocón)",
            "v_punta = g_última · (H − h_última) / 3        cono",
            "V = v_tocón + Σ v_tramo + v_punta",
        ),
    ),

    PasoDelCalculo(
        "2 · Formas candidatas",
        "Se prueban siete formas funcionales de la literatura. Ninguna se descarta de " +
            "antemano: cuál describe mejor una especie es una cuestión empírica. Las tres " +
            "últimas usan el diámetro a 6 m y en ellas solo participan los árboles cuyo " +
            "seccionamiento alcanza esa altura.",
        listOf(
            "V = a + b·D²H                    Spurr, variable combinada",
            "V = b·D²H                        Spurr sin término independiente",
            "V = a + b·D²H + c·D²             variable combinada con término D²",
            "V = a·D^b·H^c                    Schumacher-Hall",
            "V = a + b·D²H·k                  cociente de forma medido, k = d₆/D",
            "V = a·D^b·H^c·d₆^e               método finlandés, tres variables",
            "V = a + b·D²H + c·d₆²H           variable combinada con d₆",
        ),
    ),

    PasoDelCalculo(
        "2b · Por qué el diámetro a 6 m",
        "El diámetro normal y la altura no describen la forma del fuste. Dos árboles con el " +
            "mismo DAP y la misma altura pueden ahusarse de manera muy distinta, y esa diferencia " +
            "afecta al volumen. El diámetro a 6 m mide la forma directamente, en lugar de " +
            "suponerla con un factor de tabla. Es el principio con el que Laasasenaho (1982) " +
            "construyó las funciones de volumen de Finlandia, ordenadas en tres grupos: con D; " +
            "con D y H; y con D, H y d₆. Añadir d₆ redujo allí el error típico del volumen de " +
            "7.10 % a 3.50 % en pino, de 7.47 % a 3.38 % en abeto y de 8.23 % a 4.96 % en abedul: " +
            "menos de la mitad, con una sola medición adicional.\n\n" +
            "De Finlandia se toma la forma de la ecuación, no sus coeficientes, que describen el " +
            "pino silvestre y el abeto de ese país. Los coeficientes proceden de los árboles " +
            "apeados en este estudio.",
        listOf(
            "d₆ = diámetro del fuste a 6.0 m sobre el suelo (cm)",
            "se interpola entre las dos rodajas que rodean los 6 m",
            "si el fuste no llega a 6 m, el árbol no entra en esas formas",
            "k = d₆ / D        cociente de forma medido",
        ),
    ),

    PasoDelCalculo(
        "3 · Cómo se resuelven los coeficientes",
        "Mínimos cuadrados ordinarios mediante ecuaciones normales. Se añade a la diagonal una " +
            "regularización mínima (cresta), porque D²H y D² son casi colineales cuando la altura " +
            "varía poco y, sin ella, el sistema se vuelve singular precisamente en los rodales " +
            "más uniformes.",
        listOf(
            "minimizar  Σ (Vᵢ − V̂ᵢ)²",
            "(XᵀX + λI) b = Xᵀy        con λ = 1×10⁻¹²",
            "X = matriz de términos del modelo · b = coeficientes · y = volumen medido",
        ),
    ),

    PasoDelCalculo(
        "4 · Schumacher-Hall se ajusta en logaritmos",
        "Su forma es multiplicativa, por lo que se linealiza con logaritmos. Ello exige una " +
            "corrección al deshacer la transformación: exp() no devuelve la media del volumen " +
            "sino su mediana, y el resultado queda sistemáticamente por debajo. El factor de " +
            "Baskerville lo corrige hacia la media. El sesgo es pequeño en cada árbol, pero " +
            "siempre del mismo signo, de modo que al sumar un rodal completo no se compensa: " +
            "se acumula.",
        listOf(
            "ln V = ln a + b·ln D + c·ln H",
            "σ² = Σ (ln Vᵢ − ln V̂ᵢ)² / (n − p)",
            "factor = exp(σ² / 2)        corrección de Baskerville",
            "V = exp(ln a + b·ln D + c·ln H) · factor",
        ),
    ),

    PasoDelCalculo(
        "5 · Validación dejando uno fuera",
        "Cada árbol se predice con una ecuación ajustada sin él. Es la única comparación " +
            "válida entre formas con distinto número de parámetros: el ajuste sobre los propios " +
            "datos siempre mejora al añadir parámetros, de modo que elegir por él favorecería " +
            "la forma más compleja, que es la que peor se comporta con árboles nuevos.",
        listOf(
            "para cada i:  b₍₋ᵢ₎ = ajuste con todos los árboles menos el i",
            "eᵢ = V̂ᵢ(b₍₋ᵢ₎) − Vᵢ        error de predicción fuera de muestra",
        ),
    ),

    PasoDelCalculo(
        "6 · Las cifras que se informan",
        "Todas se calculan sobre los errores fuera de muestra del paso anterior, nunca sobre " +
            "el ajuste. El sesgo se informa con signo: un error que unas veces sobra y otras " +
            "falta se compensa al sumar el rodal; uno que siempre sobra, no.",
        listOf(
            "RMSE = √( Σ eᵢ² / n )        error típico de predicción, m³",
            "MAE = Σ |eᵢ| / n",
            "sesgo = Σ eᵢ / n            positivo: sobrestimación",
            "sesgo % = sesgo / V̄ × 100",
            "R² = 1 − Σ eᵢ² / Σ (Vᵢ − V̄)²",
        ),
    ),

    PasoDelCalculo(
        "7 · Qué forma se elige",
        "La de menor RMSE fuera de muestra. Se informa además el sesgo por clase diamétrica " +
            "de 10 cm, porque un error global pequeño puede ocultar una ecuación precisa en los " +
            "árboles medianos, que son la mayoría, y deficiente en los gruesos, que son los que " +
            "aportan el volumen.",
        listOf(
            "elegida = argmin RMSE (fuera de muestra)",
            "clase(D) = ⌊D / 10⌋ × 10",
            "sesgo_clase = media de eᵢ dentro de la clase",
        ),
    ),
)
