/*
 * Builds the statistics section of the knowledge catalogue as a list of Concepto records, and
 * every entry is filed under the MUESTREO area. The public estadistica() function writes each
 * entry with the named arguments nombre, definicionCorta, definicionForestal, explicacion,
 * interpretacion, conceptosRelacionados and notaApp. These match the private Concepto function at
 * the end of the file, which maps them onto the constructor fields termino, enUnaFrase,
 * enCastellanoLlano, aFondo, comoSeInterpreta, relacionados and enElPrograma. Any field an entry
 * leaves out becomes an empty string or an empty list. Entries refer to one another only through
 * the id strings in conceptosRelacionados.
 */
package com.belleno.escritorio.analisis.conocimiento.saber

import com.belleno.escritorio.analisis.conocimiento.saber.Area.MUESTREO

/**
 * listOf is evaluated on every call, so each call returns a newly built list of 30 entries. They
 * keep the written order: description, sampling error, bias and accuracy, data distribution,
 * relations between variables, hypothesis testing and model validation. No id appears twice in the
 * list, and the ids are the lowercase snake_case keys that the related-concept lists use. Each
 * entry is built with the private helper's parameter names, such as nombre and definicionCorta, so
 * the calls resolve to that helper. Every entry must supply id, nombre, area and definicionCorta,
 * because the helper gives no defaults for them.
 */
fun estadistica(): List<Concepto> = listOf(

// ─────────────────────────────────────────────────────────────
//  1. DESCRIPCIÓN
// ─────────────────────────────────────────────────────────────

    Concepto(
        id = "media",
        nombre = "Media aritmética",
        area = MUESTREO,
        sinonimos = listOf("media", "promedio", "media aritmética", "valor medio"),
        definicionCorta =
            "La suma de los valores dividida por cuántos son; el estimador corriente " +
            "del valor central.",
        definicionForestal =
            "Es el promedio de toda la vida. En un inventario, la media del volumen " +
            "por hectárea de las parcelas es la estimación del volumen por hectárea " +
            "del rodal.",
        explicacion =
            "En muestreo forestal la media es el ESTIMADOR, no un resumen descriptivo: " +
            "representa a toda la población y por eso viene acompañada de su error " +
            "estándar. La media de valores por hectárea de varias parcelas estima el " +
            "valor por hectárea del rodal, pero la SUMA de esos mismos valores no " +
            "significa nada. Es la confusión más frecuente al leer una tabla de parcelas.",
        formula = "media = Σ y_i / n",
        unidades = "las mismas que la variable",
        interpretacion =
            "Se lee siempre con la dispersión al lado. Una media de 120 m³/ha con " +
            "parcelas entre 110 y 130 y otra con parcelas entre 20 y 240 son dos " +
            "bosques distintos con el mismo número.",
        errores = listOf(
            "Sumar los valores por hectárea de las parcelas creyendo que se obtiene " +
            "el total del rodal. Para el total se multiplica la media por la superficie.",
            "Promediar porcentajes o razones sin ponderar. La media de dos porcentajes " +
            "calculados sobre bases distintas no es el porcentaje del conjunto."
        ),
        conceptosRelacionados = listOf("varianza", "error_estandar", "mediana", "diametro_medio_cuadratico")
    ),

    Concepto(
        id = "mediana",
        nombre = "Mediana",
        area = MUESTREO,
        sinonimos = listOf("mediana", "valor central"),
        definicionCorta =
            "El valor que deja la mitad de los datos por debajo y la mitad por encima.",
        explicacion =
            "Resiste los valores extremos mucho mejor que la media, y por eso es útil " +
            "para describir distribuciones muy asimétricas, como la de diámetros de un " +
            "bosque irregular. Pero no sustituye a la media como estimador: las fórmulas " +
            "de error de muestreo están escritas sobre la media, y el volumen total sale " +
            "de la media, no de la mediana.",
        interpretacion =
            "Cuando media y mediana se separan mucho, la distribución es asimétrica y " +
            "conviene mirarla antes de resumirla con un solo número.",
        conceptosRelacionados = listOf("media", "asimetria", "valor_atipico")
    ),

    Concepto(
        id = "varianza",
        nombre = "Varianza",
        area = MUESTREO,
        sinonimos = listOf("varianza", "s2", "variacion", "dispersion"),
        definicionCorta =
            "El promedio de los cuadrados de las diferencias respecto de la media; " +
            "mide cuánto se dispersan los datos.",
        explicacion =
            "Se divide por n-1 y no por n cuando se calcula sobre una muestra: esos " +
            "grados de libertad corrigen el hecho de que la media usada ya salió de " +
            "los mismos datos, y sin la corrección la varianza sale sistemáticamente " +
            "baja. Está en unidades al cuadrado -(m³/ha)²-, que no significan nada " +
            "intuitivo, y por eso en la práctica se usa su raíz, la desviación estándar.",
        formula = "s² = Σ (y_i - media)² / (n - 1)",
        unidades = "las de la variable, al cuadrado",
        conceptosRelacionados = listOf("desviacion_estandar", "coeficiente_variacion", "error_estandar", "estratificado")
    ),

    Concepto(
        id = "desviacion_estandar",
        nombre = "Desviación estándar",
        area = MUESTREO,
        sinonimos = listOf("desviación estándar", "desviación típica", "s"),
        definicionCorta =
            "La raíz de la varianza; la dispersión típica de los datos, en las mismas " +
            "unidades que los datos.",
        definicionForestal =
            "Dice cuánto se aparta un dato corriente del promedio. Si las parcelas dan " +
            "en promedio 120 m³/ha con desviación de 40, lo normal es encontrar parcelas " +
            "entre 80 y 160.",
        formula = "s = raíz(s²)",
        unidades = "las mismas que la variable",
        errores = listOf(
            "Confundirla con el error estándar. La desviación describe los DATOS; el " +
            "error estándar describe la precisión de la MEDIA, y es mucho menor."
        ),
        conceptosRelacionados = listOf("varianza", "error_estandar", "coeficiente_variacion")
    ),

    Concepto(
        id = "coeficiente_variacion",
        nombre = "Coeficiente de variación (CV)",
        area = MUESTREO,
        sinonimos = listOf("coeficiente de variación", "cv", "variabilidad relativa"),
        definicionCorta =
            "La desviación estándar expresada como porcentaje de la media; la " +
            "variabilidad en términos relativos.",
        definicionForestal =
            "Permite comparar la variabilidad de cosas distintas. Un CV del 30 % " +
            "significa que la dispersión típica es un 30 % del promedio, se trate de " +
            "volumen, de área basal o de número de árboles.",
        explicacion =
            "Es la entrada de la fórmula del tamaño de muestra, y por eso es la cifra " +
            "que de verdad manda en el diseño de un inventario. Valores orientativos en " +
            "bosque: 20 a 35 % en plantaciones homogéneas, 40 a 70 % en bosque natural, " +
            "y por encima del 80 % en bosques muy irregulares o con parcelas pequeñas. " +
            "Como el CV depende del tamaño de la parcela -parcelas más grandes promedian " +
            "más y bajan el CV-, un CV sin decir con qué parcela se midió no sirve para " +
            "diseñar nada.",
        formula = "CV (%) = (s / media) × 100",
        unidades = "porcentaje (%)",
        interpretacion =
            "CV alto pide más parcelas o estratificar. Si el CV baja mucho al " +
            "estratificar, la estratificación está funcionando.",
        ejemplo = "Media 120 m³/ha, s = 48 m³/ha -> CV = 40 %.",
        errores = listOf(
            "Copiar el CV de otro inventario para diseñar el propio, sin comprobar " +
            "que la parcela y el tipo de bosque sean comparables."
        ),
        conceptosRelacionados = listOf("desviacion_estandar", "tamano_muestra", "premuestreo", "error_muestreo"),
        notaApp = "El módulo de premuestreo lo calcula y lo usa para proponer cuántas parcelas faltan."
    ),

// ─────────────────────────────────────────────────────────────
//  2. ERROR DE MUESTREO
// ─────────────────────────────────────────────────────────────

    Concepto(
        id = "error_estandar",
        nombre = "Error estándar de la media",
        area = MUESTREO,
        sinonimos = listOf("error estándar", "ee", "error de la media", "error típico"),
        definicionCorta =
            "Cuánto variaría la media si se repitiera el muestreo muchas veces; la " +
            "precisión de la estimación.",
        definicionForestal =
            "No mide cuánto varían las parcelas, sino cuánto puede equivocarse el " +
            "promedio que calculaste. Baja cuando aumentas el número de parcelas.",
        explicacion =
            "Es la pieza central del inventario, y su propiedad más importante es que " +
            "baja con la RAÍZ de n: para reducir el error a la mitad hay que cuadruplicar " +
            "el número de parcelas. De ahí viene el rendimiento decreciente del trabajo de " +
            "campo, y de ahí que estratificar -que baja s- casi siempre salga más barato que " +
            "añadir parcelas -que sube n-.",
        formula = "EE = s / raíz(n)   ;  con población finita  EE = raíz( (s²/n) · (1 - n/N) )",
        unidades = "las mismas que la variable",
        interpretacion =
            "Un error estándar pequeño frente a la media significa una estimación precisa. " +
            "Precisa no es lo mismo que correcta: un sesgo de medición no aparece aquí.",
        ejemplo = "s = 48 m³/ha, n = 36 parcelas -> EE = 48 / 6 = 8 m³/ha.",
        errores = listOf(
            "Calcular el error estándar entre ÁRBOLES en vez de entre parcelas. Sale " +
            "ridículamente pequeño y el inventario aparenta una precisión que no tiene."
        ),
        conceptosRelacionados = listOf("desviacion_estandar", "error_muestreo", "intervalo_confianza", "tamano_muestra", "factor_correccion_finita")
    ),

    Concepto(
        id = "error_muestreo",
        nombre = "Error de muestreo",
        area = MUESTREO,
        sinonimos = listOf("error de muestreo", "error de la estimación", "precisión del inventario", "porcentaje de error"),
        definicionCorta =
            "El error estándar llevado a porcentaje de la media y multiplicado por el " +
            "valor de t: el margen con el que se entrega el resultado del inventario.",
        definicionForestal =
            "Es el número que uno escribe al lado del volumen: 142 m³/ha ± 12 %. " +
            "Dice cuánto puede apartarse la estimación del valor real por el hecho de " +
            "haber medido solo una parte.",
        explicacion =
            "Muchas normativas fijan un máximo -a menudo el 10 o el 15 % al 95 % de " +
            "confianza- para aceptar un plan de manejo. Hay que tener claro qué NO " +
            "incluye: no incluye el error de medición de campo, ni el error de la " +
            "ecuación de volumen, ni el de la superficie cartográfica. Un inventario " +
            "con 8 % de error de muestreo y una ecuación de volumen prestada de otra " +
            "región puede estar mucho más lejos de la verdad que uno con 15 % y " +
            "ecuación local. Decirlo no es pesimismo: es lo que separa un informe " +
            "defendible de uno que se cae en la primera auditoría.",
        formula = "E% = (t · EE / media) × 100",
        unidades = "porcentaje (%)",
        interpretacion =
            "Si sale mayor de lo exigido, hay tres salidas honestas: más parcelas, " +
            "estratificar, o declarar el error real y explicar por qué. La cuarta " +
            "-bajar el nivel de confianza hasta que cuadre- es maquillaje y se nota.",
        ejemplo = "media 120, EE 8, t = 2,03 con 35 grados de libertad: E% = 2,03 × 8 / 120 × 100 = 13,5 %.",
        errores = listOf(
            "Presentarlo sin decir el nivel de confianza. Un 10 % al 68 % y un 10 % al " +
            "95 % no son el mismo trabajo.",
            "Usar t = 2 con pocas parcelas: con n = 10 el valor correcto ronda 2,26, y " +
            "el error declarado sale corto.",
            "Llamarlo precisión del inventario a secas, como si incluyera todo lo demás."
        ),
        conceptosRelacionados = listOf("error_estandar", "t_student", "intervalo_confianza", "tamano_muestra", "exactitud_precision"),
        notaApp = "Lo calculan el premuestreo y los dos módulos de parcelas, y el informe declara el t usado y sus grados de libertad."
    ),

    Concepto(
        id = "intervalo_confianza",
        nombre = "Intervalo de confianza",
        area = MUESTREO,
        sinonimos = listOf("intervalo de confianza", "margen de error", "límites de confianza", "ic"),
        definicionCorta =
            "El rango dentro del cual se espera que esté el valor verdadero, con una " +
            "confianza declarada.",
        definicionForestal =
            "En vez de decir 'el rodal tiene 120 m³/ha', se dice 'entre 104 y 136'. " +
            "Ese rango es la respuesta completa; el número solo es la mitad.",
        explicacion =
            "Su interpretación correcta es frecuentista y conviene tenerla clara para " +
            "no decir tonterías en un informe: si se repitiera el muestreo muchas " +
            "veces, el 95 % de los intervalos construidos así contendría el valor " +
            "verdadero. No significa que haya un 95 % de probabilidad de que ESTE " +
            "intervalo lo contenga. En la práctica forestal la diferencia rara vez " +
            "cambia una decisión, pero un auditor que la conozca sí juzga a quien la " +
            "enuncia mal.",
        formula = "IC = media ± t · EE",
        unidades = "las mismas que la variable",
        ejemplo = "media 120 m³/ha, t·EE = 16,2 -> IC al 95 % = 103,8 a 136,2 m³/ha.",
        errores = listOf(
            "Decir que el intervalo contiene el 95 % de las parcelas. No habla de las " +
            "parcelas: habla de la media.",
            "Usarlo para detectar parcelas raras. Para eso sirven los valores atípicos, " +
            "no el intervalo de confianza de la media."
        ),
        conceptosRelacionados = listOf("error_estandar", "t_student", "nivel_confianza", "error_muestreo")
    ),

    Concepto(
        id = "nivel_confianza",
        nombre = "Nivel de confianza",
        area = MUESTREO,
        sinonimos = listOf("nivel de confianza", "confianza", "95 por ciento", "alfa"),
        definicionCorta =
            "La proporción de intervalos que contendrían el valor verdadero si se " +
            "repitiera el muestreo.",
        explicacion =
            "El 95 % es la convención en inventario forestal; el 90 % se usa cuando " +
            "la normativa lo permite y abarata bastante la muestra, porque t baja. " +
            "Subirlo al 99 % encarece mucho para ganar poco. Lo que no se puede hacer " +
            "es elegirlo DESPUÉS de ver el resultado para que el error quepa en lo exigido.",
        unidades = "porcentaje (%)",
        conceptosRelacionados = listOf("intervalo_confianza", "t_student", "error_muestreo")
    ),

    Concepto(
        id = "t_student",
        nombre = "Valor t de Student",
        area = MUESTREO,
        sinonimos = listOf("t de student", "valor t", "t tabular", "student"),
        definicionCorta =
            "El multiplicador que convierte el error estándar en margen de error, y " +
            "que depende del tamaño de la muestra.",
        definicionForestal =
            "Es el número por el que se multiplica el error estándar. Con muchas " +
            "parcelas vale alrededor de 2; con pocas parcelas es bastante mayor, " +
            "porque hay más incertidumbre.",
        explicacion =
            "Se usa t y no z porque la desviación estándar de la población no se " +
            "conoce: se estima de la propia muestra, y esa estimación añade " +
            "incertidumbre que la distribución t recoge. Depende de los grados de " +
            "libertad -n-1 en un muestreo simple- y del nivel de confianza. Con " +
            "n = 5, t al 95 % es 2,78; con n = 10, 2,26; con n = 30, 2,05; con n " +
            "grande tiende a 1,96. Fijar t = 2 siempre es una simplificación que " +
            "solo es inocua con muestras grandes; con muestras pequeñas subestima " +
            "el error de forma apreciable.",
        unidades = "adimensional",
        errores = listOf(
            "Dejar t fijo en 2 en un programa y no decirlo en el informe. El error " +
            "declarado sale corto justo en los inventarios pequeños, que son los que " +
            "más lo necesitan.",
            "Usar los grados de libertad del muestreo simple en un estratificado. En " +
            "estratificado se calculan de otra forma."
        ),
        conceptosRelacionados = listOf("grados_libertad", "error_muestreo", "intervalo_confianza", "nivel_confianza"),
        notaApp = "El programa toma el t que corresponde a los grados de libertad y lo declara en el informe."
    ),

    Concepto(
        id = "grados_libertad",
        nombre = "Grados de libertad",
        area = MUESTREO,
        sinonimos = listOf("grados de libertad", "gl", "df"),
        definicionCorta =
            "Cuántas observaciones independientes quedan después de haber estimado los " +
            "parámetros necesarios.",
        explicacion =
            "En un muestreo simple con n parcelas son n-1, porque la media ya consumió " +
            "una. En un estratificado no son simplemente n-1: la aproximación habitual " +
            "es la de Satterthwaite, que da un número no entero y casi siempre menor. " +
            "En una regresión son n menos el número de coeficientes. Importan porque " +
            "fijan el valor de t.",
        formula = "muestreo simple: gl = n - 1",
        unidades = "adimensional (un conteo)",
        conceptosRelacionados = listOf("t_student", "estratificado", "regresion_lineal")
    ),

    Concepto(
        id = "tamano_muestra",
        nombre = "Tamaño de muestra",
        area = MUESTREO,
        sinonimos = listOf("tamaño de muestra", "cuántas parcelas", "número de parcelas", "n necesario"),
        definicionCorta =
            "Cuántas unidades hay que medir para alcanzar el error deseado, dada la " +
            "variabilidad del bosque.",
        definicionForestal =
            "Es la respuesta a la pregunta más práctica del inventario: ¿cuántas " +
            "parcelas hago? Depende de lo variable que sea el bosque y de lo preciso " +
            "que quieras el resultado.",
        explicacion =
            "La fórmula sale de despejar n en la expresión del error. Tres cosas que " +
            "conviene tener claras. Primera: n crece con el CUADRADO del CV y con el " +
            "cuadrado del inverso del error, así que pedir la mitad de error cuesta " +
            "cuatro veces más trabajo. Segunda: como t depende de n, el cálculo es " +
            "iterativo -se empieza con t = 2 y se recalcula-. Tercera: si la muestra " +
            "va a ser una fracción grande de la población, se aplica la corrección por " +
            "población finita y n baja.",
        formula = "n0 = (t · CV / E%)²   ;   n = n0 / (1 + n0/N)",
        unidades = "número de parcelas",
        ejemplo = "CV = 45 %, E = 10 %, t = 2  ->  n0 = (2×45/10)² = 81 parcelas. " +
                  "Si el rodal solo admite N = 200 parcelas, n = 81/(1+81/200) = 58.",
        errores = listOf(
            "Redondear hacia abajo. Se redondea siempre hacia arriba.",
            "Olvidar que el CV usado debe corresponder al mismo tamaño de parcela que " +
            "se va a usar.",
            "Calcular n para el conjunto y repartirlo por igual entre estratos de " +
            "tamaño muy distinto. El reparto se hace proporcional a la superficie, o " +
            "con asignación de Neyman si se conocen las varianzas."
        ),
        conceptosRelacionados = listOf("coeficiente_variacion", "error_muestreo", "t_student", "premuestreo", "factor_correccion_finita"),
        notaApp = "El módulo de premuestreo lo calcula y enseña el error que se alcanzaría con las parcelas ya hechas."
    ),

    Concepto(
        id = "factor_correccion_finita",
        nombre = "Corrección por población finita",
        area = MUESTREO,
        sinonimos = listOf("corrección por población finita", "población finita", "fpc", "factor de corrección"),
        definicionCorta =
            "El ajuste que reduce el error cuando la muestra representa una parte " +
            "grande de la población.",
        explicacion =
            "Se aplica multiplicando la varianza de la media por (1 - n/N), donde N " +
            "es el número total de unidades posibles -la superficie total dividida " +
            "por la superficie de la parcela-. Si se muestrea el 5 % o menos, el " +
            "ajuste es despreciable y se puede omitir; a partir del 10 o 20 % " +
            "empieza a notarse, y en el límite, cuando n = N, el error se hace " +
            "cero, que es lo que corresponde a un censo.",
        formula = "V(media) = (s²/n) · (1 - n/N)",
        unidades = "las de la variable, al cuadrado",
        conceptosRelacionados = listOf("error_estandar", "tamano_muestra", "censo_forestal")
    ),

// ─────────────────────────────────────────────────────────────
//  3. SESGO Y EXACTITUD
// ─────────────────────────────────────────────────────────────

    Concepto(
        id = "sesgo",
        nombre = "Sesgo",
        area = MUESTREO,
        sinonimos = listOf("sesgo", "error sistemático", "bias"),
        definicionCorta =
            "Un error que empuja siempre en la misma dirección y que no se compensa " +
            "aumentando la muestra.",
        definicionForestal =
            "Si la cinta está estirada, todos los diámetros salen cortos. Medir más " +
            "árboles no lo arregla: los mide todos mal igual. Eso es sesgo, y es peor " +
            "que el error al azar.",
        explicacion =
            "Es la amenaza principal de un inventario y la que no aparece en ninguna " +
            "fórmula de error. Fuentes típicas: instrumentos descalibrados, parcelas " +
            "desplazadas hacia lo accesible, criterio de inclusión que cambia, " +
            "ecuaciones de volumen ajenas al sitio, alturas apuntadas a ramas en vez " +
            "de al ápice. Todas tienen algo en común: se evitan con procedimiento, no " +
            "con estadística.",
        interpretacion =
            "Un inventario con error de muestreo del 5 % y sesgo del 15 % está peor " +
            "que uno con 15 % de error y sin sesgo, y solo el primero parece bueno.",
        errores = listOf(
            "Suponer que un error de muestreo pequeño implica un resultado correcto. " +
            "Mide otra cosa."
        ),
        conceptosRelacionados = listOf("exactitud_precision", "error_muestreo", "error_de_borde", "control_calidad_datos")
    ),

    Concepto(
        id = "exactitud_precision",
        nombre = "Exactitud y precisión",
        area = MUESTREO,
        sinonimos = listOf("exactitud", "precision", "exactitud y precisión", "diferencia entre exactitud y precisión"),
        definicionCorta =
            "Exactitud es acercarse al valor verdadero; precisión es repetir el " +
            "mismo valor.",
        definicionForestal =
            "Piensa en tiros a una diana. Precisión es que todos los tiros caigan " +
            "juntos; exactitud es que caigan en el centro. Se puede ser muy preciso " +
            "y estar sistemáticamente equivocado.",
        explicacion = "El error de muestreo mide precisión. La exactitud depende del sesgo, y el sesgo no se detecta desde dentro de los propios datos: hace falta una referencia externa -remedición de control, árboles apeados, una brigada independiente-. Por eso un control de calidad en campo vale más que cualquier refinamiento del cálculo.",
        conceptosRelacionados = listOf("sesgo", "error_muestreo", "control_calidad_datos", "precision_gps")
    ),

// ─────────────────────────────────────────────────────────────
//  4. DISTRIBUCIÓN DE LOS DATOS
// ─────────────────────────────────────────────────────────────

    Concepto(
        id = "distribucion_normal",
        nombre = "Distribución normal",
        area = MUESTREO,
        sinonimos = listOf("distribución normal", "campana", "gauss", "normalidad"),
        definicionCorta =
            "La distribución simétrica en forma de campana que sostiene los " +
            "intervalos de confianza clásicos.",
        explicacion =
            "En inventario forestal casi ninguna variable es normal: el volumen por " +
            "parcela es asimétrico a la derecha y los diámetros de un bosque " +
            "irregular siguen una J invertida. Eso no inválida el cálculo, y conviene " +
            "saber por qué: el teorema central del límite dice que la MEDIA de muchas " +
            "observaciones tiende a distribuirse normal aunque las observaciones no " +
            "lo sean. Con 30 parcelas o más, los intervalos de confianza sobre la " +
            "media son razonables aunque las parcelas sean muy asimétricas. Con 6 " +
            "parcelas muy asimétricas, no.",
        interpretacion =
            "La normalidad que importa es la de la media, no la de los datos.",
        conceptosRelacionados = listOf("intervalo_confianza", "asimetria", "tamano_muestra", "transformacion_logaritmica")
    ),

    Concepto(
        id = "asimetria",
        nombre = "Asimetría",
        area = MUESTREO,
        sinonimos = listOf("asimetria", "sesgo de la distribución", "cola larga"),
        definicionCorta =
            "Cuando los datos se acumulan a un lado y tienen una cola larga al otro.",
        explicacion =
            "En volumen por parcela la asimetría a la derecha es la norma: muchas " +
            "parcelas medianas y unas pocas con un árbol enorme. Consecuencias " +
            "prácticas: la media queda por encima de la mediana, el CV es alto, y " +
            "hacen falta más parcelas de las que sugeriría una variable simétrica.",
        conceptosRelacionados = listOf("distribucion_normal", "mediana", "valor_atipico", "coeficiente_variacion")
    ),

    Concepto(
        id = "valor_atipico",
        nombre = "Valor atípico",
        area = MUESTREO,
        sinonimos = listOf("valor atipico", "outlier", "dato raro", "dato extremo", "dato anomalo"),
        definicionCorta =
            "Una observación muy alejada del resto, que puede ser un error de " +
            "medición o un dato legítimo.",
        explicacion =
            "La regla de oro es que un atípico se INVESTIGA, no se borra. En bosque " +
            "natural, una parcela con un árbol gigante no es un error: es información " +
            "sobre la variabilidad real, y quitarla falsea la media y hunde " +
            "artificialmente el error. Solo se corrige cuando se identifica la causa " +
            "-un DAP de 400 cm que en la boleta era 40, una altura de 90 m-, y la " +
            "corrección se documenta.",
        interpretacion =
            "Un atípico repetido en la misma brigada o el mismo día apunta a un " +
            "problema de procedimiento, no a un árbol raro.",
        errores = listOf(
            "Eliminar atípicos hasta que el error de muestreo cumpla la norma. Eso " +
            "no es depuración: es fabricar el resultado."
        ),
        conceptosRelacionados = listOf("control_calidad_datos", "sesgo", "asimetria", "dato_crudo"),
        notaApp = "El auditor de expedientes los señala con su regla y su motivo, y nunca los modifica por su cuenta."
    ),

// ─────────────────────────────────────────────────────────────
//  5. RELACIONES ENTRE VARIABLES
// ─────────────────────────────────────────────────────────────

    Concepto(
        id = "correlacion",
        nombre = "Correlación",
        area = MUESTREO,
        sinonimos = listOf("correlacion", "coeficiente de correlación", "relación entre variables", "r de pearson"),
        definicionCorta =
            "Una medida de cuánto se mueven juntas dos variables, entre -1 y 1.",
        explicacion =
            "Alta correlación no implica causa, y en dasometría eso se ve a diario: " +
            "diámetro y altura correlacionan fuerte porque ambos crecen con la edad " +
            "y con el sitio, no porque uno cause al otro. La correlación mide solo " +
            "relación LINEAL: dos variables pueden estar perfectamente relacionadas " +
            "por una curva y dar correlación baja, que es justo lo que pasa entre " +
            "DAP y volumen sin transformar.",
        formula = "r = Σ((x-x_med)(y-y_med)) / raíz(Σ(x-x_med)² · Σ(y-y_med)²)",
        unidades = "adimensional, entre -1 y 1",
        conceptosRelacionados = listOf("regresion_lineal", "r2", "relacion_hipsometrica")
    ),

    Concepto(
        id = "regresion_lineal",
        nombre = "Regresión lineal",
        area = MUESTREO,
        sinonimos = listOf("regresión lineal", "regresion", "ajuste lineal", "mínimos cuadrados", "recta de ajuste"),
        definicionCorta =
            "El ajuste de una recta que minimiza la suma de los cuadrados de las " +
            "diferencias entre lo observado y lo previsto.",
        explicacion =
            "Es el motor de casi toda la biometría forestal: relaciones altura-" +
            "diámetro, ecuaciones de volumen -tras transformar-, curvas de índice " +
            "de sitio, doble muestreo. Sus supuestos -errores independientes, de " +
            "varianza constante y sin estructura- se incumplen a menudo en datos " +
            "forestales, sobre todo el de varianza constante: la dispersión del " +
            "volumen crece con el tamaño del árbol. Por eso se transforma a " +
            "logaritmos o se usan mínimos cuadrados ponderados.",
        formula = "y = b0 + b1·x + e",
        unidades = "las de la variable dependiente",
        interpretacion =
            "Los coeficientes se interpretan en unidades: b1 es cuánto cambia y por " +
            "cada unidad de x. Extrapolar fuera del rango de los datos usados para " +
            "ajustar es la fuente número uno de disparates.",
        errores = listOf(
            "Aplicar la ecuación a árboles fuera del rango de diámetros con que se " +
            "ajustó.",
            "Juzgar el ajuste solo por el R², sin mirar los residuos."
        ),
        conceptosRelacionados = listOf("r2", "residuos", "syx", "homocedasticidad", "ecuacion_volumen", "relacion_hipsometrica")
    ),

    Concepto(
        id = "r2",
        nombre = "Coeficiente de determinación (R²)",
        area = MUESTREO,
        sinonimos = listOf("r2", "r cuadrado", "coeficiente de determinación", "bondad de ajuste"),
        definicionCorta =
            "La proporción de la variación de y que el modelo explica.",
        explicacion =
            "Es útil y está sobrevalorado. Tres advertencias que en dasometría " +
            "importan. Una: siempre sube al añadir variables, aunque no aporten, " +
            "y por eso se usa el R² ajustado para comparar modelos con distinto " +
            "número de parámetros. Dos: no se puede comparar entre modelos con " +
            "distinta variable dependiente -un R² sobre log(V) no es comparable " +
            "con uno sobre V-. Tres: un R² de 0,98 es normal en ecuaciones de " +
            "volumen y no significa un modelo bueno, porque la mayor parte de esa " +
            "correlación la aporta el simple hecho de que los árboles grandes " +
            "tienen más volumen.",
        formula = "R² = 1 - SCE/SCT",
        unidades = "adimensional, entre 0 y 1",
        errores = listOf(
            "Elegir una ecuación de volumen solo por su R². Entre dos con 0,97 y " +
            "0,98, puede ser mejor la primera si sus residuos no tienen patrón."
        ),
        conceptosRelacionados = listOf("regresion_lineal", "residuos", "syx", "r2_ajustado")
    ),

    Concepto(
        id = "r2_ajustado",
        nombre = "R² ajustado",
        area = MUESTREO,
        sinonimos = listOf("r2 ajustado", "r cuadrado ajustado"),
        definicionCorta =
            "El R² penalizado por el número de parámetros, para poder comparar " +
            "modelos de distinto tamaño.",
        formula = "R²_aj = 1 - (1-R²)·(n-1)/(n-p-1)",
        unidades = "adimensional, entre 0 y 1",
        conceptosRelacionados = listOf("r2", "regresion_lineal")
    ),

    Concepto(
        id = "syx",
        nombre = "Error estándar de estimación (Syx)",
        area = MUESTREO,
        sinonimos = listOf("syx", "error estándar de estimación", "rmse", "error cuadrático medio", "raíz del error cuadrático medio"),
        definicionCorta =
            "La dispersión típica de los residuos: cuánto se equivoca el modelo, en " +
            "las unidades de la variable.",
        explicacion =
            "Es más informativo que el R² para decidir si una ecuación sirve, " +
            "porque está en unidades reales: un Syx de 0,08 m³ en árboles que " +
            "promedian 0,5 m³ es un 16 % de error típico por árbol. Se suele " +
            "expresar también en porcentaje de la media, y así se compara entre " +
            "ecuaciones y entre especies.",
        formula = "Syx = raíz( Σ(y - y^)² / (n - p) )",
        unidades = "las de la variable dependiente",
        conceptosRelacionados = listOf("r2", "residuos", "regresion_lineal", "ecuacion_volumen")
    ),

    Concepto(
        id = "residuos",
        nombre = "Residuos",
        area = MUESTREO,
        sinonimos = listOf("residuos", "residual", "gráfico de residuos", "análisis de residuos"),
        definicionCorta =
            "La diferencia entre lo observado y lo que el modelo predice, para cada " +
            "dato.",
        explicacion =
            "Mirar el gráfico de residuos contra los valores previstos es la " +
            "comprobación más rentable de todo el ajuste, y la que más se salta. " +
            "Si los residuos forman una nube sin forma, el modelo está bien; si " +
            "forman una U, falta curvatura y el modelo subestima en los extremos; " +
            "si se abren en abanico, la varianza no es constante y hay que ponderar " +
            "o transformar. Un modelo con R² alto y residuos en U es un modelo que " +
            "se equivoca sistemáticamente justo en los árboles grandes, que son los " +
            "que llevan el volumen.",
        interpretacion =
            "La forma del gráfico de residuos dice QUÉ le falta al modelo; el R² " +
            "solo dice cuánto.",
        conceptosRelacionados = listOf("regresion_lineal", "homocedasticidad", "r2", "syx")
    ),

    Concepto(
        id = "homocedasticidad",
        nombre = "Homocedasticidad",
        area = MUESTREO,
        sinonimos = listOf("homocedasticidad", "varianza constante", "heterocedasticidad", "abanico de residuos"),
        definicionCorta =
            "Que la dispersión del error sea igual en todo el rango; cuando no lo " +
            "es, se llama heterocedasticidad.",
        explicacion =
            "En datos de volumen es prácticamente imposible que se cumpla: los " +
            "árboles grandes tienen mucha más variación absoluta que los pequeños. " +
            "Las dos salidas son transformar a logaritmos -que estabiliza la " +
            "varianza y además linealiza la relación potencial- o ajustar por " +
            "mínimos cuadrados ponderados con pesos inversos a la varianza. Ignorarlo " +
            "no sesga los coeficientes, pero sí inválida los intervalos de confianza " +
            "de las predicciones.",
        conceptosRelacionados = listOf("residuos", "transformacion_logaritmica", "regresion_lineal")
    ),

    Concepto(
        id = "transformacion_logaritmica",
        nombre = "Transformación logarítmica",
        area = MUESTREO,
        sinonimos = listOf("transformación logarítmica", "logaritmo", "log", "linealizar", "modelo potencial"),
        definicionCorta =
            "Tomar logaritmos para convertir una relación potencial en una recta y " +
            "estabilizar la varianza.",
        explicacion =
            "La relación entre volumen y diámetro es potencial -V = a·D^b-, y al " +
            "tomar logaritmos queda ln V = ln a + b·ln D, que es una recta. Es la " +
            "razón por la que casi todas las ecuaciones de volumen y de biomasa se " +
            "ajustan en escala logarítmica. El precio es una trampa famosa: al " +
            "volver a la escala original con la exponencial, la estimación queda " +
            "SESGADA hacia abajo, porque la media del logaritmo no es el logaritmo " +
            "de la media. Se corrige con el factor de Baskerville, exp(Syx²/2), y " +
            "omitirlo subestima la biomasa de forma sistemática.",
        formula = "ln V = ln a + b · ln D    ;    corrección: V = exp(ln V) · exp(Syx²/2)",
        unidades = "logaritmos en el ajuste; el resultado vuelve a las de la variable",
        errores = listOf(
            "Volver de logaritmos sin aplicar el factor de corrección. En biomasa " +
            "es un error conocido y un auditor lo busca."
        ),
        conceptosRelacionados = listOf("factor_correccion_baskerville", "regresion_lineal", "homocedasticidad", "alometria_biomasa")
    ),

    Concepto(
        id = "factor_correccion_baskerville",
        nombre = "Factor de corrección de Baskerville",
        area = MUESTREO,
        sinonimos = listOf("baskerville", "factor de corrección logarítmica", "corrección por transformación"),
        definicionCorta =
            "El multiplicador que corrige el sesgo de volver de logaritmos a la " +
            "escala original.",
        explicacion =
            "Su magnitud depende del error del modelo: con Syx = 0,2 en escala " +
            "log, el factor es 1,020, un 2 %. Con Syx = 0,4 sube al 8 %. Pequeño " +
            "pero sistemático, que es exactamente el tipo de error que hay que " +
            "corregir.",
        formula = "FC = exp(Syx² / 2)",
        unidades = "adimensional (un multiplicador)",
        conceptosRelacionados = listOf("transformacion_logaritmica", "syx", "alometria_biomasa")
    ),

// ─────────────────────────────────────────────────────────────
//  6. COMPROBACIÓN DE HIPÓTESIS
// ─────────────────────────────────────────────────────────────

    Concepto(
        id = "prueba_hipotesis",
        nombre = "Prueba de hipótesis",
        area = MUESTREO,
        sinonimos = listOf("prueba de hipótesis", "contraste", "test estadístico", "significancia"),
        definicionCorta =
            "El procedimiento para decidir si una diferencia observada puede " +
            "explicarse por el azar del muestreo.",
        explicacion =
            "En trabajo forestal aplicado aparece poco y suele estar mal usada. La " +
            "pregunta habitual -¿este rodal tiene más volumen que aquel?- casi " +
            "siempre se contesta mejor con intervalos de confianza y con la " +
            "MAGNITUD de la diferencia que con un p-valor: una diferencia de 3 " +
            "m³/ha puede ser estadísticamente significativa con muchas parcelas y " +
            "no significar nada para la decisión, y al revés.",
        conceptosRelacionados = listOf("p_valor", "intervalo_confianza")
    ),

    Concepto(
        id = "p_valor",
        nombre = "p-valor",
        area = MUESTREO,
        sinonimos = listOf("p valor", "valor p", "p-value", "significativo"),
        definicionCorta =
            "La probabilidad de observar un resultado como el obtenido, o más " +
            "extremo, si la hipótesis nula fuera cierta.",
        explicacion =
            "No es la probabilidad de que la hipótesis sea falsa, y no mide la " +
            "importancia del efecto. Un p menor que 0,05 con una muestra grande " +
            "puede corresponder a una diferencia irrelevante en el monte.",
        errores = listOf(
            "Leer significativo como importante. Son cosas distintas."
        ),
        conceptosRelacionados = listOf("prueba_hipotesis", "intervalo_confianza")
    ),

// ─────────────────────────────────────────────────────────────
//  7. VALIDACIÓN DE MODELOS
// ─────────────────────────────────────────────────────────────

    Concepto(
        id = "validacion_cruzada",
        nombre = "Validación de un modelo",
        area = MUESTREO,
        sinonimos = listOf("validacion", "validación cruzada", "validar modelo", "datos independientes"),
        definicionCorta =
            "Comprobar el modelo con datos que no se usaron para ajustarlo.",
        explicacion =
            "Un modelo ajustado siempre se parece a sus propios datos; lo que " +
            "importa es cómo se comporta con otros. Lo ideal es reservar una parte " +
            "de los árboles apeados. Cuando hay pocos -lo normal, porque apear " +
            "árboles es caro-, se usa validación cruzada dejando uno fuera cada " +
            "vez. Lo que se mira no es solo el error medio, sino si hay sesgo por " +
            "clase de tamaño: un modelo puede tener error medio cero y equivocarse " +
            "sistemáticamente en los árboles grandes.",
        conceptosRelacionados = listOf("regresion_lineal", "syx", "ecuacion_volumen", "residuos")
    )
)

/** Las entradas de esta área nombran sus campos a su manera: la definición forestal va en llano, la explicación a fondo y la nota a lo que hace el programa. */
private fun Concepto(
    id: String, nombre: String, area: Area,
    sinonimos: List<String> = emptyList(),
    errores: List<String> = emptyList(),
    conceptosRelacionados: List<String> = emptyList(),
    definicionCorta: String,
    definicionForestal: String = "",
    explicacion: String = "",
    formula: String = "",
    unidades: String = "",
    interpretacion: String = "",
    ejemplo: String = "",
    notaApp: String = "",
) = Concepto(
    id = id,
    termino = nombre,
    area = area,
    sinonimos = sinonimos,
    enUnaFrase = definicionCorta,
    enCastellanoLlano = definicionForestal,
    aFondo = explicacion,
    formula = formula,
    unidades = unidades,
    comoSeInterpreta = interpretacion,
    ejemplo = ejemplo,
    errores = errores,
    relacionados = conceptosRelacionados,
    enElPrograma = notaApp,
)
