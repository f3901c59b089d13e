package com.belleno.escritorio.analisis.conocimiento

/**
 * Help page for biomass and carbon. It quotes default values in the form the user sees them, with
 * a decimal comma: 0,45 t/m3, 1,3 and 0,47. If the defaults used by the calculation change, these
 * strings go stale.
 */
fun paginaDeCarbono(): PaginaDeModulo {

    // The chain the steps describe, worked for 1 m3 of conifer volume with the quoted defaults: 1
    // × 0.45 = 0.45 t dry matter; × 1.3 = 0.585 t aboveground; × 0.47 ≈ 0.275 t C; × 44/12 ≈ 1.01
    // t CO2e. That 44/12 ≈ 3.67 is the factor cited in the first common mistake.
    val pasos = listOf(
        "Abre el inventario en su modulo -cuadradas, circulares o censo- y calculalo.",
        "Entra en Biomasa y carbono y elige ese mismo inventario en el desplegable.",
        "Revisa los supuestos de la barra de arriba: las dos densidades de madera, el factor de " +
            "expansion y la fraccion de carbono. Vienen con los valores por defecto del IPCC.",
        "Si el estandar que tienes que cumplir pide incluir las raices, escribe la razon " +
            "raiz-vastago que ese estandar prescribe. Vacio significa que NO se estiman.",
        "Pulsa Calcular carbono y lee primero los avisos, que dicen que sostiene la cifra.",
        "Comprueba el nivel declarado: mientras la densidad venga de dos valores por grupo, " +
            "es nivel 1 por muy bueno que sea el inventario.",
    )

    // The root-shoot entry sets the rule that empty and zero differ. Empty means the roots were
    // not estimated and the report says so; zero would claim there are no roots.
    // "carbono.supuestos" appears on the density tool and on the assumptions table.
    // "carbono.resumen" appears on both Inventario and Calcular carbono.
    val herramientas = listOf(

        Herramienta(
            nombre = "Inventario",
            paraQue = "Elige de cual de los tres modulos salen los arboles.",
            comoSeUsa = "Despliega y elige Parcelas cuadradas, Parcelas circulares o Censo. Se usa el " +
                "inventario que tengas ABIERTO en ese modulo.",
            cuidado = "Si no hay ninguno abierto de ese tipo, la pantalla lo dice y no calcula nada. " +
                "No se queda con el ultimo que hubo: una cifra de carbono de otro inventario es peor " +
                "que ninguna.",
            ordenes = listOf("carbono.resumen"),
        ),

        Herramienta(
            nombre = "Densidad conifera (t/m3)",
            paraQue = "Toneladas de materia seca por metro cubico de madera de las coniferas.",
            comoSeUsa = "Viene en 0,45, el valor tipico del IPCC. Cambialo si tu estandar o tu pais " +
                "fija otro.",
            cuidado = "Es un valor POR GRUPO, no por especie. La densidad real va de 0,30 a mas de " +
                "0,80 t/m3 segun la especie, asi que el total puede moverse a la par. Mientras se " +
                "use un valor por grupo, el calculo es nivel 1.",
            ordenes = listOf("carbono.supuestos"),
        ),

        Herramienta(
            nombre = "Factor de expansion",
            paraQue = "Lleva de la biomasa del fuste a la del arbol entero por encima del suelo.",
            comoSeUsa = "Viene en 1,3, el generico del IPCC. Incluye ramas, corteza y follaje.",
            cuidado = "No incluye las raices: esas van por la razon raiz-vastago, que es otro campo. " +
                "Subirlo para 'compensar' las raices mezcla dos cosas distintas y deja el informe sin " +
                "poder explicarse.",
        ),

        Herramienta(
            nombre = "Fraccion de carbono",
            paraQue = "Toneladas de carbono por tonelada de materia seca.",
            comoSeUsa = "Viene en 0,47, que es el valor del IPCC y el que se acepta casi siempre.",
            cuidado = "No la confundas con el paso a CO2 equivalente. Son dos multiplicaciones seguidas: " +
                "primero la fraccion de carbono, y despues 44/12 para pasar de carbono a CO2e.",
        ),

        Herramienta(
            nombre = "Razon raiz-vastago",
            paraQue = "Estima la biomasa de las raices como una fraccion de la aerea.",
            comoSeUsa = "Dejalo VACIO para no estimarlas. Escribe el valor que prescriba tu estandar " +
                "-en bosque tropical suele estar entre 0,20 y 0,40- para incluirlas.",
            cuidado = "Vacio NO es cero. Vacio significa que la biomasa subterranea no se estimo y el " +
                "informe lo declara; cero afirmaria que no hay raices. Escribir un valor sube el " +
                "carbono total entre un quinto y un tercio, asi que tiene que poder defenderse.",
        ),

        Herramienta(
            nombre = "Calcular carbono",
            paraQue = "Recalcula con los supuestos escritos y ensena el informe.",
            comoSeUsa = "Pulsalo despues de cambiar cualquier supuesto.",
            cuidado = "Si un campo no es un numero positivo, la pantalla se para y lo dice en vez de " +
                "usar el valor por defecto en silencio: si no, el informe declararia unos supuestos y " +
                "tu creerias haber usado otros.",
            ordenes = listOf("carbono.resumen", "carbono.por_especie"),
        ),

        Herramienta(
            nombre = "Con que supuestos se calculo",
            paraQue = "La tabla que hace verificable el informe: cada factor con su valor y su unidad.",
            comoSeUsa = "Sale sola con cada calculo. Es lo que hay que copiar junto a la cifra cuando el " +
                "resultado se lleva a otro documento.",
            cuidado = "Separar la cifra de sus supuestos es exactamente como un informe de carbono " +
                "deja de poder verificarse. Van juntos o no van.",
            ordenes = listOf("carbono.supuestos"),
        ),

        Herramienta(
            nombre = "Reparto por especie",
            paraQue = "Cuanto carbono aporta cada especie, con la densidad que se le aplico.",
            comoSeUsa = "Se ordena de la que mas aporta a la que menos, y el grafico ensena las ocho " +
                "mayores.",
            cuidado = "El total de esta tabla es la biomasa AEREA. Si declaraste razon raiz-vastago, el " +
                "carbono del recuadro de arriba incluye ademas las raices, que no se reparten por " +
                "especie porque la razon se aplica al conjunto.",
            ordenes = listOf("carbono.por_especie"),
        ),

        Herramienta(
            nombre = "Avisos del carbono",
            paraQue = "Lo que hay que revisar antes de firmar estas cifras.",
            comoSeUsa = "Salen arriba del informe, con la misma gravedad que en el resto del programa.",
            cuidado = "El aviso grave es el de los arboles sin volumen: esos tampoco tienen carbono, " +
                "asi que el total esta POR DEBAJO del real. No se rellenan con cero.",
            ordenes = listOf("carbono.avisos"),
        ),
    )

    // The last entry explains why biomass starts from total rather than net census volume. Net
    // volume discounts defects, but a rotten stem still holds carbon.
    val errores = listOf(
        "Confundir carbono con CO2 equivalente. Se diferencian en un factor de 3,67: llamar carbono " +
            "al CO2e infla la cifra casi cuatro veces. El informe los ensena por separado y con su " +
            "unidad, t C y t CO2e.",
        "Dar por bueno un nivel 1 donde piden nivel 2. Mientras la densidad de madera venga de dos " +
            "valores por grupo, el calculo es nivel 1 aunque el inventario sea excelente. El informe " +
            "declara el nivel alcanzado justo para que no haya sorpresas en la auditoria.",
        "Creer que el total incluye las raices. No las incluye salvo que escribas la razon " +
            "raiz-vastago, y el aviso lo dice en cada calculo.",
        "Comparar dos informes calculados con supuestos distintos. Dos rodales iguales con " +
            "densidades distintas dan carbonos distintos; antes de comparar, comprueba la tabla de " +
            "supuestos de los dos.",
        "Usar el volumen neto del censo para el carbono. No se usa: el neto descuenta los defectos " +
            "porque lo que se vende es la madera sana, pero la biomasa esta en el fuste entero. Un " +
            "arbol podrido sigue teniendo carbono, y por eso el modulo parte del volumen total.",
    )

    // Keywords are lowercase and without accents. Singular and plural forms are both listed, and
    // "tier" sits beside "nivel".
    val palabrasClave = listOf(
        "carbono", "biomasa", "co2", "dioxido", "equivalente", "secuestro", "captura",
        "densidad de madera", "ipcc", "raices", "subterranea", "aerea", "mercado de carbono",
        "bono", "bonos", "credito", "creditos", "nivel", "tier",
    )

    // paraQueSirve points to noHace for the reason premuestreo is not supported. There, trees are
    // counted by diameter class, so there is no per-tree species and volume pair to convert.
    // Change both texts together.
    return PaginaDeModulo(
        id = "carbono",
        titulo = "Biomasa y carbono",
        resumen = "Convierte el volumen que ya calculo tu inventario en biomasa, en carbono y en " +
            "CO2 equivalente, y ensena CON QUE SUPUESTOS lo hizo. Sirve para los informes de " +
            "carbono de un proyecto, para saber cuanto carbono sostiene un rodal antes de " +
            "intervenirlo, y para comparar dos rodales por lo que almacenan y no solo por lo que " +
            "producen. No mide nada nuevo: parte de los arboles que ya anotaste.",
        paraQueSirve = "Despues de tener un inventario calculado, nunca antes: el carbono sale del " +
            "volumen, asi que si el inventario todavia no da volumen, aqui no hay nada que " +
            "convertir. Funciona con los modulos que miden arbol por arbol -parcelas cuadradas, " +
            "parcelas circulares y censo-. Con el premuestreo todavia no, y el motivo esta en el " +
            "apartado de lo que no hace.",
        comoSeUsa = pasos,
        herramientas = herramientas,
        noHace = "No mide: convierte. Si un arbol se quedo sin volumen en su inventario, aqui tampoco " +
            "tiene carbono, y se cuenta aparte en vez de contarse como cero. No usa alometria " +
            "directa -del tipo de Chave- sino la ruta de expansion de volumen del IPCC, que es nivel " +
            "1; el motor de ecuaciones del programa SI acepta formulas con variables propias como la " +
            "densidad, de modo que la alometria directa es posible por esa via. No trae densidad de " +
            "madera por especie: el catalogo de especies no la tiene, y hay que aportarla. No calcula " +
            "carbono del suelo, ni de la hojarasca, ni de la madera muerta. Y todavia no funciona con " +
            "el premuestreo, porque ahi el conteo es por clase diametrica y no por arbol, de modo " +
            "que no hay un par especie-volumen por arbol que convertir sin recalcular el volumen " +
            "fuera de su motor, que es lo que este programa no hace.",
        errores = errores,
        palabrasClave = palabrasClave,
    )
}

/** Las herramientas de esta página nombran sus campos a su manera. */
private fun Herramienta(
    nombre: String,
    ordenes: List<String> = emptyList(),
    paraQue: String,
    comoSeUsa: String,
    cuidado: String = "",
) = Herramienta(nombre = nombre, paraQue = paraQue, comoSeUsa = comoSeUsa, ojo = cuidado, ordenes = ordenes)

/** La página nombra sus apartados a su manera. */
private fun PaginaDeModulo(
    id: String,
    titulo: String,
    herramientas: List<Herramienta>,
    resumen: String,
    paraQueSirve: String,
    comoSeUsa: List<String>,
    noHace: String,
    errores: List<String>,
    palabrasClave: List<String> = emptyList(),
) = PaginaDeModulo(
    id = id, titulo = titulo, objetivo = resumen, cuandoUsarlo = paraQueSirve, flujo = comoSeUsa,
    herramientas = herramientas, loQueNoHace = noHace, trampas = errores, palabras = palabrasClave,
)
