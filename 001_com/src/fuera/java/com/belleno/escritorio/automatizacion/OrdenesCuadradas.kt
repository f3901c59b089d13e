package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquarePlotRecord
import com.talbetec.data.squareplot.SquareTreeRecord

/**
 * Inventarios por parcelas cuadradas: la cabecera, el estrato y el cuaderno.
 */
internal fun registrarOrdenesCuadradas() {

    // ── Inventarios ─────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.listar",
        descripcion = "Los inventarios por parcelas cuadradas que hay guardados.",
        resultado = "Tabla de inventarios",
        ejemplo = "cuadrada.listar()",
    ) {
        // Each row's values must stay in the same order as the column names at the end.
        Valor.Tabla(InventariosCuadrados.todos().map { inv ->
            listOf<Any?>(
                InventariosCuadrados.nombreDe(inv),
                inv.squarePlotSideM,
                inv.plots.size,
                inv.trees.size,
                InventariosCuadrados.estratosDe(inv).size,
            )
        }, listOf("nombre", "lado_m", "parcelas", "arboles", "estratos"))
    }

    Catalogo.registrar(
        nombre = "cuadrada.abrir",
        descripcion = "Abre un inventario cuadrado y lo deja como el actual.",
        resultado = "Ficha del inventario abierto",
        muta = true,
        ejemplo = "cuadrada.abrir(nombre=\"Rodal 7\")",
        parametros = listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                "Nombre del inventario, o su número de posición",
            ),
        ),
    ) { a ->
        val inv = ContextoCuadradas.referencia(a)
        // Stored as the current inventory, so later commands that omit the inventory act on this
        // one.
        ContextoCuadradas.recordar(inv.id)
        fichaDe(inv)
    }

    Catalogo.registrar(
        nombre = "cuadrada.ficha",
        descripcion = "Todos los datos de cabecera de un inventario cuadrado.",
        resultado = "Registro con la cabecera completa",
        ejemplo = "cuadrada.ficha()",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
    ) { a -> fichaDe(ContextoCuadradas.inventario(a)) }

    Catalogo.registrar(
        nombre = "cuadrada.crear",
        descripcion = "Crea un inventario por parcelas cuadradas y lo deja abierto.",
        resultado = "Ficha del inventario creado",
        muta = true,
        ejemplo = "cuadrada.crear(nombre=\"Rodal 7\", lado_m=20)",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro(
                "lado_m", Parametro.Tipo.NUMERO,
                "Lado de la parcela cuadrada, en metros. Todas las parcelas miden igual.",
                false,
                por_defecto = Valor.Numero(20.0),
            ),
            Parametro(
                "objetivo", Parametro.Tipo.TEXTO,
                "\"existencias\" para volumen y área basal, o \"diversidad\" para índices e IVI",
                false,
                por_defecto = Valor.Texto("existencias"),
            ),
            Parametro(
                "amplitud_clase_cm", Parametro.Tipo.NUMERO,
                "Ancho de cada clase diamétrica, en centímetros",
                false,
                por_defecto = Valor.Numero(10.0),
            ),
            Parametro(
                "origen_clase_cm", Parametro.Tipo.NUMERO,
                "Donde empieza la primera clase diamétrica, en centímetros",
                false,
                por_defecto = Valor.Numero(0.0),
            ),
            Parametro(
                "confianza", Parametro.Tipo.NUMERO,
                "Confianza del intervalo, entre 0 y 1. Por defecto 0,95.",
                false,
                por_defecto = Valor.Numero(0.95),
            ),
        ),
    ) { a ->
        val objetivo = a.textoDentro(
            "objetivo",
            InventariosCuadrados.OBJETIVO_POSIBLES,
            por_defecto = InventariosCuadrados.OBJETIVO_EXISTENCIAS,
        )
        // Counting points, fan, reduction coefficient, height mode and breast height are not
        // parameters here. A new inventory always gets these fixed values. The objective has
        // already been checked against the allowed values.
        val creado = InventariosCuadrados.crear(
            name = a.texto("nombre").trim(),
            squarePlotSideM = a.numero("lado_m"),
            countingPointsPerPlot = InventariosCuadrados.PUNTOS_DE_CONTEO_POR_DEFECTO,
            fan = InventariosCuadrados.FAN_HORIZONTAL,
            reductionCoefficient = InventariosCuadrados.COEF_REDUCCION_DEFECTO,
            classWidthCm = a.numero("amplitud_clase_cm"),
            firstClassStartCm = a.numero("origen_clase_cm"),
            heightMode = InventariosCuadrados.MODO_ALTURA_CURVA,
            objective = objetivo,
            dbhBreastHeightM = InventariosCuadrados.DAP_ALTURA_PECHO_DEFECTO_M,
            confidence = a.numero("confianza"),
        )
        // A new inventory also becomes the current one, like opening it.
        ContextoCuadradas.recordar(creado.id)
        fichaDe(creado)
    }

    Catalogo.registrar(
        nombre = "cuadrada.editar",
        descripcion = "Cambia la cabecera de un inventario cuadrado. Solo lo que se pasa.",
        resultado = "Ficha del inventario ya cambiado",
        muta = true,
        ejemplo = "cuadrada.editar(tecnico=\"M. Serrano\", fecha=\"2026-09-04\")",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", false),
            Parametro("lado_m", Parametro.Tipo.NUMERO, "Lado de la parcela, en metros", false),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" o \"diversidad\"", false),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de clase diamétrica en cm", false),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Inicio de la primera clase en cm", false),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1", false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio", false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien levanto el inventario", false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", false),
            Parametro("datum", Parametro.Tipo.TEXTO, "Sistema de referencia de las coordenadas", false),
            Parametro("observaciones", Parametro.Tipo.TEXTO, "Notas del trabajo", false),
        ),
    ) { a ->
        val editado = InventariosCuadrados.actualizar(
            ContextoCuadradas.inventario(a),
            ajustarCabecera(a),
        )
        // Only the parameters actually passed change the header. The rest keeps its previous
        // values.
        fichaDe(editado)
    }

    Catalogo.registrar(
        nombre = "cuadrada.borrar",
        descripcion = "Borra un inventario cuadrado con todas sus parcelas y árboles.",
        resultado = "Cuántas parcelas y árboles se borraron",
        muta = true,
        ejemplo = "cuadrada.borrar(nombre=\"Rodal de prueba\")",
        parametros = listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                "Nombre del inventario, o su número de posición",
            ),
        ),
    ) { a ->
        val borrado = InventariosCuadrados.borrar(ContextoCuadradas.inventario(a).id)
        // Reports how many plots and trees went with the inventory.
        Valor.registro(
            "eliminado" to Valor.Booleano(borrado.eliminado),
            "parcelas" to Valor.de(borrado.parcelas),
            "arboles" to Valor.de(borrado.arboles),
        )
    }

    // ── Estratos ────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.area_estrato",
        descripcion = "Fija la superficie de un estrato, en hectáreas. Es su peso al ponderar.",
        resultado = "Las superficies de todos los estratos después del cambio",
        muta = true,
        ejemplo = "cuadrada.area_estrato(estrato=\"Denso\", hectareas=40)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro(
                "estrato", Parametro.Tipo.TEXTO,
                "Nombre del estrato, tal como está en las parcelas",
            ),
            Parametro("hectareas", Parametro.Tipo.NUMERO, "Superficie del estrato en el rodal"),
        ),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        // Trimmed so it matches stratum names, which are also stored trimmed when a plot is
        // created.
        val estrato = a.texto("estrato").trim()
        val ha = a.numero("hectareas")
        // Zero or negative areas are refused because the area is the stratum's weight in the
        // weighted mean.
        if (ha <= 0) {
            throw ErrorDeOrden("hectáreas: la superficie de un estrato tiene que ser mayor que cero. Es el peso con el que entra en la media ponderada.")
        }

        val existentes = InventariosCuadrados.estratosDe(inv)
        // Areas can only be set for strata that some plot actually uses, so no weight exists for
        // an empty stratum.
        if (estrato !in existentes) {
            val que = if (existentes.isEmpty()) {
                "Este inventario no tiene estratos escritos en sus parcelas."
            } else {
                "Los que hay son: ${existentes.joinToString(", ", transform = ::textoEstrato)}"
            }
            throw ErrorDeOrden("No hay ninguna parcela del estrato \"$estrato\". $que")
        }

        val actualizado = InventariosCuadrados.actualizar(inv) {
            // Adding a pair with an existing key overwrites that stratum's area. Other strata keep
            // theirs.
            it.copy(stratumAreasHa = it.stratumAreasHa + (estrato to ha))
        }
        // Returns every stratum's area, not just the one changed, rounded to 4 decimals.
        Valor.Registro(
            actualizado.stratumAreasHa.mapValues { Valor.redondo(it.value, 4) },
        )
    }

    // ── Parcelas ────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.parcelas",
        descripcion = "Las parcelas de un inventario cuadrado, con lo que lleva cada una.",
        resultado = "Tabla de parcelas",
        ejemplo = "cuadrada.parcelas()",
        parametros = listOf(ContextoCuadradas.parametroInventario()),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        // Plots with no trees are absent from this map and show 0 below.
        val porParcela = inv.trees.groupingBy { it.plotId }.eachCount()
        Valor.Tabla(inv.plots.map { p ->
            listOf<Any?>(
                p.number,
                textoEstrato(p.stratum),
                p.coordinate,
                porParcela[p.id] ?: 0,
                FormatoNumero.redondear(InventariosCuadrados.areaBasalPorHectareaDe(inv, p), 4),
            )
        }, listOf("numero", "estrato", "coordenada", "arboles", "g_m2_ha"))
    }

    Catalogo.registrar(
        nombre = "cuadrada.parcela_crear",
        descripcion = "Añade una parcela al inventario cuadrado abierto.",
        resultado = "Registro de la parcela creada",
        muta = true,
        ejemplo = "cuadrada.parcela_crear(numero=1, estrato=\"Denso\")",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro("numero", Parametro.Tipo.ENTERO, "Número de la parcela. No se puede repetir."),
            Parametro(
                "estrato", Parametro.Tipo.TEXTO,
                "Estrato al que pertenece. Vacío si el rodal es homogéneo.",
                false,
                por_defecto = Valor.Texto(""),
            ),
            Parametro("coordenada", Parametro.Tipo.TEXTO, "Coordenada de la parcela", false),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la parcela", false),
        ),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        val numero = a.entero("numero")
        // Plot numbers must be positive.
        if (numero <= 0) {
            throw ErrorDeOrden("número: tiene que ser un entero mayor que cero.")
        }
        // Numbers are unique only within this inventory. Another inventory may reuse them.
        if (inv.plots.any { it.number == numero }) {
            throw ErrorDeOrden("Ya hay una parcela con el número $numero en \"${InventariosCuadrados.nombreDe(inv)}\".")
        }

        // Optional texts default to empty and are trimmed, so an omitted stratum and a blank one
        // are stored the same.
        val parcela = SquarePlotRecord(
            number = numero,
            stratum = a.textoOpcional("estrato", "")!!.trim(),
            coordinate = a.textoOpcional("coordenada", "")!!.trim(),
            notes = a.textoOpcional("notas", "")!!.trim(),
        )
        InventariosCuadrados.actualizar(inv) { it.copy(plots = it.plots + parcela) }
        Valor.registro(
            "numero" to Valor.de(parcela.number),
            "estrato" to Valor.Texto(parcela.stratum),
            "coordenada" to Valor.Texto(parcela.coordinate),
        )
    }

    Catalogo.registrar(
        nombre = "cuadrada.parcela_borrar",
        descripcion = "Borra una parcela del inventario cuadrado, con sus árboles.",
        resultado = "Cuántos árboles se fueron con ella",
        muta = true,
        ejemplo = "cuadrada.parcela_borrar(parcela=3)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
        ),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        val parcela = ContextoCuadradas.parcela(inv, a)
        // Counted before removal, because after the update the plot's trees are gone and could no
        // longer be counted.
        val conArboles = anotadosEnParcela(inv, parcela)

        // The remaining plot count comes from the updated inventory, so it already excludes the
        // removed plot.
        val actualizado = InventariosCuadrados.actualizar(inv, InventariosCuadrados.quitarParcela(parcela.id))
        Valor.registro(
            "parcela" to Valor.de(parcela.number),
            "arboles_que_se_fueron" to Valor.de(conArboles),
            "parcelas_que_quedan" to Valor.de(actualizado.plots.size),
        )
    }

    // ── Cuaderno ────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        nombre = "cuadrada.arboles",
        descripcion = "Los árboles anotados, de una parcela o de todo el inventario.",
        resultado = "Tabla de árboles",
        ejemplo = "cuadrada.arboles(parcela=1)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            Parametro(
                "parcela", Parametro.Tipo.ENTERO,
                "Número de parcela. Si se omite, salen los de todas.",
                false,
            ),
        ),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        // Without a plot number, every tree in the inventory is listed.
        val id = opcionalDeParcela(inv, a)?.id
        val arboles = if (id == null) inv.trees else InventariosCuadrados.arbolesDe(inv, id)

        // Número y estrato de cada parcela, buscados por su id.
        val numeroDe = inv.plots.associate { it.id to it.number }
        val estratoDe = inv.plots.associate { it.id to it.stratum }

        // The tree number is the row position in this listing, not a stored value. Across all
        // plots it runs on continuously from plot to plot.
        Valor.Tabla(arboles.mapIndexed { i, t ->
            listOf<Any?>(
                numeroDe[t.plotId] ?: Valor.Nulo,
                estratoDe[t.plotId]?.let { Valor.Texto(textoEstrato(it)) } ?: Valor.Nulo,
                i + 1,
                t.speciesCode,
                t.dbhCm,
                t.heightM ?: Valor.Nulo,
            )
        }, listOf("parcela", "estrato", "arbol", "especie", "dap_cm", "altura_m"))
    }

    Catalogo.registrar(
        nombre = "cuadrada.arboles_cargar",
        descripcion = "Carga árboles en una parcela por columnas: especie, dap, altura, edad.",
        resultado = "Cuántos árboles quedaron en la parcela",
        muta = true,
        ejemplo = "cuadrada.arboles_cargar(parcela=1, especie=\"PINUOO\", dap=[14.2, 18.0], altura=[11, 14])",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
            Parametro(
                "especie", Parametro.Tipo.LISTA,
                "Códigos de especie. Si se pasa uno solo, vale para todos los árboles.",
            ),
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetros a 1,30 m en centímetros"),
            Parametro(
                "altura", Parametro.Tipo.LISTA,
                "Alturas en metros. Se puede omitir, o dejar huecos donde no se midió.",
                false,
            ),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años. Opcional.", false),
            Parametro(
                "reemplazar", Parametro.Tipo.LOGICO,
                "true borra los árboles que ya tenía la parcela; false los conserva y añade.",
                false,
                por_defecto = Valor.Booleano(true),
            ),
        ),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        val parcela = ContextoCuadradas.parcela(inv, a)

        // Diameters set the tree count, so they are required and the other columns are checked
        // against their size.
        val dap = a.lista("dap").map { numeroDeColumna(it, "dap") }
        if (dap.isEmpty()) {
            throw ErrorDeOrden("dap: no llego ningún diámetro.")
        }
        val especies = a.lista("especie").map { textoDeColumna(it) }
        // Either one species for all trees or exactly one per diameter. For example, 3 diameters
        // with 2 codes fails.
        if (especies.size != 1 && especies.size != dap.size) {
            throw ErrorDeOrden("especie: llegaron ${especies.size} y ${dap.size} diámetros. Pasa una especie por árbol, o una sola para todos.")
        }
        val alturas = a.listaOpcional("altura").map(::numeroOpcionalDeColumna)
        // An empty height list means heights were omitted. Any other length must match the
        // diameters so positions line up.
        if (alturas.isNotEmpty() && alturas.size != dap.size) {
            throw ErrorDeOrden("altura: llegaron ${alturas.size} y ${dap.size} diámetros. Tienen que ir a la par; deja el hueco vacío donde no se midió.")
        }
        val edades = a.listaOpcional("edad").map(::numeroOpcionalDeColumna)
        if (edades.isNotEmpty() && edades.size != dap.size) {
            throw ErrorDeOrden("edad: llegaron ${edades.size} y ${dap.size} diámetros. Tienen que ir a la par.")
        }

        // Every tree is checked and built before anything is written, so one bad value anywhere in
        // the columns rejects the whole load and leaves the plot as it was.
        val nuevos = dap.mapIndexed { i, d ->
            if (d <= 0) {
                throw ErrorDeOrden("dap: el árbol ${i + 1} tiene diámetro $d.")
            }
            // A single species code is shared by every diameter. Otherwise the codes pair with the
            // diameters by position. Both cases have passed the size check above, so the index is
            // always in range.
            val codigo = (if (especies.size == 1) especies[0] else especies[i]).trim()
            if (codigo.isBlank()) {
                throw ErrorDeOrden("especie: el árbol ${i + 1} se quedó sin especie.")
            }
            // getOrNull yields null for every tree when heights were omitted, so a missing height
            // and an unmeasured one end up the same.
            val altura = alturas.getOrNull(i)
            // Zero and negative heights are refused because a zero would read as a measured
            // height. An unmeasured tree must keep null.
            if (altura != null && altura <= 0) {
                throw ErrorDeOrden("altura: el árbol ${i + 1} tiene altura $altura. Déjala vacía si no se midió; un cero se confundiría con una altura medida.")
            }
            val edad = edades.getOrNull(i)
            // Zero is a valid age. Only negative ages are refused.
            if (edad != null && edad < 0) {
                throw ErrorDeOrden("edad: el árbol ${i + 1} tiene edad negativa.")
            }
            SquareTreeRecord(
                plotId = parcela.id,
                speciesCode = codigo,
                speciesScientificName = CommercialSpeciesCatalog.detailOf(codigo)?.scientificName ?: "",
                dbhCm = d,
                heightM = altura,
                ageYears = edad,
            )
        }

        // Replacing is the default, so loading the same columns twice leaves one copy rather than
        // two.
        val reemplazar = a.logico("reemplazar", por_defecto = true)
        val actualizado = InventariosCuadrados.actualizar(inv) { actual ->
            // Con reemplazar, los árboles que ya tenía la parcela se quitan antes de añadir.
            val quedan = if (reemplazar) actual.trees.filter { it.plotId != parcela.id } else actual.trees
            actual.copy(trees = quedan + nuevos)
        }
        // Counted after the update, so when appending this includes the trees the plot already
        // had, not just the new ones.
        val enParcela = actualizado.trees.count { it.plotId == parcela.id }
        Valor.registro(
            "parcela" to Valor.de(parcela.number),
            "arboles_cargados" to Valor.de(nuevos.size),
            "arboles_en_la_parcela" to Valor.de(enParcela),
        )
    }

    Catalogo.registrar(
        nombre = "cuadrada.arboles_borrar",
        descripcion = "Vacía de árboles una parcela, sin borrar la parcela.",
        resultado = "Cuántos árboles se borraron",
        muta = true,
        ejemplo = "cuadrada.arboles_borrar(parcela=3)",
        parametros = listOf(
            ContextoCuadradas.parametroInventario(),
            ContextoCuadradas.parametroParcela(),
        ),
    ) { a ->
        val inv = ContextoCuadradas.inventario(a)
        val parcela = ContextoCuadradas.parcela(inv, a)

        // Counted before the update for the same reason: the count must come from the inventory as
        // it was.
        val conArboles = anotadosEnParcela(inv, parcela)
        InventariosCuadrados.actualizar(inv, vaciarParcela(parcela.id))
        Valor.registro(
            "parcela" to Valor.de(parcela.number),
            "arboles_borrados" to Valor.de(conArboles),
        )
    }
}
