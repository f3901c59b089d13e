/*
 * Registers the census-inventory commands with Catalogo and supplies the handlers that run them.
 * Each call to Catalogo.registrar passes a command name, a description, its parameters, a
 * description of the result, an example and sometimes aliases, and ends with a lambda that
 * receives the argument map. Most handlers first resolve the target inventory with
 * ContextoCenso.inventarioDelPlan. Read handlers then turn it into per-tree results with
 * InventariosCenso.calcularArboles and into totals with totalesDe, and return Valor records or
 * tables. Write handlers store changes through Proyectos or InventariosCenso. When the edited
 * inventory is the active one, they also refresh ContextoCenso.activa, the shared state the other
 * commands read along with importada and notas.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.calc.EquationSyntax

// ── Levantamiento por censo ────────────────────────────────────
//
// Un censo no es una muestra: no hay factor de expansion, el volumen sale de los
// arboles medidos.

fun registrarOrdenesDeCenso() {
    // Lists every stored census inventory. Each id from Proyectos.listarCenso is loaded again in
    // full so that its trees can be computed, which means the cost of this command grows with the
    // total number of trees in all inventories, not just the count of inventories.
    Catalogo.registrar("censo.listar", "Los inventarios por censo que hay guardados.",
        devuelve = "Tabla de inventarios", ejemplo = "censo.listar()") { _ ->
        val ids = Proyectos.listarCenso().map { it.id }
        // Ordenes.indices walks the ids and ignores the index argument. For each inventory it
        // computes the per-tree results and then the totals, using the inventory's own total area
        // and general defect, so one summary row is built per inventory.
        val filas = Ordenes.indices(ids) { _, id ->
            val inv = Proyectos.cargarCenso(id)
            // totalesDe takes the area and default defect from the same inventory that produced
            // the trees. Passing another inventory's values would give per-hectare figures that do
            // not match the listed trees.
            val t = InventariosCenso.totalesDe(InventariosCenso.calcularArboles(inv),
                inv.areaTotalHa, inv.defectoGeneralPct)
            // The same ficha builder is used by abrir, ficha, crear and editar, so every command
            // that reports an inventory header returns the same shape of record.
            Valor.del(ContextoCenso.ficha(inv, t))
        }
        // Only these eleven columns of the ficha are shown, and the rows are sorted by the nombre
        // column.
        tabla(filas, listOf(
            "id", "nombre", "origen", "unidades", "arboles",
            "con_altura", "altura_de_curva", "especies",
            "area_basal_m2", "volumen_neto_m3", "volumen_ha_m3"),
            orden = listOf("nombre"))
    }

    // Makes the named inventory the current one. The context is set first, so ContextoCenso.activa
    // holds the inventory before Ordenes.crear is given the inventory's census file and project
    // ids.
    Catalogo.registrar("censo.abrir", "Abre un inventario por censo y lo deja como el actual.",
        listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su numero de posicion")),
        "Ficha del inventario abierto", true, "censo.abrir(nombre=\"El Naranjo\")") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.abrir")
        // From here on, commands that check ContextoCenso.activa?.id treat this inventory as the
        // active one and refresh it after they change its units or trees.
        ContextoCenso.activa = inv
        // The work file and the project are both taken from fields stored on the inventory itself.
        // crear, by contrast, passes the same new id for both.
        Ordenes.crear(
            archivoDeCenso = inv.archivoDeCenso,
            trabajoProyectoId = inv.trabajoProyectoId
        )
        // Totals are computed fresh on opening rather than read from storage, so the returned
        // ficha reflects the current trees and equation.
        Valor.del(ContextoCenso.ficha(inv,
            InventariosCenso.totalesDe(InventariosCenso.calcularArboles(inv),
            inv.areaTotalHa, inv.defectoGeneralPct)))
    }

    // Returns the header of the resolved inventory, with totals computed from its trees using its
    // own area and general defect.
    Catalogo.registrar("censo.ficha", "Todos los datos de cabecera de un inventario por censo.",
        listOf(ContextoCenso.parametroInventario()), "Registro con la cabecera completa",
        ejemplo = "censo.ficha()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.ficha")
        val t = InventariosCenso.totalesDe(InventariosCenso.calcularArboles(inv),
            inv.areaTotalHa, inv.defectoGeneralPct)
        Valor.del(ContextoCenso.ficha(inv, t))
    }

    // Creates an inventory in steps that each persist. First the name is saved to obtain an id.
    // Then the first unit is added. Finally the diameter limit, equation and defect are written
    // with guardarCenso.
    Catalogo.registrar("censo.crear", "Crea un inventario por censo y lo deja abierto.",
        listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro("unidad", Parametro.Tipo.TEXTO, "Nombre de la primera unidad de corta", false,
                Valor.Texto("Unidad 1"), listOf("rodal")),
            Parametro("area_ha", Parametro.Tipo.NUMERO, "Superficie del primera unidad, en hectareas", false,
                Valor.Numero(0.0)),
            Parametro("formula", Parametro.Tipo.TEXTO,
                "Ecuacion de volumen con variables D y H. Si se omite, cilindrica con factor 0,5.", false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO,
                "DAP minimo que entra en la tabla de la unidad, en centimetros", false, Valor.Numero(18.0)),
            Parametro("defecto_general", Parametro.Tipo.NUMERO,
                "Defecto en por ciento que se aplica al arbol que no trae el suyo", false, Valor.Numero(0.0))
        ),
        "Ficha del inventario creado", true,
        "censo.crear(nombre=\"El Naranjo\", unidad=\"U-1\", area_ha=12.5)") { a ->
        val nombre = textoObligatorio(a["nombre"], "Ponle un nombre al inventario.", "censo.crear")
        // The bare CensoInventario holds only the name. Its stored id is what agregarRodal and
        // Ordenes.crear need afterwards.
        val id = Proyectos.guardar(CensoInventario(nombre = nombre))

        // The unit name defaults to "Unidad 1" when it is omitted, which matches the parameter's
        // declared default.
        val unidad = texto(a["unidad"], "Unidad 1")
        // agregarRodal returns the whole inventory with the new unit attached. An area of zero is
        // accepted here, so an inventory can be created before its surface is known.
        var inv = InventariosCenso.agregarRodal(id, unidad,
            hectareas(a["area_ha"], "censo.crear", permitirCero = true))
        // The formula text is read as an empty string when it is absent. The blank check below
        // then selects the cylindrical constant.
        val ecuacion = texto(a["formula"])
        // Only 0 up to but not including 100 cm is accepted. For example, 18 passes, while 100 and
        // -1 both raise ErrorDeOrden.
        val dap = numero(a["dap_minimo"], 18.0)
        if (dap < 0 || dap >= 100) {
            throw ErrorDeOrden("censo.crear: dap_minimo=$dap no es razonable")
        }
        // The general defect is taken as given, with a default of 0.0.
        val defecto = numero(a["defecto_general"], 0.0)
        // A non-blank formula is stored in canonical form, and a parse failure raises ErrorDeOrden
        // with the parser's message. A blank or missing formula stores
        // InventariosCenso.CILINDRICA.
        inv = inv.copy(
            formulaVolumen = if (ecuacion.isNotBlank()) canonizarEcuacion(ecuacion) else InventariosCenso.CILINDRICA,
            dapMinimoCm = dap, defectoGeneralPct = defecto
        )
        // This save writes the copy that carries the equation, the diameter limit and the defect,
        // so those values replace the defaults left by the first two saves.
        Proyectos.guardarCenso(inv)

        // The new inventory becomes the active one, and both the census file and the project id
        // are set to its id.
        ContextoCenso.activa = inv
        Ordenes.crear(archivoDeCenso = id, trabajoProyectoId = id)
        Valor.del(ContextoCenso.ficha(inv,
            InventariosCenso.totalesDe(InventariosCenso.calcularArboles(inv),
            inv.areaTotalHa, inv.defectoGeneralPct)))
    }

    // Updates only the header fields that are passed and keeps the stored value of every other
    // one. The volume equation, the height-curve choice and the per-species heights are then
    // worked out from the arguments before a single save.
    Catalogo.registrar("censo.editar", "Cambia la cabecera de un inventario por censo. Solo lo que se pasa.",
        listOf(
            ContextoCenso.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", false),
            Parametro("ecuacion_automatica", Parametro.Tipo.LOGICO,
                "true: cada especie con la suya, resuelta por el programa. false: manda formula.", false),
            Parametro("especie_unica", Parametro.Tipo.TEXTO,
                "Codigo de especie cuya ecuacion se aplica a TODO el inventario, con sus dos tramos si los tiene. Ponerla apaga el modo automatico. Cadena vacia para quitarla.",
                false),
            Parametro("formula", Parametro.Tipo.TEXTO,
                "Ecuacion unica con variables D y H. Ponerla apaga el modo automatico.", false),
            Parametro("curva_ensamble", Parametro.Tipo.LOGICO,
                "false -de serie- usa la curva del censo: el modelo H-D de mayor correlacion. true usa el ensamble validado fuera de muestra, que da otro numero.",
                false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO, "DAP minimo de la tabla de la unidad, en cm", false),
            Parametro("defecto_general", Parametro.Tipo.NUMERO, "Defecto en por ciento, entre 0 y 100", false),
            Parametro("r1", Parametro.Tipo.NUMERO,
                "Borde superior del primer rango de diametro del informe, en cm. No es un limite de clase.", false),
            Parametro("r4", Parametro.Tipo.NUMERO,
                "Borde inferior del ultimo rango de diametro del informe, en cm. No es un limite de clase.", false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio", false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien levanto el inventario", false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", false),
            Parametro("observaciones", Parametro.Tipo.TEXTO, "Notas del trabajo", false)
        ),
        "Ficha del inventario ya cambiado", true,
        "censo.editar(dap_minimo=20, tecnico=\"J. Pardo\")") { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.editar")
        // The presence of the argument is what counts, not its content. An empty especie_unica
        // still counts as passed, and it both clears the fixed species through Especies.codigoDe
        // and forces an equation to be chosen below.
        val soloUna = a["especie_unica"] != null

        // Every field falls back to the inventory's current value. Numbers go through aNumero only
        // when their key is present, and text goes through texto with the current value as its
        // default.
        val cambios = inv.copy(
            nombre = texto(a["nombre"], inv.nombre),
            especieUnica = if (soloUna) Especies.codigoDe(a["especie_unica"]!!.aTexto()) else inv.especieUnica,

            dapMinimoCm = a["dap_minimo"]?.let(::aNumero) ?: inv.dapMinimoCm,
            r1 = a["r1"]?.let(::aNumero) ?: inv.r1,
            r4 = a["r4"]?.let(::aNumero) ?: inv.r4,
            sitio = texto(a["sitio"], inv.sitio),
            municipio = texto(a["municipio"], inv.municipio),
            tecnico = texto(a["tecnico"], inv.tecnico),
            fecha = texto(a["fecha"], inv.fecha),
            observaciones = texto(a["observaciones"], inv.observaciones)
        )

        // A formula that is missing, empty or only whitespace becomes null here, so it does not
        // count as a new equation.
        val formula = a["formula"]?.aTexto().orEmpty().ifBlank { null }
        val curvaEnsamble = a["curva_ensamble"]
        // The order of these branches matters. If curva_ensamble is passed at all, the current
        // formula is kept, even when formula or especie_unica are also given in the same call.
        val ecuacion = when {

            curvaEnsamble != null -> inv.formulaVolumen
            // A fixed equation is needed either when a species is fixed or when a formula is
            // passed. If no formula is passed, the current one is re-canonized. If the current one
            // is the AUTOMATICA marker, no concrete equation exists, so the command fails and asks
            // for one.
            soloUna || formula != null -> {

                val origen = formula ?: inv.formulaVolumen
                if (origen == InventariosCenso.AUTOMATICA) {
                    throw ErrorDeOrden(
                        "censo.editar: para fijar una ecuacion hay que decir cual. " +
                            "Pasa formula=\"a*D^b*H^c\" o especie_unica=\"POO\".")
                }
                // Canonizing again means an invalid stored or passed equation raises ErrorDeOrden
                // before anything is saved.
                canonizarEcuacion(origen)
            }
            else -> inv.formulaVolumen
        }


        // A passed curva_ensamble is parsed as a boolean. Otherwise the inventory's previous
        // recursosCenso setting is kept.
        val usaEnsamble = curvaEnsamble?.let { aLogico(it) } ?: inv.recursosCenso.curvaEnsamble
        // Per-species heights are set to null when there are none or when the ensemble curve is
        // off. Only with the ensemble on are they passed through noLiga together with the chosen
        // equation.
        val alturas = if (cambios.alturasPorEspecie.isEmpty() || !usaEnsamble) null
            else noLiga("aplicar alturas por especie", cambios.alturasPorEspecie, ecuacion,  "censo.editar")
        // guardar returns the stored inventory. Everything after this point works on that stored
        // copy rather than on the local one.
        val guardado = guardar(
            cambios.copy(
                formulaVolumen = ecuacion,
                recursosCenso = inv.recursosCenso.copy(curvaEnsamble = usaEnsamble),
                alturasPorEspecie = alturas,
                defectoGeneralPct = a["defecto_general"]?.let(::aNumero)
                    ?: inv.defectoGeneralPct
            )
        )

        // This uses the raw argument, so formula="" still counts here even though it was treated
        // as no formula above. Passing especie_unica or any formula discards the adjustment data
        // through Proyectos.borrarLevasAlAbandonarAjuste.
        val botarLevas = soloUna || a["formula"] != null
        if (botarLevas) Proyectos.borrarLevasAlAbandonarAjuste(guardado)

        // The ficha is built from the stored inventory, so it shows the equation and defect that
        // were actually saved.
        val resumen = Valor.del(ContextoCenso.ficha(guardado,
            InventariosCenso.totalesDe(InventariosCenso.calcularArboles(guardado),
            guardado.areaTotalHa, guardado.defectoGeneralPct)))

        // The ficha fields are extended with the fields that Ordenes.carrilCache builds from the
        // levas resolved for the stored inventory. If a key appears in both, the one from
        // carrilCache wins.
        Valor.Registro(resumen.campos + Ordenes.carrilCache(
            Proyectos.resolverLevasEn(guardado).nuevas))
    }

    // Changes the name, the area of a single unit, the equation, the fixed species, the diameter
    // limit or the defect. Each part that is passed is saved on its own, and each save starts from
    // the previous saved result.
    Catalogo.registrar("censo.configurar", "Cambia como se calcula el volumen del inventario por censo abierto.",
        listOf(
            ContextoCenso.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario", false),
            Parametro("area_ha", Parametro.Tipo.NUMERO,
                "Superficie de la unidad en hectareas. Solo si el inventario tiene un unica unidad.", false),
            Parametro("formula", Parametro.Tipo.TEXTO, "Ecuacion de volumen, con D y H", false),
            Parametro("especie_unica", Parametro.Tipo.TEXTO,
                "Codigo de especie cuya ecuacion se aplica a todo el inventario", false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO, "DAP minimo que entra en la tabla de la unidad", false),
            Parametro("defecto_general", Parametro.Tipo.NUMERO,
                "Defecto por ciento aplicado si el arbol no trae el suyo", false)
        ),
        "La configuracion resultante", true, "censo.configurar(area_ha=12.5, dap_minimo=20)") { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.configurar")

        // The diameter limit and the defect are handed to the context before the inventory is
        // saved. Both calls receive the raw argument, which is null when it was not passed.
        ContextoCenso.fijarDAP(a["dap_minimo"])
        ContextoCenso.fijarDefecto(a["defecto_general"])

        // The name is only replaced when the argument is present. Otherwise the current name is
        // kept.
        val datos = a["nombre"]?.let { texto(it) }

        val especie = a["especie_unica"]
        // The first save always happens, even with no arguments, and it sets the name and the
        // fixed species. An especie_unica argument replaces the stored code through
        // Especies.codigoDe.
        var guardado = guardar(inv.copy(
            nombre = datos ?: inv.nombre,
            especieUnica = if (especie != null) Especies.codigoDe(especie.aTexto()) else inv.especieUnica
        ))

        // Area can only be set on an inventory with exactly one unit. For example, with three
        // units the command fails and names censo.unidad_editar as the way to change each one.
        a["area_ha"]?.let { area ->
            if (guardado.rodales.size != 1) {
                throw ErrorDeOrden(
                    "censo.configurar: area_ha solo vale con un unica unidad; el inventario tiene " +
                        "${guardado.rodales.size}. Ajusta cada una con censo.unidad_editar().")
            }
            val h = hectareas(area, "censo.configurar", permitirCero = true)
            // The unit list is replaced by a one-element list holding the only unit with its new
            // area, then saved again.
            guardado = guardar(guardado.copy(rodales = listOf(guardado.rodales[0].copy(areaHa = h))))
        }

        // A new formula is canonized first, so an invalid one fails before it is saved. The defect
        // is only written on this path.
        a["formula"]?.let {
            val nueva = canonizarEcuacion(it.aTexto())
            guardado = guardar(guardado.copy(
                formulaVolumen = nueva,
                defectoGeneralPct = a["defecto_general"]?.let(::aNumero) ?: guardado.defectoGeneralPct
            ))
            // After the equation changes, the levas resolved for the saved inventory are removed
            // through the context.
            ContextoCenso.borrarLevas(Proyectos.resolverLevasEn(guardado).nuevas)
        }

        // The pairs are only used to see whether dap_minimo or defecto_general were passed. If
        // either was, guardarConfig stores the configuration of the last saved inventory.
        val detalle = listOfNotNull(
            a["dap_minimo"]?.let { "dap_minimo" to it }, a["defecto_general"]?.let { "defecto_general" to it }
        )
        if (detalle.isNotEmpty()) InventariosCenso.guardarConfig(guardado)

        // The result reflects the last saved copy, using its own area and general defect.
        Valor.del(ContextoCenso.ficha(guardado,
            InventariosCenso.totalesDe(InventariosCenso.calcularArboles(guardado),
            guardado.areaTotalHa, guardado.defectoGeneralPct)))
    }

    // Deletes the inventory in a set order. Each unit's trees are deleted one by one and counted,
    // then the unit is deleted, then the levas, and finally the census record.
    Catalogo.registrar("censo.borrar", "Borra un inventario por censo con todas sus unidades y arboles.",
        listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su numero de posicion")),
        "Cuantas unidades y arboles se borraron", true, "censo.borrar(nombre=\"Prueba\")") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.borrar")

        // The unit count is taken from the loaded inventory before anything is deleted, so it is
        // the number reported back.
        val unidades = inv.rodales.size
        var arboles = 0
        for (r in inv.rodales) {
            // Trees are listed per unit through Proyectos and deleted one call at a time, so the
            // reported count equals the number of delete calls made.
            for (t in Proyectos.arbolesDelRodal(inv.id, r.numero)) {
                Proyectos.borrarArbol(inv.id, r.numero, t.numero)
                arboles++
            }
            Proyectos.borrarRodal(inv.id, r.numero)
        }


        // The levas are resolved from the inventory as it was loaded, before the census record
        // itself is removed.
        ContextoCenso.borrarLevas(Proyectos.resolverLevasEn(inv).nuevas)
        Proyectos.borrarCenso(inv.id)


        // If the deleted inventory is the current work project, its census file is closed. An
        // import that points at it is also dropped, so the context is not left referring to a
        // removed id.
        if (inv.id == ContextoCenso.trabajoProyectoId) Ordenes.cerrarArchivoDeCenso()
        if (ContextoCenso.importada?.proyectoId == inv.id) ContextoCenso.importada = null

        // The record reports the deleted name, the unit count and the number of trees deleted.
        Valor.Registro(mapOf(
            "borrado" to Valor.Texto(inv.nombre),
            "unidades" to Valor.de(unidades),
            "arboles" to Valor.de(arboles)
        ))
    }

    // Lists units with totals calculated per unit. simulador.UnidadCenso.relacionCalculada groups
    // the computed trees into a map keyed by unit number.
    Catalogo.registrar("censo.unidades", "Las unidades de un inventario por censo, con su superficie.",
        listOf(ContextoCenso.parametroInventario()), "Tabla de la unidades",
        ejemplo = "censo.unidades()", alias = listOf("censo.rodales")) { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.unidades")
        // The trees are computed once for the whole inventory and then split by unit, rather than
        // computed again for each unit.
        val porUnidad = simulador.UnidadCenso.relacionCalculada(
            inv.rodales,
            InventariosCenso.calcularArboles(inv)
        )
        val filas = Ordenes.indices(inv.rodales) { _, r ->
            val totales = porUnidad[r.numero] ?: InventariosCenso.TotalesArboles()
            // Per-hectare volume divides by the hectares that UnidadCenso reports, which are not
            // necessarily the stored areaHa. For example, 120 m3 over 12.5 ha gives 9.6, and zero
            // or negative hectares give 0.0.
            val hectareas = simulador.UnidadCenso.hectareas(r)
            Valor.Registro(mapOf(
                "rodal" to Valor.de(r.numero),
                "nombre" to Valor.Texto(r.nombre),
                "area_ha" to Valor.de(r.areaHa),
                "arboles" to Valor.de(totales.arboles),
                "con_altura" to Valor.de(totales.conAlturaMedida),
                "sin_diametro" to Valor.de(totales.sinDiametro),
                "area_basal_m2" to Valor.de(totales.areaBasalM2),
                "volumen_ha_m3" to Valor.de(
                    if (hectareas > 0) totales.volumenNetoM3 / hectareas else 0.0),
                "notas" to Valor.Texto(r.notas)
            ))
        }
        tabla(filas, listOf("rodal", "nombre", "area_ha", "arboles", "con_altura",
            "sin_diametro", "area_basal_m2", "volumen_ha_m3", "notas"))
    }

    // Adds a unit to the resolved inventory. A missing name is trimmed to an empty string and
    // passed on to agregarRodal unchanged.
    Catalogo.registrar("censo.unidad_crear", "Anade una unidad al inventario por censo abierto.",
        listOf(
            ContextoCenso.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre de la unidad. No se puede repetir."),
            Parametro("area_ha", Parametro.Tipo.NUMERO, "Superficie de la unidad, en hectareas", false,
                Valor.Numero(0.0)),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la unidad", false)
        ),
        "Registro de la unidad creado", true, "censo.unidad_crear(nombre=\"U-2\", area_ha=8.4)",
        listOf("censo.rodal_crear")) { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.unidad_crear")
        val nombre = a["nombre"]?.aTexto()?.trim().orEmpty()

        // agregarRodal returns the updated inventory, and the new unit is assumed to be the last
        // one in its list.
        val nuevo = InventariosCenso.agregarRodal(inv.id, nombre,
            hectareas(a["area_ha"], "censo.unidad_crear", permitirCero = true))
        val r = nuevo.rodales.last()
        val notas = a["notas"]?.aTexto()
        // Notes are written in a second update. If actualizarRodal returns null, the unit without
        // notes is reported instead.
        val conNotas = if (notas != null) InventariosCenso.actualizarRodal(inv.id, r.copy(notas = notas)) ?: r else r
        // The active inventory is reloaded only when it is the one that was changed, so
        // ContextoCenso.activa stays current for later commands.
        if (inv.id == ContextoCenso.activa?.id) ContextoCenso.recordar(InventariosCenso.cargar(inv.id))
        registroRodal(conNotas)
    }

    // Changes one unit's name, area or notes. A blank name keeps the current one, while notes can
    // be set to an empty string.
    Catalogo.registrar("censo.unidad_editar", "Cambia el nombre, la superficie o las notas de una unidad.",
        listOf(
            ContextoCenso.parametroInventario(),
            ContextoCenso.parametroRodal(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo de la unidad", false),
            Parametro("area_ha", Parametro.Tipo.NUMERO, "Superficie en hectareas", false),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones", false)
        ),
        "Registro de la unidad ya cambiado", true, "censo.unidad_editar(unidad=\"U-1\", area_ha=12.5)",
        listOf("censo.rodal_editar")) { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.unidad_editar")
        // The unit is resolved against the inventory that was already resolved, using the command
        // name as context.
        val r = ContextoCenso.rodalDelPlan("censo.unidad_editar", inv)
        // actualizarRodal returns null when the unit is no longer stored, and that case is turned
        // into an error that gives the unit number.
        val cambiado = InventariosCenso.actualizarRodal(inv.id, r.copy(
            nombre = a["nombre"]?.aTexto()?.trim()?.takeIf { it.isNotBlank() } ?: r.nombre,
            areaHa = a["area_ha"]?.let { aNumero(it) } ?: r.areaHa,
            notas = a["notas"]?.let { it.aTexto() } ?: r.notas
        ))
            ?: throw ErrorDeOrden("censo.unidad_editar: la unidad ${r.numero} ya no existe.")
        if (inv.id == ContextoCenso.activa?.id) ContextoCenso.recordar(InventariosCenso.cargar(inv.id))
        registroRodal(cambiado)
    }

    // Deletes one unit. borrarRodal returns the trees that went with it, and the size of that list
    // is the count reported.
    Catalogo.registrar("censo.unidad_borrar", "Borra una unidad del inventario por censo, con sus arboles.",
        listOf(ContextoCenso.parametroInventario(), ContextoCenso.parametroRodal()),
        "Cuantos arboles se fueron con el", true, "censo.unidad_borrar(unidad=\"U-2\")",
        listOf("censo.rodal_borrar")) { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.unidad_borrar")
        val r = ContextoCenso.rodalDelPlan("censo.unidad_borrar", inv)
        val arboles = InventariosCenso.borrarRodal(inv.id, r.numero)
        // The active inventory is reloaded only when it is the one that lost the unit.
        if (inv.id == ContextoCenso.activa?.id) ContextoCenso.recordar(InventariosCenso.cargar(inv.id))
        Valor.Registro(mapOf(
            "rodal" to Valor.de(r.numero),
            "nombre" to Valor.Texto(r.nombre),
            "arboles_borrados" to Valor.de(arboles.size)
        ))
    }

    // Reads a field file into one unit of the inventory. The file path is resolved with
    // canonicalPath, and the lowercased extension chooses how Arboles.leer parses it.
    Catalogo.registrar("censo.importar", "Lee un archivo de campo y mete sus arboles en una unidad.",
        listOf(
            Parametro("archivo", Parametro.Tipo.TEXTO, "Ruta del archivo a leer: xlsx, csv, txt o dbf"),
            ContextoCenso.parametroInventario(),
            ContextoCenso.parametroRodal()
        ),
        "Registro con cuantos arboles se leyeron y el resumen del inventario", true,
        "censo.importar(archivo=\"C:/campo/unidad7.xlsx\")") { a ->
        val archivo = aArchivo(a["archivo"])
        val inv = ContextoCenso.inventarioDelPlan("censo.importar")
        val rodal = ContextoCenso.rodalDelPlan("censo.importar", inv)

        val forma = archivo.canonicalPath
        val extension = archivo.extension.lowercase()
        // The canonical path is passed along with the lowercased extension, so the same path
        // appears in any error message.
        val entrante = Arboles.leer(forma, extension)
        // When no valid rows are read, the error names the columns expected for that kind of file.
        // dbf and shp ask for Especie, Dap and Altura, and text files use
        // Arboles.EXPLICACION_TEXTO.
        if (entrante.validos == 0) {
            val requeridas = when {

                extension == "dbf" || extension == "shp" -> "Especie, Dap y Altura"
                extension == "txt" || extension == "csv" -> Arboles.EXPLICACION_TEXTO

                else -> "Especie, Columna2 (diametro) y Columna5 (altura)"
            }
            throw ErrorDeOrden("censo.importar: $forma no trae datos. Se requieren: $requeridas.")
        }

        // The tree count comes from cargarArboles. The project is then closed through Proyectos,
        // and the summary is built from a fresh load of the inventory.
        val n = InventariosCenso.cargarArboles(inv.id, rodal.numero, entrante)
        Proyectos.cerrar(inv.id)
        Valor.Registro(mapOf(
            "rodal" to Valor.de(rodal.numero),
            "arboles_cargados" to Valor.de(n),
            "resumen" to resumenDelCenso(InventariosCenso.cargar(inv.id))
        ))
    }

    // Lists computed trees and can filter them by unit, species or minimum diameter. All results
    // come from one calcularArboles call over the whole inventory.
    Catalogo.registrar("censo.arboles", "Los arboles medidos, con su volumen y de donde sale su altura.",
        listOf(
            ContextoCenso.parametroInventario(),
            Parametro("unidad", Parametro.Tipo.TEXTO, "Solo los de esa unidad", false, alias = listOf("rodal")),
            Parametro("especie", Parametro.Tipo.TEXTO, "Filtra por especie", false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO, "Solo los de DAP igual o mayor", false)
        ),
        "Tabla de arboles", ejemplo = "censo.arboles(especie=\"POO\")") { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.arboles")
        // The unit reference is matched only against the units that InventariosCenso.incluidos
        // returns for this inventory.
        val rodales = InventariosCenso.incluidos(inv)
        val calculados = InventariosCenso.calcularArboles(inv)

        // Either the unidad or the rodal key is accepted. A reference such as "2" matches unit
        // number 2, and "U-2" matches a unit name regardless of case.
        val rodal = textoOpcional(a["unidad"]?: a["rodal"])?.let { ref ->

            val numero = ref.toIntOrNull()
            rodales.firstOrNull { numero == it.numero || ref.equals(it.nombre, true) }?.numero
                ?: throw ErrorDeOrden(
                    "censo.arboles: no hay unidad ${ref}. Usa numero o nombre: " +
                        rodales.joinToString(", ") { "${it.numero} '${it.nombre}'" })
        }
        // dap_minimo defaults to 0.0 when it is not passed. Trees with no diameter always pass
        // this filter.
        val minimo = if (a.containsKey("dap_minimo")) aNumero(a["dap_minimo"]) else 0.0
        val especie = textoOpcional(a["especie"])

        // All three filters must hold. A null unit or a null species means that filter is skipped.
        val salida = calculados.filter { ic ->
            val t = ic.arbol
            (rodal == null || t.rodal == rodal) &&
                (especie == null || Especies.coincide(especie, t.especie)) &&
                t.dapCm.let { it == null || it >= minimo }
        }

        val filas = Ordenes.indices(salida) { _, ic ->
            val t = ic.arbol
            Valor.Registro(mapOf(
                "rodal" to Valor.de(t.rodal),
                "numero" to Valor.de(t.numero),
                "especie" to Valor.Texto(t.especie),
                "dap_cm" to Valor.redondo(t.dapCm, 2),
                "altura_m" to Valor.redondo(t.alturaM, 2),
                "altura_fuente" to Valor.Texto(ContextoCenso.etiquetaFuente(ic.fuenteAltura)),
                "defecto_pct" to Valor.redondo(t.defectoPct, 0),
                "volumen_m3" to Valor.redondo(ic.volumenNetoM3, 6),
                "clase" to Valor.de(ic.clase),
                "clase_comercial" to Valor.Texto(InventariosCenso.etiquetaClase(ic.clase)),
                "nota" to Valor.Texto(t.nota)
            ))
        }
        tabla(filas, listOf("rodal", "numero", "especie", "dap_cm", "altura_m",
            "altura_fuente", "defecto_pct", "volumen_m3", "clase", "clase_comercial", "nota"))
    }

    // Loads trees into a unit from parallel lists. dap is required and sets how many trees are
    // made, while the other lists may be shorter and leave their values null.
    Catalogo.registrar("censo.arboles_cargar",
        "Carga arboles en una unidad por columnas: especie, dap, altura, defecto.",
        listOf(
            ContextoCenso.parametroInventario(),
            ContextoCenso.parametroRodal(),
            Parametro("especie", Parametro.Tipo.LISTA,
                "Codigos de especie. Si se pasa uno solo, vale para todos los arboles."),
            Parametro("dap", Parametro.Tipo.LISTA, "Diametros a 1,30 m en centimetros"),
            Parametro("altura", Parametro.Tipo.LISTA,
                "Alturas en metros. Se puede omitir, o dejar huecos: esos salen de la curva.", false),
            Parametro("defecto", Parametro.Tipo.LISTA, "Defecto propio en por ciento", false),
            Parametro("clase", Parametro.Tipo.LISTA,
                "Clase comercial de cada arbol: 1 gran diametro, 2 con defectos, 3 masa normal. Se puede omitir o dejar huecos, y entonces se deduce del diametro; pero la clase 2 NUNCA se deduce, porque depende del defecto y no del DAP.",
                false),
            Parametro("reemplazar", Parametro.Tipo.LOGICO,
                "true borra los arboles que ya tenia la unidad; false los conserva y anade.", false,
                Valor.Booleano(true))
        ),
        "Cuantos arboles quedaron en la unidad", true,
        "censo.arboles_cargar(especie=\"POO\", dap=[24.2, 31.0], altura=[18, 22])") { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.arboles_cargar")
        val rodal = ContextoCenso.rodalDelPlan("censo.arboles_cargar", inv)

        // lista turns each argument into a list. Missing arguments are assumed to give an empty
        // list, because the length checks rely on that.
        val especie = lista(a["especie"])
        val dap = lista(a["dap"])
        if (dap.isEmpty()) {
            throw ErrorDeOrden("censo.arboles_cargar: pasa al menos la lista 'dap'.")
        }
        // The dap list cannot be empty at this point, so the number of trees is always the dap
        // count.
        val tamano = if (dap.isNotEmpty()) dap.size else especie.size

        // especie must match dap in length or have exactly one element. For example, three
        // diameters with two species fails, while three diameters with one species passes.
        if (especie.isNotEmpty() && especie.size != tamano && especie.size != 1) {
            throw ErrorDeOrden("censo.arboles_cargar: 'especie' tiene ${especie.size} elementos " +
                "y 'dap' $tamano. Deben coincidir, o pasa una especie sola para todos.")
        }

        val altura = lista(a["altura"])
        val defecto = lista(a["defecto"])
        val clase = lista(a["clase"])

        val entrantes = ArrayList<InventariosCenso.ArbolCenso>(tamano)
        for (i in 0 until tamano) {
            entrantes.add(InventariosCenso.ArbolCenso(
                especie = if (especie.isEmpty()) null else Especies.codigoDe(especie[i.coerceAtMost(especie.size - 1)].aTexto()),
                dapCm = aNumero(dap[i]),
                alturaM = if (i < altura.size) aNumero(altura[i]) else null,
                defectoPct = if (i < defecto.size) aNumero(defecto[i]) else null,
                clase = if (i < clase.size) aNumero(clase[i]).toInt() else null
            ))
        }

        val n = InventariosCenso.registrarArboles(inv.id, rodal.numero, entrantes,
            textoOpcional(a["reemplazar"])?.lowercase() !in listOf("false", "no"))
        Proyectos.cerrar(inv.id)
        // sin_altura and clase_explicita are counted over the incoming trees, not over all trees
        // the unit now holds.
        Valor.Registro(mapOf(
            "rodal" to Valor.de(rodal.numero),
            "arboles" to Valor.de(n),
            "sin_altura" to Valor.de(entrantes.count { it.alturaM == null }),
            "clase_explicita" to Valor.de(entrantes.count { it.clase != null })
        ))
    }

    // Removes every tree from the included units and keeps the units themselves. Trees are deleted
    // one at a time and counted.
    Catalogo.registrar("censo.limpiar", "Vacia de arboles un inventario por censo, sin borrar sus unidades.",
        listOf(ContextoCenso.parametroInventario()), "Cuantos arboles se descartaron", true,
        "censo.limpiar()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.limpiar")
        var descartados = 0
        for (r in InventariosCenso.incluidos(inv)) {
            for (t in InventariosCenso.arbolesDelRodal(inv.id, r.numero)) {
                InventariosCenso.borrarArbol(inv.id, r.numero, t.numero)
                descartados++
            }
        }

        // The levas are cleared, and the active inventory is reloaded only when it is the one that
        // was emptied.
        ContextoCenso.borrarLevas(Proyectos.resolverLevasEn(inv).nuevas)
        if (inv.id == ContextoCenso.activa?.id) ContextoCenso.recordar(InventariosCenso.cargar(inv.id))
        Valor.Registro(mapOf(
            "inventario" to Valor.Texto(InventariosCenso.nombreDe(inv)),
            "arboles_descartados" to Valor.de(descartados)
        ))
    }

    Catalogo.registrar("censo.resumen", "Totales del inventario por censo: arboles, especies, area basal y volumen.",
        listOf(ContextoCenso.parametroInventario()), "Registro con los totales",
        ejemplo = "censo.resumen()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.resumen")
        // The totals record is built by resumenDelCenso.
        resumenDelCenso(inv)
    }

    // Shows the main totals as concept and value rows. Each label and value pair becomes a
    // two-field record, kept in list order.
    Catalogo.registrar("censo.resumen_tabla", "Los totales del inventario, en dos columnas: concepto y valor.",
        listOf(ContextoCenso.parametroInventario()), "Tabla de concepto y valor",
        ejemplo = "censo.resumen_tabla()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.resumen_tabla")
        val calculados = InventariosCenso.calcularArboles(inv)
        // The computed trees and the totals use the inventory's own area and general defect, as in
        // the other summary commands.
        val t = InventariosCenso.totalesDe(calculados, inv.areaTotalHa, inv.defectoGeneralPct)
        tabla(
            listOf(
                "Nombre" to Valor.de(InventariosCenso.nombreDe(inv)),
                "Origen" to Valor.de(inv.origen),
                "Unidades" to Valor.de(inv.rodales.size),
                "Area" to Valor.redondo(t.areaHa, 4), "Ecuacion" to Valor.de(InventariosCenso.ecuacionVisible(inv)), "DAP minimo cm" to Valor.redondo(inv.dapMinimoCm, 2), "DAP medio cm" to Valor.redondo(t.dapMedioCm, 2), "Area basal ha" to Valor.redondo(t.areaBasalM2Ha, 4), "Volumen neto ha" to Valor.redondo(t.volumenHa, 4), "Volumen total m3" to Valor.redondo(t.volumenTotalM3, 6)
            ).map { (k, m) -> Valor.registro("concepto" to Valor.de(k), "valor" to m) },
            listOf("concepto", "valor")
        )
    }

    Catalogo.registrar("censo.por_unidad", "El resultado de cada unidad por separado, con sus valores por hectarea.",
        listOf(ContextoCenso.parametroInventario()), "Tabla con una fila por unidad",
        ejemplo = "censo.por_unidad()", alias = listOf("censo.por_rodal")) { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.por_unidad")
        // Rows are built by simulador.UnidadCenso.resumenPorRodal from the computed trees, and the
        // table shows the columns that come with them.
        val filas = simulador.UnidadCenso.resumenPorRodal(inv, InventariosCenso.calcularArboles(inv))
        tabla(filas)
    }

    Catalogo.registrar("censo.por_especie", "Arboles y volumen agrupados por especie, ordenados por volumen.",
        listOf(ContextoCenso.parametroInventario()), "Tabla por especie",
        ejemplo = "censo.por_especie()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.por_especie")
        // Rows come from InventariosCenso.porEspecie with the total area of the inventory.
        val filas = InventariosCenso.porEspecie(InventariosCenso.calcularArboles(inv), inv.areaTotalHa)
        tabla(filas)
    }

    Catalogo.registrar("censo.tabla_unidad",
        "Tabla de la unidad del inventario por censo, por clases diametricas de 2 cm.",
        listOf(ContextoCenso.parametroInventario()), "Tabla por clase diametrica",
        ejemplo = "censo.tabla_unidad()", alias = listOf("censo.tabla_rodal")) { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.tabla_unidad")
        // Each diametric class is labelled as its bounds formatted with one decimal in the default
        // locale. For example, 18 and 20 give "18.0-20.0".
        val tabla = InventariosCenso.tablaDiametrica(inv)
        val filas = tabla.map { f ->
            ContextoCenso.registro(
                "dap_cm" to ("%.1f".format(f.catMin) + "-" + "%.1f".format(f.catMax)),
                "n_12p" to f.n12p,
                "n_18p" to f.n18p,
                "g_m2_ha" to f.areaBasalHaM2,
                "v_ha_m3" to f.volumenC18Ha,
                "v_total_m3" to f.volTotalC18
            )
        }
        // Ordenes.tabla is called directly here, while some other handlers call tabla without a
        // qualifier.
        Ordenes.tabla(filas, listOf("dap_cm", "n_12p", "n_18p", "g_m2_ha", "v_ha_m3", "v_total_m3"))
    }

    Catalogo.registrar("censo.curva", "La curva diametro-altura ajustada con los arboles de este inventario.",
        listOf(ContextoCenso.parametroInventario()), "Registro con el ensamble, su error y su cobertura",
        ejemplo = "censo.curva()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.curva")
        // The curve comes from validarRecursos when that returns something. Otherwise it is fitted
        // with curvaHipsometrica.
        val curva = InventariosCenso.validarRecursos(inv) ?: InventariosCenso.curvaHipsometrica(inv)
        ContextoCenso.frameCurva(inv, curva)
    }

    Catalogo.registrar("censo.incertidumbre", "Cuanto puede moverse el volumen por las alturas que no se midieron.",
        listOf(ContextoCenso.parametroInventario()),
        "Registro con la banda del volumen, o nulo si no hay con que calcularla",
        ejemplo = "censo.incertidumbre()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.incertidumbre")
        // A null result adds a note to the context and returns a null value instead of a record.
        val inc = InventariosCenso.incertidumbreVolumen(inv)
        if (inc == null) {
            ContextoCenso.notas.add(
                "Esta ecuacion no publica incertidumbre, asi que la banda se omite.")
            Valor.de(null)
        } else {
            ContextoCenso.registro(
                "inferior_ha_m3" to inc.inferiorHa,
                "mejor_ha_m3" to inc.mejorHa,
                "superior_ha_m3" to inc.superiorHa,
                "medidos_en_formula" to inc.medidosEnFormula,
                "en_ecuacion" to inc.enEcuacion,
                "ecuacion" to inc.vigente
            )
        }
    }

    // Builds one row for each of the classes 1, 2 and 3. A tree whose class is outside that range
    // is not counted in any row.
    Catalogo.registrar("censo.por_clase", "Cuantos arboles y cuanto volumen hay en cada clase comercial.",
        listOf(ContextoCenso.parametroInventario()), "Tabla con una fila por clase (I, II, III)",
        ejemplo = "censo.por_clase()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.por_clase")
        val calculados = InventariosCenso.calcularArboles(inv)
        val filas = (1..3).map { c ->
            val del = calculados.filter { it.clase == c }
            ContextoCenso.registro(
                "clase" to c,
                "nombre" to InventariosCenso.etiquetaClase(c),
                "arboles" to del.size,
                "area_basal_m2" to del.sumOf { it.areaBasalM2 },
                "volumen_neto_m3" to del.sumOf { it.volumenNetoM3 },
                "volumen_ha_m3" to if (inv.areaTotalHa > 0) del.sumOf { it.volumenNetoM3 } / inv.areaTotalHa else 0.0
            )
        }
        Ordenes.tabla(filas, listOf("clase", "nombre", "arboles", "area_basal_m2", "volumen_neto_m3", "volumen_ha_m3"))
    }

    Catalogo.registrar("censo.bandas_dap", "Cuantos arboles y cuanto volumen hay en cada rango de diametro de la venta.",
        listOf(ContextoCenso.parametroInventario()), "Tabla con una fila por rango de DAP (cinco)",
        ejemplo = "censo.bandas_dap()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.bandas_dap")
        // The five bands are half-open on the upper side. For example, 29.9 cm falls in 18-29, and
        // exactly 30.0 falls in 30-39.
        val limites = listOf(
            "menor de 18" to { d: Double -> d < 18.0 },
            "18-29"   to { d: Double -> d >= 18.0 && d < 30.0 },
            "30-39"   to { d: Double -> d >= 30.0 && d < 40.0 },
            "40-49"   to { d: Double -> d >= 40.0 && d < 50.0 },
            "50 y mayores"  to { d: Double -> d >= 50.0 }
        )
        val calculados = InventariosCenso.calcularArboles(inv)
        // For each band, the stored trees of the included units are loaded again, so that read is
        // repeated five times. Tree counts and averages come from these stored trees, and trees
        // without a diameter are left out.
        val filas = limites.map { (rotulo, pertenece) ->
            val del = InventariosCenso.incluidos(inv)
                .flatMap { InventariosCenso.arbolesDelRodal(inv.id, it.numero) }
                .filter { it.dapCm != null && pertenece(it.dapCm) }
            // The volume comes from the full per-tree computation, so a missing height uses the curve.
            val volumen = calculados.filter { ic -> ic.arbol.dapCm?.let { d -> pertenece(d) } == true }.sumOf { it.volumenNetoM3 }
            ContextoCenso.registro(
                "rango" to rotulo,
                "arboles" to del.size,
                "dap_promedio_cm" to if (del.isEmpty()) 0.0 else del.sumOf { it.dapCm ?: 0.0 } / del.size,
                "altura_promedio_m" to if (del.isEmpty()) 0.0 else del.sumOf { it.alturaM ?: 0.0 } / del.size,
                "volumen_ha_m3" to if (inv.areaTotalHa > 0) volumen / inv.areaTotalHa else 0.0
            )
        }
        Ordenes.tabla(filas, listOf("rango", "arboles", "dap_promedio_cm", "altura_promedio_m", "volumen_ha_m3"))
    }

    Catalogo.registrar("censo.ecuaciones", "Que ecuacion de volumen recibe cada especie, y por que esa.",
        listOf(ContextoCenso.parametroInventario()), "Tabla con una fila por especie",
        ejemplo = "censo.ecuaciones()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.ecuaciones")
        // Builds one row per species code present in the inventory. The common name is looked up
        // by the uppercased code and is empty if the code is unknown.
        val filas = InventariosCenso.codigosPresentes(inv).map { codigo ->
            ContextoCenso.registro(
                "especie" to codigo,
                "nombre_comun" to (Especies.PorCodigo[codigo.uppercase()]?.nombreComun ?: ""),
                "fuente" to Especies.fuenteDeLa(inv, codigo),
                "ecuacion" to Especies.formulaDe(inv, codigo)
            )
        }
        Ordenes.tabla(filas, listOf("especie", "nombre_comun", "fuente", "ecuacion"))
    }

    Catalogo.registrar("censo.revisar", "Que le falta al inventario para poder calcularse, y que hay que saber al leerlo.",
        listOf(ContextoCenso.parametroInventario()),
        "Lista de frases: primero lo que impide calcular, despues los avisos",
        ejemplo = "censo.revisar()") { _ ->
        val inv = ContextoCenso.inventarioDelPlan("censo.revisar")
        // Warnings go into ContextoCenso.notas. An inventory with no included units or no trees
        // gets both general warnings, and each included unit without trees gets its own warning.
        val incluidos = InventariosCenso.incluidos(inv)
        if (incluidos.isEmpty() || InventariosCenso.arbolesDelCenso(inv.id).isEmpty()) {
            ContextoCenso.notas.add("El inventario aun no tiene arboles: agrega una unidad y carga las mediciones.")
            ContextoCenso.notas.add("Sin arboles no hay volumen que calcular; revisa tambien las advertencias de abajo.")
        }
        for (r in incluidos) {
            if (InventariosCenso.arbolesDelRodal(inv.id, r.numero).isEmpty()) {
                ContextoCenso.notas.add(
                    "La unidad ${r.numero} ('${r.nombre}') no tiene arboles y quedara fuera de los resultados.")
            }
        }
        // This reminder is always added, whatever the state of the inventory.
        ContextoCenso.notas.add(
            "Recuerda que esto es un censo, no una muestra: el factor de expansion es 1.")
        // The value returned is whatever validarRecursos gives, converted through
        // ContextoCenso.valorDe.
        ContextoCenso.valorDe(InventariosCenso.validarRecursos(inv))
    }

    Catalogo.registrar("censo.pdf", "El informe completo del inventario por censo, en PDF con formato APA.",
        listOf(
            ContextoCenso.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .pdf. Si se omite, junto a los datos con el nombre del inventario.", false)
        ),
        "Registro con la ruta y el tamano del documento", true,
        "censo.pdf(destino=\"C:/informes/naranjo.pdf\")") { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.pdf")
        // Without a destino argument, null is passed and EntregableRodal.pdf picks the path. The
        // returned file gives the path, the folder and the size in kilobytes, computed as bytes /
        // 1024.0.
        val destino = a["destino"]?.let { aArchivo(it) }
        val archivo = EntregableRodal.pdf(inv, destino)
        Valor.Registro(mapOf(
            "archivo" to Valor.Texto(archivo.absolutePath),
            "carpeta" to Valor.Texto(archivo.parentFile?.absolutePath ?: ""),
            "kb" to Valor.de(archivo.length() / 1024.0)
        ))
    }

    Catalogo.registrar("censo.excel",
        "Todas las tablas del inventario por censo en un libro de Excel, una hoja cada una.",
        listOf(
            ContextoCenso.parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO,
                "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.", false)
        ),
        "Registro con la ruta, las hojas y las filas escritas", true,
        "censo.excel(destino=\"C:/informes/naranjo.xlsx\")") { a ->
        val inv = ContextoCenso.inventarioDelPlan("censo.excel")
        val destino = a["destino"]?.let { aArchivo(it) }
        // As with pdf, a missing destino is passed as null. The sheet count is fixed at 5.
        val archivo = EntregableRodal.excel(inv, destino)
        Valor.Registro(mapOf(
            "archivo" to Valor.Texto(archivo.absolutePath),
            "carpeta" to Valor.Texto(archivo.parentFile?.absolutePath ?: ""),
            "hojas" to Valor.de(5),
            "filas" to Valor.de(3 + inv.rodales.size + simulador.UnidadCenso.resumenPorRodal(inv, InventariosCenso.calcularArboles(inv)).size),
            "kb" to Valor.de(archivo.length() / 1024.0)
        ))
    }
}

// Devuelve la forma canonica de la ecuacion de volumen, o falla con el error del analizador.
private fun canonizarEcuacion(escrita: String): String {
    // validarVolumen returns either a canonical form or an error. When canonica is null, the
    // parser's message becomes the text of ErrorDeOrden.
    val revision = EquationSyntax.validarVolumen(escrita)
    return revision.canonica
        ?: throw ErrorDeOrden("La ecuacion no se pudo interpretar: ${revision.error}")
}

/**
 * Builds the totals record shared by censo.resumen and censo.importar. Trees are computed once,
 * totals are taken with the inventory's own area and general defect, and the formula shown is
 * ecuacionVisible.
 */
private fun resumenDelCenso(inv: CensoInventario): Valor {
    val calculados = InventariosCenso.calcularArboles(inv)
    // Rounding differs by field. Diameters and heights use 2 decimals, basal area and volumes use
    // 6, and area and per-hectare volume use 4.
    val t = InventariosCenso.totalesDe(calculados, inv.areaTotalHa, inv.defectoGeneralPct)
    return Valor.registro(
        "nombre" to Valor.Texto(InventariosCenso.nombreDe(inv)),
        "origen" to Valor.Texto(inv.origen),
        "unidades" to Valor.de(inv.rodales.size),
        "arboles" to Valor.de(t.arboles),
        "con_altura" to Valor.de(t.conAlturaMedida),
        "altura_de_curva" to Valor.de(t.conAlturaDeCurva),
        "sin_diametro" to Valor.de(t.sinDiametro),
        "sin_altura" to Valor.de(t.sinAltura),
        "especies" to Valor.de(t.especies),
        "dap_medio_cm" to Valor.redondo(t.dapMedioCm, 2),
        "dap_minimo_cm" to Valor.redondo(t.dapMinCm, 2),
        "dap_maximo_cm" to Valor.redondo(t.dapMaxCm, 2),
        "altura_media_m" to Valor.redondo(t.alturaMediaM, 2),
        "area_basal_m2" to Valor.redondo(t.areaBasalM2, 6),
        "volumen_total_m3" to Valor.redondo(t.volumenTotalM3, 6),
        "volumen_neto_m3" to Valor.redondo(t.volumenNetoM3, 6),
        "area_ha" to Valor.redondo(t.areaHa, 4),
        "volumen_ha_m3" to Valor.redondo(t.volumenHa, 4),
        "formula" to Valor.Texto(InventariosCenso.ecuacionVisible(inv))
    )
}
