/*
 * Builds the fixed catalogue of question-and-answer scenarios about forest inventory, sampling,
 * measurement, timber value, carbon, mapping and data handling, all written in Spanish. Calling
 * ListaEscenarios() runs invoke, which builds each entry through the private file-level Escenario
 * function at the bottom of the file. That function takes the names tokens, frases and temas and
 * passes them on as preguntas, claves and seguir. Each answer is assembled from string pieces
 * joined by the separators SS and S, which are copied once from Escenarios. Comment lines inside
 * the list only group the entries by theme and have no effect on the result.
 */
package com.belleno.escritorio.analisis.conocimiento.saber

/**
 * Holds no mutable state, only the two separator copies, so every call to invoke returns the same
 * content in the same order. The 48 ids in the list are all distinct snake_case strings, and each
 * entry carries a nivel of BASICO, NORMAL or A_FONDO. Because the list is written as one literal,
 * the position of an entry is its position in the returned list. Moving a block changes the order
 * that callers iterate over, even though no entry's content changes.
 */
internal object ListaEscenarios {
    /**
     * Short private alias for Escenarios.SS, read once when this object is first accessed. In the
     * answer texts it marks the break between one block of prose and the next. It is spliced in
     * three ways: as ${SS}, as $SS at the end of a literal, or as + SS + between literals. The
     * braces are needed whenever a letter, digit or underscore follows directly. For example,
     * "${SS}n = (t · CV / E%)²" written as "$SSn" would refer to an identifier SSn that does not
     * exist, and the file would not compile.
     */
    private val SS = Escenarios.SS
    /**
     * Short private alias for Escenarios.S, read at the same moment as SS. The texts place it
     * before each item of a numbered or dashed list inside an answer, as in "${S}2. SEPARADOR" or
     * "$S" + "- CENSO". SS is used instead where a paragraph ends. As with SS, write ${S} when the
     * next character could continue an identifier: "${S}1." relies on the braces, and "$S1." would
     * look for a name S1 that is not declared here.
     */
    private val S = Escenarios.S

    /**
     * Evaluates the whole listOf expression on every call, so each caller gets a newly built list,
     * and building it again repeats all of the string concatenation. Each Escenario(...) call uses
     * the named arguments tokens, frases and temas, which only the private wrapper below declares,
     * so it resolves to that wrapper and not to the class constructor. For cuantas_parcelas, for
     * example, the three example questions become preguntas, the three key groups become claves,
     * and the four terms become seguir. Keys in frases are lower-case with accents and ñ removed
     * ("tamano", "pequenas"), while the questions in tokens keep them. Every entry here passes
     * temas, so the wrapper's emptyList default is never used.
     */
    operator fun invoke(): List<Escenario> = listOf(
        // ───── Muestreo: tamaño, número y repartición de parcelas ─────

        Escenario(
            id = "cuantas_parcelas",
            tokens = listOf(
                "¿Cuántas parcelas necesito?",
                "¿Cuántas parcelas tengo que hacer para este rodal?",
                "¿Cómo calculo el tamaño de muestra?",
            ),
            frases = listOf(
                listOf("cuantas", "parcelas"), listOf("tamano", "muestra"),
                listOf("numero", "parcelas"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Depende de dos cosas y de ninguna más: de lo variable que sea el bosque y de la precisión " +
                "que te exijan.${SS}n = (t · CV / E%)², y si la muestra va a ser una parte grande de la " +
                "población, se corrige con n = n0 / (1 + n0/N).${SS}El CV no se adivina ni se copia de otro " +
                "inventario: sale de un premuestreo de 10 a 20 parcelas del propio rodal, con el MISMO tamaño " +
                "de parcela que vas a usar después. Esas parcelas no se tiran: si el diseño no cambia, entran en " +
                "el inventario definitivo.${SS}Dos avisos. El primero: n crece con el cuadrado, así que pedir la " +
                "mitad de error cuesta cuatro veces más trabajo. El segundo: con pocas parcelas, t no vale 2, " +
                "vale bastante más, y usar 2 deja el cálculo corto.${SS}En el programa esto lo hace el módulo de " +
                "premuestreo, que además te dice qué error llevas con las parcelas que ya hiciste.",
            temas = listOf("premuestreo", "coeficiente_variacion", "tamano_muestra", "t_student"),
        ),

        Escenario(
            id = "error_mayor_que_exigido",
            tokens = listOf(
                "Me salió 25 % de error de muestreo y me exigen 15 %",
                "El error de muestreo salió muy alto, ¿qué hago?",
                "¿Cómo bajo el error de muestreo?",
            ),
            frases = listOf(
                listOf("bajar", "error"), listOf("como", "bajo", "error"), listOf("error", "alto"),
                listOf("error", "exigen"), listOf("reducir", "error"), listOf("error", "muy", "grande"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Tienes tres salidas honestas y una que no lo es.${SS}1. Más parcelas. Funciona siempre, " +
                "pero el error baja con la RAÍZ de n: para pasar, por ejemplo, de un 25 % a un 12,5 % necesitas " +
                "cuatro veces las parcelas que tienes. Suele ser la más cara.${SS}2. Estratificar. Casi siempre " +
                "es lo más rentable: si el rodal mezcla zonas distintas -edad, especie, sitio-, separarlas quita " +
                "del error toda la variación que había ENTRE ellas. Necesitas las superficies de cada estrato " +
                "para ponderar.${SS}3. Revisar si la variabilidad es real o es error de medición. Un CV " +
                "disparado a veces viene de una brigada que midió distinto, de parcelas mal delimitadas o de un " +
                "dato atípico que en realidad es un error de captura. Eso se arregla sin volver al campo.${SS}Lo " +
                "que no vale: quitar parcelas bajas hasta que el número cuadre, o bajar el nivel de confianza sin " +
                "decirlo. Las dos cosas se notan en una revisión.${SS}Y si después de todo sigue alto, declararlo " +
                "es una opción profesional: un error del 20 % dicho es mejor que uno del 12 % fabricado.",
            temas = listOf("error_muestreo", "estratificado", "tamano_muestra", "valor_atipico"),
        ),

        Escenario(
            id = "censo_o_muestreo",
            tokens = listOf(
                "¿Hago censo o muestreo?",
                "¿Cuándo conviene un censo y cuándo parcelas?",
                "¿Mido todos los árboles o solo una parte?",
            ),
            frases = listOf(
                listOf("censo", "muestreo"), listOf("censo", "parcelas"),
                listOf("todos", "arboles", "parte"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "La pregunta correcta no es cuál es más exacto, sino qué vas a hacer con el resultado." +
                "${SS}CENSO cuando hace falta identificar árbol por árbol: aprovechamiento comercial con " +
                "marqueo, autorización de corta, especies de alto valor, o superficies pequeñas. Da un total, " +
                "no una media con intervalo, y no tiene error de muestreo.${SS}MUESTREO cuando lo que necesitas " +
                "es una estimación por hectárea del conjunto: existencias, plan de manejo, seguimiento. Con un " +
                "buen diseño, unas decenas de parcelas dan una cifra defendible en superficies donde censar sería " +
                "imposible.${SS}Y el matiz que se olvida: un censo no es automáticamente mejor. Mil árboles " +
                "medidos con prisa por brigadas cansadas producen peores cifras que cien árboles medidos bien. " +
                "El censo cambia el error de muestreo por error de medición, y en superficies grandes ese cambio " +
                "sale perdiendo.",
            temas = listOf("censo_forestal", "muestreo_forestal", "error_muestreo", "censo_comercial"),
        ),

        Escenario(
            id = "que_modulo_uso",
            tokens = listOf(
                "¿Qué módulo del programa uso para mi inventario?",
                "¿Cuál de los cuatro tipos de inventario me conviene?",
                "¿Premuestreo, cuadradas, circulares o censo?",
            ),
            frases = listOf(
                listOf("que", "modulo", "inventario"), listOf("cual", "modulo", "uso"),
                listOf("premuestreo", "censo", "circulares"), listOf("tipo", "inventario", "elijo"),
                listOf("tipos", "inventario", "conviene"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "Los cuatro módulos de inventario no son cuatro versiones de lo mismo:$SS" +
                "- PREMUESTREO: cuando todavía no sabes cuántas parcelas hacen falta. Calcula el tamaño de " +
                "muestra y el error alcanzado, y trabaja con estratos ponderados por superficie.$S" +
                "- PARCELAS CUADRADAS: inventario por parcelas de lados rectos, cómodo en plantaciones con " +
                "marco regular y en predios con límites rectos.$S" +
                "- PARCELAS CIRCULARES: lo mismo, pero con centro y radio. Es la más rápida de replantear y la " +
                "que menos árboles dudosos produce en el borde.$S" +
                "- CENSO: cuando mides todos los árboles y necesitas cada uno identificado, organizado por " +
                "rodales.${SS}Elegir mal cuesta una temporada de campo, así que la decisión va antes de salir. " +
                "Si me dices qué vas a hacer con el resultado, te digo cuál encaja.",
            temas = listOf("premuestreo", "parcela_cuadrada", "parcela_circular", "censo_forestal"),
        ),

        Escenario(
            id = "tamano_de_parcela",
            tokens = listOf(
                "¿De qué tamaño hago las parcelas?",
                "¿500 o 1000 metros cuadrados?",
                "¿Parcelas grandes o pequeñas?",
            ),
            frases = listOf(
                listOf("tamano", "parcela"), listOf("parcelas", "grandes", "pequenas"),
                listOf("superficie", "parcela"), listOf("500", "1000"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "La regla práctica es que la parcela contenga del orden de 15 a 30 árboles del diámetro " +
                "mínimo hacia arriba.${SS}Con menos, el efecto de borde y el azar dominan y el coeficiente de " +
                "variación se dispara. Con muchos más, estás gastando tiempo en una precisión dentro de la " +
                "parcela que el cálculo no usa: el error de muestreo se calcula ENTRE parcelas, no entre " +
                "árboles.${SS}El intercambio real es este: parcelas pequeñas dan más variabilidad entre ellas " +
                "-peor error para el mismo número- pero cuestan menos cada una, así que con el mismo " +
                "presupuesto haces más. Por eso lo que se compara no es tamaño contra tamaño, sino error " +
                "alcanzado por jornada de campo.${SS}Sea cual sea el que elijas, no lo cambies a mitad del " +
                "inventario, y si hay subparcelas de regeneración, cada tamaño lleva su propio factor de " +
                "expansión.",
            temas = listOf("parcela_fija", "factor_expansion", "coeficiente_variacion", "error_de_borde"),
        ),

        Escenario(
            id = "circular_o_cuadrada",
            tokens = listOf(
                "¿Parcela circular o cuadrada?",
                "¿Qué es mejor, círculo o cuadrado?",
            ),
            frases = listOf(
                listOf("circular", "cuadrada"), listOf("circulo", "cuadrado"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "CIRCULAR: solo hay que marcar un punto, se replantea en un minuto y es la figura con " +
                "menos borde por unidad de superficie, así que produce menos árboles dudosos. Es la opción por " +
                "defecto en bosque natural.${SS}CUADRADA O RECTANGULAR: se alinea con las hileras de una " +
                "plantación y con límites rectos, y la forma alargada atraviesa más variación del terreno, lo " +
                "que baja la varianza entre parcelas. A cambio, hay que controlar ángulos y tiene más borde." +
                "${SS}Las dos exigen lo mismo en ladera: corregir el radio o el lado por pendiente, porque la " +
                "superficie de una hectárea siempre es horizontal.",
            temas = listOf("parcela_circular", "parcela_cuadrada", "correccion_pendiente_parcela", "error_de_borde"),
        ),

        Escenario(
            id = "reparto_entre_estratos",
            tokens = listOf(
                "¿Cómo reparto las parcelas entre los estratos?",
                "¿Cuántas parcelas por estrato?",
            ),
            frases = listOf(
                listOf("reparto", "estratos"), listOf("parcelas", "estrato"),
                listOf("asignacion", "estratos"), listOf("cuantas", "parcelas", "estrato"),
            ),
            nivel = Nivel.A_FONDO,
            respuesta = "Hay dos repartos y dan resultados distintos.${SS}PROPORCIONAL a la superficie: cada " +
                "estrato recibe parcelas en proporción a su peso. Es lo normal, es sencillo de defender y no " +
                "necesita saber nada de antemano.${SS}ÓPTIMO (Neyman): cada estrato recibe parcelas en " +
                "proporción a su superficie MULTIPLICADA por su desviación estándar. Da el menor error posible " +
                "para el mismo número total de parcelas, y la ganancia es real cuando un estrato es mucho más " +
                "variable que los otros. Exige conocer las varianzas, que salen del premuestreo.${SS}Lo que no " +
                "se puede hacer en ningún caso es dejar un estrato con una sola parcela: sin al menos dos no " +
                "hay varianza dentro del estrato, y el estimador se queda cojo. Si un estrato es tan pequeño " +
                "que no aguanta dos parcelas, conviene fundirlo con otro.",
            temas = listOf("estratificado", "tamano_muestra", "premuestreo", "varianza"),
        ),

        // ───── Campo: decisiones sobre los datos que se recogen ─────

        Escenario(
            id = "arbol_bifurcado",
            tokens = listOf(
                "¿Qué hago con un árbol bifurcado?",
                "Un árbol se divide en dos, ¿lo cuento una o dos veces?",
            ),
            frases = listOf(
                listOf("arbol", "bifurcado"), listOf("bifurcacion", "dap"),
                listOf("arbol", "dos", "fustes"), listOf("arbol", "divide", "dos"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "La convención: si la bifurcación está POR DEBAJO de 1,30 m, son dos árboles y se mide " +
                "cada fuste. Si está por ENCIMA, es uno solo y se mide a 1,30 m como cualquier otro.${SS}Lo " +
                "importante no es tanto cuál de las dos reglas elijas como que TODO el equipo use la misma y " +
                "quede escrita en la ficha de campo. Cuando la mitad de la brigada cuenta uno y la otra mitad " +
                "cuenta dos, la densidad por hectárea deja de significar nada y ya no hay forma de arreglarlo " +
                "en gabinete.${SS}Mismo criterio para los casos raros: árbol con gamba o contrafuerte -se mide " +
                "30 cm por encima de donde acaba la deformación y se anota-, e inclinado -se mide perpendicular " +
                "al eje del fuste, no al suelo-.",
            temas = listOf("dap", "ficha_campo", "densidad_arboles_ha"),
        ),

        Escenario(
            id = "parcela_cae_mal",
            tokens = listOf(
                "Una parcela cayó en un camino, ¿la muevo?",
                "La parcela cae en un río o en un peñasco",
                "¿Puedo mover una parcela de sitio?",
            ),
            frases = listOf(
                listOf("mover", "parcela"), listOf("parcela", "cayo"), listOf("parcela", "camino"),
                listOf("parcela", "inaccesible"), listOf("parcela", "cae"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "No. Cada parcela desplazada por comodidad empuja la estimación hacia lo accesible, y " +
                "ese sesgo no aparece en ninguna fórmula de error: el inventario sale precioso y equivocado." +
                "${SS}Qué hacer en cada caso:${S}- Cae en un camino, un claro o una zona sin árboles DENTRO " +
                "del rodal: se mide igual y se anota como está, aunque salga cero árboles. Una parcela vacía " +
                "es un dato, y quitarla infla la media.${S}- Cae fuera del rodal o en otro uso del suelo: no " +
                "pertenece a la población que estás estimando; se documenta y se sustituye por la siguiente del " +
                "sorteo, con el criterio escrito de antemano.${S}- Cae en el borde del rodal: no se mete hacia " +
                "dentro. Se usa una corrección de borde, como parcela espejo o media parcela.${S}- Es " +
                "peligrosa o inalcanzable de verdad: se documenta el motivo y se reemplaza según la regla " +
                "fijada antes de salir al campo, no según el día.",
            temas = listOf("muestreo_forestal", "sesgo", "error_de_borde", "media"),
        ),

        Escenario(
            id = "parcela_vacia",
            tokens = listOf(
                "Una parcela salió sin árboles, ¿la elimino?",
                "¿Qué hago con las parcelas vacías?",
            ),
            frases = listOf(
                listOf("parcela", "vacia"), listOf("parcela", "sin", "arboles"),
                listOf("parcelas", "ceros"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "Se queda, y se anota como cero, no en blanco.${SS}Una parcela sin árboles es " +
                "información real sobre el rodal: dice que hay claros. Si la quitas, la media sube y el error " +
                "baja, y las dos cosas son mentira.${SS}Ojo a la diferencia entre cero y vacío: cero " +
                "significa que se midió y no había nada; vacío significa que no se midió. El cálculo los trata " +
                "distinto y tiene razón en hacerlo.",
            temas = listOf("valor_ausente", "media", "sesgo"),
        ),

        Escenario(
            id = "pendiente_parcela",
            tokens = listOf(
                "¿Cómo corrijo la parcela por la pendiente?",
                "Estoy en ladera, ¿cambia el radio de la parcela?",
            ),
            frases = listOf(
                listOf("pendiente", "parcela"), listOf("ladera", "radio"), listOf("corregir", "pendiente"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Sí, y es de los errores que más se saltan porque siempre va en el mismo sentido." +
                "${SS}Las hectáreas se miden en proyección HORIZONTAL: así están los mapas, los títulos y las " +
                "superficies de tus estratos. Si estiras la cinta siguiendo el suelo, abarcas menos superficie " +
                "horizontal de la que declaras, y TODOS los valores por hectárea salen altos.${SS}La " +
                "corrección: distancia inclinada = distancia horizontal × raiz(1 + (p/100)²).${SS}Con un radio " +
                "nominal de 12,62 m -500 m²- y una pendiente del 50 %, se estira a 12,62 × 1,118 = 14,11 m." +
                "${SS}La magnitud del error si no corriges: alrededor del 4 % a 30 % de pendiente, más del " +
                "15 % a 60 %. No se compensa entre parcelas porque nunca cambia de signo.",
            temas = listOf("correccion_pendiente_parcela", "pendiente", "parcela_circular", "sesgo"),
        ),

        // ───── Alturas: el problema recurrente del dasómetra ─────

        Escenario(
            id = "alturas_no_se_ven",
            tokens = listOf(
                "No se ve la punta de los árboles, ¿cómo mido la altura?",
                "¿Tengo que medir la altura de todos los árboles?",
            ),
            frases = listOf(
                listOf("altura", "todos", "arboles"), listOf("medir", "altura", "bosque", "cerrado"),
                listOf("no", "veo", "punta"), listOf("submuestra", "alturas"), listOf("punta", "mido", "altura"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "No hace falta medirlas todas, y en bosque cerrado ni siquiera es posible." + SS +
                "Lo correcto es medir una submuestra que cubra TODO el rango de diámetros -incluidos los más " +
                "gruesos y los más finos-, ajustar con ella una relación altura-diámetro del propio rodal, y " +
                "estimar el resto.${SS}Tres condiciones que lo hacen válido:${S}1. La submuestra no puede ser " +
                "solo de árboles dominantes, o la curva sale alta para todos.${S}2. La curva es local: la de " +
                "otro rodal no vale, aunque sea la misma especie.${S}3. Las alturas estimadas se MARCAN como " +
                "estimadas. No es lo mismo defender un volumen medido que uno modelado, y el informe tiene que " +
                "poder decirlo.${SS}Y si no se ve la punta de un árbol concreto: se estima con la curva, no se " +
                "completa a ojo. Apuntar a una rama en vez de al ápice siempre sobreestima.",
            temas = listOf("relacion_hipsometrica", "altura_total", "hipsometro", "valor_ausente"),
        ),

        // ───── GPS y posicionamiento: "al lado del camino" no es un lindero ─────

        Escenario(
            id = "gps_impreciso",
            tokens = listOf(
                "El GPS me marca 15 metros de error bajo el bosque",
                "¿Por qué el GPS se vuelve loco bajo los árboles?",
                "¿Puedo levantar un lindero con el celular?",
            ),
            frases = listOf(
                listOf("gps", "error"), listOf("gps", "bosque"), listOf("gps", "lindero"),
                listOf("precision", "gps"), listOf("gps", "impreciso"), listOf("gps", "arboles"),
                listOf("gps", "error", "bosque"), listOf("lindero", "celular"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Bajo dosel es lo normal, y tiene dos causas que se suman.${SS}MULTITRAYECTORIA: la " +
                "señal rebota en troncos y llega más tarde, y el receptor la toma por un satélite más lejano. " +
                "Es la causa de los saltos del puntero. Más tiempo de observación no la arregla.${SS}GEOMETRÍA: " +
                "la copa tapa parte del cielo, quedan pocos satélites y mal repartidos, el DOP sube y la misma " +
                "calidad de señal produce más error.${SS}Lo que hay que saber del número que enseña el " +
                "aparato: es una estimación estadística, no una garantía. Se puede estar a 20 m con el " +
                "receptor diciendo 4 m.${SS}Para navegar a una parcela, 5 a 15 m basta. Para un LINDERO no: eso " +
                "pide corrección diferencial o RTK, y en bosque suele hacerse en claros o por posproceso. " +
                "Presentar un lindero levantado con un receptor de navegación como medición topográfica es un " +
                "problema esperando fecha.",
            temas = listOf("precision_gps", "multitrayectoria", "hdop", "correccion_diferencial"),
        ),

        // ───── Volumen: ecuaciones, transferencia y validación ─────

        Escenario(
            id = "no_tengo_ecuacion",
            tokens = listOf(
                "No tengo ecuación de volumen para mi especie, ¿qué hago?",
                "¿Qué ecuación de volumen uso?",
                "¿Puedo usar una ecuación de otro país?",
            ),
            frases = listOf(
                listOf("ecuacion", "volumen", "uso"), listOf("no", "tengo", "ecuacion"),
                listOf("ecuacion", "otro", "pais"), listOf("que", "ecuacion", "elijo"),
                listOf("ecuacion", "prestada"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "En orden de preferencia:$SS" +
                "1. Una ecuación ajustada con árboles de TU zona y tu especie. Es lo único que no introduce " +
                "sesgo de origen.$S" +
                "2. Una regional de la misma especie, comprobando que el rango de diámetros y alturas del " +
                "ajuste cubra tus árboles.$S" +
                "3. Una de la misma especie de otra región, declarándolo en el informe.$S" +
                "4. Un factor de forma, que es la aproximación más burda: V = g · h · f, con f entre 0,40 y " +
                "0,60 según la especie.${SS}Lo que hay que entender de la opción prestada es qué tipo de error " +
                "mete. No es ruido que se compense al promediar muchos árboles: es SESGO, empuja siempre en el " +
                "mismo sentido, y el error de muestreo que declares no lo recoge. Un inventario con 8 % de " +
                "error y ecuación ajena puede estar más lejos de la verdad que uno con 15 % y ecuación " +
                "local.${SS}Si vas a apear árboles alguna vez, veinte o treinta bien repartidos por clase " +
                "diamétrica ya permiten ajustar algo propio, y eso vale más que cualquier refinamiento del " +
                "muestreo.",
            temas = listOf("ecuacion_volumen", "factor_forma", "sesgo", "schumacher_hall", "validacion_cruzada"),
        ),

        Escenario(
            id = "volumen_no_cuadra",
            tokens = listOf(
                "El volumen me salió distinto al del año pasado",
                "¿Por qué mi volumen no coincide con el inventario anterior?",
            ),
            frases = listOf(
                listOf("volumen", "distinto", "anterior"), listOf("volumen", "no", "coincide"),
                listOf("comparar", "dos", "inventarios"), listOf("volumen", "ano", "pasado"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Antes de concluir que el rodal creció o se degradó, hay que descartar cinco cosas, en " +
                "este orden:$SS" +
                "1. ¿La misma ECUACIÓN de volumen? Cambiarla mueve el resultado más que varios años de " +
                "crecimiento.$S" +
                "2. ¿Con corteza o sin corteza, total o comercial? La diferencia puede ser del 10 al 20 %." +
                "$S" +
                "3. ¿El mismo diámetro mínimo de inventario? Contar desde 5 cm o desde 10 cm son dos " +
                "poblaciones distintas.$S" +
                "4. ¿La misma superficie de rodal? Si la cartografía se rehízo, el denominador cambió.$S" +
                "5. ¿El error de muestreo de los dos permite distinguirlos? Dos estimaciones con ±15 % cada " +
                "una pueden diferir un 20 % sin que nada haya cambiado.${SS}Y la advertencia de fondo: " +
                "comparar dos inventarios independientes es una manera pobre de medir crecimiento, porque " +
                "arrastra el error de los dos. Crecimiento se mide con parcelas permanentes remedidas, donde " +
                "los mismos árboles se comparan consigo mismos.",
            temas = listOf("ecuacion_volumen", "corteza", "error_muestreo", "parcela_permanente", "flujo_carbono"),
        ),

        Escenario(
            id = "no_se_suman_por_hectarea",
            tokens = listOf(
                "¿Por qué no puedo sumar el volumen por hectárea de las parcelas?",
                "¿Cómo saco el volumen total del rodal?",
            ),
            frases = listOf(
                listOf("sumar", "hectarea"), listOf("volumen", "total", "rodal"),
                listOf("suma", "parcelas"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Porque un valor por hectárea ya es una densidad, no una cantidad.${SS}Cada parcela " +
                "estima, a su manera, lo mismo: cuántos metros cúbicos hay en UNA hectárea de ese rodal. Sumar " +
                "veinte estimaciones de la misma cosa da veinte veces la cifra, no el total.${SS}Lo que las " +
                "combina es la MEDIA. Y el total del rodal sale de multiplicar esa media por la superficie:" +
                "${SS}volumen total = volumen medio por hectárea × superficie en hectáreas${SS}Con estratos, " +
                "la media es ponderada por la superficie de cada estrato, no por el número de parcelas. " +
                "Ponderar por parcelas da un número parecido al bueno, que es justo lo que lo hace peligroso.",
            temas = listOf("media", "factor_expansion", "estratificado", "area_basal_rodal"),
        ),

        Escenario(
            id = "dato_raro",
            tokens = listOf(
                "Tengo un árbol con 400 cm de DAP, ¿lo borro?",
                "¿Qué hago con un dato atípico?",
                "Me salió una parcela rarísima",
            ),
            frases = listOf(
                listOf("dato", "atipico"), listOf("borro", "dato"), listOf("dato", "raro"),
                listOf("valor", "extrano"), listOf("eliminar", "outlier"), listOf("dap", "borro"),
                listOf("parcela", "rar"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Se investiga, no se borra." + SS + "Primero hay que separar dos cosas que se parecen: " +
                "un ERROR de captura -un DAP de 400 cm que en la boleta era 40, una altura de 90 m- y un dato " +
                "LEGÍTIMO extremo -una parcela con un árbol enorme en bosque natural-.${SS}Si es un error " +
                "identificado, se corrige, se documenta el cambio y se conserva el dato original. Corregir " +
                "sobre el dato crudo sin dejar rastro destruye la evidencia y hace que el expediente deje de " +
                "ser auditable.${SS}Si es un dato real, se queda. Quitarlo falsea la media y hunde " +
                "artificialmente el error: esa parcela está diciéndote algo verdadero sobre la variabilidad " +
                "del bosque.${SS}Señal útil: si los atípicos se concentran en una brigada o en un día, el " +
                "problema es de procedimiento y no de árboles raros.${SS}En el programa, el auditor de " +
                "expedientes los señala con su regla y su motivo, y nunca modifica nada por su cuenta.",
            temas = listOf("valor_atipico", "dato_crudo", "control_calidad_datos", "sesgo"),
        ),

        // ───── Importación: cuando el archivo no llega "platito" ─────

        Escenario(
            id = "importacion_rara",
            tokens = listOf(
                "Importé un archivo y las especies salen con símbolos raros",
                "Los números se partieron en dos columnas al importar",
                "¿Por qué salió mal la importación?",
            ),
            frases = listOf(
                listOf("importar", "raros"), listOf("importacion", "mal"), listOf("simbolos", "raros"),
                listOf("csv", "columnas"), listOf("acentos", "importar"), listOf("columnas", "importar"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Casi siempre es una de estas tres, y las tres se arreglan en el momento de importar:" +
                "${SS}1. CODIFICACIÓN. Si el archivo no viene en UTF-8, las tildes y la ñ llegan rotas. Es " +
                "típico de los DBF antiguos y de los CSV exportados por programas viejos.${S}2. SEPARADOR. En " +
                "configuraciones que usan la coma como decimal, un CSV separado por comas parte cada número en " +
                "dos columnas. El separador de campos tiene que ser distinto del separador decimal.${S}3. MAPEO " +
                "DE COLUMNAS. Aceptar el emparejamiento automático sin mirarlo es la forma más rápida de meter " +
                "circunferencias en la columna del diámetro, lo que triplica cada árbol.${SS}Regla que evita " +
                "casi todo: el importador tiene que ENSEÑAR qué entendió -qué columna es qué y en qué unidades- " +
                "antes de guardar nada. Así funciona la importación flexible de este programa, que además nunca " +
                "decide por el nombre del archivo.",
            temas = listOf("importacion", "csv", "dbf", "unidad_medida", "cap"),
        ),

        Escenario(
            id = "dap_o_cap",
            tokens = listOf(
                "Medí circunferencia, ¿cómo la paso a diámetro?",
                "¿Puedo mezclar CAP y DAP?",
            ),
            frases = listOf(
                listOf("circunferencia", "diametro"), listOf("cap", "dap"), listOf("perimetro", "diametro"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "DAP = CAP / 3,1416. Una circunferencia de 94,2 cm es un diámetro de 30,0 cm.${SS}Lo " +
                "que NO se puede hacer es mezclar las dos cosas en el mismo inventario. Un CAP anotado por " +
                "descuido en la columna del diámetro triplica ese árbol, y como el volumen va con el cuadrado, " +
                "lo multiplica por más de nueve. El cálculo no tiene forma de distinguirlo y no va a " +
                "avisar.${SS}Si el archivo trae una columna de CAP, se convierte al importar, una sola vez, y " +
                "queda escrito en la ficha del inventario que se hizo.",
            temas = listOf("cap", "dap", "importacion", "area_basimetrica"),
        ),

        // ───── Manejo: cuándo se interviene y cuándo se cosecha ─────

        Escenario(
            id = "necesita_raleo",
            tokens = listOf(
                "¿Cómo sé si mi rodal necesita raleo?",
                "¿Está muy denso mi bosque?",
                "¿Cuándo tengo que ralear?",
            ),
            frases = listOf(
                listOf("necesita", "raleo"), listOf("cuando", "ralear"), listOf("rodal", "denso"),
                listOf("hace", "falta", "raleo"), listOf("denso", "bosque"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Tres señales, de la más objetiva a la más visible:$SS" +
                "1. ÁREA BASAL Y DENSIDAD JUNTAS. Ninguna de las dos sola dice nada: 1.200 árboles por hectárea " +
                "pueden ser una plantación joven excelente o un rodal estancado, y lo que las distingue es el " +
                "diámetro medio. Si el área basal está alta con diámetros pequeños, hay competencia.$SS" +
                "2. ÍNDICE DE DENSIDAD DEL RODAL. Es la forma técnica de contestar si el sitio está lleno, " +
                "porque combina número y tamaño y es comparable entre edades. Por debajo de la cuarta parte " +
                "del máximo el sitio está desaprovechado; cerca del máximo empieza la mortalidad por " +
                "competencia.$SS" +
                "3. LA COPA. Cuando la copa viva baja de alrededor de un tercio de la altura del árbol, el " +
                "raleo ya llega tarde: el árbol pierde capacidad de responder porque la copa no se " +
                "reconstruye.${SS}La prescripción se escribe en área basal residual -'bajar a 18 m²/ha'- " +
                "porque es lo que se puede comprobar en campo con un relascopio.${SS}Yo puedo explicarte los " +
                "criterios; la prescripción de TU rodal la firma quien lo ha visto.",
            temas = listOf("raleo", "indice_densidad_rodal", "area_basal_rodal", "espesura", "raleo_por_lo_bajo"),
        ),

        Escenario(
            id = "cuando_cortar",
            tokens = listOf(
                "¿Cuándo debo cortar la plantación?",
                "¿Cuál es el turno óptimo?",
            ),
            frases = listOf(
                listOf("cuando", "cortar"), listOf("turno", "optimo"), listOf("edad", "corta"),
                listOf("cuando", "cosechar"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Depende de qué turno te interese, y no dan el mismo número:$SS" +
                "- TÉCNICO o de máxima producción en volumen: la edad donde el incremento medio anual es " +
                "máximo, que es exactamente donde el incremento corriente lo corta. Mientras el corriente " +
                "esté por encima del medio, el rodal todavía mejora su promedio.$S" +
                "- FINANCIERO: el que maximiza el valor actual neto. Casi siempre es más corto, porque el " +
                "dinero tiene coste de oportunidad.$S" +
                "- DE DIÁMETRO OBJETIVO: cuando el producto manda, se corta al alcanzar el diámetro que ese " +
                "producto pide, sin mirar la edad.${SS}Para calcularlo necesitas crecimiento del sitio, y eso " +
                "significa parcelas permanentes o tablas de producción de tu región y tu régimen de manejo. " +
                "Una tabla de otro país con otra densidad inicial no describe tu plantación.",
            temas = listOf("turno", "incremento_medio_anual", "incremento_corriente_anual", "tabla_produccion", "indice_sitio"),
        ),

        // ───── Carbono: de m³ a tCO₂e con las cuentas en la mano ─────

        Escenario(
            id = "volumen_a_carbono",
            tokens = listOf(
                "¿Cómo paso de volumen a carbono?",
                "¿Cómo calculo el CO2 de mi bosque?",
            ),
            frases = listOf(
                listOf("volumen", "carbono"), listOf("calcular", "co2"), listOf("pasar", "biomasa"),
                listOf("cuanto", "carbono"), listOf("calculo", "co2"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "La cadena tiene cuatro pasos y cada uno mete su propio error:$SS" +
                "1. Volumen -> biomasa del fuste: multiplicar por la densidad BÁSICA de la madera (peso seco " +
                "al horno entre volumen verde). No es la densidad al 12 % de las fichas de propiedades " +
                "mecánicas.$S" +
                "2. Biomasa del fuste -> biomasa aérea: multiplicar por el factor de expansión, que añade " +
                "ramas, corteza y follaje. Entre 1,1 y 1,6 según especie y edad.$S" +
                "3. Biomasa -> carbono: multiplicar por la fracción de carbono, 0,47 por defecto del IPCC.$S" +
                "4. Carbono -> CO2 equivalente: multiplicar por 44/12 = 3,667. Este no es un supuesto, es " +
                "estequiometría.${SS}Ejemplo completo: 120 m³/ha × 0,50 t/m³ × 1,3 = 78 t/ha de biomasa " +
                "aérea; × 0,47 = 36,7 t C/ha; × 3,667 = 134,5 t CO2e/ha.${SS}Y lo que hay que declarar " +
                "siempre: si se incluyen las raíces -si nadie declaró una razón raíz-vástago, NO están- y de " +
                "dónde salió cada factor. En el módulo de carbono del programa, los supuestos viajan dentro " +
                "del propio resultado.",
            temas = listOf("biomasa_aerea", "densidad_madera", "factor_expansion_biomasa",
                "fraccion_carbono", "co2_equivalente"),
        ),

        Escenario(
            id = "carbono_no_coincide",
            tokens = listOf(
                "Mi carbono da distinto al de otro estudio del mismo bosque",
                "¿Por qué mi cifra de carbono es más baja?",
            ),
            frases = listOf(
                listOf("carbono", "distinto"), listOf("carbono", "no", "coincide"),
                listOf("carbono", "otro", "estudio"), listOf("cifra", "carbono", "baja"),
            ),
            nivel = Nivel.A_FONDO,
            respuesta = "Casi siempre es una de estas, y ninguna es un error de cálculo:$SS" +
                "1. COMPARTIMENTOS distintos. Incluir raíces cambia el resultado alrededor de un 20 %; " +
                "incluir suelo puede duplicarlo. Dos cifras de carbono no se comparan sin la lista de qué " +
                "entra en cada una.$S" +
                "2. DENSIDAD de la madera. Un valor genérico por grupo de especies frente a uno medido " +
                "localmente mueve el resultado fácilmente un 15 %.$S" +
                "3. FRACCIÓN de carbono: 0,47 frente al antiguo 0,50 son un 6 %.$S" +
                "4. RUTA de cálculo: volumen por densidad por expansión, o alometría directa. No tienen por " +
                "qué coincidir.$S" +
                "5. CORRECCIÓN LOGARÍTMICA. Si la alométrica se ajustó en logaritmos y no se aplicó el " +
                "factor de Baskerville, la biomasa sale sistemáticamente baja.${SS}La forma de resolver la " +
                "discusión es poner las dos cadenas de conversión una al lado de la otra, factor por factor. " +
                "Si una de las dos no puede enseñar su cadena, la discusión ya está resuelta.",
            temas = listOf("biomasa", "densidad_madera", "fraccion_carbono", "alometria_biomasa",
                "factor_correccion_baskerville", "nivel_ipcc"),
        ),

        Escenario(
            id = "stock_o_captura",
            tokens = listOf(
                "¿Cuánto carbono captura mi bosque al año?",
                "¿Es lo mismo carbono almacenado que capturado?",
            ),
            frases = listOf(
                listOf("captura", "ano"), listOf("almacenado", "capturado"), listOf("stock", "captura"),
                listOf("secuestro", "anual"), listOf("cuanto", "carbono", "captura"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "No es lo mismo, y confundirlos infla los números por un factor enorme." + SS +
                "STOCK es cuánto carbono HAY ahora: una foto. Un bosque maduro tiene un stock grande." + SS +
                "FLUJO o captura es cuánto ENTRA cada año: una velocidad. Ese mismo bosque maduro captura " +
                "poco, porque ya está cerca de su techo; una plantación joven es al revés." + SS +
                "El flujo se estima como diferencia de stock entre dos mediciones, y eso exige parcelas " +
                "permanentes: comparar dos inventarios independientes arrastra el error de los dos y suele " +
                "dar diferencias sin significado. El flujo NETO descuenta además mortalidad y extracción." + SS +
                "Tiene consecuencia práctica: proteger un bosque maduro conserva un stock enorme aunque su " +
                "captura anual sea pequeña.",
            temas = listOf("stock_carbono", "flujo_carbono", "parcela_permanente", "incremento_medio_anual"),
        ),

        // ───── Valor: de los metros cúbicos al precio del rodal ─────

        Escenario(
            id = "cuanto_vale_mi_bosque",
            tokens = listOf(
                "¿Cuánto vale mi bosque?",
                "¿Cómo valoro la madera en pie?",
            ),
            frases = listOf(
                listOf("cuanto", "vale", "bosque"), listOf("valor", "madera", "pie"),
                listOf("valorar", "rodal"), listOf("precio", "madera", "pie"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "El volumen es solo el principio. El valor en pie se calcula por método residual:" + SS +
                "valor en pie = valor de los productos - costes de aprovechamiento - margen del operador" +
                SS +
                "Por eso dos rodales con el mismo volumen valen muy distinto: pesa la pendiente, la distancia " +
                "al camino, la calidad del fuste y qué productos salen de verdad del troceo." + SS +
                "El error más común es multiplicar el volumen total por el precio del mejor producto. El " +
                "fuste no es todo aserrío: una parte va a productos de menor valor y otra no sale del monte." +
                SS +
                "En el programa, el módulo de Productos y trozas resuelve el troceo óptimo con tu lista de " +
                "productos y te da el valor y el aprovechamiento, y deja escritos los precios y las medidas " +
                "con que lo calculó. Ese cuadro es parte del resultado, no un anexo: cambiar una fila cambia " +
                "el valor entero." + SS +
                "Yo no puedo decirte cuánto vale el tuyo: no conozco tus precios ni tus costes. Lo que puedo " +
                "es explicarte cada pieza del cálculo.",
            temas = listOf("precio_pie", "troceo", "producto_forestal", "costo_aprovechamiento", "aprovechamiento"),
        ),

        Escenario(
            id = "punta_minima_cambia_todo",
            tokens = listOf(
                "¿Por qué cambia tanto el resultado si muevo el diámetro de punta?",
                "¿Qué diámetro mínimo de punta pongo?",
            ),
            frases = listOf(
                listOf("diametro", "punta"), listOf("punta", "minima"), listOf("cambia", "troceo"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "El diámetro mínimo de punta no recorta un poco de volumen: decide si la última troza " +
                "EXISTE." + SS +
                "Subirlo de 10 a 12 cm puede eliminar la troza superior de muchos árboles de golpe, y con " +
                "ella su valor entero. En un rodal completo, eso mueve el resultado mucho más de lo que " +
                "sugiere la diferencia de dos centímetros." + SS +
                "Qué valor poner no lo decide el bosque: lo decide el comprador o la norma. Lo que sí te toca " +
                "a ti es declararlo, junto con la altura de tocón y si mides con o sin corteza. Sin esas tres " +
                "cosas, un volumen comercial no se puede comparar con ningún otro." + SS +
                "Si quieres ver cuánto pesa en tu caso, corre el troceo con dos listas de productos que solo " +
                "se diferencien en la punta mínima y compara el valor y el aprovechamiento.",
            temas = listOf("diametro_minimo_punta", "troceo", "volumen_comercial",
                "aprovechamiento", "producto_forestal"),
        ),

        Escenario(
            id = "aprovechamiento_bajo",
            tokens = listOf(
                "El aprovechamiento me da bajo, ¿cómo lo subo?",
                "¿Por qué se queda tanto fuste sin usar?",
            ),
            frases = listOf(
                listOf("aprovechamiento", "bajo"), listOf("subir", "aprovechamiento"),
                listOf("fuste", "sin", "usar"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "El aprovechamiento es la parte del fuste que llega a ser producto. Lo que queda " +
                "fuera es tocón, punta y los tramos que no cumplen la medida mínima de NINGÚN producto de tu " +
                "lista." + SS +
                "Eso último es la clave: si sale bajo, el problema casi nunca está en el cálculo, está en la " +
                "LISTA. Un fuste con tramos que no encajan en nada se aprovecha añadiendo un producto de " +
                "menor exigencia -leña, poste corto, trocería de menor diámetro- si hay mercado para él." +
                SS +
                "Las otras dos palancas: bajar la altura del tocón, que es la parte más gruesa y por tanto " +
                "la que más volumen aporta por centímetro, y revisar si el troceo está optimizando por valor " +
                "y no por volumen." + SS +
                "Y conviene leerlo junto al valor: un valor alto con aprovechamiento bajo no es un mal " +
                "resultado, es un aviso de que sobra materia prima sin colocar.",
            temas = listOf("aprovechamiento", "producto_forestal", "troceo", "tocon", "desperdicio"),
        ),

        // ───── Control de calidad: el programa avisa, no certifica ─────

        Escenario(
            id = "puedes_certificar",
            tokens = listOf(
                "¿Puedes certificar que mi inventario está bien?",
                "¿El programa aprueba mi inventario?",
            ),
            frases = listOf(
                listOf("certificar"), listOf("aprobar", "inventario"), listOf("esta", "bien", "inventario"),
                listOf("validar", "inventario", "bien"), listOf("aprueba", "inventario"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "No, y no es una fórmula de descargo." + SS +
                "Lo que el programa puede hacer es aplicar reglas: señalar datos fuera de rango, " +
                "incoherencias entre variables, valores repetidos sospechosos y cosas que faltan. Eso son " +
                "avisos, y un aviso dice dónde mirar, no qué está mal." + SS +
                "Lo que ninguna regla puede ver: si la cinta estaba estirada, si las parcelas se " +
                "desplazaron hacia el camino, si la ecuación de volumen es ajena al sitio, o si alguien anotó " +
                "lo que le pareció razonable. Todo eso produce un inventario impecable por dentro y " +
                "equivocado por fuera." + SS +
                "Que no haya avisos no es una certificación. Y el número de avisos tampoco es el número de " +
                "árboles con problema: un mismo árbol puede aparecer en varios.",
            temas = listOf("control_calidad_datos", "sesgo", "exactitud_precision", "valor_atipico"),
        ),

        Escenario(
            id = "decide_por_mi",
            tokens = listOf(
                "Dime cuántos árboles corto",
                "¿Qué decisión tomo con este rodal?",
            ),
            frases = listOf(
                listOf("decide", "por", "mi"), listOf("dime", "cuantos", "corto"), listOf("que", "decision", "tomo"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "Esa decisión no es mía, y no por prudencia: es que me faltan cosas que no están en " +
                "ningún dato que yo vea. Los objetivos del propietario, el estado real del rodal visto de " +
                "cerca, el mercado, el acceso y lo que la normativa permita." + SS +
                "Lo que sí puedo hacer, y es bastante:$S" +
                "- explicarte los criterios técnicos con los que se toma esa decisión;$S" +
                "- decirte qué cifras del inventario la sostienen y cómo leerlas;$S" +
                "- avisarte de los errores frecuentes al aplicarlos." + SS +
                "Dime qué quieres conseguir con el rodal y te ordeno lo que hace falta mirar.",
            temas = listOf("raleo", "plan_manejo_forestal", "silvicultura"),
        ),

        Escenario(
            id = "que_sabes_hacer",
            tokens = listOf(
                "¿Qué sabes hacer?",
                "¿En qué me puedes ayudar?",
                "¿De qué temas sabes?",
            ),
            frases = listOf(
                listOf("que", "sabes", "hacer"), listOf("puedes", "ayudar"),
                listOf("de", "que", "sabes"), listOf("que", "puedes", "hacer"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "Tres cosas distintas, y conviene que sepas cuál te estoy dando en cada respuesta:" +
                SS +
                "1. CIFRAS DE TUS DATOS. Si tienes un inventario abierto, ejecuto las consultas del " +
                "programa y te doy el resultado del motor: volumen, área basal, especies, clases, precisión. " +
                "Esas cifras las calcula BelleNo, no yo.$SS" +
                "2. CÓMO SE USA EL PROGRAMA. Para qué sirve cada módulo, cuándo usar uno y no otro, qué hace " +
                "cada botón y dónde se equivoca la gente.$SS" +
                "3. EL OFICIO. Dasometría, inventario, muestreo y estadística, ecuaciones, silvicultura, " +
                "aprovechamiento, biomasa y carbono, SIG, GNSS y teledetección, y manejo de datos. " +
                "Definiciones, fórmulas, cómo se interpretan los resultados, ejemplos con números y los " +
                "errores típicos." + SS +
                "Escribe 'temas' para ver las áreas, o pregúntame directamente. Y si no lo sé, te lo digo: " +
                "no invento.",
            temas = listOf("inventario_forestal", "error_muestreo", "ecuacion_volumen", "biomasa"),
        ),

        // ───── Cartografía: la superficie que no cuadra y la capa que aparece corrida ─────

        Escenario(
            id = "superficie_no_cuadra",
            tokens = listOf(
                "La superficie del título no coincide con la del mapa",
                "¿Qué superficie uso, la del título o la medida?",
                "No me cuadra el área del predio",
            ),
            frases = listOf(
                listOf("superficie", "titulo"), listOf("area", "predio", "cuadra"),
                listOf("superficie", "coincide"), listOf("que", "superficie", "uso"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Casi nunca coinciden, y la buena es la medida, no la del título." + SS +
                "Los títulos antiguos se levantaron con métodos y datums que hoy no se usan, y muchos dan la " +
                "superficie en proyección distinta o directamente en distancias de terreno. La superficie de " +
                "trabajo es la del polígono georreferenciado, proyectado, y medida en planta." + SS +
                "Las tres causas habituales de la diferencia:$S" +
                "1. DATUM distinto. Entre un datum local antiguo y WGS84 la diferencia puede pasar de 200 m, " +
                "y en un predio pequeño eso es toda el área.$S" +
                "2. Superficie de TERRENO en vez de proyectada. En ladera, la superficie que uno recorre es " +
                "mayor que la del mapa; las hectáreas legales son las de la proyección horizontal.$S" +
                "3. El polígono está mal cerrado o tiene vértices duplicados." + SS +
                "Importa más de lo que parece: de la superficie salen las ponderaciones de los estratos, la " +
                "posibilidad y el valor del predio, y ese error no aparece en ningún cálculo estadístico.",
            temas = listOf("mapa_rodales", "sistema_coordenadas", "datum", "pendiente"),
        ),

        Escenario(
            id = "capa_descolocada",
            tokens = listOf(
                "Mi capa aparece corrida de sitio",
                "El shapefile sale desplazado en el SIG",
                "Las coordenadas no caen donde deben",
            ),
            frases = listOf(
                listOf("capa", "corrida"), listOf("shapefile", "desplazado"),
                listOf("coordenadas", "no", "caen"), listOf("capa", "desplazada"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Es casi siempre el sistema de coordenadas, y hay tres sospechosos en este orden:" +
                SS +
                "1. FALTA EL .prj. Un shapefile no es un archivo sino un conjunto, y sin el .prj el " +
                "programa que lo abre tiene que adivinar la proyección. Adivina mal y lo desplaza todo. Es " +
                "la causa número uno.$S" +
                "2. DATUM distinto sin transformar. Las capas encajan a primera vista y están corridas " +
                "decenas o cientos de metros. Reetiquetar no sirve: hay que transformar.$S" +
                "3. ZONA UTM equivocada, o el hemisferio. Un par este-norte sin zona no ubica nada, y en el " +
                "sur hace falta el falso norte." + SS +
                "La forma de no volver a pasar por esto: escribir el código EPSG en los metadatos de cada " +
                "capa que se entregue o se reciba.",
            temas = listOf("shapefile", "sistema_coordenadas", "datum", "utm", "epsg"),
        ),

        // ───── Estrategia: dónde y por qué lado mirar el monte ─────

        Escenario(
            id = "donde_pongo_las_parcelas",
            tokens = listOf(
                "¿Dónde coloco las parcelas en el mapa?",
                "¿Cómo distribuyo las parcelas en el terreno?",
            ),
            frases = listOf(
                listOf("donde", "coloco", "parcelas"), listOf("distribuyo", "parcelas"),
                listOf("repartir", "parcelas", "mapa"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Sobre el mapa de rodales, y con una regla decidida antes de salir." + SS +
                "Lo más usado es una MALLA sistemática: se dibuja una cuadrícula del paso que corresponda al " +
                "número de parcelas y se pone una en cada cruce, sorteando el punto de arranque. Cubre el " +
                "terreno de forma uniforme, se navega bien con GPS y suele dar menos error que el azar simple " +
                "cuando hay tendencia espacial.${SS}Dos cuidados:${S}- No alinear la malla con las hileras de " +
                "una plantación ni con las curvas de nivel: si el terreno tiene un patrón periódico y la malla " +
                "lo sigue, el muestreo mide siempre lo mismo.${S}- Si hay estratos, la malla se reparte DENTRO " +
                "de cada estrato, proporcional a su superficie, y ninguno se queda con menos de dos parcelas." +
                SS + "Y lo que no se hace: mover puntos porque caen lejos del camino. Cada parcela " +
                "desplazada por comodidad empuja el resultado hacia lo accesible.",
            temas = listOf("sistematico", "estratificado", "mapa_rodales", "gnss", "sesgo"),
        ),

        // ───── Campo: el instrumento y la brigada ─────

        Escenario(
            id = "cinta_o_forcipula",
            tokens = listOf(
                "¿Mido con cinta o con forcípula?",
                "¿Qué es mejor, cinta diamétrica o forcípula?",
            ),
            frases = listOf(listOf("cinta", "forcipula"), listOf("mido", "cinta")),
            nivel = Nivel.BASICO,
            respuesta = "Cualquiera de las dos sirve; lo que no sirve es mezclarlas en el mismo inventario." +
                SS +
                "CINTA DIAMÉTRICA: lee diámetro directamente porque su escala ya viene dividida entre pi. " +
                "Da un número muy repetible, va bien en árboles gruesos o de sección irregular, y es barata. " +
                "En fustes ovalados da un valor algo mayor que el promedio de dos diámetros cruzados, porque " +
                "mide el círculo de igual perímetro.${SS}FORCÍPULA: más rápida, pero mide un solo diámetro y " +
                "los árboles no son redondos. Lo correcto es tomar dos perpendiculares y promediar, o medir " +
                "siempre en la misma dirección para que el sesgo sea igual en todas las mediciones. Los brazos " +
                "tienen que estar paralelos: uno flojo da lecturas sistemáticamente bajas.${SS}Sea cual sea, " +
                "la altura se marca en el instrumento: 1,30 m, no la altura del pecho de quien mide.",
            temas = listOf("cap", "forcipula", "dap", "sesgo"),
        ),

        Escenario(
            id = "brigadas_distintas",
            tokens = listOf(
                "Dos brigadas me dieron resultados muy distintos",
                "Una brigada mide diferente que la otra",
            ),
            frases = listOf(
                listOf("dos", "brigadas"), listOf("brigada", "diferente"), listOf("brigadas", "distintos"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Es un problema de procedimiento, no de datos, y se arregla antes de calcular nada." +
                SS +
                "Las diferencias entre brigadas casi siempre salen de cuatro sitios:$S" +
                "1. La altura de medición del DAP: si una brigada mide a su altura del pecho y la otra a " +
                "1,30 m marcados, los diámetros no son comparables.$S" +
                "2. El criterio de inclusión en el borde de la parcela.$S" +
                "3. Qué se hace con bifurcados, gambas e inclinados.$S" +
                "4. Las alturas: apuntar a una rama en vez de al ápice siempre sobreestima, y unas personas " +
                "lo hacen más que otras." + SS +
                "Cómo se detecta: mira si los avisos y los valores extremos se concentran en una brigada o en " +
                "unas fechas. Si es así, no son árboles raros." + SS +
                "Cómo se evita: criterios escritos en la ficha de campo, instrumentos calibrados, y una " +
                "remedición de control de unas pocas parcelas por una brigada distinta. Eso último es lo " +
                "único que mide el sesgo, porque el sesgo no se ve desde dentro de los propios datos.",
            temas = listOf("sesgo", "exactitud_precision", "ficha_campo", "control_calidad_datos", "dap"),
        ),

        Escenario(
            id = "medir_regeneracion",
            tokens = listOf(
                "¿Cómo mido la regeneración?",
                "¿Cómo cuento los arbolitos pequeños?",
            ),
            frases = listOf(
                listOf("mido", "regeneracion"), listOf("cuento", "regeneracion"),
                listOf("contar", "brinzales"), listOf("arbolitos", "pequenos"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "En subparcelas más pequeñas dentro de la parcela principal, normalmente de 4 a 25 " +
                "m², porque la densidad de plántulas es altísima y contarlas en la parcela grande sería " +
                "absurdo." + SS + "Tres reglas que hay que respetar:" + S +
                "1. Cada tamaño de parcela lleva SU factor de expansión. Expandir el conteo de regeneración " +
                "con el factor de la parcela grande es el error clásico.$S" +
                "2. Las categorías -plántula, brinzal, latizal- se definen antes, con los límites de altura " +
                "o diámetro que use tu normativa, y no se cambian a mitad.$S" +
                "3. Se cuenta también en los claros, no solo bajo dosel cerrado: muchas especies se " +
                "regeneran justamente donde entra luz, y mirar solo bajo la copa lleva a concluir que no hay " +
                "regeneración cuando sí la hay." + SS +
                "Para qué sirve: un rodal maduro y espléndido sin regeneración es un rodal con fecha de " +
                "caducidad.",
            temas = listOf("regeneracion_conteo", "regeneracion_natural", "factor_expansion", "clase_diametrica"),
        ),

        // ───── Modelos: cuándo una ecuación o un ajuste merecen confianza ─────

        Escenario(
            id = "ecuacion_es_buena",
            tokens = listOf(
                "¿Cómo sé si mi ecuación de volumen es buena?",
                "Mi ecuación tiene R2 de 0.98, ¿es buena?",
            ),
            frases = listOf(
                listOf("ecuacion", "buena"), listOf("r2", "buena"),
                listOf("como", "evaluo", "modelo"), listOf("ajuste", "bueno"),
            ),
            nivel = Nivel.A_FONDO,
            respuesta = "El R² no lo dice, y en ecuaciones de volumen engaña especialmente." + SS +
                "Un R² de 0,98 es NORMAL en volumen, no bueno: la mayor parte de esa correlación la aporta " +
                "el simple hecho de que los árboles grandes tienen más volumen que los pequeños. Con ese " +
                "listón, casi cualquier ecuación parece excelente." + SS +
                "Lo que sí hay que mirar, en este orden:$S" +
                "1. LOS RESIDUOS contra los valores previstos. Si forman una nube sin forma, bien. Si forman " +
                "una U, falta curvatura y el modelo se equivoca sistemáticamente en los extremos, que es " +
                "donde están los árboles que llevan el volumen. Si se abren en abanico, la varianza no es " +
                "constante.$S" +
                "2. EL Syx en unidades reales, y como porcentaje de la media. Dice cuánto se equivoca el " +
                "modelo por árbol, que es lo que uno quiere saber.$S" +
                "3. EL SESGO POR CLASE DE TAMAÑO. Un modelo puede tener error medio cero y equivocarse " +
                "siempre hacia arriba en los gruesos.$S" +
                "4. EL RANGO del ajuste. Fuera de los diámetros y alturas con que se ajustó, extrapola, y las " +
                "potencias extrapolan fatal." + SS +
                "Y la comprobación que más vale: probarla con árboles que no se usaron para ajustarla.",
            temas = listOf("r2", "residuos", "syx", "validacion_cruzada", "ecuacion_volumen"),
        ),

        Escenario(
            id = "arboles_grandes_pesan",
            tokens = listOf(
                "¿Por qué unos pocos árboles grandes cambian tanto el volumen?",
                "Un solo árbol grande me mueve toda la parcela",
            ),
            frases = listOf(
                listOf("arboles", "grandes", "cambian"), listOf("arbol", "grande", "mueve"),
                listOf("pocos", "arboles", "volumen"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Porque el volumen no crece con el diámetro: crece con su cuadrado, por lo menos." +
                SS +
                "El área basimétrica ya va al cuadrado -un árbol de 60 cm vale cuatro veces uno de 30-, y al " +
                "multiplicar por la altura, que también es mayor en los árboles grandes, la diferencia se " +
                "dispara: ese árbol de 60 cm puede valer cinco o seis veces el de 30." + SS +
                "Consecuencias prácticas, todas del mismo hecho:$S" +
                "- Una parcela con un árbol enorme no es un error: es la variabilidad real del bosque, y " +
                "quitarla falsea la media.$S" +
                "- El coeficiente de variación de un bosque irregular es alto por esto, y por eso hacen falta " +
                "más parcelas.$S" +
                "- Un error de medición en un árbol grande cuesta mucho más que el mismo error en uno " +
                "pequeño.$S" +
                "- Y el volumen del rodal NO se estima multiplicando el volumen del árbol medio por el " +
                "número de árboles: queda corto de forma sistemática.",
            temas = listOf("area_basimetrica", "valor_atipico", "coeficiente_variacion", "arbol_tipo"),
        ),

        Escenario(
            id = "datos_en_pulgadas",
            tokens = listOf(
                "Mis datos están en pulgadas y pies",
                "¿Cómo convierto de pulgadas a centímetros?",
            ),
            frases = listOf(
                listOf("pulgadas", "pies"), listOf("convierto", "pulgadas"), listOf("datos", "pulgadas"),
            ),
            nivel = Nivel.BASICO,
            respuesta = "Las equivalencias: 1 pulgada = 2,54 cm; 1 pie = 0,3048 m; 1 m³ = 423,8 pies tablares." +
                SS +
                "La regla que evita la mitad de los problemas: convertir UNA sola vez, al importar, y " +
                "trabajar internamente en un único sistema. Convertir dos veces -porque una parte del proceso " +
                "ya lo hizo y la otra no lo sabe- es un error silencioso y muy caro." + SS +
                "Y un cuidado con el pie tablar: el que da una regla comercial de cubicación -Doyle, Scribner, " +
                "International- no es el volumen geométrico convertido. Esas reglas descuentan lo que se pierde " +
                "al aserrar, así que convertir m³ a pies tablares con el factor 423,8 y presentarlo como " +
                "rendimiento de aserrío está mal.",
            temas = listOf("unidad_medida", "pie_tablar", "doyle", "importacion"),
        ),

        Escenario(
            id = "excel_mal_formado",
            tokens = listOf(
                "Mi Excel tiene celdas combinadas y subtotales",
                "¿Cómo debe estar armado el Excel para importarlo?",
            ),
            frases = listOf(
                listOf("celdas", "combinadas"), listOf("excel", "armado"),
                listOf("como", "debe", "excel"), listOf("excel", "subtotales"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Una hoja que se lee bien no es lo mismo que una hoja que se calcula bien. Para " +
                "importar hace falta esto:" + SS +
                "- UNA FILA POR REGISTRO y una columna por variable. Nada de una fila por parcela con " +
                "columnas arbol1, arbol2, arbol3: cada árbol nuevo exigiría una columna nueva.$S" +
                "- SIN CELDAS COMBINADAS. Una celda combinada no tiene valor en las filas que abarca, y al " +
                "importar quedan vacías.$S" +
                "- SIN SUBTOTALES intercalados. Entran como si fueran árboles.$S" +
                "- EL COLOR NO ES UN DATO. Si algo significa algo, va en una columna.$S" +
                "- Cuidado con la conversión automática de códigos a fechas y con los ceros a la izquierda " +
                "que se pierden." + SS +
                "Y una trampa que no se ve: lo que Excel MUESTRA puede ser un valor redondeado del que tiene " +
                "guardado. Al comparar cifras, compara las de verdad.",
            temas = listOf("excel_xlsx", "formato_ancho_largo", "importacion", "redondeo"),
        ),

        // ───── Informe: lo que despierta o mata la aprobación ─────

        Escenario(
            id = "que_lleva_el_informe",
            tokens = listOf(
                "¿Qué tiene que llevar el informe del inventario?",
                "¿Qué le pongo al informe para que lo aprueben?",
            ),
            frases = listOf(
                listOf("que", "lleva", "informe"), listOf("informe", "aprueben"), listOf("que", "debe", "informe"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Lo que hace aprobable un informe no son las conclusiones: es que cada cifra se pueda " +
                "seguir hasta el dato de campo del que salió." + SS + "Lo que no puede faltar:$S" +
                "1. El OBJETIVO y la superficie, con la fuente de esa superficie.$S" +
                "2. El DISEÑO: tipo y tamaño de parcela, número, cómo se repartieron, estratos y sus áreas." +
                "$S" +
                "3. El resultado CON SU ERROR de muestreo, diciendo el nivel de confianza y el valor de t " +
                "usado.$S" +
                "4. Las ECUACIONES aplicadas, con su autor y su ámbito, y si el volumen es total o comercial, " +
                "con o sin corteza.$S" +
                "5. Cómo se obtuvieron las ALTURAS, y cuáles son medidas y cuáles estimadas.$S" +
                "6. Los AVISOS del control de calidad y qué se hizo con ellos.$S" +
                "7. Las tablas por especie y por clase diamétrica, declarando la amplitud de clase y el " +
                "diámetro mínimo de inventario." + SS +
                "Regla práctica: cualquier número del informe tiene que poder reconstruirse sin hablar con " +
                "quien lo hizo.",
            temas = listOf("plan_manejo_forestal", "error_muestreo", "ecuacion_volumen", "tabla_rodal", "mrv"),
        ),

        Escenario(
            id = "comparar_rodales",
            tokens = listOf(
                "¿Cómo comparo dos rodales?",
                "¿Cuál de mis dos rodales es mejor?",
            ),
            frases = listOf(
                listOf("comparo", "rodales"), listOf("cual", "rodal", "mejor"), listOf("comparar", "dos", "rodales"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Con tres condiciones previas, o la comparación no significa nada:" + SS +
                "1. La MISMA ecuación de volumen, el mismo diámetro mínimo de inventario y la misma " +
                "definición de altura.$S" +
                "2. Los INTERVALOS, no solo las medias. Dos rodales con 120 y 135 m³/ha y un error del 15 % " +
                "cada uno no son distinguibles.$S" +
                "3. La misma amplitud de clase diamétrica si se comparan estructuras." + SS +
                "Y una vez cumplidas, comparar por volumen a secas dice poco. Lo que describe de verdad a un " +
                "rodal son cuatro cifras juntas: volumen, área basal, densidad y diámetro medio. La misma " +
                "área basal con diámetros grandes o con diámetros pequeños son dos bosques con futuros " +
                "distintos." + SS +
                "Si lo que se compara es VALOR, entra además la accesibilidad: pendiente, distancia al camino " +
                "y calidad del fuste pueden pesar más que el volumen.",
            temas = listOf("error_muestreo", "area_basal_rodal", "densidad_arboles_ha",
                "precio_pie", "clase_diametrica"),
        ),

        // ───── Manejo: intensidad y oportunidad ─────

        Escenario(
            id = "cuanto_dejo_al_ralear",
            tokens = listOf(
                "¿Cuánta área basal dejo al ralear?",
                "¿Qué intensidad de raleo aplico?",
            ),
            frases = listOf(
                listOf("cuanta", "area", "basal", "dejo"), listOf("intensidad", "raleo"),
                listOf("cuanto", "ralear"),
            ),
            nivel = Nivel.A_FONDO,
            respuesta = "La prescripción se escribe en ÁREA BASAL RESIDUAL -'bajar a 18 m²/ha'- porque es lo " +
                "único que se puede comprobar en campo con un relascopio mientras se trabaja." + SS +
                "Para elegir el número hacen falta tres cosas, y ninguna la tengo yo:$S" +
                "- La guía de densidad de esa especie en esa región, que suele estar escrita sobre el índice " +
                "de densidad del rodal. La zona de manejo anda entre el 35 y el 60 % del máximo; cerca del " +
                "100 % empieza la mortalidad por competencia.$S" +
                "- El objetivo: madera de calidad pide raleos más fuertes y tempranos; cobertura continua " +
                "pide lo contrario.$S" +
                "- El estado real de las copas. Si la copa viva ya bajó de un tercio de la altura, el rodal " +
                "responde poco y ralear fuerte además lo expone al viento." + SS +
                "Lo que sí puedo decirte con seguridad: no prescribas por número de árboles sin mirar el área " +
                "basal -mil finos y quinientos gruesos ocupan lo mismo-, y no ralees llevándote solo lo " +
                "vendible, que es selección negativa y empeora el rodal en cada entrada." + SS +
                "La prescripción de tu rodal la firma quien lo ha visto.",
            temas = listOf("raleo", "indice_densidad_rodal", "area_basal_rodal",
                "raleo_por_lo_bajo", "espesura"),
        ),

        Escenario(
            id = "cuando_podar",
            tokens = listOf(
                "¿Cuándo y cuánto podo?",
                "¿A qué árboles les hago poda?",
            ),
            frases = listOf(
                listOf("cuando", "podo"), listOf("cuanto", "podo"), listOf("hago", "poda"),
                listOf("arboles", "poda"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Temprano, por levantes, y solo a los árboles que van a llegar al turno." + SS +
                "La razón de lo temprano: la madera limpia es la que se forma DESPUÉS de podar. La que ya " +
                "está formada se queda con los nudos dentro, así que podar tarde no limpia casi nada." + SS +
                "La razón de lo selectivo: podar un árbol que se va a ralear es dinero tirado. Se eligen los " +
                "árboles objetivo -los mejores, bien repartidos- y se podan solo esos." + SS +
                "Cuánto de una vez: nunca más de un tercio o la mitad de la copa viva, o se frena el " +
                "crecimiento. Por eso se hace en dos o tres levantes sucesivos." + SS +
                "Cómo: el corte va a ras del cuello de la rama, sin dañarlo, para que cierre bien.",
            temas = listOf("poda", "raleo", "producto_forestal", "plantacion"),
        ),

        Escenario(
            id = "cuantos_arboles_planto",
            tokens = listOf(
                "¿Cuántos árboles planto por hectárea?",
                "¿Qué distancia de siembra uso?",
            ),
            frases = listOf(
                listOf("cuantos", "arboles", "planto"), listOf("distancia", "siembra"),
                listOf("marco", "plantacion"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "El número sale del marco: N = 10.000 / (distancia entre hileras × distancia entre " +
                "plantas). Un marco de 3 × 3 m da 1.111 plantas por hectárea." + SS +
                "Qué marco elegir depende del PRODUCTO que busques, y el intercambio es siempre el mismo:$S" +
                "- Densidades ALTAS: fustes más rectos, ramas finas, mejor calidad de madera, el dosel cierra " +
                "antes y controla la maleza. A cambio, la competencia llega pronto y hay que ralear a " +
                "tiempo.$S" +
                "- Densidades BAJAS: crecimiento diametral rápido y menos costo de establecimiento, pero " +
                "ramas gruesas y más nudos." + SS +
                "Aserrío de calidad pide densidad alta más poda; postes o leña admiten densidades menores." +
                SS + "Un detalle que se olvida: el tresbolillo mete alrededor de un 15 % más de plantas con " +
                "la misma separación entre vecinos, y en ladera las hileras van siguiendo la curva de nivel.",
            temas = listOf("densidad_plantacion", "espaciamiento", "plantacion", "raleo", "poda"),
        ),

        // ───── Datos: guardar sin estropear el original ─────

        Escenario(
            id = "que_respaldo",
            tokens = listOf(
                "¿Qué tengo que respaldar de mi inventario?",
                "¿Basta con guardar el informe?",
            ),
            frases = listOf(
                listOf("que", "respaldo"), listOf("tengo", "respaldar"), listOf("guardar", "informe", "basta"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "El DATO CRUDO, siempre. Un respaldo que solo guarda resultados no es un respaldo del " +
                "inventario: es una copia del informe." + SS +
                "La diferencia importa el día que haya que recalcular con otra ecuación, corregir un dato o " +
                "defender una cifra ante una auditoría. Un volumen se recalcula mil veces; un diámetro mal " +
                "anotado no se recupera nunca." + SS + "Qué tiene que ir dentro:$S" +
                "- Las mediciones tal como se tomaron, sin depurar.$S" +
                "- Las correcciones aparte, con su motivo y su fecha. Corregir sobre el original sin dejar " +
                "rastro destruye la evidencia.$S" +
                "- Los metadatos: quién, cuándo, con qué instrumento, con qué criterios.$S" +
                "- La cartografía con su sistema de coordenadas." + SS +
                "Y dos reglas prácticas: copias en más de un sitio, y probar de vez en cuando que se pueden " +
                "restaurar. Un respaldo que nunca se ha restaurado es una suposición.",
            temas = listOf("respaldo", "dato_crudo", "metadato", "control_calidad_datos"),
        ),

        // ───── Alturas estimadas: cómo viven en el expediente y en el informe ─────

        Escenario(
            id = "alturas_estimadas_se_declaran",
            tokens = listOf(
                "¿Tengo que decir cuáles alturas son estimadas?",
                "¿Se puede usar altura estimada en el informe?",
            ),
            frases = listOf(
                listOf("alturas", "estimadas"), listOf("altura", "estimada", "informe"),
            ),
            nivel = Nivel.NORMAL,
            respuesta = "Sí, y no es un formalismo: no vale lo mismo defender un volumen medido que uno " +
                "modelado." + SS +
                "Usar alturas estimadas con una relación altura-diámetro es la práctica normal y correcta; " +
                "medirlas todas en bosque cerrado no es viable. Lo que no se puede es que el informe diga " +
                "MEDIDO donde hubo ESTIMACIÓN." + SS + "Lo que hay que declarar:$S" +
                "- Cuántas alturas se midieron y cómo se repartieron por clase diamétrica.$S" +
                "- Qué modelo se ajustó y con qué error.$S" +
                "- Qué árboles llevan altura medida y cuáles estimada." + SS +
                "Y el cuidado de fondo: la curva es LOCAL. La de otro rodal no vale aunque sea la misma " +
                "especie, y si la submuestra no cubrió los diámetros extremos, la curva extrapola justo en " +
                "los árboles que más volumen aportan.",
            temas = listOf("relacion_hipsometrica", "altura_total", "valor_ausente", "mrv"),
        ),

        Escenario(
            id = "criterio_para_estratificar",
            tokens = listOf(
                "¿Por qué criterio estratifico?",
                "¿Cómo defino los estratos?",
            ),
            frases = listOf(
                listOf("criterio", "estratifico"), listOf("defino", "estratos"), listOf("como", "estratificar"),
            ),
            nivel = Nivel.A_FONDO,
            respuesta = "Por algo que se RELACIONE con lo que vas a estimar, y que se pueda delimitar en el " +
                "mapa antes de ir al campo." + SS +
                "Sirven: especie o tipo de bosque, edad o estado de desarrollo, calidad de sitio, densidad " +
                "aparente en la foto, y a veces altitud o exposición cuando mandan de verdad en el " +
                "crecimiento." + SS +
                "No sirve: estratificar por propietario, por número de parcela o por cualquier cosa que no " +
                "mueva el volumen. La estratificación baja el error quitando la variación que hay ENTRE " +
                "estratos; si los estratos no se diferencian en lo que mides, no quita nada." + SS +
                "Cómo saber si funcionó: compara el error estratificado con el que daría el azar simple. Si " +
                "apenas mejora, los estratos no discriminan y conviene replantearlos." + SS +
                "Dos condiciones que se olvidan: hace falta la SUPERFICIE de cada estrato -sin pesos no hay " +
                "estimación estratificada, solo parcelas agrupadas- y ningún estrato puede quedarse con una " +
                "sola parcela.",
            temas = listOf("estratificado", "varianza", "mapa_rodales", "premuestreo", "fotointerpretacion"),
        ),
    )
}

/**
 * Las entradas de esta lista nombran sus campos a su manera: `tokens` son las preguntas de
 * ejemplo, `frases` los conjuntos de claves y `temas` los términos para seguir.
 */
private fun Escenario(
    id: String,
    nivel: Nivel,
    tokens: List<String>,
    frases: List<List<String>>,
    respuesta: String,
    temas: List<String> = emptyList(),
) = Escenario(id = id, preguntas = tokens, claves = frases, nivel = nivel, respuesta = respuesta, seguir = temas)
