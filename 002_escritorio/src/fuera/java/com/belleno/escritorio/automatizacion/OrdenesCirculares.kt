/*
 * Registers a fixed set of named commands in Catalogo, each with its description, parameters,
 * result text, example and the code to run; nothing runs at registration, since each entry only
 * stores a block or a function reference. The first entry builds its table inline from
 * InventariosCirculares, and the rest delegate to separate functions. Most entries take the shared
 * ContextoCirculares.parametroInventario() to pick the inventory, and plot-level entries add
 * ContextoCirculares.parametroParcela(). Entries that change data carry modifica = true, and the
 * read-only listings leave it out.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Registra en el [Catalogo] las ordenes del modo Circulares: inventarios, parcelas y
 * arboles. El inventario se elige por nombre o por numero de posicion. Ver [ContextoCirculares]. */
fun registrarOrdenesCirculares() {

    // --- inventarios
    Catalogo.registrar(
        nombre = "circular.listar",
        descripcion = "Los inventarios por parcelas circulares que hay guardados.",
        resultado = "Tabla de inventarios",
        ejemplo = "circular.listar()",
    ) {
        // Eight column names, so each fila below must pass exactly eight values in this same
        // order. The two real-valued columns, radius and confidence, go through Valor.redondo with
        // 2 and not Valor.de.
        tabla("nombre", "parcelas", "con_centro", "arboles", "especies", "estratos", "radio_m", "confianza") {
            // Gives one row per inventory, in the order InventariosCirculares.lista holds them. If
            // no inventories are saved, the table has its header and no rows.
            for (inventory in InventariosCirculares.lista) {
                // The plot and tree columns are plain collection sizes. The species and strata
                // columns count the entries that especiesDe and estratosDe return, not the trees
                // in them.
                fila(
                    Valor.Texto(InventariosCirculares.nombreDe(inventory)),
                    Valor.de(inventory.plots.size),
                    Valor.de(InventariosCirculares.conCentro(inventory)),
                    Valor.de(inventory.trees.size),
                    Valor.de(InventariosCirculares.especiesDe(inventory).size),
                    Valor.de(InventariosCirculares.estratosDe(inventory).size),
                    Valor.redondo(inventory.geometry.radiusM, 2),
                    Valor.redondo(InventariosCirculares.confianzaDe(inventory), 2),
                )
            }
        }
    }

    // Takes an explicit nombre of type TEXTO, so a position number also arrives as text. The entry
    // is flagged modifica because it changes which inventory is current, even though it edits no
    // data.
    Catalogo.registrar(
        nombre = "circular.abrir",
        descripcion = "Abre un inventario circular y lo deja como el actual.",
        parametros = listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su numero de posicion")),
        resultado = "Ficha del inventario abierto",
        modifica = true,
        ejemplo = "circular.abrir(nombre=\"Latifoliado 3\")",
        ejecutar = ::abrirCircular,
    )

    // Read-only lookup: it uses the shared inventory parameter and leaves modifica unset.
    Catalogo.registrar(
        nombre = "circular.ficha",
        descripcion = "Todos los datos de cabecera de un inventario circular.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        resultado = "Registro con la cabecera completa",
        ejemplo = "circular.ficha()",
        ejecutar = ::fichaCircular,
    )

    // Only nombre is required. With the 11.28 m default radius, each plot covers π·11.28² ≈ 399.7
    // m², about 0.04 ha. With class width 10 and origin 0, a 14.2 cm diameter falls in the class
    // that starts at 10 cm.
    Catalogo.registrar(
        nombre = "circular.crear",
        descripcion = "Crea un inventario por parcelas circulares y lo deja abierto.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio de la parcela circular, en metros. Todas las parcelas miden igual.", requerido = false, defecto = Valor.Numero(11.28)),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" para volumen y area basal, o \"diversidad\" para indices e IVI", requerido = false, defecto = Valor.Texto("diversidad")),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de cada clase diametrica, en centimetros", requerido = false, defecto = Valor.Numero(10.0)),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Donde empieza la primera clase diametrica, en centimetros", requerido = false, defecto = Valor.Numero(0.0)),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1. Por defecto 0,95.", requerido = false, defecto = Valor.Numero(0.95)),
        ),
        resultado = "Ficha del inventario creado",
        modifica = true,
        ejemplo = "circular.crear(nombre=\"Latifoliado 3\", radio_m=11.28)",
        ejecutar = ::crearCircular,
    )

    // None of the optional parameters declares a defecto, unlike crear, so an omitted field brings
    // no value such as 11.28 or 0.95. Sitio, municipio, tecnico, fecha, datum and observaciones
    // appear only here, so a new inventory gets them through this command.
    Catalogo.registrar(
        nombre = "circular.editar",
        descripcion = "Cambia la cabecera de un inventario circular. Solo lo que se pasa.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", requerido = false),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio de la parcela, en metros", requerido = false),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" o \"diversidad\"", requerido = false),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de clase diametrica en cm", requerido = false),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Inicio de la primera clase en cm", requerido = false),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1", requerido = false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", requerido = false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio", requerido = false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien levanto el inventario", requerido = false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", requerido = false),
            Parametro("datum", Parametro.Tipo.TEXTO, "Sistema de referencia de las coordenadas", requerido = false),
            Parametro("observaciones", Parametro.Tipo.TEXTO, "Notas del trabajo", requerido = false),
        ),
        resultado = "Ficha del inventario ya cambiado",
        modifica = true,
        ejemplo = "circular.editar(tecnico=\"R. Campos\", fecha=\"2026-09-04\")",
        ejecutar = ::editarCircular,
    )

    // Like abrir, this takes its own nombre parameter, either a name or a position, instead of the
    // shared inventory parameter. Its result reports the plot and tree counts removed.
    Catalogo.registrar(
        nombre = "circular.borrar",
        descripcion = "Borra un inventario circular con todas sus parcelas y arboles.",
        parametros = listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su numero de posicion")),
        resultado = "Cuantas parcelas y arboles se borraron",
        modifica = true,
        ejemplo = "circular.borrar(nombre=\"Inventario de prueba\")",
        ejecutar = ::borrarCircular,
    )

    // The estrato text must match the plots' stratum name as written. For example, strata set to
    // 40 ha and 60 ha weigh 40 to 60 when results are combined.
    Catalogo.registrar(
        nombre = "circular.area_estrato",
        descripcion = "Fija la superficie de un estrato, en hectareas. Es su peso al ponderar.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Nombre del estrato, tal como esta en las parcelas"),
            Parametro("hectareas", Parametro.Tipo.NUMERO, "Superficie del estrato en el rodal"),
        ),
        resultado = "Las superficies de todos los estratos despues del cambio",
        modifica = true,
        ejemplo = "circular.area_estrato(estrato=\"Ribera\", hectareas=40)",
        ejecutar = ::areaEstratoCircular,
    )

    // --- parcelas
    Catalogo.registrar(
        nombre = "circular.parcelas",
        descripcion = "Las parcelas de un inventario circular, con su centro y lo que lleva cada una.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        resultado = "Tabla de parcelas",
        ejemplo = "circular.parcelas()",
        ejecutar = ::parcelasCircular,
    )

    // Numero is an integer that must not repeat within the inventory. Estrato defaults to the
    // empty text, which marks a homogeneous stand. Notas has no default.
    Catalogo.registrar(
        nombre = "circular.parcela_crear",
        descripcion = "Anade una parcela al inventario circular abierto.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("numero", Parametro.Tipo.ENTERO, "Numero de la parcela. No se puede repetir."),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Estrato al que pertenece. Vacio si el rodal es homogeneo.", requerido = false, defecto = Valor.Texto("")),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la parcela", requerido = false),
        ),
        resultado = "Registro de la parcela creada",
        modifica = true,
        ejemplo = "circular.parcela_crear(numero=1, estrato=\"Ribera\")",
        ejecutar = ::parcelaCrearCircular,
    )

    // Every coordinate is optional, so a center can be given as latitud with longitud, or as este,
    // norte and zona. Hemisferio is the only one with a default, N. In the example, zone 16 is
    // read as northern because hemisferio is omitted.
    Catalogo.registrar(
        nombre = "circular.centro",
        descripcion = "Pone el centro de una parcela circular, en geografica o en UTM.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
            Parametro("latitud", Parametro.Tipo.NUMERO, "Latitud en grados decimales, WGS84", requerido = false),
            Parametro("longitud", Parametro.Tipo.NUMERO, "Longitud en grados decimales, WGS84", requerido = false),
            Parametro("este", Parametro.Tipo.NUMERO, "Coordenada Este UTM, en metros", requerido = false),
            Parametro("norte", Parametro.Tipo.NUMERO, "Coordenada Norte UTM, en metros", requerido = false),
            Parametro("zona", Parametro.Tipo.ENTERO, "Zona UTM, de 1 a 60", requerido = false),
            Parametro("hemisferio", Parametro.Tipo.TEXTO, "\"N\" o \"S\". Por defecto N.", requerido = false, defecto = Valor.Texto("N")),
        ),
        resultado = "El centro guardado, en las dos representaciones",
        modifica = true,
        ejemplo = "circular.centro(parcela=1, este=512340, norte=1611200, zona=16)",
        ejecutar = ::centroCircular,
    )

    // Removes the plot together with its trees and returns the number of trees that went with it;
    // arboles_borrar empties a plot and keeps it.
    Catalogo.registrar(
        nombre = "circular.parcela_borrar",
        descripcion = "Borra una parcela del inventario circular, con sus arboles.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
        ),
        resultado = "Cuantos arboles se fueron con ella",
        modifica = true,
        ejemplo = "circular.parcela_borrar(parcela=3)",
        ejecutar = ::parcelaBorrarCircular,
    )

    // --- arboles
    Catalogo.registrar(
        nombre = "circular.arboles",
        descripcion = "Los arboles anotados, de una parcela o de todo el inventario.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("parcela", Parametro.Tipo.ENTERO, "Numero de parcela. Si se omite, salen los de todas.", requerido = false),
        ),
        resultado = "Tabla de arboles",
        ejemplo = "circular.arboles(parcela=1)",
        ejecutar = ::arbolesCircular,
    )

    // Columns line up by position, so index i of each list describes one tree. In the example, the
    // single especie applies to both trees, giving SWIEMA at 14.2 cm and 11 m, and SWIEMA at 18.0
    // cm and 14 m. Reemplazar defaults to true, so by default a load drops the plot's earlier
    // trees.
    Catalogo.registrar(
        nombre = "circular.arboles_cargar",
        descripcion = "Carga arboles en una parcela por columnas: especie, dap, altura, edad.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
            Parametro("especie", Parametro.Tipo.LISTA, "Codigos de especie. Si se pasa uno solo, vale para todos los arboles."),
            Parametro("dap", Parametro.Tipo.LISTA, "Diametros a 1,30 m en centimetros"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros. Se puede omitir, o dejar huecos donde no se midio.", requerido = false),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años. Opcional.", requerido = false),
            Parametro("reemplazar", Parametro.Tipo.LOGICO, "true borra los arboles que ya tenia la parcela; false los conserva y anade.", requerido = false, defecto = Valor.Booleano(true)),
        ),
        resultado = "Cuantos arboles quedaron en la parcela",
        modifica = true,
        ejemplo = "circular.arboles_cargar(parcela=1, especie=\"SWIEMA\", dap=[14.2, 18.0], altura=[11, 14])",
        ejecutar = ::arbolesCargarCircular,
    )

    // Removes only the trees and leaves the plot in place, so a later arboles_cargar can refill it
    // under the same number.
    Catalogo.registrar(
        nombre = "circular.arboles_borrar",
        descripcion = "Vacia de arboles una parcela, sin borrar la parcela.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
        ),
        resultado = "Cuantos arboles se borraron",
        modifica = true,
        ejemplo = "circular.arboles_borrar(parcela=3)",
        ejecutar = ::arbolesBorrarCircular,
    )
}
