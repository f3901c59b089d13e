package com.talbetec.data

/**
 * Catálogo de los iconos que se ofrecen para los puntos de campo.
 *
 * Los iconos con emoji guardan su clave como "ico_" + clave. Los símbolos geométricos
 * no llevan "ico_" y pertenecen a la categoría [CategoriaDeIcono.SIMBOLOS].
 */
object CatalogoDeIconos {

    /**
     * Prefixes the key with "ico_", so the emoji entry "estrella" gets the key "ico_estrella"
     * while the symbol "estrella" stays "estrella". This prefix keeps emoji keys and symbol keys
     * from colliding even where the base word repeats, as with estrella, rombo, cruz, arbol, casa,
     * bandera, agua and camara. The optional fifth argument passes a second emoji straight to
     * IconoDePunto, and it is null unless given. Callers that store or compare keys must use the
     * prefixed form. Looking up "mojon" falls back to the pin, while "ico_mojon" finds the entry.
     */
    private fun crearIcono(
        clave: String,
        nombre: String,
        categoria: CategoriaDeIcono,
        emoji: String,
        emojiAlternativo: String? = null,
    ) = IconoDePunto("ico_$clave", nombre, categoria, emoji, emojiAlternativo)

    /**
     * Keeps the key exactly as given and forces the SIMBOLOS category, with no emoji arguments. A
     * symbol key must therefore never start with "ico_" plus an existing emoji key, or the two
     * entries would share a key. The default key "pin" is created here, so deClave depends on this
     * entry. If "pin" were removed or renamed, getValue in deClave would throw
     * NoSuchElementException for any unknown key.
     */
    private fun crearSimbolo(clave: String, nombre: String) =
        IconoDePunto(clave, nombre, CategoriaDeIcono.SIMBOLOS)

    /** Todos los iconos elegibles, agrupados por categoría en el orden en que aparecen. */
    val TODOS: List<IconoDePunto> = listOf(
        // Trabajo de campo
        crearIcono("mojon", "Mojón", CategoriaDeIcono.CAMPO, "📍"),
        crearIcono("chincheta", "Chincheta", CategoriaDeIcono.CAMPO, "📌"),
        crearIcono("bandera", "Bandera", CategoriaDeIcono.CAMPO, "🚩"),
        crearIcono("meta", "Meta", CategoriaDeIcono.CAMPO, "🏁"),
        crearIcono("control", "Punto de control", CategoriaDeIcono.CAMPO, "🎯"),
        crearIcono("camara", "Cámara", CategoriaDeIcono.CAMPO, "📷"),
        crearIcono("ruta", "Ruta", CategoriaDeIcono.CAMPO, "🪧", "🚏"),
        crearIcono("huella", "Huella", CategoriaDeIcono.CAMPO, "🐾"),
        crearIcono("herramienta", "Herramienta", CategoriaDeIcono.CAMPO, "🛠️"),
        crearIcono("hacha", "Hacha", CategoriaDeIcono.CAMPO, "🪓", "🔨"),
        crearIcono("brujula", "Brújula", CategoriaDeIcono.CAMPO, "🧭", "🗺️"),
        crearIcono("campamento", "Campamento", CategoriaDeIcono.CAMPO, "⛺"),
        crearIcono("muestra", "Muestra", CategoriaDeIcono.CAMPO, "🧪", "⚗️"),
        crearIcono("nota", "Nota", CategoriaDeIcono.CAMPO, "📝"),

        // Vegetación
        crearIcono("arbol", "Árbol", CategoriaDeIcono.VEGETACION, "🌳"),
        crearIcono("pino", "Pino", CategoriaDeIcono.VEGETACION, "🌲"),
        crearIcono("palma", "Palma", CategoriaDeIcono.VEGETACION, "🌴"),
        crearIcono("parcela", "Parcela", CategoriaDeIcono.VEGETACION, "🌱"),
        crearIcono("regeneracion", "Regeneración", CategoriaDeIcono.VEGETACION, "🌿"),
        crearIcono("hojarasca", "Hojarasca", CategoriaDeIcono.VEGETACION, "🍂"),
        crearIcono("tronco", "Tronco", CategoriaDeIcono.VEGETACION, "🪵", "🌰"),
        crearIcono("hongo", "Hongo", CategoriaDeIcono.VEGETACION, "🍄"),
        crearIcono("cactus", "Cactus", CategoriaDeIcono.VEGETACION, "🌵"),
        crearIcono("flor", "Flor", CategoriaDeIcono.VEGETACION, "🌼"),
        crearIcono("cafe", "Café", CategoriaDeIcono.VEGETACION, "☕"),
        crearIcono("cultivo", "Cultivo", CategoriaDeIcono.VEGETACION, "🌽"),
        crearIcono("pastizal", "Pastizal", CategoriaDeIcono.VEGETACION, "🌾"),
        crearIcono("vivero", "Vivero", CategoriaDeIcono.VEGETACION, "🪴", "🌷"),

        // Agua y terreno
        crearIcono("agua", "Agua", CategoriaDeIcono.AGUA_Y_TERRENO, "💧"),
        crearIcono("rio", "Río", CategoriaDeIcono.AGUA_Y_TERRENO, "🌊"),
        crearIcono("cerro", "Cerro", CategoriaDeIcono.AGUA_Y_TERRENO, "⛰️"),
        crearIcono("roca", "Roca", CategoriaDeIcono.AGUA_Y_TERRENO, "🪨", "🗿"),
        crearIcono("fuego", "Fuego", CategoriaDeIcono.AGUA_Y_TERRENO, "🔥"),
        crearIcono("lluvia", "Lluvia", CategoriaDeIcono.AGUA_Y_TERRENO, "🌧️"),
        crearIcono("claro", "Claro", CategoriaDeIcono.AGUA_Y_TERRENO, "☀️"),
        crearIcono("suelo", "Suelo desnudo", CategoriaDeIcono.AGUA_Y_TERRENO, "🏜️"),
        crearIcono("hoyo", "Hoyo", CategoriaDeIcono.AGUA_Y_TERRENO, "🕳️"),

        // Fauna
        crearIcono("ave", "Ave", CategoriaDeIcono.FAUNA, "🐦"),
        crearIcono("venado", "Venado", CategoriaDeIcono.FAUNA, "🦌"),
        crearIcono("serpiente", "Serpiente", CategoriaDeIcono.FAUNA, "🐍"),
        crearIcono("mono", "Mono", CategoriaDeIcono.FAUNA, "🐒"),
        crearIcono("abejas", "Abejas", CategoriaDeIcono.FAUNA, "🐝"),
        crearIcono("mariposa", "Mariposa", CategoriaDeIcono.FAUNA, "🦋"),
        crearIcono("ganado", "Ganado", CategoriaDeIcono.FAUNA, "🐄"),
        crearIcono("caballo", "Caballo", CategoriaDeIcono.FAUNA, "🐎"),
        crearIcono("pez", "Pez", CategoriaDeIcono.FAUNA, "🐟"),
        crearIcono("rana", "Rana", CategoriaDeIcono.FAUNA, "🐸"),

        // Construcciones
        crearIcono("casa", "Casa", CategoriaDeIcono.CONSTRUCCIONES, "🏠"),
        crearIcono("cabana", "Cabaña", CategoriaDeIcono.CONSTRUCCIONES, "🛖", "🏡"),
        crearIcono("escuela", "Escuela", CategoriaDeIcono.CONSTRUCCIONES, "🏫"),
        crearIcono("iglesia", "Iglesia", CategoriaDeIcono.CONSTRUCCIONES, "⛪"),
        crearIcono("salud", "Centro de salud", CategoriaDeIcono.CONSTRUCCIONES, "🏥"),
        crearIcono("fabrica", "Aserradero", CategoriaDeIcono.CONSTRUCCIONES, "🏭"),
        crearIcono("vehiculo", "Vehículo", CategoriaDeIcono.CONSTRUCCIONES, "🚙"),
        crearIcono("tractor", "Tractor", CategoriaDeIcono.CONSTRUCCIONES, "🚜"),
        crearIcono("puente", "Puente", CategoriaDeIcono.CONSTRUCCIONES, "🌉"),
        crearIcono("antena", "Antena", CategoriaDeIcono.CONSTRUCCIONES, "📡"),
        crearIcono("electricidad", "Electricidad", CategoriaDeIcono.CONSTRUCCIONES, "⚡"),
        crearIcono("combustible", "Combustible", CategoriaDeIcono.CONSTRUCCIONES, "⛽"),
        crearIcono("agua_potable", "Agua potable", CategoriaDeIcono.CONSTRUCCIONES, "🚰"),
        crearIcono("carretera", "Carretera", CategoriaDeIcono.CONSTRUCCIONES, "🛣️"),

        // Avisos, marcas y colores
        crearIcono("peligro", "Peligro", CategoriaDeIcono.AVISOS, "⚠️"),
        crearIcono("prohibido", "Prohibido", CategoriaDeIcono.AVISOS, "🚫"),
        crearIcono("alto", "Alto", CategoriaDeIcono.AVISOS, "🛑"),
        crearIcono("cruz", "Cruz", CategoriaDeIcono.AVISOS, "❌"),
        crearIcono("verificado", "Verificado", CategoriaDeIcono.AVISOS, "✅"),
        crearIcono("revisar", "Por revisar", CategoriaDeIcono.AVISOS, "❓"),
        crearIcono("estrella", "Estrella", CategoriaDeIcono.AVISOS, "⭐"),
        crearIcono("rombo", "Rombo", CategoriaDeIcono.AVISOS, "🔷"),
        crearIcono("rojo", "Punto rojo", CategoriaDeIcono.AVISOS, "🔴"),
        crearIcono("naranja", "Punto naranja", CategoriaDeIcono.AVISOS, "🟠", "🔶"),
        crearIcono("amarillo", "Punto amarillo", CategoriaDeIcono.AVISOS, "🟡", "⭐"),
        crearIcono("verde", "Punto verde", CategoriaDeIcono.AVISOS, "🟢", "✅"),
        crearIcono("azul", "Punto azul", CategoriaDeIcono.AVISOS, "🔵"),
        crearIcono("morado", "Punto morado", CategoriaDeIcono.AVISOS, "🟣", "🔮"),
        crearIcono("negro", "Punto negro", CategoriaDeIcono.AVISOS, "⚫"),
        crearIcono("blanco", "Punto blanco", CategoriaDeIcono.AVISOS, "⚪"),

        // Símbolos geométricos.
        crearSimbolo("pin", "Pin"),
        crearSimbolo("circulo", "Círculo"),
        crearSimbolo("cuadro", "Cuadrado"),
        crearSimbolo("triangulo", "Triángulo"),
        crearSimbolo("estrella", "Estrella"),
        crearSimbolo("rombo", "Rombo"),
        crearSimbolo("cruz", "Cruz"),

        // Símbolos figurativos.
        crearSimbolo("arbol", "Árbol"),
        crearSimbolo("casa", "Casa"),
        crearSimbolo("bandera", "Bandera"),
        crearSimbolo("agua", "Agua"),
        crearSimbolo("camara", "Cámara"),
    )

    /** El icono que toma un punto que aún no ha elegido ninguno. */
    const val CLAVE_POR_DEFECTO = "pin"

    private val POR_CLAVE = TODOS.associateBy { it.clave }

    /** El icono cuya clave se indica; si no existe, el pin. */
    fun deClave(clave: String?): IconoDePunto =
        POR_CLAVE[clave?.trim()] ?: POR_CLAVE.getValue(CLAVE_POR_DEFECTO)

    /** Los iconos de una categoría, en el orden del catálogo. */
    fun deCategoria(categoria: CategoriaDeIcono): List<IconoDePunto> =
        TODOS.filter { it.categoria == categoria }
}
