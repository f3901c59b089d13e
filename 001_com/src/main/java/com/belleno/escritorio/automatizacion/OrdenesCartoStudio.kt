/*
 * Registers every CartoStudio command in Catalogo and defines three internal helpers that the
 * command actions can share. Each registration pairs a dotted command name with a user-facing
 * description, a list of Parametro declarations, a text describing the result, an example call and
 * an action object that does the work. Several commands use values produced by others: template
 * ids, base-map keys and map names flow from the listing commands into crear_mapa,
 * aplicar_plantilla, exportar and the rest. The helpers turn the datos record into plain strings,
 * and they save new maps or geoprocess layers before attaching a reference to each one in the open
 * project.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geoprocesos
import com.belleno.escritorio.proyecto.Proyectos

/**
 * Registra en el catálogo las órdenes de CartoStudio: la biblioteca de capas,
 * los mapas y las plantillas, el análisis y la edición de capas y los proyectos.
 */
fun registrarOrdenesDeCartoStudio() {

    // ---- la biblioteca ----

    Catalogo.registrar(
        "cartostudio.capas",
        "Las capas de la biblioteca de CartoStudio (las del proyecto abierto, si hay uno), con su tipo y número de elementos.",
        devuelve = "Tabla: id, nombre, tipo, elementos, origen, proyecto.",
        ejemplo = "cartostudio.capas()",
        accion = TablaDeCapas
    )

    // When a command takes no parameter list, the result text has to be passed as the named
    // devuelve argument, because the positional slot after the description is the parameter list.
    Catalogo.registrar(
        "cartostudio.mapas",
        "Los mapas guardados en CartoStudio (los del proyecto abierto, si hay uno).",
        devuelve = "Tabla: id, nombre, plantilla, capas, papel, escala.",
        ejemplo = "cartostudio.mapas()",
        accion = ListaComposiciones
    )

    // categoria is optional, so a plain call lists every template. The ids in the result are the
    // values expected by the plantilla parameters of crear_mapa and aplicar_plantilla, and by the
    // plantillas list of cartostudio.serie.
    Catalogo.registrar(
        "cartostudio.plantillas",
        "Las plantillas de mapa: planes de manejo, forestales, topografía, ambiental, SIG, presentación y las propias.",
        listOf(
            Parametro("categoria", Parametro.Tipo.TEXTO,
                "Solo una categoría: planes, forestal, topografía, ambiental, general, presentación, propias.", requerido = false)
        ),
        "Tabla: id, nombre, categoría, descripción, capas_que_necesita.",
        ejemplo = "cartostudio.plantillas(categoria=\"planes\")",
        accion = tablaCategorias
    )

    // The keys returned here are what crear_mapa accepts in its mapa_base parameter. The
    // description states that these base maps need a connection and are not stored locally.
    Catalogo.registrar(
        "cartostudio.mapas_base",
        "Los mapas base en línea de Esri que se pueden poner bajo un mapa (solo con conexión, no se guardan en el equipo).",
        devuelve = "Tabla: clave, nombre.",
        ejemplo = "cartostudio.mapas_base()",
        accion = tablaFuentes
    )

    // ---- importar ----

    Catalogo.registrar(
        "cartostudio.importar",
        "Importa a la biblioteca un archivo de capas o todos los de una carpeta (shapefile, KML, KMZ, GPX, GeoJSON, GeoPackage, CSV, Excel, GeoTIFF).",
        listOf(
            Parametro("ruta", Parametro.Tipo.TEXTO,
                "Archivo o carpeta. De una carpeta se toman todos los archivos que se saben abrir."),
            Parametro("sistema", Parametro.Tipo.TEXTO,
                "Sistema de coordenadas si el archivo no lo dice, por ejemplo EPSG:32616.", requerido = false)
        ),
        "Tabla: id, nombre, tipo, elementos de cada capa importada.",
        true,
        "cartostudio.importar(ruta=\"C:/PROYECTOS/Plan La Esperanza/SHAPES\")",
        accion = tablaArchivos
    )

    // ---- mapas ----

    Catalogo.registrar(
        "cartostudio.crear_mapa",
        "Crea y guarda un mapa completo con unas capas y una plantilla: hoja, escala, leyenda, norte, cuadrícula, cajetín y datos.",
        listOf(
            Parametro("capas", Parametro.Tipo.LISTA,
                "Ids o nombres de las capas. Vacío = las del proyecto abierto.", requerido = false),
            Parametro("plantilla", Parametro.Tipo.TEXTO,
                "Id de la plantilla (ver cartostudio.plantillas).", requerido = false,
                predeterminado = Valor.Texto("inventario_forestal")),
            Parametro("titulo", Parametro.Tipo.TEXTO,
                "Título del mapa.", requerido = false),
            Parametro("papel", Parametro.Tipo.TEXTO,
                "carta, oficio, legal, tabloide, a4, a3, a2, a1 o a0.", requerido = false),
            Parametro("orientacion", Parametro.Tipo.TEXTO,
                "vertical u horizontal. Vacío = la que deja el mapa más grande.", requerido = false),
            Parametro("mapa_base", Parametro.Tipo.TEXTO,
                "Clave del mapa base en línea (ver cartostudio.mapas_base).", requerido = false),
            Parametro("datos", Parametro.Tipo.REGISTRO,
                "Datos del plan: sitio, propietario, autor, registro, registro_profesional, etc.", requerido = false)
        ),
        "Registro: id, nombre, escala, papel.",
        true,
        "cartostudio.crear_mapa(plantilla=\"anual_areas_de_corta\", datos={\"sitio\": \"La Esperanza\"})",
        accion = ordenComposicion
    )

    // All three parameters are optional. With no plantillas, the description says the series
    // covers every planning template whose layer exists in the project. The PDF is written only
    // when pdf holds a path. datos has the same shape as in crear_mapa and is read through
    // variables below.
    Catalogo.registrar(
        "cartostudio.serie",
        "Crea de un golpe la serie de mapas del plan de manejo o del plan operativo con las capas del proyecto: un mapa por tema que tenga su capa.",
        listOf(
            Parametro("plantillas", Parametro.Tipo.LISTA,
                "Ids de las plantillas de la serie. Vacío = todas las de planes que tengan su capa.", requerido = false),
            Parametro("datos", Parametro.Tipo.REGISTRO,
                "Datos del plan: sitio, propietario, autor, registro, registro_profesional, etc.", requerido = false),
            Parametro("pdf", Parametro.Tipo.TEXTO,
                "Si se da una ruta .pdf, exporta además todos los mapas en un PDF de varias páginas.", requerido = false)
        ),
        "Tabla: id, nombre de cada mapa creado.",
        true,
        "cartostudio.serie(datos={\"sitio\": \"La Esperanza\", \"autor\": \"Ing. Castaño\"}, pdf=\"C:/mapas/plan.pdf\")",
        accion = ComponerSeriePdf
    )

    // plantilla is the only parameter here declared without requerido = false. mapa may be left
    // out, and the description then targets the last map worked on, as in the other map commands.
    Catalogo.registrar(
        "cartostudio.aplicar_plantilla",
        "Cambia el diseño de un mapa guardado por el de otra plantilla, conservando sus capas, simbología, etiquetas y datos.",
        listOf(
            Parametro("mapa", Parametro.Tipo.TEXTO,
                "Id o nombre del mapa. Vacío = el último en que se trabajó.", requerido = false),
            Parametro("plantilla", Parametro.Tipo.TEXTO, "Id de la plantilla.")
        ),
        "Registro: id, nombre, plantilla.",
        true,
        "cartostudio.aplicar_plantilla(mapa=\"Mapa de pendientes\", plantilla=\"manejo_pendientes\")",
        accion = ReaplicarPlantilla
    )

    // datos is declared without requerido = false, and its keys are the plan variables listed in
    // the text. The description states that the values are also remembered for later maps, so they
    // act as state that outlives this one call.
    Catalogo.registrar(
        "cartostudio.fijar_datos",
        "Pone los datos del plan en un mapa (sitio, propietario, registro, áreas, quién elaboró) y los recuerda para los siguientes.",
        listOf(
            Parametro("mapa", Parametro.Tipo.TEXTO,
                "Id o nombre del mapa. Vacío = el último en que se trabajó.", requerido = false),
            Parametro("datos", Parametro.Tipo.REGISTRO,
                "Los datos por su clave: sitio, tipo_de_plan, sigla_plan, propietario, registro, hoja_cartografica, autor, registro_profesional, area_manejo, area_anual.")
        ),
        "Registro: id y los datos que quedaron.",
        true,
        "cartostudio.fijar_datos(datos={\"propietario\": \"Rosa Méndez\", \"registro_profesional\": \"Registro 0519\"})",
        accion = GuardarVariables
    )

    // If a caller gives only mapa and destino, the declared defaults make it a 300 dpi PDF. dpi is
    // described as the image resolution. formato must be one of the eight listed lowercase keys,
    // where pdf_geo and geopdf are separate choices.
    Catalogo.registrar(
        "cartostudio.exportar",
        "Exporta un mapa guardado en PDF, PDF georreferenciado, GeoPDF, PNG, JPG, TIFF, GeoTIFF o SVG.",
        listOf(
            Parametro("mapa", Parametro.Tipo.TEXTO,
                "Id o nombre del mapa. Vacío = el último en que se trabajó.", requerido = false),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del archivo de salida."),
            Parametro("formato", Parametro.Tipo.TEXTO,
                "pdf, pdf_geo, geopdf, png, jpg, tiff, geotiff o svg.", requerido = false,
                predeterminado = Valor.Texto("pdf")),
            Parametro("dpi", Parametro.Tipo.ENTERO,
                "Resolución de las imágenes, en puntos por pulgada.", requerido = false,
                predeterminado = Valor.Entero(300))
        ),
        "Lista de los archivos escritos.",
        ejemplo = "cartostudio.exportar(mapa=\"Mapa de áreas de corta\", destino=\"C:/mapas/cortas.pdf\", formato=\"geopdf\")",
        accion = ExportarComposicion
    )

    // arreglar defaults to Valor.Booleano(false), so a plain call only reports problems. The map
    // is fixed and saved only when the caller passes arreglar=si. The result columns arreglable
    // and arreglado separate the problems that can be fixed from those actually fixed.
    Catalogo.registrar(
        "cartostudio.revisar_mapa",
        "Revisa un mapa guardado: textos que no caben, leyenda desbordada, piezas fuera de la hoja, " +
        "mapa sin encuadrar, escala no redonda, falta de norte o escala, datos vacíos y capas vacías. " +
        "Con arreglar=si corrige lo que tiene arreglo seguro.",
        listOf(
            Parametro("mapa", Parametro.Tipo.TEXTO,
                "Id o nombre del mapa. Vacío = el último en que se trabajó.", requerido = false),
            Parametro("arreglar", Parametro.Tipo.LOGICO,
                "Si se corrige lo que tiene arreglo seguro y se guarda el mapa.", requerido = false,
                predeterminado = Valor.Booleano(false))
        ),
        "Tabla: problema, detalle, arreglable, arreglado.",
        true,
        "cartostudio.revisar_mapa(mapa=\"Mapa de rodales\", arreglar=si)",
        accion = RevisarMapa
    )

    // The command takes only the layer and is described as read-only. The first result row is
    // special: its campo is «(capa)» and its tipo column carries the detected theme rather than a
    // field type.
    Catalogo.registrar(
        "cartostudio.analizar_capa",
        "Lee los campos de una capa y dice qué es (límite, rodales, vías, parcelas...), " +
        "qué campo sirve para rotular, cuál para colorear por clases y cuál para graduar por valor. " +
        "No cambia nada.",
        listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "Id o nombre de la capa.")
        ),
        "Tabla: campo, tipo, distintos, vacíos, mínimo, máximo, uso (rótulo, categorías o numérico). " +
        "La primera fila, campo «(capa)», trae el tema en tipo.",
        ejemplo = "cartostudio.analizar_capa(capa=\"Rodales\")",
        accion = TablaDePerfilDeCapa
    )

    // aplicar defaults to the text "ninguna", so a call without it only lists suggestions. The
    // other accepted values select the automatic subset or all suggestions, and both save the map.
    // The automática and aplicada columns report which case applied to each row.
    Catalogo.registrar(
        "cartostudio.sugerencias",
        "Lo que un cartógrafo mejoraría en un mapa guardado (colorear por el campo que distingue, " +
        "rotular, quitar el relleno a un límite, transparencia sobre la imagen, orientación de la " +
        "hoja, leyenda en columnas), con su motivo. Con aplicar=automáticas o todas se aplican " +
        "y se guarda el mapa.",
        listOf(
            Parametro("mapa", Parametro.Tipo.TEXTO,
                "Id o nombre del mapa. Vacío = el último en que se trabajó.", requerido = false),
            Parametro("aplicar", Parametro.Tipo.TEXTO,
                "ninguna (solo decir), automáticas (las seguras) o todas.", requerido = false,
                predeterminado = Valor.Texto("ninguna"))
        ),
        "Tabla: clave, sugerencia, motivo, automática, aplicada.",
        true,
        "cartostudio.sugerencias(mapa=\"Mapa de rodales\", aplicar=\"automaticas\")",
        accion = AplicarSugerencias
    )

    // tema is optional. Per the description, leaving it out lists the available themes instead of
    // changing the map, so the result table has an aplicado column to tell the two cases apart.
    Catalogo.registrar(
        "cartostudio.tema_de_mapa",
        "Aplica a toda la hoja de un mapa guardado un tema (letra, colores, estilo de cuadro, norte " +
        "y barra). Sin tema, enseña los que hay.",
        listOf(
            Parametro("mapa", Parametro.Tipo.TEXTO,
                "Id o nombre del mapa. Vacío = el último en que se trabajó.", requerido = false),
            Parametro("tema", Parametro.Tipo.TEXTO,
                "Clave del tema: clasico_forestal, técnico, moderno, nocturno, sobre_imagen, " +
                "atlas, grabado, institucional, agua, tierra o minimalista.", requerido = false)
        ),
        "Tabla: tema, nombre, descripción, aplicado.",
        true,
        "cartostudio.tema_de_mapa(mapa=\"Mapa de rodales\", tema=\"clasico_forestal\")",
        accion = AplicarTema
    )

    // ---- análisis y geoproceso ----

    Catalogo.registrar(
        "cartostudio.consultar_capa",
        "Cuenta los elementos de una capa que cumplen una condición sobre un campo (=, !=, >, >=, <, <=, contiene, " +
        "empieza) y suma su área, su largo y sus campos numéricos. Con crear_capa=si los saca a una capa nueva (la " +
        "original no se toca).",
        listOf(
            Parametro("capa", Parametro.Tipo.TEXTO, "Id o nombre de la capa."),
            Parametro("campo", Parametro.Tipo.TEXTO, "El campo que se compara (o @nombre)."),
            Parametro("operador", Parametro.Tipo.TEXTO, "=, !=, >, >=, <, <=, contiene, empieza, vacío o con_valor."),
            Parametro("valor", Parametro.Tipo.TEXTO, "Con qué se compara (no hace falta con vacío y con_valor).",
                requerido = false),
            Parametro("crear_capa", Parametro.Tipo.LOGICO, "Si lo que cumple se guarda como capa nueva.",
                requerido = false, predeterminado = Valor.Booleano(false))
        ),
        "Registro: cumplen, de, area_ha, largo_m, capa_nueva, y la suma de cada campo numérico.",
        true,
        "cartostudio.consultar_capa(capa=\"Rodales\", campo=\"PENDIENTE\", operador=\">=\", valor=\"30\")",
        accion = EstadisticasDeCapa
    )

    // capas is declared without requerido = false, while limite is optional. The description says
    // gaps uncovered inside the boundary are counted only when limite is given. The result reports
    // counts and areas in square metres, and nothing is modified.
    Catalogo.registrar(
        "cartostudio.revisar_topologia",
        "Cuenta superposiciones, huecos, geometrías inválidas y astillas entre unas capas de polígonos, sin " +
        "cambiar nada.",
        listOf(
            Parametro("capas", Parametro.Tipo.LISTA, "Ids o nombres de las capas de polígonos."),
            Parametro("limite", Parametro.Tipo.TEXTO, "Capa límite: con ella también cuenta lo que queda sin " +
                "cubrir dentro.", requerido = false)
        ),
        "Registro: superposiciones, area_superpuesta_m2, huecos, area_huecos_m2, inválidas, astillas.",
        ejemplo = "cartostudio.revisar_topologia(capas=[\"Uso actual\", \"Protección hídrica\"], limite=\"Límite del predio\")",
        accion = DiagnosticoDeGeoprocesos
    )

    // operacion selects which of the optional parameters matter. capa and otra are used by the
    // single-layer operations, while capas, given in priority order, and limite are used by
    // ajustar, superposiciones, huecos and topología. hueco_maximo_m2 defaults to 500.0, so only
    // gaps up to 500 m² are filled unless the caller passes 0, which fills every gap.
    Catalogo.registrar(
        "cartostudio.editar_capa",
        "Edita la geometría de capas y guarda el resultado como capas nuevas (las originales no se tocan): " +
        "recortar, borrar, intersectar, disolver, franja, simplificar, limpiar, ajustar, superposiciones, huecos o " +
        "topología.",
        listOf(
            Parametro("operacion", Parametro.Tipo.TEXTO, "recortar, borrar, intersectar, disolver, franja, " +
                "simplificar, limpiar, ajustar, superposiciones, huecos o topología."),
            Parametro("capa", Parametro.Tipo.TEXTO, "La capa que se edita (en recortar, borrar, intersectar, " +
                "disolver, franja, simplificar, limpiar).", requerido = false),
            Parametro("otra", Parametro.Tipo.TEXTO, "El límite o la capa que se borra o con la que se intersecta.",
                requerido = false),
            Parametro("capas", Parametro.Tipo.LISTA, "Varias capas, en orden de prioridad (ajustar, " +
                "superposiciones, huecos, topología).", requerido = false),
            Parametro("limite", Parametro.Tipo.TEXTO, "Capa límite para huecos y topología.", requerido = false),
            Parametro("metros", Parametro.Tipo.NUMERO, "Distancia de la franja o tolerancia de ajustar y " +
                "simplificar, en metros.", requerido = false),
            Parametro("hueco_maximo_m2", Parametro.Tipo.NUMERO, "Huecos de hasta esta área se rellenan; 0 = todos.",
                requerido = false, predeterminado = Valor.Numero(500.0)),
            Parametro("campo", Parametro.Tipo.TEXTO, "Campo por el que se disuelve. Vacío = todo en uno.",
                requerido = false)
        ),
        "Tabla: capa_nueva, id, original, detalle.",
        true,
        "cartostudio.editar_capa(operacion=\"borrar\", capa=\"Rodales\", otra=\"Protección hídrica\")",
        accion = OperacionCartoStudio
    )

    // ---- proyectos ----

    Catalogo.registrar(
        "cartostudio.proyectos",
        "Los proyectos del programa, cuál está abierto y cuántas cosas tiene cada uno.",
        devuelve = "Tabla: id, nombre, abierto, elementos.",
        ejemplo = "cartostudio.proyectos()",
        accion = ListaProyectos
    )

    // nombre is optional. Per the description, an empty name leaves no project open, while a name
    // that does not exist creates that project. Whatever is imported or created afterwards is
    // attached to the project that is open at that moment.
    Catalogo.registrar(
        "cartostudio.abrir_proyecto",
        "Abre un proyecto por su nombre (o lo crea si no existe): lo que se importe o se cree " +
        "después es suyo.",
        listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO,
                "Nombre del proyecto. Vacío = ver todos, sin proyecto abierto.", requerido = false)
        ),
        "Registro: id, nombre.",
        true,
        "cartostudio.abrir_proyecto(nombre=\"Plan La Esperanza\")",
        accion = ActivarProyecto
    )
}

// ---- piezas compartidas por las órdenes ----

/** Los datos del parámetro `datos` como el mapa de variables del plan. */
internal fun variables(a: Argumentos): Map<String, String> =
    a.registroOpcional("datos").mapValues { (_, v) ->
        when (v) {
            is Valor.Texto -> v.v
            is Valor.Numero -> v.v.toString()
            is Valor.Entero -> v.v.toString()
            else -> ""
        }
    }

/** Guarda un mapa recién creado y lo manda al proyecto abierto. */
internal fun guardarNueva(c: Composicion): Composicion {
    // The reference and the return value both use g, the object returned by Mapas.guardar, not the
    // argument c. The id recorded in the project is therefore the one the saved map carries.
    val g = Mapas.guardar(c)
    // The reference is tagged "mapa" so the project can tell it apart from the "capa" references
    // made in resultados. It is added only after saving, so it names a map that is already stored.
    Proyectos.alActivo(Proyectos.ref("mapa", g.id))
    // Callers receive the saved map, so fields such as id are read from it when building their
    // results.
    return g
}

/** Guarda las capas nuevas de un geoproceso, las manda al proyecto abierto y las da en una tabla. */
internal fun resultados(lista: List<Geoprocesos.Resultado>): Valor {
    // Every layer is saved in one call before any reference is added, so each id sent to the
    // project belongs to a layer that is already stored. An empty list saves nothing, adds no
    // references and yields a table with the four headers and no rows.
    Biblioteca.guardarVarias(lista.map { it.capa })
    // Each new layer becomes its own "capa" reference in the open project, one per Resultado and
    // in list order.
    lista.forEach { Proyectos.alActivo(Proyectos.ref("capa", it.capa.id)) }
    // The header order must match the order of the values in each fila call below: name, id,
    // source, detail. This is also the table promised in the result text of
    // cartostudio.editar_capa.
    return tabla("capa_nueva", "id", "original", "detalle") {
        // One row per Resultado, in the order of the input list, so row n describes the n-th layer
        // saved above.
        lista.forEach {
            // The name and id come from the stored layer, while original and detalle are texts
            // carried by the Resultado itself. All four are wrapped as Valor.Texto, so even the id
            // is shown as text.
            fila(Valor.Texto(it.capa.nombre), Valor.Texto(it.capa.id),
                Valor.Texto(it.original), Valor.Texto(it.detalle))
        }
    }
}
