package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Conceptos de estadística aplicada al inventario forestal.
 */
fun estadistica(): List<Concepto> = listOf(

    Concepto(
        id = "media",
        nombre = "Media aritmética",
        area = Area.MUESTREO,
        sinonimos = listOf("media", "promedio", "media aritmetica", "valor medio"),
        frase = "La suma de los valores dividida por cuántos son; el estimador corriente del valor central.",
        explicacionCorta = "Es el promedio de toda la vida. En un inventario, la media del " +
            "volumen por hectárea de las parcelas es la estimación del volumen por hectárea " +
            "del rodal.",
        explicacionExperta = "En muestreo forestal la media es el ESTIMADOR, no un resumen " +
            "descriptivo: representa a toda la población y por eso viene acompañada de su " +
            "error estándar. La media de valores por hectárea de varias parcelas estima el " +
            "valor por hectárea del rodal, pero la SUMA de esos mismos valores no significa " +
            "nada. Es la confusión más frecuente al leer una tabla de parcelas.",
        formula = "media = Σ y_i / n",
        unidad = "las mismas que la variable",
        comoSeLee = "Se lee siempre con la dispersión al lado. Una media de 120 m³/ha con " +
            "parcelas entre 110 y 130 y otra con parcelas entre 20 y 240 son dos bosques " +
            "distintos con el mismo número.",
        errores = listOf(
            "Sumar los valores por hectárea de las parcelas creyendo que se obtiene el total " +
                "del rodal. Para el total se multiplica la media por la superficie.",
            "Promediar porcentajes o razones sin ponderar. La media de dos porcentajes " +
                "calculados sobre bases distintas no es el porcentaje del conjunto.",
        ),
        relacionados = listOf("varianza", "error_estandar", "mediana", "diametro_medio_cuadratico"),
    ),

    Concepto(
        id = "mediana",
        nombre = "Mediana",
        area = Area.MUESTREO,
        sinonimos = listOf("mediana", "valor central"),
        frase = "El valor que deja la mitad de los datos por debajo y la mitad por encima.",
        explicacionExperta = "Resiste los valores extremos mucho mejor que la media, y por eso " +
            "es útil para describir distribuciones muy asimétricas, como la de diámetros de " +
            "un bosque irregular. Pero no sustituye a la media como estimador: las fórmulas " +
            "de error de muestreo están escritas sobre la media, y el volumen total sale de " +
            "la media, no de la mediana.",
        comoSeLee = "Cuando media y mediana se separan mucho, la distribución es asimétrica y " +
            "conviene mirarla antes de resumirla con un solo número.",
        relacionados = listOf("media", "asimetria", "valor_atipico"),
    ),

    Concepto(
        id = "varianza",
        nombre = "Varianza",
        area = Area.MUESTREO,
        sinonimos = listOf("varianza", "s2", "variacion", "dispersion"),
        frase = "El promedio de los cuadrados de las diferencias respecto de la media; " +
            "mide cuánto se dispersan los datos.",
        explicacionExperta = "Se divide por n-1 y no por n cuando se calcula sobre una " +
            "muestra: esos grados de libertad corrigen el hecho de que la media usada ya " +
            "salió de los mismos datos, y sin la corrección la varianza sale sistemáticamente " +
            "baja. Está en unidades al cuadrado -(m³/ha)²-, que no significan nada intuitivo, " +
            "y por eso en la práctica se usa su raíz, la desviación estándar.",
        formula = "s² = Σ (y_i - media)² / (n - 1)",
        unidad = "las de la variable, al cuadrado",
        relacionados = listOf("desviacion_estandar", "coeficiente_variacion", "error_estandar", "estratificado"),
    ),

    Concepto(
        id = "desviacion_estandar",
        nombre = "Desviación estándar",
        area = Area.MUESTREO,
        sinonimos = listOf("desviacion estandar", "desviacion tipica", "s"),
        frase = "La raíz de la varianza; la dispersión típica de los datos, en las mismas " +
            "unidades que los datos.",
        explicacionCorta = "Dice cuánto se aparta un dato corriente del promedio. Si las " +
            "parcelas dan en promedio 120 m³/ha con desviación de 40, lo normal es encontrar " +
            "parcelas entre 80 y 160.",
        formula = "s = raiz(s²)",
        unidad = "las mismas que la variable",
        errores = listOf(
            "Confundirla con el error estándar. La desviación describe los DATOS; el error " +
                "estándar describe la precisión de la MEDIA, y es mucho menor.",
        ),
        relacionados = listOf("varianza", "error_estandar", "coeficiente_variacion"),
    ),

    Concepto(
        id = "coeficiente_variacion",
        nombre = "Coeficiente de variación (CV)",
        area = Area.MUESTREO,
        sinonimos = listOf("coeficiente de variacion", "cv", "variabilidad relativa"),
        frase = "La desviación estándar expresada como porcentaje de la media; la variabilidad " +
            "en términos relativos.",
        explicacionCorta = "Permite comparar la variabilidad de cosas distintas. Un CV del " +
            "30 % significa que la dispersión típica es un 30 % del promedio, se trate de " +
            "volumen, de área basal o de número de árboles.",
        explicacionExperta = "Es la entrada de la fórmula del tamaño de muestra, y por eso " +
            "es la cifra que de verdad manda en el diseño de un inventario. Valores orientativos " +
            "en bosque: 20 a 35 % en plantaciones homogéneas, 40 a 70 % en bosque natural, y por " +
            "encima del 80 % en bosques muy irregulares o con parcelas pequeñas. Como el CV " +
            "depende del tamaño de la parcela -parcelas más grandes promedian más y bajan el " +
            "CV-, un CV sin decir con qué parcela se midió no sirve para diseñar nada.",
        formula = "CV (%) = (s / media) × 100",
        unidad = "porcentaje (%)",
        comoSeLee = "CV alto pide más parcelas o estratificar. Si el CV baja mucho al estratificar, la estratificación está funcionando.",
        ejemplo = "Media 120 m³/ha, s = 48 m³/ha -> CV = 40 %.",
        errores = listOf(
            "Copiar el CV de otro inventario para diseñar el propio, sin comprobar que la " +
                "parcela y el tipo de bosque sean comparables.",
        ),
        relacionados = listOf("desviacion_estandar", "tamano_muestra", "premuestreo", "error_muestreo"),
        modulosDondeSeUsa = "El módulo de premuestreo lo calcula y lo usa para proponer cuántas parcelas faltan.",
    ),

    Concepto(
        id = "error_estandar",
        nombre = "Error estándar de la media",
        area = Area.MUESTREO,
        sinonimos = listOf("error estandar", "ee", "error de la media", "error tipico"),
        frase = "Cuánto variaría la media si se repitiera el muestreo muchas veces; la " +
            "precisión de la estimación.",
        explicacionCorta = "No mide cuánto varían las parcelas, sino cuánto puede equivocarse " +
            "el promedio que calculaste. Baja cuando aumentas el número de parcelas.",
        explicacionExperta = "Es la pieza central del inventario, y su propiedad más importante " +
            "es que baja con la RAÍZ de n: para reducir el error a la mitad hay que cuadruplicar " +
            "el número de parcelas. De ahí viene el rendimiento decreciente del trabajo de campo, " +
            "y de ahí que estratificar -que baja s- casi siempre salga más barato que añadir " +
            "parcelas -que sube n-.",
        formula = "EE = s / raiz(n)   ;  con población finita  EE = raiz( (s²/n) · (1 - n/N) )",
        unidad = "las mismas que la variable",
        comoSeLee = "Un error estándar pequeño frente a la media significa una estimación " +
            "precisa. Precisa no es lo mismo que correcta: un sesgo de medición no aparece aquí.",
        ejemplo = "s = 48 m³/ha, n = 36 parcelas -> EE = 48 / 6 = 8 m³/ha.",
        errores = listOf(
            "Calcular el error estándar entre ÁRBOLES en vez de entre parcelas. Sale ridículamente " +
                "pequeño y el inventario aparenta una precisión que no tiene.",
        ),
        relacionados = listOf("desviacion_estandar", "error_muestreo", "intervalo_confianza", "tamano_muestra", "factor_correccion_finita"),
    ),

    Concepto(
        id = "error_muestreo",
        nombre = "Error de muestreo",
        area = Area.MUESTREO,
        sinonimos = listOf("error de muestreo", "error de la estimacion", "precision del inventario", "porcentaje de error"),
        frase = "El error estándar llevado a porcentaje de la media y multiplicado por el valor " +
            "de t: el margen con el que se entrega el resultado del inventario.",
        explicacionCorta = "Es el número que uno escribe al lado del volumen: 142 m³/ha ± 12 %. " +
            "Dice cuánto puede apartarse la estimación del valor real por el hecho de haber " +
            "medido solo una parte.",
        explicacionExperta = "Muchas normativas fijan un máximo -a menudo el 10 o el 15 % al " +
            "95 % de confianza- para aceptar un plan de manejo. Hay que tener claro qué NO " +
            "incluye: no incluye el error de medición de campo, ni el error de la ecuación de " +
            "volumen, ni el de la superficie cartográfica. Un inventario con 8 % de error de " +
            "muestreo y una ecuación de volumen prestada de otra región puede estar mucho más " +
            "lejos de la verdad que uno con 15 % y ecuación local. Decirlo no es pesimismo: es " +
            "lo que separa un informe defendible de uno que se cae en la primera auditoría.",
        formula = "E% = (t · EE / media) × 100",
        unidad = "porcentaje (%)",
        comoSeLee = "Si sale mayor de lo exigido, hay tres salidas honestas: más parcelas, " +
            "estratificar, o declarar el error real y explicar por qué. La cuarta -bajar el " +
            "nivel de confianza hasta que cuadre- es maquillaje y se nota.",
        ejemplo = "media 120, EE 8, t = 2,03 con 35 grados de libertad: E% = 2,03 × 8 / 120 × " +
            "100 = 13,5 %.",
        errores = listOf(
            "Presentarlo sin decir el nivel de confianza. Un 10 % al 68 % y un 10 % al 95 % " +
                "no son el mismo trabajo.",
            "Usar t = 2 con pocas parcelas: con n = 10 el valor correcto ronda 2,26, y el " +
                "error declarado sale corto.",
            "Llamarlo precisión del inventario a secas, como si incluyera todo lo demás.",
        ),
        relacionados = listOf("error_estandar", "t_student", "intervalo_confianza", "tamano_muestra", "exactitud_precision"),
        modulosDondeSeUsa =
            "Lo calculan el premuestreo y los dos módulos de parcelas, y el informe declara el t usado y sus grados de libertad.",
    ),

    Concepto(
        id = "intervalo_confianza",
        nombre = "Intervalo de confianza",
        area = Area.MUESTREO,
        sinonimos = listOf("intervalo de confianza", "margen de error", "limites de confianza", "ic"),
        frase = "El rango dentro del cual se espera que esté el valor verdadero, con una " +
            "confianza declarada.",
        explicacionCorta = "En vez de decir 'el rodal tiene 120 m³/ha', se dice 'entre 104 y " +
            "136'. Ese rango es la respuesta completa; el número solo es la mitad.",
        explicacionExperta = "Su interpretación correcta es frecuentista y conviene tenerla " +
            "clara para no decir tonterías en un informe: si se repitiera el muestreo muchas " +
            "veces, el 95 % de los intervalos construidos así contendría el valor verdadero. No " +
            "significa que haya un 95 % de probabilidad de que ESTE intervalo lo contenga. En la " +
            "práctica forestal la diferencia rara vez cambia una decisión, pero un auditor que " +
            "la conozca sí juzga a quien la enuncia mal.",
        formula = "IC = media ± t · EE",
        unidad = "las mismas que la variable",
        ejemplo = "media 120 m³/ha, t·EE = 16,2 -> IC al 95 % = 103,8 a 136,2 m³/ha.",
        errores = listOf(
            "Decir que el intervalo contiene el 95 % de las parcelas. No habla de las parcelas: " +
                "habla de la media.",
            "Usarlo para detectar parcelas raras. Para eso sirven los valores atípicos, no el " +
                "intervalo de confianza de la media.",
        ),
        relacionados = listOf("error_estandar", "t_student", "nivel_confianza", "error_muestreo"),
    ),

    Concepto(
        id = "nivel_confianza",
        nombre = "Nivel de confianza",
        area = Area.MUESTREO,
        sinonimos = listOf("nivel de confianza", "confianza", "95 por ciento", "alfa"),
        frase = "La proporción de intervalos que contendrían el valor verdadero si se repitiera " +
            "el muestreo.",
        explicacionExperta = "El 95 % es la convención en inventario forestal; el 90 % se usa " +
            "cuando la normativa lo permite y abarata bastante la muestra, porque t baja. " +
            "Subirlo al 99 % encarece mucho para ganar poco. Lo que no se puede hacer es elegirlo " +
            "DESPUÉS de ver el resultado para que el error quepa en lo exigido.",
        unidad = "porcentaje (%)",
        relacionados = listOf("intervalo_confianza", "t_student", "error_muestreo"),
    ),

    Concepto(
        id = "t_student",
        nombre = "Valor t de Student",
        area = Area.MUESTREO,
        sinonimos = listOf("t de student", "valor t", "t tabular", "student"),
        frase = "El multiplicador que convierte el error estándar en margen de error, y que " +
            "depende del tamaño de la muestra.",
        explicacionCorta = "Es el número por el que se multiplica el error estándar. Con muchas " +
            "parcelas vale alrededor de 2; con pocas parcelas es bastante mayor, porque hay más " +
            "incertidumbre.",
        explicacionExperta = "Se usa t y no z porque la desviación estándar de la población no " +
            "se conoce: se estima de la propia muestra, y esa estimación añade incertidumbre que " +
            "la distribución t recoge. Depende de los grados de libertad -n-1 en un muestreo " +
            "simple- y del nivel de confianza. Con n = 5, t al 95 % es 2,78; con n = 10, 2,26; " +
            "con n = 30, 2,05; con n grande tiende a 1,96. Fijar t = 2 siempre es una " +
            "simplificación que solo es inocua con muestras grandes; con muestras pequeñas " +
            "subestima el error de forma apreciable.",
        unidad = "adimensional",
        modulosDondeSeUsa = "El programa toma el t que corresponde a los grados de libertad y lo declara en el informe.",
        errores = listOf(
            "Dejar t fijo en 2 en un programa y no decirlo en el informe. El error declarado " +
                "sale corto justo en los inventarios pequeños, que son los que más lo necesitan.",
            "Usar los grados de libertad del muestreo simple en un estratificado. En " +
                "estratificado se calculan de otra forma.",
        ),
        relacionados = listOf("grados_libertad", "error_muestreo", "intervalo_confianza", "nivel_confianza"),
    ),

    Concepto(
        id = "grados_libertad",
        nombre = "Grados de libertad",
        area = Area.MUESTREO,
        sinonimos = listOf("grados de libertad", "gl", "df"),
        frase = "Cuántas observaciones independientes quedan después de haber estimado los " +
            "parámetros necesarios.",
        explicacionExperta = "En un muestreo simple con n parcelas son n-1, porque la media ya " +
            "consumió una. En un estratificado no son simplemente n-1: la aproximación habitual " +
            "es la de Satterthwaite, que da un número no entero y casi siempre menor. En una " +
            "regresión son n menos el número de coeficientes. Importan porque fijan el valor de t.",
        formula = "muestreo simple: gl = n - 1",
        unidad = "adimensional (un conteo)",
        relacionados = listOf("t_student", "estratificado", "regresion_lineal"),
    ),

    Concepto(
        id = "tamano_muestra",
        nombre = "Tamaño de muestra",
        area = Area.MUESTREO,
        sinonimos = listOf("tamano de muestra", "cuantas parcelas", "numero de parcelas", "n necesario"),
        frase = "Cuántas unidades hay que medir para alcanzar el error deseado, dada la " +
            "variabilidad del bosque.",
        explicacionCorta = "Es la respuesta a la pregunta más práctica del inventario: ¿cuántas " +
            "parcelas hago? Depende de lo variable que sea el bosque y de lo preciso que quieras " +
            "el resultado.",
        explicacionExperta = "La fórmula sale de despejar n en la expresión del error. Tres " +
            "cosas que conviene tener claras. Primera: n crece con el CUADRADO del CV y con el " +
            "cuadrado del inverso del error, así que pedir la mitad de error cuesta cuatro " +
            "veces más trabajo. Segunda: como t depende de n, el cálculo es iterativo -se empieza " +
            "con t = 2 y se recalcula-. Tercera: si la muestra va a ser una fracción grande de la " +
            "población, se aplica la corrección por población finita y n baja.",
        formula = "n0 = (t · CV / E%)²   ;   n = n0 / (1 + n0/N)",
        unidad = "número de parcelas",
        ejemplo = "CV = 45 %, E = 10 %, t = 2  ->  n0 = (2×45/10)² = 81 parcelas. Si el rodal " +
            "solo admite N = 200 parcelas, n = 81/(1+81/200) = 58.",
        errores = listOf(
            "Redondear hacia abajo. Se redondea siempre hacia arriba.",
            "Olvidar que el CV usado debe corresponder al mismo tamaño de parcela que se va a " +
                "usar.",
            "Calcular n para el conjunto y repartirlo por igual entre estratos de tamaño muy " +
                "distinto. El reparto se hace proporcional a la superficie, o con asignación de " +
                "Neyman si se conocen las varianzas.",
        ),
        relacionados = listOf("coeficiente_variacion", "error_muestreo", "t_student", "premuestreo", "factor_correccion_finita"),
        modulosDondeSeUsa = "El módulo de premuestreo lo calcula y enseña el error que se alcanzaría con las parcelas ya hechas.",
    ),

    Concepto(
        id = "factor_correccion_finita",
        nombre = "Corrección por población finita",
        area = Area.MUESTREO,
        sinonimos = listOf("correccion por poblacion finita", "poblacion finita", "fpc", "factor de correccion"),
        frase = "El ajuste que reduce el error cuando la muestra representa una parte grande " +
            "de la población.",
        explicacionExperta = "Se aplica multiplicando la varianza de la media por (1 - n/N), " +
            "donde N es el número total de unidades posibles -la superficie total dividida por " +
            "la superficie de la parcela-. Si se muestrea el 5 % o menos, el ajuste es " +
            "despreciable y se puede omitir; a partir del 10 o 20 % empieza a notarse, y en el " +
            "límite, cuando n = N, el error se hace cero, que es lo que corresponde a un censo.",
        formula = "V(media) = (s²/n) · (1 - n/N)",
        unidad = "las de la variable, al cuadrado",
        relacionados = listOf("error_estandar", "tamano_muestra", "censo_forestal"),
    ),

    Concepto(
        id = "sesgo",
        nombre = "Sesgo",
        area = Area.MUESTREO,
        sinonimos = listOf("sesgo", "error sistematico", "bias"),
        frase = "Un error que empuja siempre en la misma dirección y que no se compensa " +
            "aumentando la muestra.",
        explicacionCorta = "Si la cinta está estirada, todos los diámetros salen cortos. Medir " +
            "más árboles no lo arregla: los mide todos mal igual. Eso es sesgo, y es peor que el " +
            "error al azar.",
        explicacionExperta = "Es la amenaza principal de un inventario y la que no aparece en " +
            "ninguna fórmula de error. Fuentes típicas: instrumentos descalibrados, parcelas " +
            "desplazadas hacia lo accesible, criterio de inclusión que cambia, ecuaciones de " +
            "volumen ajenas al sitio, alturas apuntadas a ramas en vez de al ápice. Todas tienen " +
            "algo en común: se evitan con procedimiento, no con estadística.",
        comoSeLee = "Un inventario con error de muestreo del 5 % y sesgo del 15 % está peor que " +
            "uno con 15 % de error y sin sesgo, y solo el primero parece bueno.",
        errores = listOf(
            "Suponer que un error de muestreo pequeño implica un resultado correcto. Mide otra cosa.",
        ),
        relacionados = listOf("exactitud_precision", "error_muestreo", "error_de_borde", "control_calidad_datos"),
    ),

    Concepto(
        id = "exactitud_precision",
        nombre = "Exactitud y precisión",
        area = Area.MUESTREO,
        sinonimos = listOf("exactitud", "precision", "exactitud y precision", "diferencia entre exactitud y precision"),
        frase = "Exactitud es acercarse al valor verdadero; precisión es repetir el mismo valor.",
        explicacionCorta = "Piensa en tiros a una diana. Precisión es que todos los tiros caigan " +
            "juntos; exactitud es que caigan en el centro. Se puede ser muy preciso y estar " +
            "sistemáticamente equivocado.",
        explicacionExperta = "El error de muestreo mide precisión. La exactitud depende del " +
            "sesgo, y el sesgo no se detecta desde dentro de los propios datos: hace falta una " +
            "referencia externa -remedición de control, árboles apeados, una brigada " +
            "independiente-. Por eso un control de calidad en campo vale más que cualquier " +
            "refinamiento del cálculo.",
        relacionados = listOf("sesgo", "error_muestreo", "control_calidad_datos", "precision_gps"),
    ),

    Concepto(
        id = "distribucion_normal",
        nombre = "Distribución normal",
        area = Area.MUESTREO,
        sinonimos = listOf("distribucion normal", "campana", "gauss", "normalidad"),
        frase = "La distribución simétrica en forma de campana que sostiene los intervalos de " +
            "confianza clásicos.",
        explicacionExperta = "En inventario forestal casi ninguna variable es normal: el " +
            "volumen por parcela es asimétrico a la derecha y los diámetros de un bosque " +
            "irregular siguen una J invertida. Eso no invalida el cálculo, y conviene saber por " +
            "qué: el teorema central del límite dice que la MEDIA de muchas observaciones tiende " +
            "a distribuirse normal aunque las observaciones no lo sean. Con 30 parcelas o más, " +
            "los intervalos de confianza sobre la media son razonables aunque las parcelas sean " +
            "muy asimétricas. Con 6 parcelas muy asimétricas, no.",
        comoSeLee = "La normalidad que importa es la de la media, no la de los datos.",
        relacionados = listOf("intervalo_confianza", "asimetria", "tamano_muestra", "transformacion_logaritmica"),
    ),

    Concepto(
        id = "asimetria",
        nombre = "Asimetría",
        area = Area.MUESTREO,
        sinonimos = listOf("asimetria", "sesgo de la distribucion", "cola larga"),
        frase = "Cuando los datos se acumulan a un lado y tienen una cola larga al otro.",
        explicacionExperta = "En volumen por parcela la asimetría a la derecha es la norma: " +
            "muchas parcelas medianas y unas pocas con un árbol enorme. Consecuencias prácticas: " +
            "la media queda por encima de la mediana, el CV es alto, y hacen falta más parcelas " +
            "de las que sugeriría una variable simétrica.",
        relacionados = listOf("distribucion_normal", "mediana", "valor_atipico", "coeficiente_variacion"),
    ),

    Concepto(
        id = "valor_atipico",
        nombre = "Valor atípico",
        area = Area.MUESTREO,
        sinonimos = listOf("valor atipico", "outlier", "dato raro", "dato extremo", "dato anomalo"),
        frase = "Una observación muy alejada del resto, que puede ser un error de medición o " +
            "un dato legítimo.",
        explicacionExperta = "La regla de oro es que un atípico se INVESTIGA, no se borra. En " +
            "bosque natural, una parcela con un árbol gigante no es un error: es información " +
            "sobre la variabilidad real, y quitarla falsea la media y hunde artificialmente el " +
            "error. Solo se corrige cuando se identifica la causa -un DAP de 400 cm que en la " +
            "boleta era 40, una altura de 90 m-, y la corrección se documenta.",
        comoSeLee = "Un atípico repetido en la misma brigada o el mismo día apunta a un " +
            "problema de procedimiento, no a un árbol raro.",
        errores = listOf(
            "Eliminar atípicos hasta que el error de muestreo cumpla la norma. Eso no es " +
                "depuración: es fabricar el resultado.",
        ),
        relacionados = listOf("control_calidad_datos", "sesgo", "asimetria", "dato_crudo"),
        modulosDondeSeUsa = "El auditor de expedientes los señala con su regla y su motivo, y nunca los modifica por su cuenta.",
    ),

    Concepto(
        id = "correlacion",
        nombre = "Correlación",
        area = Area.MUESTREO,
        sinonimos = listOf("correlacion", "coeficiente de correlacion", "relacion entre variables", "r de pearson"),
        frase = "Una medida de cuánto se mueven juntas dos variables, entre -1 y 1.",
        explicacionExperta = "Alta correlación no implica causa, y en dasometría eso se ve a " +
            "diario: diámetro y altura correlacionan fuerte porque ambos crecen con la edad y " +
            "con el sitio, no porque uno cause al otro. La correlación mide solo relación " +
            "LINEAL: dos variables pueden estar perfectamente relacionadas por una curva y dar " +
            "correlación baja, que es justo lo que pasa entre DAP y volumen sin transformar.",
        formula = "r = Σ((x-x_med)(y-y_med)) / raiz(Σ(x-x_med)² · Σ(y-y_med)²)",
        unidad = "adimensional, entre -1 y 1",
        relacionados = listOf("regresion_lineal", "r2", "relacion_hipsometrica"),
    ),

    Concepto(
        id = "regresion_lineal",
        nombre = "Regresión lineal",
        area = Area.MUESTREO,
        sinonimos = listOf("regresion lineal", "regresion", "ajuste lineal", "minimos cuadrados", "recta de ajuste"),
        frase = "El ajuste de una recta que minimiza la suma de los cuadrados de las diferencias " +
            "entre lo observado y lo previsto.",
        explicacionExperta = "Es el motor de casi toda la biometría forestal: relaciones " +
            "altura-diámetro, ecuaciones de volumen -tras transformar-, curvas de índice de " +
            "sitio, doble muestreo. Sus supuestos -errores independientes, de varianza constante " +
            "y sin estructura- se incumplen a menudo en datos forestales, sobre todo el de " +
            "varianza constante: la dispersión del volumen crece con el tamaño del árbol. Por " +
            "eso se transforma a logaritmos o se usan mínimos cuadrados ponderados.",
        formula = "y = b0 + b1·x + e",
        unidad = "las de la variable dependiente",
        comoSeLee = "Los coeficientes se interpretan en unidades: b1 es cuánto cambia y por cada " +
            "unidad de x. Extrapolar fuera del rango de los datos usados para ajustar es la " +
            "fuente número uno de disparates.",
        errores = listOf(
            "Aplicar la ecuación a árboles fuera del rango de diámetros con que se ajustó.",
            "Juzgar el ajuste solo por el R², sin mirar los residuos.",
        ),
        relacionados = listOf("r2", "residuos", "syx", "homocedasticidad", "ecuacion_volumen", "relacion_hipsometrica"),
    ),

    Concepto(
        id = "r2",
        nombre = "Coeficiente de determinación (R²)",
        area = Area.MUESTREO,
        sinonimos = listOf("r2", "r cuadrado", "coeficiente de determinacion", "bondad de ajuste"),
        frase = "La proporción de la variación de y que el modelo explica.",
        explicacionExperta = "Es útil y está sobrevalorado. Tres advertencias que en " +
            "dasometría importan. Una: siempre sube al añadir variables, aunque no aporten, y " +
            "por eso se usa el R² ajustado para comparar modelos con distinto número de " +
            "parámetros. Dos: no se puede comparar entre modelos con distinta variable " +
            "dependiente -un R² sobre log(V) no es comparable con uno sobre V-. Tres: un R² de " +
            "0,98 es normal en ecuaciones de volumen y no significa un modelo bueno, porque la " +
            "mayor parte de esa correlación la aporta el simple hecho de que los árboles grandes " +
            "tienen más volumen.",
        formula = "R² = 1 - SCE/SCT",
        unidad = "adimensional, entre 0 y 1",
        errores = listOf(
            "Elegir una ecuación de volumen solo por su R². Entre dos con 0,97 y 0,98, puede " +
                "ser mejor la primera si sus residuos no tienen patrón.",
        ),
        relacionados = listOf("regresion_lineal", "residuos", "syx", "r2_ajustado"),
    ),

    Concepto(
        id = "r2_ajustado",
        nombre = "R² ajustado",
        area = Area.MUESTREO,
        sinonimos = listOf("r2 ajustado", "r cuadrado ajustado"),
        frase = "El R² penalizado por el número de parámetros, para poder comparar modelos de " +
            "distinto tamaño.",
        formula = "R²_aj = 1 - (1-R²)·(n-1)/(n-p-1)",
        unidad = "adimensional, entre 0 y 1",
        relacionados = listOf("r2", "regresion_lineal"),
    ),

    Concepto(
        id = "syx",
        nombre = "Error estándar de estimación (Syx)",
        area = Area.MUESTREO,
        sinonimos = listOf("syx", "error estandar de estimacion", "rmse", "error cuadratico medio", "raiz del error cuadratico medio"),
        frase = "La dispersión típica de los residuos: cuánto se equivoca el modelo, en las " +
            "unidades de la variable.",
        explicacionExperta = "Es más informativo que el R² para decidir si una ecuación sirve, " +
            "porque está en unidades reales: un Syx de 0,08 m³ en árboles que promedian 0,5 m³ " +
            "es un 16 % de error típico por árbol. Se suele expresar también en porcentaje de la " +
            "media, y así se compara entre ecuaciones y entre especies.",
        formula = "Syx = raiz( Σ(y - y^)² / (n - p) )",
        unidad = "las de la variable dependiente",
        relacionados = listOf("r2", "residuos", "regresion_lineal", "ecuacion_volumen"),
    ),

    Concepto(
        id = "residuos",
        nombre = "Residuos",
        area = Area.MUESTREO,
        sinonimos = listOf("residuos", "residual", "grafico de residuos", "analisis de residuos"),
        frase = "La diferencia entre lo observado y lo que el modelo predice, para cada dato.",
        explicacionExperta = "Mirar el gráfico de residuos contra los valores previstos es la " +
            "comprobación más rentable de todo el ajuste, y la que más se salta. Si los residuos " +
            "forman una nube sin forma, el modelo está bien; si forman una U, falta curvatura y " +
            "el modelo subestima en los extremos; si se abren en abanico, la varianza no es " +
            "constante y hay que ponderar o transformar. Un modelo con R² alto y residuos en U " +
            "es un modelo que se equivoca sistemáticamente justo en los árboles grandes, que son " +
            "los que llevan el volumen.",
        comoSeLee = "La forma del gráfico de residuos dice QUÉ le falta al modelo; el R² solo " +
            "dice cuánto.",
        relacionados = listOf("regresion_lineal", "homocedasticidad", "r2", "syx"),
    ),

    Concepto(
        id = "homocedasticidad",
        nombre = "Homocedasticidad",
        area = Area.MUESTREO,
        sinonimos = listOf("homocedasticidad", "varianza constante", "heterocedasticidad", "abanico de residuos"),
        frase = "Que la dispersión del error sea igual en todo el rango; cuando no lo es, se " +
            "llama heterocedasticidad.",
        explicacionExperta = "En datos de volumen es prácticamente imposible que se cumpla: los " +
            "árboles grandes tienen mucha más variación absoluta que los pequeños. Las dos " +
            "salidas son transformar a logaritmos -que estabiliza la varianza y además linealiza " +
            "la relación potencial- o ajustar por mínimos cuadrados ponderados con pesos " +
            "inversos a la varianza. Ignorarlo no sesga los coeficientes, pero sí invalida los " +
            "intervalos de confianza de las predicciones.",
        relacionados = listOf("residuos", "transformacion_logaritmica", "regresion_lineal"),
    ),

    Concepto(
        id = "transformacion_logaritmica",
        nombre = "Transformación logarítmica",
        area = Area.MUESTREO,
        sinonimos = listOf("transformacion logaritmica", "logaritmo", "log", "linealizar", "modelo potencial"),
        frase = "Tomar logaritmos para convertir una relación potencial en una recta y " +
            "estabilizar la varianza.",
        explicacionExperta = "La relación entre volumen y diámetro es potencial -V = a·D^b-, y " +
            "al tomar logaritmos queda ln V = ln a + b·ln D, que es una recta. Es la razón por " +
            "la que casi todas las ecuaciones de volumen y de biomasa se ajustan en escala " +
            "logarítmica. El precio es una trampa famosa: al volver a la escala original con la " +
            "exponencial, la estimación queda SESGADA hacia abajo, porque la media del logaritmo " +
            "no es el logaritmo de la media. Se corrige con el factor de Baskerville, " +
            "exp(Syx²/2), y omitirlo subestima la biomasa de forma sistemática.",
        formula = "ln V = ln a + b · ln D    ;    corrección: V = exp(ln V) · exp(Syx²/2)",
        unidad = "logaritmos en el ajuste; el resultado vuelve a las de la variable",
        errores = listOf(
            "Volver de logaritmos sin aplicar el factor de corrección. En biomasa es un error " +
                "conocido y un auditor lo busca.",
        ),
        relacionados = listOf("factor_correccion_baskerville", "regresion_lineal", "homocedasticidad", "alometria_biomasa"),
    ),

    Concepto(
        id = "factor_correccion_baskerville",
        nombre = "Factor de corrección de Baskerville",
        area = Area.MUESTREO,
        sinonimos = listOf("baskerville", "factor de correccion logaritmica", "correccion por transformacion"),
        frase = "El multiplicador que corrige el sesgo de volver de logaritmos a la escala " +
            "original.",
        explicacionExperta = "Su magnitud depende del error del modelo: con Syx = 0,2 en " +
            "escala log, el factor es 1,020, un 2 %. Con Syx = 0,4 sube al 8 %. Pequeño pero " +
            "sistemático, que es exactamente el tipo de error que hay que corregir.",
        formula = "FC = exp(Syx² / 2)",
        unidad = "adimensional (un multiplicador)",
        relacionados = listOf("transformacion_logaritmica", "syx", "alometria_biomasa"),
    ),

    Concepto(
        id = "prueba_hipotesis",
        nombre = "Prueba de hipótesis",
        area = Area.MUESTREO,
        sinonimos = listOf("prueba de hipotesis", "contraste", "test estadistico", "significancia"),
        frase = "El procedimiento para decidir si una diferencia observada puede explicarse por " +
            "el azar del muestreo.",
        explicacionExperta = "En trabajo forestal aplicado aparece poco y suele estar mal " +
            "usada. La pregunta habitual -¿este rodal tiene más volumen que aquel?- casi " +
            "siempre se contesta mejor con intervalos de confianza y con la MAGNITUD de la " +
            "diferencia que con un p-valor: una diferencia de 3 m³/ha puede ser estadísticamente " +
            "significativa con muchas parcelas y no significar nada para la decisión, y al revés.",
        relacionados = listOf("p_valor", "intervalo_confianza"),
    ),

    Concepto(
        id = "p_valor",
        nombre = "p-valor",
        area = Area.MUESTREO,
        sinonimos = listOf("p valor", "valor p", "p-value", "significativo"),
        frase = "La probabilidad de observar un resultado como el obtenido, o más extremo, si " +
            "la hipótesis nula fuera cierta.",
        explicacionExperta = "No es la probabilidad de que la hipótesis sea falsa, y no mide la " +
            "importancia del efecto. Un p menor que 0,05 con una muestra grande puede " +
            "corresponder a una diferencia irrelevante en el monte.",
        errores = listOf(
            "Leer significativo como importante. Son cosas distintas.",
        ),
        relacionados = listOf("prueba_hipotesis", "intervalo_confianza"),
    ),

    Concepto(
        id = "validacion_cruzada",
        nombre = "Validación de un modelo",
        area = Area.MUESTREO,
        sinonimos = listOf("validacion", "validacion cruzada", "validar modelo", "datos independientes"),
        frase = "Comprobar el modelo con datos que no se usaron para ajustarlo.",
        explicacionExperta = "Un modelo ajustado siempre se parece a sus propios datos; lo que " +
            "importa es cómo se comporta con otros. Lo ideal es reservar una parte de los " +
            "árboles apeados. Cuando hay pocos -lo normal, porque apear árboles es caro-, se usa " +
            "validación cruzada dejando uno fuera cada vez. Lo que se mira no es solo el error " +
            "medio, sino si hay sesgo por clase de tamaño: un modelo puede tener error medio cero " +
            "y equivocarse sistemáticamente en los árboles grandes.",
        relacionados = listOf("regresion_lineal", "syx", "ecuacion_volumen", "residuos"),
    ),
)
