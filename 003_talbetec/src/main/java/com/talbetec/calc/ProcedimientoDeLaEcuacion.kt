package com.talbetec.calc

/**
 * Los pasos que sigue la calculadora para obtener una ecuación de volumen,
 * cada uno con su explicación y sus fórmulas, una por línea.
 */
val PROCEDIMIENTO_ECUACION: List<PasoDelCalculo> = listOf(
    PasoDelCalculo(
        "1 · Volumen medido de cada árbol",
        "Del árbol apeado se conoce el diámetro a varias alturas. El fuste " +
            "se trata como una pila de trozos: cada tramo entre dos rodajas se cubica " +
            "por Smalian, el trozo del tocón como un cilindro, y la punta como un cono. " +
            "Aquí no interviene ninguna ecuación: es el volumen medido, y es contra él " +
            "contra el que se ajusta todo lo demás.",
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
        "Se prueban siete formas funcionales de la literatura. Ninguna se " +
            "descarta de entrada: cuál describe mejor a una especie es una pregunta " +
            "empírica, no de preferencia. Las tres últimas usan el diámetro a 6 m y " +
            "solo compiten por los árboles cuyo seccionamiento llega hasta ahí.",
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
        "El diámetro normal y la altura no describen la FORMA. Dos árboles " +
            "con el mismo DAP y la misma altura pueden estrecharse de maneras muy " +
            "distintas, y ahí es donde se escapa el volumen. El diámetro a 6 m mide esa " +
            "forma directamente en vez de suponerla con un factor de tabla. Es la idea " +
            "con la que Laasasenaho construyó las funciones de volumen de Finlandia " +
            "(1982), ordenadas en tres grupos: con D, con D y H, y con D, H y d₆. " +
            "Añadir d₆ bajó allí el error típico del volumen de 7,10 % a 3,50 % en " +
            "pino, de 7,47 % a 3,38 % en abeto y de 8,23 % a 4,96 % en abedul: " +
            "menos de la mitad, por una sola medición más.\n\n" +
            "Lo que se toma de Finlandia es la FORMA de la ecuación, no sus " +
            "coeficientes: aquéllos describen pino silvestre y abeto de Finlandia. Los " +
            "coeficientes salen de los árboles que apeaste.",
        listOf(
            "d₆ = diámetro del fuste a 6,0 m sobre el suelo, cm",
            "se interpola entre las dos rodajas que rodean los 6 m",
            "si el fuste no llega a 6 m, el árbol no entra en esas formas",
            "k = d₆ / D        cociente de forma medido",
        ),
    ),
    PasoDelCalculo(
        "3 · Cómo se resuelven los coeficientes",
        "Mínimos cuadrados ordinarios por ecuaciones normales. La matriz " +
            "lleva una cresta diminuta en la diagonal porque D²H y D² son casi " +
            "colineales cuando la altura varía poco, y sin ella el sistema se vuelve " +
            "singular justo en los rodales más uniformes.",
        listOf(
            "minimizar  Σ (Vᵢ − V̂ᵢ)²",
            "(XᵀX + λI) b = Xᵀy        con λ = 1×10⁻¹²",
            "X = matriz de términos del modelo · b = coeficientes · y = volumen medido",
        ),
    ),
    PasoDelCalculo(
        "4 · Schumacher-Hall se ajusta en logaritmos",
        "Su forma es multiplicativa, así que se linealiza tomando " +
            "logaritmos. Eso obliga a una corrección al volver: exp() no devuelve la " +
            "media del volumen sino su mediana, y el resultado queda sistemáticamente " +
            "por debajo. El factor de Baskerville lo devuelve a la media. Es un sesgo " +
            "pequeño por árbol pero SIEMPRE del mismo signo, así que al sumar un " +
            "rodal entero no se compensa: se acumula.",
        listOf(
            "ln V = ln a + b·ln D + c·ln H",
            "σ² = Σ (ln Vᵢ − ln V̂ᵢ)² / (n − p)",
            "factor = exp(σ² / 2)        corrección de Baskerville",
            "V = exp(ln a + b·ln D + c·ln H) · factor",
        ),
    ),
    PasoDelCalculo(
        "5 · Validación dejando uno fuera",
        "Cada árbol se predice con una ecuación ajustada SIN él. Es la " +
            "única comparación honesta entre formas con distinto número de parámetros: " +
            "el ajuste sobre los propios datos siempre mejora al añadir parámetros, así " +
            "que elegir por ahí elegiría siempre la más complicada, que es justo la que " +
            "peor se comporta con árboles nuevos.",
        listOf(
            "para cada i:  b₍₋ᵢ₎ = ajuste con todos los árboles menos el i",
            "eᵢ = V̂ᵢ(b₍₋ᵢ₎) − Vᵢ        error de predicción fuera de muestra",
        ),
    ),
    PasoDelCalculo(
        "6 · Las cifras que se informan",
        "Todas se calculan sobre los errores fuera de muestra del paso " +
            "anterior, nunca sobre el ajuste. El sesgo va con signo a propósito: un " +
            "error de un metro cúbico que a veces sobra y a veces falta se compensa al " +
            "sumar el rodal; uno que siempre sobra, no.",
        listOf(
            "RMSE = √( Σ eᵢ² / n )        error típico de predicción, m³",
            "MAE = Σ |eᵢ| / n",
            "sesgo = Σ eᵢ / n            positivo = sobreestima",
            "sesgo % = sesgo / V̄ × 100",
            "R² = 1 − Σ eᵢ² / Σ (Vᵢ − V̄)²",
        ),
    ),
    PasoDelCalculo(
        "7 · Qué forma se elige",
        "La de menor RMSE fuera de muestra. Y se informa además el sesgo " +
            "por clase diamétrica de 10 cm, porque un error global pequeño puede " +
            "esconder una ecuación que clava los árboles medianos —que son la mayoría— " +
            "y se equivoca en los gruesos, que son los que aportan el volumen.",
        listOf(
            "elegida = argmin RMSE_fuera_de_muestra",
            "clase(D) = ⌊D / 10⌋ × 10",
            "sesgo_clase = media de eᵢ dentro de la clase",
        ),
    ),
)
