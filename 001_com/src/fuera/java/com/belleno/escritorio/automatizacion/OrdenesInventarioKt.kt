/*
 * Registers with Catalogo the "inventario.*" commands that list, open, create, edit, inspect and
 * delete forest inventories. Each command has a name, a description, a parameter list and a
 * handler lambda that receives the parsed order. The handlers share Contexto.abierto as the open
 * inventory: abrir and crear set it, and most other commands find their target through
 * Contexto.inventario(orden) and the common inventory parameter. Handlers that change an inventory
 * mutate the object in memory and then call Inventarios.guardar(), except borrar, which calls
 * Inventarios.borrar. Results come back as tables, records or a single value, and abrir, crear and
 * editar build theirs through fichaInventario.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.DisenoClases
import com.belleno.escritorio.proyecto.Inventarios

/**
 * Las órdenes que llevan un inventario de un lado a otro: abrirlo, crearlo, contarlo, borrarlo.
 */
fun registrarOrdenesDeInventario() {

    // Lists every inventory without resolving or changing the open one, so it needs no parameters.
    Catalogo.registrar(
        nombre = "inventario.listar",
        descripcion = "Todos los inventarios guardados, con su tamaño y su estado.",
        devuelve = "Tabla de inventarios",
        ejemplo = "inventario.listar()",
    ) {
        tabla(
            columnas = arrayOf("numero", "nombre", "parcelas", "arboles", "area_total_ha", "creacion"),
            filas = Inventarios.todos().mapIndexed { i, inv ->
                fila(
                    "numero" to i + 1,
                    "nombre" to inv.nombre,
                    "parcelas" to inv.parcelas.size,
                    "arboles" to inv.arboles,
                    "area_total_ha" to inv.areaTotalHa.redondear(2),
                    "creacion" to inv.creacion.format(MARCA),
                )
            },
        )
    }

    Catalogo.registrar(
        nombre = "inventario.abrir",
        descripcion = "Deja un inventario como el abierto: las demás órdenes trabajarán sobre él.",
        parametros = listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                "Nombre del inventario o su número de posición",
            ),
        ),
        devuelve = "Ficha del inventario abierto",
        modificaElPlan = true,
        ejemplo = "inventario.abrir(\"Finca La Esperanza\")",
    ) { orden ->
        val inv = Contexto.resolver(orden.textoOpcional("nombre"))
        // Setting the open inventory comes before building the sheet. The sheet is built from a
        // new inventario.ficha order that carries the resolved inventory's real name, so it
        // describes that inventory even when the caller gave a position number.
        Contexto.abierto = inv
        fichaInventario(Orden("inventario.ficha", mapOf("nombre" to inv.nombre)))
    }

    // Passes the caller's own order straight to fichaInventario, so which inventory is shown
    // depends on the common inventory parameter.
    Catalogo.registrar(
        nombre = "inventario.ficha",
        descripcion = "Los datos de cabecera de un inventario.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Registro con nombre, superficie, estratos y especies",
        ejemplo = "inventario.ficha()",
    ) { orden -> fichaInventario(orden) }

    // error_objetivo_pct and t have porDefecto values of 15.0 and 2.0, so they are read with
    // orden.numero. area_total_ha has no default and is read with numeroOpcional.
    Catalogo.registrar(
        nombre = "inventario.crear",
        descripcion = "Crea un inventario vacío y lo deja abierto.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llamara el inventario"),
            Parametro(
                "area_total_ha", Parametro.Tipo.NUMERO,
                "Superficie del rodal a intervenir, en hectáreas",
                obligatorio = false,
            ),
            Parametro(
                "error_objetivo_pct", Parametro.Tipo.NUMERO,
                "Error de muestreo admisible, en por ciento",
                obligatorio = false, porDefecto = Valor.Numero(15.0),
            ),
            Parametro(
                "t", Parametro.Tipo.NUMERO,
                "Valor de t de Student que se usará",
                obligatorio = false, porDefecto = Valor.Numero(2.0),
            ),
        ),
        devuelve = "Ficha del inventario creado",
        modificaElPlan = true,
        ejemplo = "inventario.crear(nombre=\"El Naranjo 2026\", area_total_ha=48.5)",
    ) { orden ->
        // Al crear inventarios no importa cuál esté abierto: se crea y se abre.
        val inv = Inventarios.crear(
            nombre = orden.texto("nombre"),
            errorObjetivoPct = orden.numero("error_objetivo_pct"),
            t = orden.numero("t"),
        )
        // The area is written only when it was passed. Otherwise the inventory keeps whatever
        // value Inventarios.crear gave it.
        orden.numeroOpcional("area_total_ha")?.let { inv.areaTotalHa = it }
        // The new inventory is saved before it becomes the open one, and both happen before the
        // sheet is built.
        Inventarios.guardar()
        Contexto.abierto = inv
        fichaInventario(Orden("inventario.ficha", mapOf("nombre" to inv.nombre)))
    }

    // Each header field is overwritten only when its parameter is present. For example,
    // editar(error_objetivo_pct=10) changes errorObjetivoPct and leaves the name, area, t,
    // t_automatico and confianza as they were.
    Catalogo.registrar(
        nombre = "inventario.editar",
        descripcion = "Cambia la cabecera de un inventario. Solo toca lo que se le pasa.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", obligatorio = false),
            Parametro(
                "area_total_ha", Parametro.Tipo.NUMERO,
                "Superficie a intervenir, en hectáreas",
                obligatorio = false,
            ),
            Parametro(
                "error_objetivo_pct", Parametro.Tipo.NUMERO,
                "Error admisible, en por ciento", obligatorio = false,
            ),
            Parametro(
                "t", Parametro.Tipo.NUMERO,
                "Valor de t de Student, escrito a mano", obligatorio = false,
            ),
            Parametro(
                "t_automatico", Parametro.Tipo.LOGICO,
                "Si el t lo decide la muestra. Es lo estadísticamente correcto: depende de los grados de libertad, que cambian al añadir parcelas.",
                obligatorio = false,
            ),
            Parametro(
                "confianza", Parametro.Tipo.NUMERO,
                "Confianza del intervalo cuando el t es automático: 0.95 para el 95 %.",
                obligatorio = false,
            ),
        ),
        devuelve = "Ficha ya cambiada",
        modificaElPlan = true,
        ejemplo = "inventario.editar(error_objetivo_pct=10)",
    ) { orden ->
        val inv = Contexto.inventario(orden)

        orden.textoOpcional("nombre")?.let { inv.nombre = it }
        orden.numeroOpcional("area_total_ha")?.let { inv.areaTotalHa = it }
        orden.numeroOpcional("error_objetivo_pct")?.let { inv.errorObjetivoPct = it }
        orden.numeroOpcional("t")?.let { inv.t = it }
        // t and tAutomatico are separate fields. Passing only t does not turn tAutomatico off, and
        // passing only t_automatico does not clear the stored t.
        orden.logicoOpcional("t_automatico")?.let { inv.tAutomatico = it }
        orden.numeroOpcional("confianza")?.let { inv.confianza = it }

        Inventarios.guardar()
        // The sheet order uses inv.nombre after the edits, so a rename in this same call is
        // reflected in the name the sheet looks up.
        fichaInventario(Orden("inventario.ficha", mapOf("nombre" to inv.nombre)))
    }

    // Sets either the whole stand's area or one stratum's area, and then returns the area table
    // for the inventory.
    Catalogo.registrar(
        nombre = "inventario.superficie",
        descripcion = "Fija la superficie efectiva a intervenir, del rodal o de un estrato.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro(
                "hectareas", Parametro.Tipo.NUMERO,
                "Superficie efectiva a intervenir, en hectáreas",
            ),
            Parametro(
                "estrato", Parametro.Tipo.TEXTO,
                "Estrato al que corresponde. Si se omite, es la del rodal completo.",
                obligatorio = false,
            ),
        ),
        devuelve = "Tabla con la superficie de cada estrato y el total",
        modificaElPlan = true,
        ejemplo = "inventario.superficie(hectareas=18.5, estrato=\"A\")",
    ) { orden ->
        val inv = Contexto.inventario(orden)
        val ha = orden.numero("hectareas")
        // Zero and negative values are both rejected before anything changes. For example,
        // hectareas=0 raises ErrorDeOrden and leaves the inventory as it was.
        if (ha <= 0.0) {
            throw ErrorDeOrden("La superficie tiene que ser mayor que cero; llego $ha")
        }

        // The stratum name is trimmed, and a missing or blank stratum means the area belongs to
        // the whole stand. In that case areaTotalHa is set directly.
        val estrato = orden.textoOpcional("estrato")?.trim()
        if (estrato.isNullOrBlank()) {
            inv.areaTotalHa = ha
        } else {
            // The stratum must already be listed in inv.estratos, because this command does not
            // create strata. The error message lists the existing strata, or says there are none
            // yet.
            if (estrato !in inv.estratos) {
                throw ErrorDeOrden(
                    "El inventario \"${inv.nombre}\" no tiene el estrato \"$estrato\". " +
                        if (inv.estratos.isEmpty()) "Todavía no tiene ninguno."
                        else "Tiene: ${inv.estratos.joinToString(", ")}"
                )
            }
            // The per-stratum area is stored first, and then superficieEfectiva is asked for a
            // total. If it returns null, areaTotalHa keeps its previous value.
            inv.areasEstratoHa[estrato] = ha
            // Cuando ya hay superficie efectiva, pasa a ser el total del inventario.
            Inventarios.superficieEfectiva(inv)?.let { inv.areaTotalHa = it }
        }

        Inventarios.guardar()
        // The result has one row per stratum from filasSuperficie, with estrato, hectareas and
        // falta columns.
        tabla(arrayOf("estrato", "hectareas", "falta"), filasSuperficie(inv))
    }

    Catalogo.registrar(
        nombre = "inventario.rodal",
        descripcion = "Declara la ficha de un rodal: su estrato, donde esta, su superficie y su calidad de sitio.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                "Como se llama el rodal: R1 o R15, por ejemplo", obligatorio = true,
            ),
            Parametro(
                "estrato", Parametro.Tipo.TEXTO,
                "Estrato del que salen sus valores por hectárea", obligatorio = false,
            ),
            Parametro(
                "sector", Parametro.Tipo.TEXTO,
                "Sector del predio: la agrupación mayor", obligatorio = false,
            ),
            Parametro(
                "compartimiento", Parametro.Tipo.TEXTO,
                "Compartimiento dentro del sector", obligatorio = false,
            ),
            Parametro(
                "superficie_total_ha", Parametro.Tipo.NUMERO,
                "Hectáreas que mide el rodal", obligatorio = false,
            ),
            Parametro(
                "superficie_intervenir_ha", Parametro.Tipo.NUMERO,
                "Hectáreas a intervenir. Es la que multiplica el volumen y el incremento del rodal.",
                obligatorio = false,
            ),
            Parametro(
                "sitio", Parametro.Tipo.TEXTO,
                "Calidad de sitio: I, II, III", obligatorio = false,
            ),
        ),
        devuelve = "Tabla con todos los rodales del plan",
        modificaElPlan = true,
        ejemplo = "inventario.rodal(nombre=\"R1\", estrato=\"P2/P1\", " +
            "superficie_total_ha=70.23, superficie_intervenir_ha=47.98, sitio=\"II\")",
    ) { orden ->
        val inv = Contexto.inventario(orden)
        // The name is trimmed and upper-cased before it is checked against RODAL and looked up. So
        // a lower-case " r1 " is treated as "R1", and a later call with "R1" finds the same stand.
        val nombre = orden.texto("nombre").trim().uppercase()
        if (!RODAL.matches(nombre)) {
            throw ErrorDeOrden("No entiendo el rodal \"$nombre\": tiene que llevar su número, R1 o R15, por ejemplo")
        }

        val superficieTotal = orden.numeroOpcional("superficie_total_ha")
        val superficieIntervenir = orden.numeroOpcional("superficie_intervenir_ha")
        // Both areas are validated before the stand is looked up or created. A bad value therefore
        // leaves inv.rodales untouched and adds no empty stand.
        if (superficieTotal != null && superficieTotal <= 0.0) {
            throw ErrorDeOrden("La superficie total tiene que ser mayor que cero; llego $superficieTotal")
        }
        if (superficieIntervenir != null && superficieIntervenir <= 0.0) {
            throw ErrorDeOrden("La superficie a intervenir tiene que ser mayor que cero; llego $superficieIntervenir")
        }

        // Acts as an upsert on the normalised name. An existing stand is updated in place, and an
        // unknown name appends a new Rodal, so repeating the command never makes duplicates.
        val rodal = inv.rodales.firstOrNull { it.nombre == nombre } ?: Rodal(nombre).also { inv.rodales += it }

        // Text fields pass through etiqueta, and only the ones supplied are overwritten. Any field
        // left out keeps its earlier value.
        orden.textoOpcional("estrato")?.let { rodal.estrato = etiqueta(it) }
        orden.textoOpcional("sector")?.let { rodal.sector = etiqueta(it) }
        orden.textoOpcional("compartimiento")?.let { rodal.compartimiento = etiqueta(it) }
        orden.textoOpcional("sitio")?.let { rodal.sitio = etiqueta(it) }

        superficieTotal?.let {
            rodal.superficieTotalHa = it
        }
        superficieIntervenir?.let {
            rodal.superficieIntervenirHa = it
        }

        Inventarios.guardar()
        // Returns the table of all stands in the inventory, not only the one just declared or
        // updated.
        tabla(columnas = CAMPOS_RODALES, filas = filasRodales(inv))
    }

    Catalogo.registrar(
        nombre = "inventario.revisar",
        descripcion = "Dice que falta para poder calcular este inventario.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla con lo que falta; vacía si se puede calcular",
        ejemplo = "inventario.revisar()",
    ) { orden ->
        val inv = Contexto.inventario(orden)
        // Each missing item from carenciasCalculo gets a 1-based number in the order it is
        // returned. When nothing is missing, the table has no rows.
        val faltan = Inventarios.carenciasCalculo(inv).mapIndexed { i, acto ->
            fila("numero" to i + 1, "falta" to acto)
        }
        tabla(arrayOf("numero", "falta"), faltan)
    }

    Catalogo.registrar(
        nombre = "inventario.clases",
        descripcion = "Elige como se nombran las clases diamétricas en pantalla y en el informe.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro(
                "diseno", Parametro.Tipo.TEXTO,
                "límite, intervalo o marca. Solo cambia la etiqueta: ningún volumen se mueve.",
            ),
        ),
        devuelve = "Registro con el diseño elegido y un ejemplo",
        modificaElPlan = true,
        ejemplo = "inventario.clases(diseño=\"intervalo\")",
    ) { orden ->
        val inv = Contexto.inventario(orden)
        // The request is trimmed and compared with the DisenoClases entry names ignoring case, so
        // "Intervalo" and "INTERVALO" choose the same design.
        val pedido = orden.texto("diseno").trim()
        // An unknown design raises an error listing every entry through descripcionDiseno. In that
        // case disenoClases is not changed and nothing is saved.
        val diseno = DisenoClases.entries.firstOrNull { it.name.equals(pedido, ignoreCase = true) }
            ?: throw ErrorDeOrden(
                "No existe el diseño \"$pedido\". Los que hay son: " +
                    DisenoClases.entries.joinToString(", ", transform = ::descripcionDiseno)
            )

        inv.disenoClases = diseno
        Inventarios.guardar()
        // The design name is returned lower-cased, together with its label, a sample label from
        // ejemplo() and its explanation.
        Valor.registro(
            "diseno" to Valor.Texto(diseno.name.lowercase()),
            "etiqueta" to Valor.Texto(diseno.etiqueta),
            "ejemplo" to Valor.Texto(diseno.ejemplo()),
            "explicacion" to Valor.Texto(diseno.explicacion),
        )
    }

    Catalogo.registrar(
        nombre = "inventario.borrar",
        descripcion = "Borra un inventario entero con todas sus parcelas. No se puede deshacer.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario o su número de posición"),
            Parametro(
                "confirmar", Parametro.Tipo.LOGICO,
                "Hay que pasar confirmar=True. Existe para que un guion no borre trabajo por una variable mal puesta.",
                obligatorio = false, porDefecto = Valor.Booleano(false),
            ),
        ),
        devuelve = "Cuántas parcelas se fueron con él",
        modificaElPlan = true,
        ejemplo = "inventario.borrar(\"Prueba\", confirmar=True)",
    ) { orden ->
        val inv = Contexto.resolver(orden.texto("nombre"))
        // confirmar defaults to false, so leaving it out raises an error that shows the parcel and
        // tree counts, and nothing is deleted. The inventory is resolved before this check, so an
        // unknown name fails first.
        if (!orden.logico("confirmar")) {
            throw ErrorDeOrden(
                "\"${inv.nombre}\" tiene ${inv.parcelas.size} parcelas y ${inv.arboles} árboles. " +
                    "Si de verdad quieres borrarlo, repite la orden con confirmar=True."
            )
        }

        // The parcel count is read before Inventarios.borrar, so the returned number describes the
        // inventory that was removed.
        val parcelas = inv.parcelas.size
        Inventarios.borrar(inv)
        Valor.de(parcelas)
    }

    Catalogo.registrar(
        nombre = "inventario.especies",
        descripcion = "Las especies presentes en un inventario, con cuántos árboles tiene cada una.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla de especies",
        ejemplo = "inventario.especies()",
    ) { orden ->
        val inv = Contexto.inventario(orden)
        // Lists one row per species in the order inv.especies() returns. The 1-based numero column
        // and each species' tree count are taken from the Especie entries.
        tabla(
            columnas = arrayOf("numero", "codigo", "especie", "arboles"),
            filas = inv.especies().mapIndexed { i, especie ->
                fila(
                    "numero" to i + 1,
                    "codigo" to especie.codigo,
                    "especie" to especie.nombre,
                    "arboles" to especie.arboles,
                )
            },
        )
    }
}
