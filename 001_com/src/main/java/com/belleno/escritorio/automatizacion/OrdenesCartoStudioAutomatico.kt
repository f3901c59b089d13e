package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.cartostudio.preparacion.Criterio
import com.belleno.escritorio.proyecto.Proyectos

/**
 * Las órdenes de CartoStudio para la preparación automática de capas, las
 * medidas sobre el terreno y los mapas guardados.
 */
fun registrarOrdenesDeCartoStudioAutomatico() {

    Catalogo.registrar(
        id = "cartostudio.papeles",
        descripcion = "Qué es cada capa del proyecto dentro del plan, deducido de su geometría y no " +
                "solo de su nombre: límite, límite interior (área anual), cobertura (llena el " +
                "límite), zona, capa regional, línea del lindero, líneas o puntos; a qué límite " +
                "pertenece y por qué.",
        salida = "Tabla: capa, papel, dentro_de, excepto, copia_de, motivo.",
        ejemplo = "cartostudio.papeles()"
    ) { TablaDePapeles(it) }

    Catalogo.registrar(
        id = "cartostudio.diagnosticar",
        descripcion = "Mide lo que tiene mal cada capa del proyecto según su papel, sin cambiar " +
                "nada: lo que sale del límite, astillas y huecos de verdad, encimas, geometrías " +
                "inválidas, puntos fuera, extremos de línea que no llegan al lindero, y la " +
                "tolerancia que el programa deduce. Con criterio, lo mide como lo aplicaría " +
                "ese criterio.",
        parametros = listOf(
            Parametro("criterio", Parametro.Tipo.TEXTO,
                "Criterio del técnico en español (opcional), como en el panel Automatizar.", false)
        ),
        salida = "Tabla: capa, papel, fuera_m2, astillas, astillas_m2, huecos_reales, " +
                "huecos_reales_ha, encimas, encimas_m2, inválidas, puntos_fuera, tolerancia_m, " +
                "problemas.",
        ejemplo = "cartostudio.diagnosticar(criterio=\"rellena los huecos de menos de 500 m²\")"
    ) { DiagnosticoMapasTabla()(it) }

    Catalogo.registrar(
        id = "cartostudio.entender_criterio",
        descripcion = "Dice qué entiende el programa de un criterio escrito en español, frase " +
                "por frase, con las capas del proyecto, sin hacer nada. Conviene antes de " +
                "cartostudio.automatizar.",
        parametros = listOf(
            Parametro("criterio", Parametro.Tipo.TEXTO,
                "El criterio, por ejemplo «ajusta el uso al límite con 1 m; manda la protección».")
        ),
        salida = "Tabla: frase, entendido, dudas.",
        ejemplo = "cartostudio.entender_criterio(criterio=" +
                "\"Recorta los suelos al límite. Rellena los huecos de menos de 200 m²\")"
    ) { FrasesCriterioTabla()(it) }

    Catalogo.registrar(
        id = "cartostudio.automatizar",
        descripcion = "Aplica el criterio del técnico a las capas del proyecto y las arregla solo: " +
                "ajusta al límite, cierra astillas y encimas, recorta capas regionales y hace lo " +
                "que el criterio pida (recortar, quitar una capa de otra, unir, franjas, " +
                "simplificar, datos del cajetín). Lo arreglado sale en capas nuevas (las " +
                "originales no se tocan) y los mapas guardados del proyecto se ponen al día. " +
                "Sin criterio, prepara todo con lo que decide el programa.",
        parametros = listOf(
            Parametro("criterio", Parametro.Tipo.TEXTO, "Criterio en español. Vacío = preparar todo.", false),
            Parametro("guardar_criterio", Parametro.Tipo.LOGICO,
                "Si el criterio se guarda como regla del proyecto.", false, defecto = Valor.Booleano(false)),
            Parametro("automatico", Parametro.Tipo.LOGICO,
                "Con guardar_criterio: aplicarlo solo a las capas que lleguen.", false,
                defecto = Valor.Booleano(false))
        ),
        salida = "Registro: capas_arregladas, mapas_actualizados, dudas, informe (lista de frases).",
        modifica = true,
        ejemplo = "cartostudio.automatizar(criterio=\"Une las unidades de corta. " +
                "Manda la protección hídrica.\")"
    ) { AplicarCriterioProyecto()(it) }

    Catalogo.registrar(
        id = "cartostudio.criterio",
        descripcion = "Lee o guarda el criterio de corrección del proyecto abierto (la regla " +
                "que el panel Automatizar aplica) y si se aplica solo a las capas que lleguen.",
        parametros = listOf(
            Parametro("criterio", Parametro.Tipo.TEXTO, "Si se da, se guarda como criterio del proyecto.", false),
            Parametro("automatico", Parametro.Tipo.LOGICO, "Aplicarlo solo a las capas que lleguen.", false)
        ),
        salida = "Registro: proyecto, criterio, automático.",
        modifica = true,
        ejemplo = "cartostudio.criterio(criterio=\"Recorta los suelos al límite\", automatico=si)"
    ) { CriterioProyecto()(it) }

    Catalogo.registrar(
        id = "cartostudio.deducir_datos",
        descripcion = "Los datos del cajetín que el programa saca solo, con su procedencia: " +
                "del nombre de la carpeta del plan (sitio, municipio, departamento), del lugar " +
                "donde caen las capas (departamento, país) y de los campos de las capas " +
                "(propietario, registro...).",
        salida = "Tabla: dato, valor, de_donde.",
        ejemplo = "cartostudio.deducir_datos()"
    ) { TablaCamposDeducidos()(it) }

    Catalogo.registrar(
        id = "cartostudio.releer_capas",
        descripcion = "Vuelve a leer de sus archivos las capas del proyecto que se importaron con " +
                "el lector anterior (cosía los huecos y las partes de los polígonos de un " +
                "shapefile o un GeoJSON y daba áreas equivocadas). La capa queda en su sitio, con " +
                "la misma id: los mapas que la usan se ponen al día. Con probar=si solo dice " +
                "cuáles son.",
        parametros = listOf(
            Parametro("probar", Parametro.Tipo.LOGICO,
                "Solo decir cuáles, sin volver a leerlas.", false, defecto = Valor.Booleano(false))
        ),
        salida = "Registro: capas (las afectadas), releidas.",
        modifica = true,
        ejemplo = "cartostudio.releer_capas(probar=si)"
    ) { RelecturaDeCapas()(it) }

    // ── Medir sobre el terreno ────────────────────────────────────────────

    Catalogo.registrar(
        id = "cartostudio.medir_capa",
        descripcion = "Las medidas de una capa sobre el terreno (geodésicas): número de " +
                "elementos, área, perímetro, largo de líneas, extensión y centro en la UTM del área.",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "Id, nombre o como la diría el técnico («los rodales»).")
        ),
        salida = "Registro: capa, elementos, area_ha, perimetro_m, largo_m, sistema, " +
                "centro_x, centro_y, ancho_m, alto_m.",
        ejemplo = "cartostudio.medir_capa(capa=\"límite del PMF\")"
    ) { ResumenDeCapa()(it) }

    Catalogo.registrar(
        id = "cartostudio.elementos",
        descripcion = "Los elementos de una capa con sus campos (la tabla de atributos), por " +
                "páginas, con su área o largo sobre el terreno.",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "Id, nombre o como la diría el técnico."),
            Parametro("desde", Parametro.Tipo.ENTERO, "Primer elemento (desde 0).", false, defecto = Valor.Entero(0)),
            Parametro("cuantos", Parametro.Tipo.ENTERO, "Cuántos, como mucho 500.", false, defecto = Valor.Entero(100))
        ),
        salida = "Tabla: n, nombre, area_ha, largo_m y una columna por campo.",
        ejemplo = "cartostudio.elementos(capa=\"Uso actual del suelo\", cuantos=50)"
    ) { TablaDeCapa(it) }

    Catalogo.registrar(
        id = "cartostudio.cuadro_de_areas",
        descripcion = "El cuadro de áreas de una capa por las clases de un campo (uso del " +
                "suelo, pendientes, unidades de corta): hectáreas sobre el terreno y porcentaje, " +
                "dentro de un límite si se da, y si la suma cuadra con el área del límite.",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "La capa de polígonos."),
            Parametro("campo", Parametro.Tipo.TEXTO,
                "El campo de las clases. Vacío = el que mejor distingue (como al colorear).", false),
            Parametro("limite", Parametro.Tipo.TEXTO,
                "Límite opcional: solo lo que cae dentro, y la comprobación contra su área.", false)
        ),
        salida = "Tabla: clase, elementos, area_ha, porcentaje. La última fila, «(total)», " +
                "trae en clase si cuadra con el límite.",
        ejemplo = "cartostudio.cuadro_de_areas(capa=\"Uso actual del suelo\", " +
                "campo=\"CLASE\", limite=\"límite del PMF\")"
    ) { AnalisisPorClase(it) }

    Catalogo.registrar(
        id = "cartostudio.cruzar_capas",
        descripcion = "Cruza dos capas: por cada polígono de la segunda, cuántos elementos de " +
                "la primera caen dentro y cuánta área o largo suyo hay (árboles por rodal, " +
                "hectáreas de pendiente fuerte por unidad de corta, metros de camino por " +
                "compartimiento).",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "Lo que se cuenta o se mide (puntos, líneas o polígonos)."),
            Parametro("por", Parametro.Tipo.TEXTO, "La capa de polígonos que reparte (rodales, unidades de corta)."),
            Parametro("campo", Parametro.Tipo.TEXTO,
                "Campo de la segunda capa que nombra cada polígono. Vacío = su nombre.", false)
        ),
        salida = "Tabla: polígono, elementos, area_ha, largo_m.",
        ejemplo = "cartostudio.cruzar_capas(capa=\"Árboles de vida silvestre\", por=\"Unidades de corta\")"
    ) { TablaDeAreasPorPoligono(it) }

    Catalogo.registrar(
        id = "cartostudio.comparar_capas",
        descripcion = "Compara dos versiones de una capa (la original y la arreglada, o la del " +
                "teléfono y la del archivo): áreas, lo que tienen en común, lo que sobra de cada " +
                "una y su parecido (1 = idénticas).",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "La primera."),
            Parametro("otra", Parametro.Tipo.TEXTO, "La segunda.")
        ),
        salida = "Registro: area_ha, area_otra_ha, comun_ha, solo_en_la_primera_m2, " +
                "solo_en_la_otra_m2, parecido.",
        ejemplo = "cartostudio.comparar_capas(capa=\"Uso actual del suelo\", " +
                "otra=\"Uso actual del suelo (ajustada)\")"
    ) { ComparacionDeCapas(it) }

    // ── Combinación, gestión y salida ─────────────────────────────────────

    Catalogo.registrar(
        id = "cartostudio.unir_capas",
        descripcion = "Une varias capas en una sola (las unidades de corta sueltas en una capa), " +
                "cada elemento con el campo capa_original. Las originales no se tocan.",
        parametros = listOf(
            Parametro("capas", Parametro.Tipo.LISTA, "Las capas que se unen."),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre de la capa unida.", false)
        ),
        salida = "Registro: id, nombre, elementos.",
        modifica = true,
        ejemplo = "cartostudio.unir_capas(capas=[\"UNIDAD_DE_CORTA_1\", \"UNIDAD_DE_CORTA_2\"], " +
                "nombre=\"Unidades de corta\")"
    ) { UnionDeCapas(it) }

    Catalogo.registrar(
        id = "cartostudio.renombrar_capa",
        descripcion = "Cambia el nombre de una capa de la biblioteca (es el que sale en la leyenda).",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "La capa."),
            Parametro("nombre", Parametro.Tipo.TEXTO, "El nombre nuevo.")
        ),
        salida = "Registro: id, nombre.",
        modifica = true,
        ejemplo = "cartostudio.renombrar_capa(capa=\"Red_Vial\", nombre=\"Red vial\")"
    ) { args ->
        val capa = capaDe(args.texto("capa"))
        // The layer keeps its id, so saving it again replaces the stored one under the new name.
        val nueva = capa.copy(nombre = args.texto("nombre").trim())
        Biblioteca.guardar(nueva)
        Valor.registro("id" to Valor.Texto(nueva.id), "nombre" to Valor.Texto(nueva.nombre))
    }

    Catalogo.registrar(
        id = "cartostudio.exportar_capa",
        descripcion = "Guarda una capa como shapefile (.shp, .shx, .dbf, .prj de ArcGIS y .cpg " +
                "UTF-8), en la UTM del área o en el sistema que se pida. Los polígonos salen con " +
                "sus huecos y sus partes.",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "La capa."),
            Parametro("carpeta", Parametro.Tipo.TEXTO, "Carpeta de salida."),
            Parametro("sistema", Parametro.Tipo.TEXTO,
                "EPSG:4326, EPSG:326xx/327xx, GTM o un sistema nacional. Vacío = la UTM del área.", false)
        ),
        salida = "Registro: archivos, elementos, sistema.",
        ejemplo = "cartostudio.exportar_capa(capa=\"Uso actual del suelo (ajustada)\", " +
                "carpeta=\"C:/mapas/shapes\")"
    ) { EscribirArchivosDeCapa(it) }

    // ── Mapas: ponerlos al día por nombre ─────────────────────────────────

    Catalogo.registrar(
        id = "cartostudio.poner_en_mapa",
        descripcion = "Pone capas en un mapa guardado (con colores propuestos y sus etiquetas) " +
                "o, con quitar=si, las quita de él. Las capas siguen en la biblioteca.",
        parametros = listOf(
            Parametro("capas", Parametro.Tipo.LISTA, "Las capas."),
            Parametro("mapa", Parametro.Tipo.TEXTO, "Id o nombre del mapa. Vacío = el último en que se trabajó.", false),
            Parametro("quitar", Parametro.Tipo.LOGICO, "Quitarlas en vez de ponerlas.", false, defecto = Valor.Booleano(false))
        ),
        salida = "Registro: mapa, capas (las que quedan en el mapa).",
        modifica = true,
        ejemplo = "cartostudio.poner_en_mapa(capas=[\"Uso actual del suelo (ajustada)\"], " +
                "mapa=\"Mapa de uso del suelo\")"
    ) { ActualizarCapasDeMapa(it) }

    Catalogo.registrar(
        id = "cartostudio.colorear",
        descripcion = "Colorea una capa de un mapa guardado por las clases de un campo " +
                "(un color por valor) o con un solo color.",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "La capa (tiene que estar en el mapa)."),
            Parametro("campo", Parametro.Tipo.TEXTO, "Campo de las clases. Vacío = un solo color.", false),
            Parametro("mapa", Parametro.Tipo.TEXTO, "Id o nombre del mapa. Vacío = el último en que se trabajó.", false)
        ),
        salida = "Registro: mapa, capa, clases.",
        modifica = true,
        ejemplo = "cartostudio.colorear(capa=\"Uso actual del suelo\", campo=\"CLASE\")"
    ) { PonerEstiloDeCapa(it) }

    Catalogo.registrar(
        id = "cartostudio.rotular",
        descripcion = "Rotula una capa de un mapa guardado con un campo " +
                "(o la apaga con campo vacío).",
        parametros = listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "La capa (tiene que estar en el mapa)."),
            Parametro("campo", Parametro.Tipo.TEXTO, "El campo que se escribe. Vacío = sin rótulos.", false),
            Parametro("mapa", Parametro.Tipo.TEXTO, "Id o nombre del mapa. Vacío = el último en que se trabajó.", false)
        ),
        salida = "Registro: mapa, capa, rotulada.",
        modifica = true,
        ejemplo = "cartostudio.rotular(capa=\"Unidades de corta\", campo=\"UC\")"
    ) { PonerEtiquetasDeCapa(it) }

    Catalogo.registrar(
        id = "cartostudio.titulo",
        descripcion = "Pone el título de un mapa guardado (sale en el recuadro del título de su plantilla).",
        parametros = listOf(
            Parametro("titulo", Parametro.Tipo.TEXTO, "El título."),
            Parametro("mapa", Parametro.Tipo.TEXTO, "Id o nombre del mapa. Vacío = el último en que se trabajó.", false)
        ),
        salida = "Registro: mapa, título.",
        modifica = true,
        ejemplo = "cartostudio.titulo(titulo=\"Mapa de uso actual del suelo\")"
    ) { GuardarMapaConTitulo()(it) }

    Catalogo.registrar(
        id = "cartostudio.vista_previa",
        descripcion = "Dibuja un mapa guardado en una imagen PNG pequeña, para mirarlo sin " +
                "exportarlo (el conector de Claude la devuelve como imagen con la herramienta ver_mapa).",
        parametros = listOf(
            Parametro("mapa", Parametro.Tipo.TEXTO, "Id o nombre del mapa. Vacío = el último en que se trabajó.", false),
            Parametro("dpi", Parametro.Tipo.ENTERO, "Resolución (60 a 200).", false, defecto = Valor.Entero(96))
        ),
        salida = "Registro: mapa, archivo.",
        ejemplo = "cartostudio.vista_previa(mapa=\"Mapa de uso del suelo\")"
    ) { ExportarMapaPng()(it) }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Resolución de parámetros de lenguaje humano
// ─────────────────────────────────────────────────────────────────────────────

/** Las capas del proyecto abierto. */
internal fun delProyecto(): List<CapaCarto> =
    AutomatizacionDelProyecto.capasDe(Proyectos.activo()?.id)

/**
 * Busca una capa como la diría el técnico (reutiliza el intérprete del
 * Criterio). Error si no hay ninguna.
 */
internal fun capaDe(clave: String): CapaCarto {
    val criterio = clave.trim()
    // An exact id lookup comes first, so an id always wins over a layer whose name happens to
    // match it.
    Biblioteca.capa(criterio)?.let { return it }
    // Names are matched against the open project's layers, or against the whole library when the
    // project has none.
    val capas = delProyecto().ifEmpty { Biblioteca.capas() }
    capas.firstOrNull { it.nombre.equals(criterio, ignoreCase = true) }?.let { return it }
    // Only when no name matches exactly does the Criterio layer resolver try the technician's
    // wording ("los rodales"). When it finds several layers, the first is returned. When it finds
    // none, the order fails with a pointer to cartostudio.capas.
    val dichas = Criterio.ResolutorDeCapas(capas, emptyList()).buscar(criterio)
    return dichas.singleOrNull()
        ?: dichas.firstOrNull()
        ?: throw ErrorDeOrden("No hay ninguna capa \"$criterio\". Mira cartostudio.capas.")
}

/**
 * Every item goes through capaDe, so a single unknown name fails the whole order before any layer
 * is touched. Text values are unwrapped; any other value is looked up by its toString().
 */
internal fun capasDe(a: Argumentos, nombre: String): List<CapaCarto> =
    a.listaOpcional(nombre).map { capaDe((it as? Valor.Texto)?.v ?: it.toString()) }

/**
 * Busca un mapa guardado como lo diría el técnico; vacío = el último en
 * que se trabajó.
 */
internal fun mapaDe(clave: String?): Composicion {
    val mapas = Mapas.listar()
    // A null or blank key takes the head of Mapas.listar(), which is treated as the map last
    // worked on. This depends on the order that list comes back in.
    if (clave.isNullOrBlank()) {
        return mapas.firstOrNull()
            ?: throw ErrorDeOrden("No hay mapas guardados. Crea uno con cartostudio.crear_mapa.")
    }
    // The key is trimmed. It matches either an exact id or a name ignoring case, and the first map
    // that matches wins.
    return mapas.firstOrNull {
        it.id == clave.trim() || it.nombre.equals(clave.trim(), ignoreCase = true)
    } ?: throw ErrorDeOrden("No hay ningún mapa \"$clave\". Mira cartostudio.mapas.")
}

/**
 * Four decimals by default. For hectares that is 0.0001 ha = 1 m², so 12.345678 ha is reported as
 * 12.3457.
 */
internal fun redondo(v: Double, digitos: Int = 4) = Valor.redondo(v, digitos)
