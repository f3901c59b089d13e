/*
 * Registers the square-plot inventory orders in the shared Catalogo. Each order gets a name, a
 * description, typed parameters, an output label, a usage example and a handler that receives the
 * call's arguments as din and returns a Valor. Orders that change stored data pass muta = true,
 * and read-only ones leave it out. Most handlers delegate to helper functions and pick their
 * target inventory through ContextoCuadradas, while the listing and the plot deletion build their
 * result inline from InventariosCuadrados. The orders enter the catalogue only when this function
 * runs.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados

/**
 * Registra en el catalogo las ordenes sobre los inventarios por parcelas
 * cuadradas: inventarios, parcelas y arboles.
 */
fun registrarOrdenesCuadradas() {
    // The listing takes no arguments and reads InventariosCuadrados.lista directly, so it covers
    // every stored inventory rather than one selected through the inventory parameter.
    Catalogo.registrar(
        "cuadrada.listar",
        "Los inventarios por parcelas cuadradas que hay guardados.",
        salida = "Tabla de inventarios",
        ejemplo = "cuadrada.listar()",
    ) {
        // The seven column names must stay in the same order as the seven values passed to fila
        // below, so adding a column means adding a value at the same position.
        tabla("nombre", "parcelas", "arboles", "especies", "estratos", "parcela_m2", "confianza") {
            for (inv in InventariosCuadrados.lista) {
                // The counts are the sizes of plots, of trees, and of the species and strata
                // collections that InventariosCuadrados derives. Plot area and confidence are
                // rounded to two decimals, so an area of 400.123 shows as 400.12.
                fila(
                    Valor.Texto(InventariosCuadrados.nombreDe(inv)),
                    Valor.de(inv.plots.size),
                    Valor.de(inv.trees.size),
                    Valor.de(InventariosCuadrados.especiesDe(inv).size),
                    Valor.de(InventariosCuadrados.estratosDe(inv).size),
                    Valor.redondo(inv.geometry.areaM2, 2),
                    Valor.redondo(InventariosCuadrados.confianzaDe(inv), 2),
                )
            }
        }
    }

    // Takes the inventory by name or by its position number. It is flagged as mutating because it
    // changes which inventory is current, not because it changes the inventory's contents.
    Catalogo.registrar(
        "cuadrada.abrir",
        "Abre un inventario cuadrado y lo deja como el actual.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su numero de posicion"),
        ),
        salida = "Ficha del inventario abierto",
        muta = true,
        ejemplo = "cuadrada.abrir(nombre=\"Rodal 7\")",
    ) { din ->
        abrirCuadrada(din)
    }

    // Read-only. The inventory parameter comes from ContextoCuadradas, so this order chooses its
    // target the same way as the other per-inventory orders.
    Catalogo.registrar(
        "cuadrada.ficha",
        "Todos los datos de cabecera de un inventario cuadrado.",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
        salida = "Registro con la cabecera completa",
        ejemplo = "cuadrada.ficha()",
    ) { din ->
        fichaCuadrada(din)
    }

    // Only nombre is required. A call with just a name gets 20 m squares (400 m² each), the
    // existencias objective, 10 cm diameter classes starting at 0 cm and 0.95 confidence.
    Catalogo.registrar(
        "cuadrada.crear",
        "Crea un inventario por parcelas cuadradas y lo deja abierto.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro(
                "lado_m", Parametro.Tipo.NUMERO,
                "Lado de la parcela cuadrada, en metros. Todas las parcelas miden igual.",
                requerido = false, porDefecto = Valor.Numero(20.0),
            ),
            Parametro(
                "objetivo", Parametro.Tipo.TEXTO,
                "\"existencias\" para volumen y area basal, o \"diversidad\" para indices e IVI",
                requerido = false, porDefecto = Valor.Texto("existencias"),
            ),
            Parametro(
                "amplitud_clase_cm", Parametro.Tipo.NUMERO,
                "Ancho de cada clase diametrica, en centimetros",
                requerido = false, porDefecto = Valor.Numero(10.0),
            ),
            Parametro(
                "origen_clase_cm", Parametro.Tipo.NUMERO,
                "Donde empieza la primera clase diametrica, en centimetros",
                requerido = false, porDefecto = Valor.Numero(0.0),
            ),
            Parametro(
                "confianza", Parametro.Tipo.NUMERO,
                "Confianza del intervalo, entre 0 y 1. Por defecto 0,95.",
                requerido = false, porDefecto = Valor.Numero(0.95),
            ),
        ),
        salida = "Ficha del inventario creado",
        muta = true,
        ejemplo = "cuadrada.crear(nombre=\"Rodal 7\", lado_m=20)",
    ) { din ->
        crearCuadrada(din)
    }

    // Apart from the shared inventory selector, every parameter is optional and has no default, so
    // a call can name just the fields it wants to change. Site, municipality, technician, date,
    // datum and notes can only be set here, since creation does not take them.
    Catalogo.registrar(
        "cuadrada.editar",
        "Cambia la cabecera de un inventario cuadrado. Solo lo que se pasa.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", requerido = false),
            Parametro("lado_m", Parametro.Tipo.NUMERO, "Lado de la parcela, en metros", requerido = false),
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
        salida = "Ficha del inventario ya cambiado",
        muta = true,
        ejemplo = "cuadrada.editar(tecnico=\"M. Rivas\", fecha=\"2026-09-04\")",
    ) { din ->
        editarCuadrada(din)
    }

    // Unlike most orders, this one does not use the shared inventory parameter. Its nombre is
    // required, so a deletion always names its target explicitly.
    Catalogo.registrar(
        "cuadrada.borrar",
        "Borra un inventario cuadrado con todas sus parcelas y arboles.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su numero de posicion"),
        ),
        salida = "Cuantas parcelas y arboles se borraron",
        muta = true,
        ejemplo = "cuadrada.borrar(nombre=\"Rodal de prueba\")",
    ) { din ->
        borrarCuadrada(din)
    }

    // The estrato text must match the text stored on the plots. The given hectares become that
    // stratum's weight, for example Denso set to 40 ha. The reply lists every stratum's area, so
    // the caller sees the whole set after the change.
    Catalogo.registrar(
        "cuadrada.area_estrato",
        "Fija la superficie de un estrato, en hectareas. Es su peso al ponderar.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Nombre del estrato, tal como esta en las parcelas"),
            Parametro("hectareas", Parametro.Tipo.NUMERO, "Superficie del estrato en el rodal"),
        ),
        salida = "Las superficies de todos los estratos despues del cambio",
        muta = true,
        ejemplo = "cuadrada.area_estrato(estrato=\"Denso\", hectareas=40)",
    ) { din ->
        areaEstratoCuadrada(din)
    }

    // --- Parcelas --------------------------------------------------------

    Catalogo.registrar(
        "cuadrada.parcelas",
        "Las parcelas de un inventario cuadrado, con lo que lleva cada una.",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
        salida = "Tabla de parcelas",
        ejemplo = "cuadrada.parcelas()",
    ) { din ->
        parcelasCuadrada(din)
    }

    // numero is an integer that must not repeat within the inventory. estrato defaults to an empty
    // text for a stand without strata, while coordenada and notas have no default.
    Catalogo.registrar(
        "cuadrada.parcela_crear",
        "Anade una parcela al inventario cuadrado abierto.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("numero", Parametro.Tipo.ENTERO, "Numero de la parcela. No se puede repetir."),
            Parametro(
                "estrato", Parametro.Tipo.TEXTO,
                "Estrato al que pertenece. Vacio si el rodal es homogeneo.",
                requerido = false, porDefecto = Valor.Texto(""),
            ),
            Parametro("coordenada", Parametro.Tipo.TEXTO, "Coordenada de la parcela", requerido = false),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la parcela", requerido = false),
        ),
        salida = "Registro de la parcela creada",
        muta = true,
        ejemplo = "cuadrada.parcela_crear(numero=1, estrato=\"Denso\")",
    ) { din ->
        parcelaCrear(din)
    }

    // This handler is written inline: it resolves the plot, counts the plot's trees, and then
    // rewrites the inventory without them.
    Catalogo.registrar(
        "cuadrada.parcela_borrar",
        "Borra una parcela del inventario cuadrado, con sus arboles.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
        ),
        salida = "Cuantos arboles se fueron con ella",
        muta = true,
        ejemplo = "cuadrada.parcela_borrar(parcela=3)",
    ) { din ->
        val inv = ContextoCuadradas.inventario(din)
        // The plot is resolved inside the inventory resolved on the line above, so the plot number
        // is looked up in that inventory only.
        val p = ContextoCuadradas.parcela(inv, din)
        // The count must be taken before actualizar, because afterwards the trees of this plot no
        // longer exist in the inventory.
        val cuantos = InventariosCuadrados.arbolesDe(inv, p).size
        InventariosCuadrados.actualizar(inv) {
            // A single copy drops the plot by its id and every tree whose plotId matches that id.
            // This way no tree is left pointing at a deleted plot, and the plots and trees of
            // other plots pass through unchanged.
            it.copy(
                plots = it.plots.filter { q -> q.id != p.id },
                trees = it.trees.filter { a -> a.plotId != p.id },
            )
        }
        // The reply names the plot by its number rather than its internal id, along with how many
        // trees went with it. Deleting plot 3 with 12 trees, for example, gives parcela=3 and
        // arboles_borrados=12.
        Valor.registro("parcela" to Valor.de(p.number), "arboles_borrados" to Valor.de(cuantos))
    }

    // --- Arboles ---------------------------------------------------------

    Catalogo.registrar(
        "cuadrada.arboles",
        "Los arboles anotados, de una parcela o de todo el inventario.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro(
                "parcela", Parametro.Tipo.ENTERO,
                "Numero de parcela. Si se omite, salen los de todas.", requerido = false,
            ),
        ),
        salida = "Tabla de arboles",
        ejemplo = "cuadrada.arboles(parcela=1)",
    ) { din ->
        arbolesCuadrada(din)
    }

    // The columns are parallel lists read position by position. The example loads two PINUOO
    // trees, one of 14.2 cm and 11 m and one of 18.0 cm and 14 m, because a single species code
    // covers every tree. reemplazar defaults to true, so a second load into the same plot replaces
    // the first unless false is passed.
    Catalogo.registrar(
        "cuadrada.arboles_cargar",
        "Carga arboles en una parcela por columnas: especie, dap, altura, edad.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
            Parametro(
                "especie", Parametro.Tipo.LISTA,
                "Codigos de especie. Si se pasa uno solo, vale para todos los arboles.",
            ),
            Parametro("dap", Parametro.Tipo.LISTA, "Diametros a 1,30 m en centimetros"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros. Se puede omitir, o dejar huecos donde no se midio.", requerido = false),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años. Opcional.", requerido = false),
            Parametro(
                "reemplazar", Parametro.Tipo.LOGICO,
                "true borra los arboles que ya tenia la parcela; false los conserva y anade.",
                requerido = false, porDefecto = Valor.Booleano(true),
            ),
        ),
        salida = "Cuantos arboles quedaron en la parcela",
        muta = true,
        ejemplo = "cuadrada.arboles_cargar(parcela=1, especie=\"PINUOO\", dap=[14.2, 18.0], altura=[11, 14])",
    ) { din ->
        arbolesCargar(din)
    }

    // Unlike parcela_borrar, this keeps the plot record and removes only its trees, answering with
    // how many were removed.
    Catalogo.registrar(
        "cuadrada.arboles_borrar",
        "Vacia de arboles una parcela, sin borrar la parcela.",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
        ),
        salida = "Cuantos arboles se borraron",
        muta = true,
        ejemplo = "cuadrada.arboles_borrar(parcela=3)",
    ) { din ->
        arbolesBorrar(din)
    }
}
