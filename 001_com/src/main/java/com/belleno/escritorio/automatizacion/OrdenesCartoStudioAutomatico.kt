/*
 * Registers CartoStudio commands in Catalogo, each with an id, a description, parameters, an
 * output shape, an example and a handler that turns Argumentos into a Valor. Handlers read the
 * open project's layers through delProyecto and resolve layer and map names written by the
 * technician with capaDe, capasDe and mapaDe. Those helpers throw ErrorDeOrden when nothing
 * matches, and that exception is also how the handlers reject an empty project or bad input.
 * Commands marked modifica = true write through Biblioteca, Mapas or AutomatizacionDelProyecto;
 * the others only measure and tabulate. The private lambdas at the end compute simpler forms of
 * several of these outputs from the same helpers.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.analisis.PerfilesDeCapa
import com.belleno.escritorio.cartostudio.composicion.CapaEnMapa
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.ComposicionAutomatica
import com.belleno.escritorio.cartostudio.composicion.DatosDeducidos
import com.belleno.escritorio.cartostudio.composicion.FormatoDeExportacion
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.ImportadorDeArchivos
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.exportacion.EscritorShapefile
import com.belleno.escritorio.cartostudio.exportacion.Exportador
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.preparacion.Automatizacion
import com.belleno.escritorio.cartostudio.preparacion.AutomatizacionDelProyecto
import com.belleno.escritorio.cartostudio.preparacion.CapasEnMetros
import com.belleno.escritorio.cartostudio.preparacion.Criterio
import com.belleno.escritorio.cartostudio.preparacion.Criterios
import com.belleno.escritorio.cartostudio.preparacion.Metrico
import com.belleno.escritorio.cartostudio.preparacion.Papeles
import com.belleno.escritorio.cartostudio.preparacion.Preparacion
import com.belleno.escritorio.cartostudio.simbologia.Clasificacion
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import com.belleno.escritorio.proyecto.Proyectos
import org.locationtech.jts.geom.Envelope
import java.io.File

/**
 * Las órdenes de CartoStudio para la preparación automática de capas, las
 * medidas sobre el terreno y los mapas guardados.
 */
fun registrarOrdenesDeCartoStudioAutomatico() {

    // Roles are computed only over the originals, measured in metres through CapasEnMetros and
    // judged with default Criterios. No written criterion is involved, so the table depends only
    // on the layers themselves.
    Catalogo.registrar(
        id = "cartostudio.papeles",
        descripcion = "Qué es cada capa del proyecto dentro del plan, deducido de su geometría y no " +
                "solo de su nombre: límite, límite interior (área anual), cobertura (llena el " +
                "límite), zona, capa regional, línea del lindero, líneas o puntos; a qué límite " +
                "pertenece y por qué.",
        salida = "Tabla: capa, papel, dentro_de, excepto, copia_de, motivo.",
        ejemplo = "cartostudio.papeles()"
    ) { _ ->
        val capas = Automatizacion.originales(delProyecto())
        // Indexed by id so that the ids a role refers to (its own layer, dentroDe, excepto,
        // copiaDe) can be turned back into layer names for the table.
        val porId = capas.associateBy { it.id }
        // Default Criterios() here, unlike cartostudio.diagnosticar, which can build them from a
        // criterion the technician writes.
        val papeles = Preparacion.papelesCon(CapasEnMetros(capas), Criterios())
        // An empty role list stops the command with ErrorDeOrden instead of returning a table with
        // only headers.
        if (papeles.isEmpty()) throw ErrorDeOrden("El proyecto no tiene capas que clasificar.")
        // Every row comes from one paper, so the columns stay aligned. A missing dentroDe,
        // excepto or copiaDe is shown as "".
        tabla("capa", "papel", "dentro_de", "excepto", "copia_de", "motivo") {
            // One row per role, in the order Preparacion.papelesCon returns them.
            papeles.forEach {
                // getValue throws if a role's capaId is not among the originals, so every role
                // must point at a layer in capas. The three optional references use porId::get
                // instead, so an id outside the originals becomes an empty cell rather than an
                // error.
                fila(
                    Valor.Texto(porId.getValue(it.capaId).nombre),
                    Valor.Texto(it.papel.clave),
                    Valor.Texto(it.dentroDe?.let(porId::get)?.nombre ?: ""),
                    Valor.Texto(it.excepto?.let(porId::get)?.nombre ?: ""),
                    Valor.Texto(it.copiaDe?.let(porId::get)?.nombre ?: ""),
                    Valor.Texto(it.motivo)
                )
            }
        }
    }

    // Measures faults per layer and saves nothing. A written criterion changes only the Criterios
    // used for the measurement; the layers stay as they are.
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
    ) { args ->
        val criterio = args.textoOpcional("criterio", "")!!.trim()
        // This check runs on the full project list, before Automatizacion.originales narrows it.
        // If the narrowing leaves nothing, no error is raised and the table has no rows.
        val capas = delProyecto()
        if (capas.isEmpty()) throw ErrorDeOrden("El proyecto no tiene capas que revisar.")
        // The diagnosis and the criterion parser both receive these same originals, so layer names
        // in the criterion resolve against exactly the layers being measured.
        val originales = Automatizacion.originales(capas)
        // A criterion that is absent or only blanks becomes "" after trimming and falls back to
        // default Criterios(). Any other text is parsed by Automatizacion.entender, and its
        // criterios() drive the measurement.
        val diag = Preparacion.diagnosticar(
            originales, if (criterio.isEmpty()) Criterios() else Automatizacion.entender(criterio, originales).criterios())
        // All columns come from diag.revisiones in the same order, one row per layer.
        tabla(
            "capa", "papel", "fuera_m2", "astillas", "astillas_m2", "huecos_reales", "huecos_reales_ha",
            "encimas", "encimas_m2", "inválidas", "puntos_fuera", "tolerancia_m", "problemas"
        ) {
            // One row per revision. Each revision carries the layer, its role, the measured values
            // and the deduced tolerance.
            diag.revisiones.forEach {
                // Areas of slivers and overlaps stay in m² with 2 decimals. Real holes are
                // converted to hectares by dividing by 10,000 and keep redondo's default of 4
                // digits, so 2,345 m² becomes 0.2345 ha. The problems cell joins, with single
                // spaces, the lines the measurements produce for this layer's role.
                fila(
                    Valor.Texto(it.capa.nombre),
                    Valor.Texto(it.papel.papel.clave),
                    redondo(it.medidas.fueraM2, 2),
                    Valor.Entero(it.medidas.astillas),
                    redondo(it.medidas.astillasM2, 2),
                    Valor.Entero(it.medidas.huecosReales),
                    redondo(it.medidas.huecosRealesM2 / 10_000.0),
                    Valor.Entero(it.medidas.encimas),
                    redondo(it.medidas.encimasM2, 2),
                    Valor.Entero(it.medidas.invalidas),
                    Valor.Entero(it.medidas.puntosFuera),
                    Valor.de(it.tolerancia?.metros),
                    Valor.Texto(it.medidas.lineas(it.papel.papel).joinToString(" "))
                )
            }
        }
    }

    // Delegates to a new FrasesCriterioTabla for each call. The command only reads and reports, so
    // it is not marked modifica.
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

    // Applies the criterion and saves new layers and updated maps, which is why the command is
    // marked modifica.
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
    ) { args ->
        val proyecto = Proyectos.activo()?.id
            ?: throw ErrorDeOrden("No hay ningún proyecto abierto.")
        // The default "" plus trim make an absent, empty or all-blank criterion into "". aplicar
        // then receives that empty text, which the parameter describes as preparing everything.
        val criterio = args.textoOpcional("criterio", "")!!.trim()
        // The criterion is stored only when guardar_criterio is true and the text is not empty, so
        // guardar_criterio=si with no criterion saves nothing. automatico is read only inside this
        // branch, so on its own it has no effect.
        if (args.logicoOpcional("guardar_criterio", false) && criterio.isNotEmpty()) {
            // Saving happens before aplicar runs, so the rule is already stored by the time the
            // layers are processed.
            AutomatizacionDelProyecto.guardarCriterio(
                proyecto, criterio, automatico = args.logicoOpcional("automatico", false))
        }
        // aplicar receives the trimmed text directly, whether or not it was saved. The returned
        // report carries the saved layers, the count of updated maps and the parser's
        // interpretation.
        val informe = AutomatizacionDelProyecto.aplicar(proyecto, criterio)
        // Only the names of the new layers are returned, not their ids. dudas lists what the
        // parser could not settle, and informe holds the report lines in order.
        Valor.registro(
            "capas_arregladas" to Valor.textos(informe.guardado.capas.map { it.nombre }),
            "mapas_actualizados" to Valor.Entero(informe.mapasActualizados),
            "dudas" to Valor.textos(informe.resultado.interpretacion.dudas),
            "informe" to Valor.textos(informe.resultado.lineas)
        )
    }

    // Reads or stores the project's rule. Each call delegates to a new CriterioProyecto.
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

    // Read-only. Each call delegates to a new TablaCamposDeducidos.
    Catalogo.registrar(
        id = "cartostudio.deducir_datos",
        descripcion = "Los datos del cajetín que el programa saca solo, con su procedencia: " +
                "del nombre de la carpeta del plan (sitio, municipio, departamento), del lugar " +
                "donde caen las capas (departamento, país) y de los campos de las capas " +
                "(propietario, registro...).",
        salida = "Tabla: dato, valor, de_donde.",
        ejemplo = "cartostudio.deducir_datos()"
    ) { TablaCamposDeducidos()(it) }

    // Re-reads, in place, layers that were imported with the earlier reader. With probar=si it
    // only names them.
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
    ) { args ->
        val proyecto = Proyectos.activo()?.id
            ?: throw ErrorDeOrden("No hay ningún proyecto abierto.")
        // Only the originals of the active project are checked. ImportadorDeArchivos decides which
        // of them were read with the old reader.
        val viejas = ImportadorDeArchivos.leidasConElLectorViejo(
            Automatizacion.originales(AutomatizacionDelProyecto.capasDe(proyecto)))
        // With probar the count is only how many layers were found, so releidas equals the length
        // of capas. Otherwise it is the count that ImportadorDeArchivos.releer returns.
        val releidas = if (args.logicoOpcional("probar", false)) viejas.size else ImportadorDeArchivos.releer(viejas)
        // The capas list is the same in both modes, so a dry run names exactly the layers that a
        // real run would re-read.
        Valor.registro(
            "capas" to Valor.textos(viejas.map { it.nombre }),
            "releidas" to Valor.Entero(releidas)
        )
    }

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

    // Pages through a layer's features and their fields. Each call hands the arguments to
    // TablaDeCapa.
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

    // Area table of one layer grouped by the classes of a field, optionally clipped to a limit.
    // Each call hands the arguments to AnalisisPorClase.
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

    // Counts and measures the first layer's features inside each polygon of the second. Each call
    // hands the arguments to TablaDeAreasPorPoligono.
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

    // Compares two layers by area and overlap. Each call hands the arguments to
    // ComparacionDeCapas.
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

    // Renames a library layer while keeping its id, so maps that refer to the layer by id show the
    // new name.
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
        // Returns the name as stored, trimmed, so the caller sees exactly what will appear in the
        // legend.
        Valor.registro("id" to Valor.Texto(nueva.id), "nombre" to Valor.Texto(nueva.nombre))
    }

    // Writes one layer as a shapefile set. Each call hands the arguments to
    // EscribirArchivosDeCapa.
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

    // Sets a single colour, or one colour per class of a field, for a layer already on a saved
    // map. Each call hands the arguments to PonerEstiloDeCapa.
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

    // Turns a layer's labels on with a field, or off with an empty field. Each call hands the
    // arguments to PonerEtiquetasDeCapa.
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

    // Stores the title in the map's variables. Each call delegates to a new GuardarMapaConTitulo.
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

    // Renders a saved map to a small PNG without a full export. Each call delegates to a new
    // ExportarMapaPng.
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
    // Trimming first means " los rodales " is treated the same as "los rodales" in every step
    // below.
    val criterio = clave.trim()
    // An exact library id wins over any name match, even when that layer is not in the open
    // project.
    Biblioteca.capa(criterio)?.let { return it }
    // With no open project, or a project without layers, the name search widens to every layer in
    // the library.
    val capas = delProyecto().ifEmpty { Biblioteca.capas() }
    // A case-insensitive exact name comes next, so "red vial" finds "Red Vial" before the looser
    // resolver runs.
    capas.firstOrNull { it.nombre.equals(criterio, ignoreCase = true) }?.let { return it }
    // Last, the criterion's layer resolver interprets the phrase the way it would inside a written
    // criterion.
    val dichas = Criterio.ResolutorDeCapas(capas, emptyList()).buscar(criterio)
    // When the resolver returns several layers the first is taken, so an ambiguous phrase still
    // resolves without an error. Only an empty result throws.
    return dichas.singleOrNull()
        ?: dichas.firstOrNull()
        ?: throw ErrorDeOrden("No hay ninguna capa \"$criterio\". Mira cartostudio.capas.")
}

/**
 * Each list item goes through capaDe: a Valor.Texto gives its text, and any other value gives its
 * toString. One unresolvable item aborts the whole command.
 */
internal fun capasDe(a: Argumentos, nombre: String): List<CapaCarto> =
    a.listaOpcional(nombre).map { capaDe((it as? Valor.Texto)?.v ?: it.toString()) }

/**
 * Busca un mapa guardado como lo diría el técnico; vacío = el último en
 * que se trabajó.
 */
internal fun mapaDe(clave: String?): Composicion {
    // The order of Mapas.listar() decides which map counts as the default: the blank case takes
    // its first entry.
    val mapas = Mapas.listar()
    // Null, empty and whitespace-only keys all select the default map.
    if (clave.isNullOrBlank()) {
        return mapas.firstOrNull()
            ?: throw ErrorDeOrden("No hay mapas guardados. Crea uno con cartostudio.crear_mapa.")
    }
    // The id must match exactly after trimming, while the name match ignores case. The first map
    // that satisfies either test wins, so list order settles a clash between one map's id and
    // another map's name.
    return mapas.firstOrNull {
        it.id == clave.trim() || it.nombre.equals(clave.trim(), ignoreCase = true)
    } ?: throw ErrorDeOrden("No hay ningún mapa \"$clave\". Mira cartostudio.mapas.")
}

/**
 * Four decimals unless stated. Across these handlers hectares and ratios keep 4, metres get 1, and
 * m² and percentages get 2.
 */
internal fun redondo(v: Double, digitos: Int = 4) = Valor.redondo(v, digitos)

// Las otras formas de estas órdenes. Cada orden corre la que hace más.

/** Otra forma de cartostudio.entender_criterio; la orden corre [FrasesCriterioTabla], que hace más. */
private val cartostudioEntenderCriterio: (Argumentos) -> Valor = { args ->
        val criterio = args.texto("criterio")
        val lista = Automatizacion.entender(
            criterio, AutomatizacionDelProyecto.capasDe(Proyectos.activo()?.id))
        tabla("frase", "entendido", "dudas") {
            // One row per sentence. The entendido and dudas lists are joined with single spaces,
            // so an empty list gives an empty cell.
            lista.frases.forEach {
                fila(Valor.Texto(it.texto), Valor.Texto(it.entendido.joinToString(" ")), Valor.Texto(it.dudas.joinToString(" ")))
            }
        }
    }

/** Otra forma de cartostudio.criterio; la orden corre [CriterioProyecto], que hace más. */
private val cartostudioCriterio: (Argumentos) -> Valor = { args ->
        val proyecto = Proyectos.activo()?.id
            ?: throw ErrorDeOrden("No hay ningún proyecto abierto.")
        val nuevo = args.textoOpcional("criterio", "")!!.trim()
        if (nuevo.isNotEmpty()) {
            // Text is saved only when it is not empty, so a call with only automatico leaves both
            // stored values as they were. The record always reads the values back from storage, so
            // it shows what is actually saved.
            AutomatizacionDelProyecto.guardarCriterio(
                proyecto, nuevo, automatico = args.logicoOpcional("automatico", false))
        }
        val guardado = AutomatizacionDelProyecto.criterio(proyecto)
        Valor.registro(
            "proyecto" to Valor.Texto(proyecto),
            "criterio" to Valor.Texto(guardado),
            "automatico" to Valor.Booleano(AutomatizacionDelProyecto.automatico(proyecto))
        )
    }

/** Otra forma de cartostudio.deducir_datos; la orden corre [TablaCamposDeducidos], que hace más. */
private val cartostudioDeducirDatos: (Argumentos) -> Valor = {
        val deducidos = DatosDeducidos.de(AutomatizacionDelProyecto.capasDe(Proyectos.activo()?.id))
        tabla("dato", "valor", "de_donde") {
            // One row per deduced datum, giving its key, its value and where it came from.
            deducidos.forEach { fila(Valor.Texto(it.clave), Valor.Texto(it.valor), Valor.Texto(it.deDonde)) }
        }
    }

/** Otra forma de cartostudio.medir_capa; la orden corre [ResumenDeCapa], que hace más. */
private val cartostudioMedirCapa: (Argumentos) -> Valor = { args ->
        val capa = capaDe(args.texto("capa"))
        val geometrias = capa.elementos.mapNotNull { Geometria.deGeoJson(it.geometryJson) }
        val sistema = Metrico.sistemaPara(listOf(capa))
        // The extent is taken in the area's UTM, so centre, width and height are in metres.
        val extension = Envelope()
        geometrias.forEach { extension.expandToInclude(sistema.proyectar(it).envelopeInternal) }
        Valor.registro(
            "capa" to Valor.Texto(capa.nombre),
            "elementos" to Valor.Entero(capa.elementos.size),
            "area_ha" to redondo(geometrias.filter { it.dimension == 2 }.sumOf(MedidasGeodesicas::areaHa)),
            "perimetro_m" to redondo(geometrias.filter { it.dimension == 2 }.sumOf(MedidasGeodesicas::perimetroM), 1),
            "largo_m" to redondo(geometrias.filter { it.dimension == 1 }.sumOf(MedidasGeodesicas::perimetroM), 1),
            "sistema" to Valor.Texto(sistema.descripcion),
            "centro_x" to redondo(if (extension.isNull) 0.0 else extension.centre().x, 1),
            "centro_y" to redondo(if (extension.isNull) 0.0 else extension.centre().y, 1),
            "ancho_m" to redondo(extension.width, 1),
            "alto_m" to redondo(extension.height, 1)
        )
    }

/** Otra forma de cartostudio.elementos; la orden corre [TablaDeCapa], que hace más. */
private val cartostudioElementos: (Argumentos) -> Valor = { args ->
        val capa = capaDe(args.texto("capa"))
        val desde = args.enteroOpcional("desde", 0)
        val cuantos = args.enteroOpcional("cuantos", 100)
        val pagina = capa.elementos.drop(desde!!).take(cuantos!!)
        val geometrias = pagina.map { Geometria.deGeoJson(it.geometryJson) }
        val areas = geometrias.map { g -> g?.takeIf { it.dimension == 2 }?.let(MedidasGeodesicas::areaHa) ?: 0.0 }
        val largos = geometrias.map { g -> g?.takeIf { it.dimension == 1 }?.let(MedidasGeodesicas::perimetroM) ?: 0.0 }
        val datos = pagina.map { CapaCarto.camposDe(it) }

        val campos = datos.flatMap { it.keys }.distinct()
        val columnas = mutableListOf<Pair<String, List<Valor>>>(
            "n" to pagina.indices.map { Valor.Entero(desde + it) },
            "nombre" to pagina.map { Valor.Texto(it.nombre) }
        )
        if (areas.any { it > 0 }) {
            // The area column appears only when some feature on this page has a positive area, so
            // a page with only lines has no area_ha column. Features that are not polygons show 0
            // in it.
            columnas += "area_ha" to areas.map { redondo(it) }
        }
        if (largos.any { it > 0 }) {
            // Likewise, largo_m appears only when some line on the page has a length, rounded to 1
            // decimal. The final Valor.Tabla transposes the columns: row i takes the i-th value of
            // each column. This works because every column list holds one entry per feature of the
            // page, and a field missing from a feature gives "".
            columnas += "largo_m" to largos.map { redondo(it, 1) }
        }
        campos.forEach { campo ->
            columnas += campo to datos.map { Valor.Texto(it[campo].orEmpty()) }
        }
        Valor.Tabla(columnas.map { it.first }, pagina.indices.map { i -> columnas.map { it.second[i] } })
    }

/** Otra forma de cartostudio.cuadro_de_areas; la orden corre [AnalisisPorClase], que hace más. */
private val cartostudioCuadroDeAreas: (Argumentos) -> Valor = { args ->
        val capa = capaDe(args.texto("capa"))
        val campo = args.textoOpcional("campo")
        val limite = args.textoOpcional("limite", "")!!.takeIf { it.isNotBlank() }?.let { capaDe(it) }
        // An empty field takes the one that best separates the classes, as when colouring.
        val clave = campo?.ifEmpty { null } ?: PerfilesDeCapa.de(capa).campoDeCategorias
            ?: throw ErrorDeOrden("La capa no tiene un campo de clases: indícalo con campo=.")
        val sistema = Metrico.sistemaPara(listOfNotNull(capa, limite))
        val enElLimite = limite?.let {
            // The limit is reduced to its polygon features in the metric system, unioned into one
            // shape and made polygonal, so each class feature is clipped against a single
            // geometry.
            Metrico.poligonal(Metrico.union(it.elementos.mapNotNull { f -> Metrico.aMetros(f, sistema) }.filter { g -> g.dimension == 2 }))
        }
        val clases = linkedMapOf<String, Pair<Int, Double>>()
        capa.elementos.forEach { f ->
            val g = Metrico.aMetros(f, sistema)?.takeIf { it.dimension == 2 } ?: return@forEach
            // Without a limit the whole feature counts; with one, only its intersection with the
            // limit counts. For example, a 3 ha parcel lying half outside the limit contributes
            // about 1.5 ha.
            val dentro = Metrico.poligonal(if (enElLimite == null) g else Metrico.interseccion(Metrico.poligonal(g), enElLimite))
            // Features wholly outside the limit are skipped, so they add neither area nor an
            // element to their class.
            if (dentro.isEmpty) return@forEach
            // A blank class value is grouped under "(vacío)" rather than an empty label.
            val clase = Simbologia.valorDe(f, CapaCarto.camposDe(f), clave).ifBlank { "(vacío)" }
            // linkedMapOf keeps the classes in the order they are first met, and that becomes the
            // order of the table rows.
            val (n, ha) = clases[clase] ?: (0 to 0.0)
            // The clipped metric shape is projected back to WGS84 and its area measured
            // geodesically, and each feature adds 1 to its class count. For example, features of
            // 1.2 ha and 0.8 ha in the same class give (2, 2.0).
            clases[clase] = (n + 1) to (ha + MedidasGeodesicas.areaHa(Metrico.aWgs84(dentro, sistema)))
        }
        val totalHa = clases.values.sumOf { it.second }
        // cuadraConElLimite is null when no limit was given, and then the total row says only
        // "(total)".
        val cuadraConElLimite = enElLimite?.let {
            // The sums match when they differ from the limit's geodesic area by less than 0.005 ha
            // (50 m²). A limit of 120.003 ha against a total of 120.000 ha matches, but 120.010 ha
            // does not.
            kotlin.math.abs(MedidasGeodesicas.areaHa(Metrico.aWgs84(it, sistema)) - totalHa) < 0.005
        }

        tabla("clase", "elementos", "area_ha", "porcentaje") {
            // Percentages are taken against the sum of the classes, not the limit's area, and a
            // zero total gives 0 on each row. For example, 30 ha out of 120 ha gives 25.00.
            clases.forEach { (clase, v) ->
                fila(Valor.Texto(clase), Valor.Entero(v.first), redondo(v.second),
                    redondo(if (totalHa > 0) 100.0 * v.second / totalHa else 0.0, 2))
            }
            // The total row adds up the elements and hectares of all classes and writes 100 as its
            // percentage. When a limit was given, the verdict is appended to its label after two
            // spaces.
            fila(
                Valor.Texto("(total)" + (cuadraConElLimite?.let {
                    "  " + if (it) "Cuadra con el límite." else "NO cuadra con el límite."
                } ?: "")),
                Valor.Entero(clases.values.sumOf { it.first }), redondo(totalHa), redondo(100.0, 2)
            )
        }
    }

/** Otra forma de cartostudio.cruzar_capas; la orden corre [TablaDeAreasPorPoligono], que hace más. */
private val cartostudioCruzarCapas: (Argumentos) -> Valor = { args ->
        val capa = capaDe(args.texto("capa"))
        val por = capaDe(args.texto("por"))
        val campo = args.textoOpcional("campo")
        val sistema = Metrico.sistemaPara(listOf(capa, por))
        val elementos = capa.elementos.mapNotNull { Metrico.aMetros(it, sistema) }
            .map { if (it.dimension == 2) Metrico.poligonal(it) else it }
        tabla(arrayOf("polígono", "elementos", "area_ha", "largo_m"), FilasDeAreas(por, sistema, elementos, campo?.ifEmpty { null }))
    }

/** Otra forma de cartostudio.comparar_capas; la orden corre [ComparacionDeCapas], que hace más. */
private val cartostudioCompararCapas: (Argumentos) -> Valor = { args ->
        val a = capaDe(args.texto("capa"))
        val b = capaDe(args.texto("otra"))
        val c = CapasEnMetros(listOf(a, b))
        val comun = c.areaComun(a.id, b.id)
        val soloEnA = (c.area(a.id) - comun).coerceAtLeast(0.0)
        val soloEnOtra = (c.area(b.id) - comun).coerceAtLeast(0.0)
        Valor.registro(
            "area_ha" to redondo(c.area(a.id) / 10_000),
            "area_otra_ha" to redondo(c.area(b.id) / 10_000),
            "comun_ha" to redondo(comun / 10_000),
            "solo_en_la_primera_m2" to redondo(soloEnA, 1),
            "solo_en_la_otra_m2" to redondo(soloEnOtra, 1),
            "parecido" to redondo(Papeles.parecido(c.union(a.id), c.union(b.id)), 3)
        )
    }

/** Otra forma de cartostudio.unir_capas; la orden corre [UnionDeCapas], que hace más. */
private val cartostudioUnirCapas: (Argumentos) -> Valor = { args ->
        val nueva = Automatizacion.unir(capasDe(args, "capas"), args.textoOpcional("nombre"))
        Biblioteca.guardar(nueva)
        Valor.registro("id" to Valor.Texto(nueva.id), "nombre" to Valor.Texto(nueva.nombre), "elementos" to Valor.Entero(nueva.elementos.size))
    }

/** Otra forma de cartostudio.exportar_capa; la orden corre [EscribirArchivosDeCapa], que hace más. */
private val cartostudioExportarCapa: (Argumentos) -> Valor = { args ->
        val capa = capaDe(args.texto("capa"))
        val exportacion = EscritorShapefile.escribir(
            capa,
            File(args.texto("carpeta")),
            args.textoOpcional("sistema", "")!!.ifEmpty { null }?.let { SistemaDeMapa.de(it) } ?: Metrico.sistemaPara(listOf(capa))
        )
        Valor.registro(
            "archivos" to Valor.Entero(exportacion.archivos.size),
            "elementos" to Valor.Entero(exportacion.elementos),
            "sistema" to Valor.Texto(exportacion.sistema)
        )
    }

/** Otra forma de cartostudio.poner_en_mapa; la orden corre [ActualizarCapasDeMapa], que hace más. */
private val cartostudioPonerEnMapa: (Argumentos) -> Valor = { args ->
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val capas = capasDe(args, "capas")
        var composicion = mapa
        capas.forEach { capa ->
            composicion = if (args.logicoOpcional("quitar", false)) {
                // With quitar, each named layer is filtered out and the map is saved again, even
                // when the layer was not on it. composicion carries each saved result into the
                // next layer's step.
                Mapas.guardar(composicion.copy(capas = composicion.capas.filter { it.capaId != capa.id }))
            } else if (composicion.capaEnMapa(capa.id) != null) {
                // A layer already on the map keeps its symbology and labels, and nothing is saved
                // for it.
                composicion
            } else {
                // A new entry goes at the head of the list, with proposed labels and a symbology
                // proposed from the number of layers already on the map. The saved result becomes
                // composicion, so the next layer is counted against it.
                Mapas.guardar(composicion.copy(capas = listOf(CapaEnMapa(
                    capaId = capa.id,
                    simbologia = Simbologia.propuestaPara(capa, composicion.capas.size),
                    etiquetas = ComposicionAutomatica.etiquetasPropuestas(capa))) + composicion.capas))
            }
        }
        Valor.registro(
            "mapa" to Valor.Texto(composicion.nombre),
            "capas" to Valor.textos(composicion.capas.map { Biblioteca.capa(it.capaId)?.nombre ?: it.capaId })
        )
    }

/** Otra forma de cartostudio.colorear; la orden corre [PonerEstiloDeCapa], que hace más. */
private val cartostudioColorear: (Argumentos) -> Valor = { args ->
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val capa = capaDe(args.texto("capa"))
        val campo = args.textoOpcional("campo")
        val color = mapa.capaEnMapa(capa.id)?.simbologia?.entradas()?.firstOrNull()?.second
            ?: Simbologia.propuestaPara(capa).entradas().first().second
        val simbologia = if (campo.isNullOrEmpty()) Simbologia.Unica(color)
            else Clasificacion.categorias(capa, campo, color)
        val nuevo = Mapas.guardar(mapa.copy(capas = mapa.capas.map {
            // Only the named layer's entry is replaced, and the map is saved even when that layer
            // is not on it. The base colour comes from the first entry of the layer's current
            // symbology on the map, or from a fresh proposal when it has none there.
            if (it.capaId == capa.id) it.copy(simbologia = simbologia) else it
        }))
        // True only when the layer is in the map. When it is not, nothing took and 0 classes are
        // reported.
        val clases = nuevo.capaEnMapa(capa.id) != null
        Valor.registro(
            "mapa" to Valor.Texto(nuevo.nombre),
            "capa" to Valor.Texto(capa.nombre),
            "clases" to Valor.Entero(if (!clases) 0 else simbologia.entradas().size)
        )
    }

/** Otra forma de cartostudio.rotular; la orden corre [PonerEtiquetasDeCapa], que hace más. */
private val cartostudioRotular: (Argumentos) -> Valor = { args ->
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val capa = capaDe(args.texto("capa"))
        val campo = args.textoOpcional("campo", "")!!
        val nuevo = Mapas.guardar(mapa.copy(capas = mapa.capas.map {
            // Other layers pass through unchanged. An empty field turns labels off but keeps the
            // previous expression; a non-empty field turns them on with an expression built from
            // that field.
            if (it.capaId != capa.id) it
            else if (campo.isEmpty()) it.copy(etiquetas = it.etiquetas.copy(activa = false))
            else it.copy(etiquetas = it.etiquetas.copy(activa = true, expresion = Expresion.deCampo(campo)))
        }))
        Valor.registro(
            "mapa" to Valor.Texto(nuevo.nombre),
            "capa" to Valor.Texto(capa.nombre),
            "rotulada" to Valor.Booleano(nuevo.capaEnMapa(capa.id)?.etiquetas?.activa ?: false)
        )
    }

/** Otra forma de cartostudio.titulo; la orden corre [GuardarMapaConTitulo], que hace más. */
private val cartostudioTitulo: (Argumentos) -> Valor = { args ->
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val nuevo = Mapas.guardar(mapa.copy(variables = mapa.variables + ("titulo" to args.texto("titulo"))))
        Valor.registro("mapa" to Valor.Texto(nuevo.nombre), "título" to Valor.Texto(nuevo.variables["titulo"] ?: ""))
    }

/** Otra forma de cartostudio.vista_previa; la orden corre [ExportarMapaPng], que hace más. */
private val cartostudioVistaPrevia: (Argumentos) -> Valor = { args ->
        val mapa = mapaDe(args.textoOpcional("mapa"))
        val dpi = args.enteroOpcional("dpi", 96)!!.toInt()
        val archivo = kotlin.io.path.createTempFile(prefix = "vista_previa_", suffix = ".png").toFile()
        Exportador.exportar(
            mapa,
            archivo,
            FormatoDeExportacion.PNG,
            dpi.coerceIn(60, 200)
        )
        Valor.registro("mapa" to Valor.Texto(mapa.nombre), "archivo" to Valor.Texto(archivo.absolutePath))
    }
