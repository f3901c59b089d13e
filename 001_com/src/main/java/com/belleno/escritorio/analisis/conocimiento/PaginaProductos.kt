/*
 * Builds the help page for the products-and-logs module as a fixed data value and returns it. The
 * page holds an ordered list of steps, thirteen tool entries, sixteen common mistakes and a
 * keyword list, all of it literal text passed to PaginaDeModulo. Nothing is computed and no state
 * is kept, and each call to paginaDeProductos builds fresh lists. The command-name lists are
 * declared first because the tool entries refer to them, and Kotlin local vals must exist before
 * they are used. The named arguments below match the two private helpers at the end of the file,
 * which pass them on under the parameter names Herramienta and PaginaDeModulo take.
 */
package com.belleno.escritorio.analisis.conocimiento

/**
 * Página del módulo Productos y trozas.
 *
 * Es el módulo del troceo óptimo: dada la tabla de tamaños que da el estudio
 * de ahusamiento y una lista de productos con sus medidas y su precio, el
 * programa busca DÓNDE conviene cortar el fuste para sacar el mayor valor,
 * troza a troza, y enseña el resultado junto con cuánto del fuste se queda en
 * el monte.
 *
 * El módulo no calcula el ahusamiento ni cubica: usa la curva ya ajustada del
 * estudio.
 */
fun paginaDeProductos(): PaginaDeModulo {

    // Steps are kept in list order and reach the page as comoFunciona, which the helper forwards
    // as flujo. The order follows the text's own dependencies. The study needs a fitted curve
    // before anything else. The example list is created on this screen but priced only from the
    // console. Calcular comes after both selectors are chosen. Each long step is several literals
    // joined with +, and every fragment but the last ends in a space; dropping that space glues
    // two words together. Command names such as productos.guardar or archivo.csv are plain text
    // here and do not follow a rename elsewhere.
    val pasos = listOf(
        "Antes de entrar aquí, levanta el estudio en el módulo Ahusamiento hasta " +
            "que tenga curva: hacen falta 60 secciones medidas de la clase de corteza " +
            "con la que está configurado el estudio. Sin curva no hay diámetro a cada " +
            "altura, y sin eso no hay troceo posible; el módulo lo dice en vez de " +
            "suponer una forma de fuste.",

        "Abre Productos y trozas, en el grupo Análisis de la barra lateral.",

        "Pulsa Nueva lista de ejemplo y ponle un nombre. Entran tres productos " +
            "corrientes de aserrio de pino (Troza de aserrío, Troza corta y Leña) con " +
            "sus medidas y con precio cero.",

        "Pon los precios y las medidas de tu comprador en el módulo Consola y guiones, " +
            "con productos.guardar, un producto por llamada. En esta pantalla la lista solo se lee.",

        "Vuelve a Productos y trozas y elige arriba el estudio en Curva de y la lista " +
            "en Lista de productos.",

        "Pulsa Calcular. Si falta algo no calcula: dice si lo que falta es el estudio, " +
            "la curva, la lista, los productos de la lista o los árboles con DAP y altura, " +
            "y explica por qué hace falta.",

        "Lee el informe de arriba abajo: la cabecera con los cuatro indicadores y la nota " +
            "del error de la curva, La lista de productos, Que sale de cada árbol, los tres " +
            "gráficos y Un árbol por dentro con su nota de lo que se queda en el monte.",

        "Cambia precios o medidas y vuelve a pulsar Calcular para comparar. Cada lista " +
            "guardada es un escenario: una por comprador, o una por año de precios.",

        "Para llevarte una tabla a la hoja de cálculo, usa archivo.csv con trozas.por_producto: " +
            "este módulo no tiene botón de PDF ni de Excel."
    )

    // Commands attached to the study selector ("Curva de"): listing studies and reading a curve.
    // Naming each group as a local val keeps the tool entries short. Each of these six lists is
    // used by exactly one entry, while the remaining entries build their one- or two-name lists
    // inline with listOf. The tool text says this selector does not change the study open for
    // commands, and ahusamiento.abrir, the command that does, is not in this list.
    val comandosCurva = listOf("ahusamiento.listar", "ahusamiento.curva")
    // Commands for the list selector. productos.abrir belongs here because the tool text says that
    // choosing a list in this selector does the same thing: the list stays open for later orders.
    // It also says the selector is filled when the module is entered, while the list contents are
    // read again on each Calcular. So productos.listar can show a new list that the selector does
    // not yet offer.
    val comandosListaProductos = listOf("productos.listar", "productos.abrir")
    // Commands for the Calcular button: the full optimisation and its summary. trozas.resumen is
    // also the only command given to the report header entry ("Troceo optimo con"), where it is
    // written inline rather than taken from this list. trozas.optimizar appears alone on the
    // single-tree entry at the end. Renaming either command therefore means editing more than one
    // literal.
    val comandosCalcular = listOf("trozas.optimizar", "trozas.resumen")
    // Commands for the console entry, the only place where the texts say products are written:
    // saving, removing and deleting products, plus programa.abrir_modulo. productos.guardar and
    // productos.quitar also appear in comandosTabla below. The two lists are independent literals,
    // so a renamed command has to be changed in both, as well as in the prose of the steps and
    // mistakes that quote it.
    val comandosConsola = listOf(
        "productos.guardar", "productos.quitar", "productos.borrar", "programa.abrir_modulo"
    )
    // Commands for the read-only product table. productos.detalle leads because, per the entry
    // text, the table leaves out price per piece and the tip and base diameter caps, and only that
    // command shows every field. The two editing commands are repeated from comandosConsola so
    // that the table entry points to where its values are actually changed.
    val comandosTabla = listOf("productos.detalle", "productos.guardar", "productos.quitar")
    // Commands for the per-tree table. This is the only group that carries archivo.csv, pairing
    // trozas.por_producto with the CSV export route that the last step and the page's limits
    // describe, since the module has no PDF or spreadsheet button. The three chart entries that
    // follow list trozas.por_producto alone.
    val comandosPorArbol = listOf("trozas.por_producto", "archivo.csv")

    // Thirteen entries, ordered as the steps walk through the screen: the two selectors, the two
    // buttons and the naming dialog, the console module, then the report sections from header to
    // the single-tree breakdown. Each call matches the private Herramienta helper, which forwards
    // titulo as nombre, que as paraQue, comoUsar as comoSeUsa, puntoFino as ojo and
    // puedenInteresarTe as ordenes. The first entry, for example, ends up with nombre "Curva de"
    // and ordenes ahusamiento.listar and ahusamiento.curva. Every entry passes all five arguments,
    // so the helper's defaults (empty puntoFino, no commands) are not used here. Titles repeat
    // labels quoted in the steps as separate literals.
    val herramientas = listOf(
        Herramienta(
            titulo = "Curva de",
            que = "El rótulo del primer selector de la barra: de que estudio de ahusamiento " +
                "se toma la forma del fuste.",
            comoUsar = "Despliega el selector y elige el estudio. Al cambiarlo se vuelve a " +
                "calcular todo el informe. Los estudios son los del módulo Ahusamiento, con " +
                "el nombre que tengan alli.",
            puntoFino = "Del estudio no se hereda solo la curva: también sale de ahí la " +
                "ALTURA DEL TOCÓN -0,30 m por omisión-, que es donde empieza la primera troza " +
                "y desde donde se cuenta el fuste entero. Se cambia en el módulo Ahusamiento, " +
                "no aquí. Y elegir un estudio en este selector NO cambia el estudio abierto " +
                "para las órdenes: eso se hace con ahusamiento.abrir. Es al revés que con las " +
                "listas de productos, donde el selector si cambia la que queda abierta.",
            puedenInteresarTe = comandosCurva
        ),
        Herramienta(
            titulo = "Lista de productos",
            que = "El rótulo del segundo selector: con que lista de precios se trocea.",
            comoUsar = "Despliega y elige la lista. Al elegirla queda ABIERTA, que es lo " +
                "mismo que hace productos.abrir, y se recalcula el informe.",
            puntoFino = "Dos cosas. La primera: elegir aquí cambia la lista abierta para " +
                "todas las órdenes siguientes, así que un guion que luego llame a " +
                "productos.guardar sin decir lista= escribirá en esta. La segunda: el " +
                "selector se rellena al entrar en el módulo, así que una lista recien creada " +
                "desde la consola no aparece hasta salir del módulo y volver a entrar. Los " +
                "precios cambiados si entran con solo pulsar Calcular, porque la lista se " +
                "vuelve a leer en cada cálculo.",
            puedenInteresarTe = comandosListaProductos
        ),
        Herramienta(
            titulo = "Calcular",
            que = "Trocea la tabla de tamaños con la lista elegida y pinta el informe entero.",
            comoUsar = "Púlsalo después de cambiar precios o medidas desde la consola. Los " +
                "tamaños que se trocean son los árboles del propio estudio: cada árbol con " +
                "DAP mayor que cero y altura total por encima de 1,30 m da un renglón.",
            puntoFino = "La tabla NO se arma con una lista fija de diámetros a propósito. Una " +
                "tabla que empiece en 15 cm cuando el estudio se hizo con árboles de 30 a 60 " +
                "estaría extrapolando la curva en la mitad de sus renglones, y extrapolar un " +
                "ahusamiento es como acaba un volumen comercial equivocado. Si en el estudio " +
                "hay árboles apeados sin altura total anotada, esos árboles no salen en el " +
                "informe y nadie los echa de menos.",
            puedenInteresarTe = comandosCalcular
        ),
        Herramienta(
            titulo = "Nueva lista de ejemplo",
            que = "Crea una lista con tres productos corrientes y precio cero, para no " +
                "empezar delante de una tabla en blanco.",
            comoUsar = "Pulsa el botón, escribe el nombre de la lista y acepta. Entran Troza " +
                "de aserrío -punta mínima 25 cm, largos de 2,50 a 5,00 m de 0,50 en 0,50, " +
                "sobremedida 0,10 m-, Troza corta -punta mínima 18 cm, de 1,50 a 2,50 m- y " +
                "Leña -punta mínima 8 cm, largo fijo de 1,00 m-. Las medidas son las corrientes " +
                "en aserrio de pino centroamericano.",
            puntoFino = "Los tres entran con precio CERO y eso no es un descuido. Un precio de " +
                "ejemplo se queda puesto, se multiplica por mil metros cúbicos y acaba en una " +
                "oferta; el cero obliga a escribir el precio real antes de que el resultado " +
                "signifique algo. Mientras todos valgan cero el informe sale igual, pero el " +
                "troceo elige por volumen aprovechado y no por valor, y lo avisa.",
            puedenInteresarTe = listOf("productos.crear")
        ),
        Herramienta(
            titulo = "Nueva lista de productos",
            que = "El diálogo que pide el nombre al crear la lista de ejemplo.",
            comoUsar = "Escribe como se llama la lista y acepta. Cancelar no deja nada creado. " +
                "Ponle un nombre que distinga el escenario: el comprador, el destino o el año de " +
                "los precios.",
            puntoFino = "El diálogo pide el nombre y nada más. La MONEDA no se pregunta aquí, y " +
                "tampoco hay otra pantalla donde ponerla: se declara al crear la lista con " +
                "productos.crear(nombre=\"Trozas 2026\", moneda=\"USD\"). Una lista sin moneda " +
                "calcula igual, pero el informe escribe los valores sin unidad y lo avisa, porque " +
                "suponer una moneda sería decidir por el técnico un dato que no dio.",
            puedenInteresarTe = listOf("productos.crear")
        ),
        Herramienta(
            titulo = "Consola y guiones",
            que = "Es el módulo desde el que se escribe y se corrige la lista de productos, " +
                "porque la pantalla de Productos y trozas no la edita.",
            comoUsar = "Una llamada por producto: productos.guardar(producto=\"Aserrio\", " +
                "diametro_minimo_punta_cm=25, largo_minimo_m=2.5, largo_maximo_m=5, " +
                "paso_largo_m=0.5, precio_m3=1200). Son opcionales precio_pieza -para lo que " +
                "se paga por unidad, como postes y horcones-, diametro_maximo_punta_cm, " +
                "diametro_maximo_base_cm -lo que admite la maquina por el extremo grueso- y " +
                "sobremedida_m. Para quitar uno, productos.quitar.",
            puntoFino = "Cuando ya hay un producto con ese nombre, sin distinguir mayúsculas, " +
                "productos.guardar lo REEMPLAZA entero: lo que no se vuelva a pasar se queda en " +
                "su valor por omisión -precio cero, sobremedida cero, sin topes de diámetro-. " +
                "Para cambiar solo el precio hay que volver a escribir todas las medidas en la " +
                "misma llamada. Y el producto se comprueba ANTES de guardarlo: uno con medidas " +
                "imposibles se rechaza en el acto y con su nombre, en vez de quedar guardado y " +
                "reventar más tarde al trocear, lejos de donde se escribió.",
            puedenInteresarTe = comandosConsola
        ),
        Herramienta(
            titulo = "Troceo optimo con",
            que = "La cabecera del informe, que lleva el nombre de la lista entre comillas y " +
                "los cuatro indicadores del conjunto: Árboles del estudio, Valor medio por " +
                "árbol, Aprovechamiento medio y Productos.",
            comoUsar = "Míralo primero para saber sobre que se está hablando: cuántos árboles " +
                "entraron, cuánto vale de media cada uno con está lista, que parte del fuste " +
                "se aprovecha y cuántos productos tiene la lista.",
            puntoFino = "Valor medio por árbol es la media aritmética de los árboles del " +
                "ESTUDIO, no un valor por hectárea ni el de un rodal: si el estudio tiene más " +
                "árboles gruesos que el monte, la media sale alta. Y Aprovechamiento medio no " +
                "es la media de los porcentajes: es el volumen aprovechado de todos dividido " +
                "entre el volumen total de todos, así que los árboles grandes pesan más. Debajo, " +
                "la nota dice con cuántos árboles y secciones se ajusto la curva y cual es su " +
                "error prediciendo árboles que no vio; ese error se traslada al diámetro en " +
                "punta de cada troza, que es lo que decide a que producto va.",
            puedenInteresarTe = listOf("trozas.resumen")
        ),
        Herramienta(
            titulo = "La lista de productos",
            que = "La tabla que enseña con que se ha calculado: Producto, Punta mínima (cm), " +
                "Largos (m), Paso (m), Sobremedida (m) y Precio por m3 con la moneda de la lista.",
            comoUsar = "Es de lectura: sirve para comprobar que los precios que se están " +
                "usando son los de verdad antes de creerse el resultado. El diámetro mínimo en " +
                "punta es el límite que manda: por debajo, la madera ya no sirve para ese producto.",
            puntoFino = "Esta tabla no lo enseña todo. No salen el precio por pieza ni los " +
                "topes de diámetro en punta y en base, así que un poste con tope de punta se ve " +
                "idéntico a uno sin tope y un producto que se paga por unidad aparece con precio " +
                "cero por metro cúbico. La lista completa, campo por campo, se ve con " +
                "productos.detalle. Y cuando TODOS los productos valen cero por metro cúbico y " +
                "cero por pieza sale un aviso; si uno solo tiene precio y los demás están a cero " +
                "no avisa nada, y el optimizador mandara todo el fuste al único producto pagado.",
            puedenInteresarTe = comandosTabla
        ),
        Herramienta(
            titulo = "Qué sale de cada árbol",
            que = "Un renglón por árbol del estudio, del más delgado al más grueso, con DAP " +
                "(cm), Altura (m), Trozas, Volumen aprovechado (m3), Volumen del fuste (m3), " +
                "Aprovechamiento (%) y Valor.",
            comoUsar = "Recorrela buscando el tamaño a partir del cual el valor da un salto: " +
                "ahí esta el diámetro en el que el árbol empieza a dar el producto caro, y esa " +
                "es la decisión silvícola que el módulo ayuda a tomar.",
            puntoFino = "Volumen del fuste se cuenta desde el tocón hasta la punta, así que el " +
                "tocón no entra ni como aprovechado ni como desperdicio, y la copa si. Un árbol " +
                "pequeño puede salir con cero trozas, cero valor y aprovechamiento cero sin " +
                "ningún error: quiere decir que no alcanza el diámetro mínimo en punta de " +
                "ningún producto con los largos que admiten.",
            puedenInteresarTe = comandosPorArbol
        ),
        Herramienta(
            titulo = "Valor por árbol según su diámetro",
            que = "El gráfico de puntos que enseña cómo sube el valor del árbol con el DAP, " +
                "con esta lista de precios.",
            comoUsar = "Buscale los escalones. Una nube que sube suave dice que el precio lo " +
                "pone el volumen; un escalón dice que a partir de ese diámetro entra un " +
                "producto mejor pagado.",
            puntoFino = "El eje no lleva símbolo de moneda si la lista no la declara: pone " +
                "Valor a secas. Dos gráficos de dos listas distintas no se pueden comparar de " +
                "memoria si una está en una moneda y la otra en otra, y nada en la pantalla lo " +
                "va a impedir.",
            puedenInteresarTe = listOf("trozas.por_producto")
        ),
        Herramienta(
            titulo = "Cuánto del fuste se aprovecha",
            que = "El gráfico del aprovechamiento por árbol, con una línea de referencia en " +
                "100 rotulada todo el fuste.",
            comoUsar = "Sirve para ver a que tamaños se está dejando madera en el monte. Si los " +
                "árboles grandes bajan de aprovechamiento, suele faltar un producto corto o de " +
                "punta delgada que recoja el final del fuste.",
            puntoFino = "Aprovechar más no es siempre mejor. Si el producto caro exige punta " +
                "gruesa, el optimizador puede preferir un troceo que deje más madera arriba " +
                "porque paga más abajo, y eso es una decisión correcta. El gráfico esta para " +
                "verla, no para corregirla.",
            puedenInteresarTe = listOf("trozas.por_producto")
        ),
        Herramienta(
            titulo = "Volumen por producto",
            que = "El gráfico de barras con los metros cúbicos que salen de cada producto en " +
                "todo el estudio. Es la pregunta del comprador.",
            comoUsar = "Míralo cuando lo que hay que contestar no es cuánto vale sino cuánto " +
                "hay de cada cosa: cuántos metros cúbicos de aserrio, cuántos de troza corta, " +
                "cuánta lena.",
            puntoFino = "Son los metros cúbicos de los árboles del estudio, no del rodal: no " +
                "están multiplicados por ninguna densidad ni por ninguna superficie. Para " +
                "llevarlo a una población hay que cruzarlo con la distribución por clase " +
                "diamétrica del inventario, y eso se hace con trozas.por_producto y la tabla " +
                "del módulo de inventario que corresponda.",
            puedenInteresarTe = listOf("trozas.por_producto")
        ),
        Herramienta(
            titulo = "Un árbol por dentro",
            que = "El troceo completo de un árbol concreto, troza a troza: Troza, Producto, " +
                "Desde (m), Hasta (m), Largo (m), Base (cm), Punta (cm), Volumen (m3) y Valor. " +
                "Debajo, la nota de lo que se queda en el monte.",
            comoUsar = "Es la sección que se lleva al monte y con la que se instruye al " +
                "motosierrista: cada renglón dice de que altura a que altura sale la troza y con " +
                "que diámetros. El título lleva el DAP y la altura del árbol que se está " +
                "ensenando.",
            puntoFino = "No es el árbol mayor ni el árbol medio: es el de diámetro MEDIANO del " +
                "estudio, porque el mayor es el caso bonito y no representa lo que se va a " +
                "cortar. Y las trozas no tienen por qué salir pegadas: entre dos puede quedar " +
                "un trozo sin usar, porque el optimo no obliga a cortar seguido desde el tocón. " +
                "La nota final separa las dos causas de lo que se queda: el trozo de arriba que " +
                "ya no da el diámetro mínimo, y la madera que ningún producto de la lista admite.",
            puedenInteresarTe = listOf("trozas.optimizar")
        )
    )

    // Sixteen mistakes, each one string of joined literals, passed as erroresComunes and forwarded
    // by the helper as trampas. Several restate a tool's puntoFino in shorter form: the zero-price
    // warning, guardar replacing a whole product, the two selectors behaving differently, the
    // median tree, and the missing columns in the list table. A change in any behaviour described
    // therefore needs both texts edited. Figures such as the 0,30 m stump, the 5 cm cut grid or
    // the 2,44 m example are written into the prose, not read from any setting. They stay as
    // written if the study's values change.
    val errores = listOf(
        "Buscar donde se escriben los precios en la pantalla. No se escriben: la tabla " +
            "La lista de productos es de lectura y el único botón que crea algo deja los " +
            "tres productos a precio cero. Los precios se ponen con productos.guardar desde " +
            "el módulo Consola y guiones, una llamada por producto.",
        "Creerse un informe calculado con precios cero. Con todos los productos a cero el " +
            "troceo se hace igual, pero elige por volumen aprovechado y no por valor: son dos " +
            "respuestas distintas. El aviso está en la sección de la lista, justo debajo de la tabla.",
        "Poner precio a un solo producto y dejar los demás a cero. Entonces no salta ningún " +
            "aviso -solo salta cuando TODOS valen cero- y el optimizador manda todo el fuste " +
            "que pueda al único producto pagado, porque lo demás no suma nada. El resultado " +
            "parece un troceo optimo y es una lista a medio escribir.",
        "Usar productos.guardar para cambiar solo el precio. Reemplaza el producto entero " +
            "cuando ya hay uno con ese nombre: lo que no se vuelva a pasar vuelve a su valor " +
            "por omisión, así que una sobremedida de 0,10 m o un tope de base se pierden sin " +
            "avisar. Hay que escribir todas las medidas en la misma llamada.",
        "Pedir largos que no caen en la rejilla de corte de 5 cm. Un producto de 2,44 m se " +
            "rechaza con su nombre y diciendo que no se redondea a escondidas. Es a propósito: " +
            "la rejilla es donde se puede cortar, y una medida redondeada es una troza que el " +
            "comprador no recibe.",
        "Leer la tabla de la lista como si estuviera entera. No enseña el precio por pieza " +
            "ni los topes de diámetro en punta y en base. Un poste que se paga por unidad " +
            "aparece con precio cero por metro cúbico, y uno con tope de punta se ve igual que " +
            "uno sin tope. Para verlo todo, productos.detalle.",
        "Esperar que los dos selectores se comporten igual. Elegir una lista en Lista de " +
            "productos la deja abierta para todas las órdenes; elegir un estudio en Curva de " +
            "no cambia el estudio abierto. Un guion lanzado después puede estar troceando con " +
            "la lista que se acaba de elegir y con otro estudio distinto del que se ve en pantalla.",
        "Crear una lista desde la consola y buscarla en el selector. No aparece hasta " +
            "salir del módulo y volver a entrar, que es cuando se rellenan los selectores. Los " +
            "precios cambiados si entran con solo pulsar Calcular.",
        "Ponerle a dos listas el mismo nombre. Las listas se buscan por nombre, así que la " +
            "segunda no se alcanza ni desde el selector ni desde las órdenes: todo va a parar a " +
            "la primera. Conviene que el nombre diga el comprador y el año.",
        "Buscar la altura del tocón en este módulo. Sale del estudio de ahusamiento -0,30 m " +
            "por omisión- y se cambia allí. Manda más de lo que parece: es donde empieza la " +
            "primera troza, es el cero de la rejilla de corte, y es desde donde se cuenta el " +
            "fuste entero del que sale el porcentaje de aprovechamiento.",
        "Leer el aprovechamiento como si le faltara la copa. El 100 % es el fuste desde el " +
            "tocón hasta la punta, copa incluida, así que nunca se llega a 100. Lo que falta es " +
            "el trozo final que ya no da el diámetro mínimo más la madera que ningún producto de " +
            "la lista admite, y la nota de la última sección separa las dos cosas.",
        "Creer que subir la sobremedida es gratis. Se corta del árbol y no se paga -el " +
            "volumen y el precio salen del largo comercial-, y además el diámetro de punta se " +
            "mide donde queda el corte, más arriba y más delgado, así que el producto se vuelve " +
            "más exigente. Baja el valor por dos sitios a la vez.",
        "Tomar el árbol de la última sección por el árbol medio. Es el de diámetro mediano " +
            "del estudio, elegido a propósito porque el mayor es el caso bonito y no representa " +
            "lo que se va a cortar.",
        "Pedirle a este módulo el valor de un rodal. Cada renglón es un árbol del estudio de " +
            "ahusamiento, no una parcela: no hay factor de expansión, ni hectáreas, ni error de " +
            "muestreo. Para llegar al rodal hay que cruzar trozas.por_producto con la " +
            "distribución por clase diamétrica del inventario que corresponda.",
        "Estirar trozas.por_producto fuera del rango del estudio. La orden trocea los " +
            "diámetros que se le pidan, y pedir de 15 a 70 cm cuando el estudio se hizo con " +
            "árboles de 30 a 60 es extrapolar la curva. La pantalla no extrapola nunca porque " +
            "usa los árboles del propio estudio; la orden hace lo que se le mande. Además, si " +
            "no se le da la recta con altura_a y altura_b, la saca de los árboles del estudio " +
            "por mínimos cuadrados, y si no hay al menos tres con altura se para en vez de " +
            "inventarse una relación.",
        "Fiarse del respaldo para las listas. archivo.respaldo copia los cinco almacenes de " +
            "inventarios y no incluye las listas de productos: se guardan en su propio archivo, " +
            "junto a los datos, y hay que copiarlas a mano o volver a escribirlas."
    )

    // Search words, passed as palabrasClave and forwarded as palabras. If they were left out, the
    // helper's default would be an empty list. Singular and plural, verb and noun, and multi-word
    // phrases are separate entries, so a new term needs each form added by hand. Spelling is not
    // uniform: some entries carry accents (punta mínima, diámetro mínimo, metros cúbicos), while
    // others are written without them (tocon, arbol, aserrio, lena). Nothing in this list
    // normalises them.
    val palabras = listOf(
        "productos", "producto", "trozas", "troza", "troceo", "trocear",
        "troceo optimo", "optimizar", "optimizacion", "optimo",
        "programación dinamica", "pnevmaticos", "mann",
        "aserrio", "aserradero", "madera",
        "precio", "precios", "lista de precios", "valor", "valorar", "valoracion",
        "moneda", "comprador", "venta", "vender", "mercado",
        "poste", "postes", "horcon", "lena", "puntal", "surtidos",
        "punta mínima", "diámetro mínimo", "punta delgada", "largo comercial", "largos",
        "paso", "sobremedida", "rejilla", "corte", "cortes", "escuadrar", "patio", "escalar",
        "aprovechamiento", "desperdicio", "monte", "residuo", "rendimiento",
        "metros cúbicos", "fuste", "tocon", "copa", "ahusamiento", "curva", "perfil",
        "arbol", "escenario", "precio por pieza"
    )

    // The page is built through the private PaginaDeModulo helper, whose parameter names match
    // these arguments. It passes them on as titulo, objetivo, cuandoUsarlo, flujo, herramientas,
    // loQueNoHace, trampas and palabras, with id unchanged. The three long prose fields are single
    // strings assembled with +, each fragment ending in a space so words do not run together.
    // descripcion explains why an optimiser is needed: with two or more products, the best cut at
    // one height depends on what the rest of the stem can still yield. That is why it describes a
    // top-down pass that keeps the best value from each height to the tip.
    return PaginaDeModulo(
        id = "productos",
        nombre = "Productos y trozas",
        descripcion = "Contesta cuánto vale un árbol según como se trocee. Se define una lista " +
            "de productos -cada uno con su diámetro mínimo en punta, los largos que admite el " +
            "comprador, el paso de esos largos, la sobremedida y su precio- y el programa busca " +
            "donde conviene cortar el fuste para sacar el mayor valor, troza a troza, con el " +
            "sitio exacto del que sale cada una. Con un solo producto la respuesta es obvia y el " +
            "módulo Ahusamiento ya la daba: trozas iguales hasta que la punta ya no da. Con dos " +
            "o más -aserrio largo, aserrio corto, poste, lena- donde conviene cortar depende de " +
            "lo que venga DESPUÉS en el mismo fuste, porque dos trozas de 2,50 m pueden valer " +
            "menos que una de 4,00 y una de 1,00, o al revés, y la diferencia solo se ve mirando " +
            "el árbol entero. Por eso detrás hay un optimizador y no una regla. El método es " +
            "programación dinamica sobre la altura: se recorre el fuste de arriba abajo " +
            "guardando, para cada altura, el mejor valor alcanzable desde ahí hasta la punta, y " +
            "el valor de cortar una troza en un sitio es su precio más lo mejor que se pueda " +
            "sacar de lo que queda por encima. Es el planteamiento clásico del troceo optimo " +
            "(Pnevmaticos y Mann, 1972) y da el optimo exacto de la rejilla de corte, no una " +
            "aproximación. Además del valor se enseña lo que se queda en el monte, porque un " +
            "troceo que vale mucho y aprovecha poco es una decisión legitima y hay que poder " +
            "verla.",

        paraQueSirve = "Cuando hay DOS O MÁS productos que se pueden sacar del mismo fuste y " +
            "hay que decidir dónde cortar. Con un único producto no hace falta: el módulo " +
            "Ahusamiento ya parte el árbol en trozas del largo configurado hasta la punta " +
            "mínima, y eso es exactamente lo que se hace en el monte cuando solo se vende una " +
            "cosa. Frente a los módulos de inventario -premuestreo, parcelas cuadradas, parcelas " +
            "circulares, censo- la diferencia es que allí se estima cuánta madera hay en una " +
            "superficie, y aquí se decide que se hace con un árbol: el renglón no es una parcela, " +
            "es un árbol del estudio de ahusamiento. Frente al módulo Ahusamiento, allí se ajusta " +
            "y se juzga la curva del fuste, y aquí se usa esa curva ya ajustada para valorar. Se " +
            "abre antes de vender: para comparar dos compradores, para ver si compensa añadir un " +
            "producto corto al final del fuste, o para saber cuánto se pierde si el aserradero " +
            "sube el diámetro mínimo en punta.",

        comoFunciona = pasos,

        herramientas = herramientas,

        paraQueNoSirve = "No edita la lista de productos en pantalla. Lo único que se crea con " +
            "el ratón es la lista de ejemplo con tres productos a precio cero; los precios, las " +
            "medidas y la moneda se escriben con órdenes desde el módulo Consola y guiones o " +
            "desde el conector. No escribe PDF ni Excel: este módulo no tiene esos botones, y " +
            "lo que se lleva a otro programa sale con archivo.csv pidiendo una orden que " +
            "devuelva tabla. No elige moneda ni pone símbolos, y la moneda solo se puede " +
            "declarar al crear la lista: no hay ninguna orden que la cambie después, así que " +
            "una lista con la moneda equivocada se vuelve a crear. No descuenta el ancho de la " +
            "sierra: por omisión es cero, porque en el monte son ocho milímetros, muy por debajo " +
            "de la rejilla de corte de 5 cm, y meterlos obligaria a una rejilla diez veces más " +
            "fina para representar una perdida que no cambia ninguna decisión. No redondea " +
            "medidas a escondidas: un largo que no cae en la rejilla se rechaza con el nombre " +
            "de su producto, porque 2,44 redondeado a 2,45 es una troza que el aserradero " +
            "rechaza. No juzga la calidad de la madera: el único criterio son el diámetro y el " +
            "largo, y no entran nudos, curvatura, pudrición ni clase de tabla. No da valor por " +
            "hectárea ni total de rodal, ni se enlaza con ningún inventario: trabaja árbol a " +
            "árbol sobre los tamaños del estudio de ahusamiento. No supone la forma del fuste: " +
            "sin curva ajustada se para y lo dice. Y no entra en el respaldo de " +
            "archivo.respaldo, que copia los cinco almacenes de inventarios: las listas de " +
            "productos se guardan en su propio archivo y hay que copiarlas aparte.",

        erroresComunes = errores,

        palabrasClave = palabras
    )
}

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    titulo: String,
    puedenInteresarTe: List<String> = emptyList(),
    que: String,
    comoUsar: String,
    puntoFino: String = "",
) = Herramienta(nombre = titulo, paraQue = que, comoSeUsa = comoUsar, ojo = puntoFino, ordenes = puedenInteresarTe)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    nombre: String,
    herramientas: List<Herramienta>,
    descripcion: String,
    paraQueSirve: String,
    comoFunciona: List<String>,
    paraQueNoSirve: String,
    erroresComunes: List<String>,
    palabrasClave: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = nombre, objetivo = descripcion, cuandoUsarlo = paraQueSirve, flujo = comoFunciona,
    herramientas = herramientas, loQueNoHace = paraQueNoSirve, trampas = erroresComunes, palabras = palabrasClave,
)
