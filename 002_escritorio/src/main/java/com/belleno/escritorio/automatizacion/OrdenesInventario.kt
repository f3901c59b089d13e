/*
 * Registers the inventory commands in Catalogo, each with its parameters, an example and a body
 * that turns the parsed arguments into a Valor, which is a table, a record or a number. Read-only
 * commands only build a result. Commands marked modifica = true change the inventory or the open
 * one and call Inventarios.guardar before building their answer, except borrar, which leaves the
 * removal to Inventarios.borrar. The target inventory comes either from Contexto.inventario(args),
 * through the shared parameter from Contexto.parametroInventario, or from Contexto.resolver on a
 * given name. Bad input is reported by throwing ErrorDeOrden, and comprobarCabecera runs before
 * crear or editar write anything, so a rejected value leaves no partial change.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.DisenoClases
import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.DatosRodal

/**
 * Las órdenes sobre inventarios: abrir, crear, editar, borrar.
 */
internal fun registrarOrdenesDeInventario() {

    Catalogo.registrar(
        nombre = "inventario.listar",
        descripcion = "Todos los inventarios guardados, con su tamano y su estado.",
        devuelve = "Tabla de inventarios",
        ejemplo = "inventario.listar()",
    ) {
        // Each inventory in Inventarios.lista gives one row, and the column order here must match
        // the order of the values passed to fila below.
        tabla("posicion", "nombre", "parcelas", "arboles", "arboles_tipo",
              "regeneracion", "estratos", "area_total_ha", "superficie_muestreada_ha",
              "error_objetivo_pct", "abierto") {
            // posicion is 1-based because it adds one to the index, so the first inventory in the
            // list shows 1; abierto compares with Inventarios.actual by identity (===), not by
            // equals.
            Inventarios.lista.forEachIndexed { i, inv ->
                fila(Valor.de(i + 1), Valor.Texto(inv.nombre), Valor.de(inv.parcelas.size),
                     Valor.de(inv.arboles), Valor.de(inv.arbolesTipo), Valor.de(inv.regeneracion),
                     Valor.Texto(inv.estratos.joinToString(", ")), Valor.de(inv.areaTotalHa),
                     Valor.redondo(inv.superficieMuestreadaHa, 4), Valor.de(inv.errorObjetivoPct),
                     Valor.Booleano(Inventarios.actual === inv))
            }
        }
    }

    Catalogo.registrar(
        nombre = "inventario.abrir",
        descripcion = "Deja un inventario como el abierto: las demas ordenes trabajaran sobre el.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario o su numero de posicion"),
        ),
        devuelve = "Ficha del inventario abierto",
        modifica = true,
        ejemplo = "inventario.abrir(\"Finca La Esperanza\")",
    ) { args ->
        val inv = Contexto.resolver(args.texto("nombre"))
        // Opening comes first, so the ficha built afterwards is the one for the inventory that
        // later commands will use.
        Inventarios.abrir(inv)
        Inventarios.guardar()
        Contexto.ficha(inv)
    }

    Catalogo.registrar(
        nombre = "inventario.ficha",
        descripcion = "Los datos de cabecera de un inventario.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Registro con nombre, superficie, estratos y especies",
        ejemplo = "inventario.ficha()",
    ) { args -> Contexto.ficha(Contexto.inventario(args)) }

    Catalogo.registrar(
        nombre = "inventario.crear",
        descripcion = "Crea un inventario vacio y lo deja abierto.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llamara el inventario"),
            Parametro("area_total_ha", Parametro.Tipo.NUMERO,
                      "Superficie del rodal a intervenir, en hectareas", obligatorio = false),
            Parametro("error_objetivo_pct", Parametro.Tipo.NUMERO,
                      "Error de muestreo admisible, en por ciento",
                      obligatorio = false, defecto = Valor.Numero(15.0)),
            Parametro("t", Parametro.Tipo.NUMERO, "Valor de t de Student que se usara",
                      obligatorio = false, defecto = Valor.Numero(2.0)),
        ),
        devuelve = "Ficha del inventario creado",
        modifica = true,
        ejemplo = "inventario.crear(nombre=\"El Naranjo 2026\", area_total_ha=48.5)",
    ) { args ->
        comprobarCabecera(args)
        // comprobarCabecera has already run, so an out-of-range area, error, t or confianza stops
        // the command before Inventarios.nuevo is called and nothing is created.
        val inv = Inventarios.nuevo(args.texto("nombre"))
        // Each optional value overwrites the new inventory's field only when the argument is
        // present; an absent area_total_ha leaves whatever Inventarios.nuevo set.
        args.numeroOpcional("area_total_ha")?.let { inv.areaTotalHa = it }
        args.numeroOpcional("error_objetivo_pct")?.let { inv.errorObjetivoPct = it }
        args.numeroOpcional("t")?.let { inv.t = it }
        // The inventory just created becomes the open one, so a following command without an
        // explicit inventory works on it.
        Inventarios.abrir(inv)
        Inventarios.guardar()
        Contexto.ficha(inv)
    }

    Catalogo.registrar(
        nombre = "inventario.editar",
        descripcion = "Cambia la cabecera de un inventario. Solo toca lo que se le pasa.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", obligatorio = false),
            Parametro("area_total_ha", Parametro.Tipo.NUMERO, "Superficie a intervenir, en hectareas",
                      obligatorio = false),
            Parametro("error_objetivo_pct", Parametro.Tipo.NUMERO, "Error admisible, en por ciento",
                      obligatorio = false),
            Parametro("t", Parametro.Tipo.NUMERO, "Valor de t de Student, escrito a mano",
                      obligatorio = false),
            Parametro("t_automatico", Parametro.Tipo.LOGICO,
                      "Si el t lo decide la muestra. Es lo estadisticamente correcto: depende de los grados de libertad, que cambian al anadir parcelas.",
                      obligatorio = false),
            Parametro("confianza", Parametro.Tipo.NUMERO,
                      "Confianza del intervalo cuando el t es automatico: 0.95 para el 95 %.",
                      obligatorio = false),
        ),
        devuelve = "Ficha ya cambiada",
        modifica = true,
        ejemplo = "inventario.editar(error_objetivo_pct=10)",
    ) { args ->
        val inv = Contexto.inventario(args)
        // Every value is checked before any field of inv is touched.
        comprobarCabecera(args)
        // A blank name is ignored instead of erasing the current one; the name is not trimmed, so
        // surrounding spaces are stored as given.
        args.textoOpcional("nombre")?.takeIf { it.isNotBlank() }?.let { inv.nombre = it }
        args.numeroOpcional("area_total_ha")?.let { inv.areaTotalHa = it }
        args.numeroOpcional("error_objetivo_pct")?.let { inv.errorObjetivoPct = it }
        // Example: editar(t=2.5) stores 2.5 and turns tAutomatico off, while editar(t=2.5,
        // t_automatico=true) stores 2.5 and keeps the flag on, because the explicit flag is
        // applied next.
        args.numeroOpcional("t")?.let {
            inv.t = it
            // Un t escrito a mano deja de ser automatico, salvo que se pida t_automatico expresamente.
            if (!args.tiene("t_automatico")) inv.tAutomatico = false
        }
        // This has to come after the t block so that an explicit t_automatico always wins over the
        // switch-off done there.
        if (args.tiene("t_automatico")) inv.tAutomatico = args.logico("t_automatico")
        // confianza is stored whether or not the t is automatic; its 0 to 1 range was already
        // checked by comprobarCabecera.
        args.numeroOpcional("confianza")?.let { inv.confianza = it }
        Inventarios.guardar()
        Contexto.ficha(inv)
    }

    // La superficie a intervenir, del rodal o de un estrato.
    Catalogo.registrar(
        nombre = "inventario.superficie",
        descripcion = "Fija la superficie efectiva a intervenir, del rodal o de un estrato.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("hectareas", Parametro.Tipo.NUMERO, "Superficie efectiva a intervenir, en hectareas"),
            Parametro("estrato", Parametro.Tipo.TEXTO,
                      "Estrato al que corresponde. Si se omite, es la del rodal completo.",
                      obligatorio = false),
        ),
        devuelve = "Tabla con la superficie de cada estrato y el total",
        modifica = true,
        ejemplo = "inventario.superficie(hectareas=18.5, estrato=\"A\")",
    ) { args ->
        val inv = Contexto.inventario(args)
        // Zero and negative values are both rejected, so an area can be changed here but never
        // cleared.
        val ha = args.numero("hectareas")
        if (ha <= 0) throw ErrorDeOrden("La superficie tiene que ser mayor que cero; llego ${ha}")

        // The stratum name is trimmed; a missing or blank stratum means the area is for the whole
        // stand.
        val estrato = args.textoOpcional("estrato")?.trim()
        if (estrato.isNullOrBlank()) {
            inv.areaTotalHa = ha
        } else {
            // The error lists the existing strata, or says there are none, so the user can retry
            // with a valid name.
            if (estrato !in inv.estratos) {
                throw ErrorDeOrden("El inventario \"${inv.nombre}\" no tiene el estrato " +
                    "\"$estrato\". ${if (inv.estratos.isEmpty()) "Todavia no tiene ninguno." else
                        "Tiene: ${inv.estratos.joinToString(", ")}"}")
            }
            // The stratum area is stored first so that superficieEfectiva below already counts it.
            inv.areasEstratoHa[estrato] = ha
            // areaTotalHa is replaced by the effective total only when superficieEfectiva returns
            // a value; on null the previous total stays.
            Inventarios.superficieEfectiva(inv)?.let { inv.areaTotalHa = it }
        }
        Inventarios.guardar()

        // One row per stratum, where falta is true when its area is missing or not positive, since
        // a missing entry is read as 0.0.
        tabla("estrato", "hectareas", "falta") {
            for (e in inv.estratos) {
                fila(Valor.Texto(e), Valor.redondo(inv.areasEstratoHa[e], 4),
                     Valor.Booleano((inv.areasEstratoHa[e] ?: 0.0) <= 0))
            }
            // The closing TOTAL row shows superficieEfectiva and always reports falta as false.
            fila(Valor.Texto("TOTAL"), Valor.redondo(Inventarios.superficieEfectiva(inv), 4),
                 Valor.Booleano(false))
        }
    }

    // Los rodales del plan y su ficha.
    Catalogo.registrar(
        nombre = "inventario.rodal",
        descripcion = "Declara la ficha de un rodal: su estrato, donde esta, su superficie y su calidad de sitio.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO,
                      "Como se llama el rodal: R1, R15...", obligatorio = true),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Estrato del que salen sus valores por hectarea",
                      obligatorio = false),
            Parametro("sector", Parametro.Tipo.TEXTO, "Sector del predio: la agrupacion mayor",
                      obligatorio = false),
            Parametro("compartimiento", Parametro.Tipo.TEXTO, "Compartimiento dentro del sector",
                      obligatorio = false),
            Parametro("superficie_total_ha", Parametro.Tipo.NUMERO, "Hectareas que mide el rodal",
                      obligatorio = false),
            Parametro("superficie_intervenir_ha", Parametro.Tipo.NUMERO,
                      "Hectareas a intervenir. Es la que multiplica el volumen y el incremento del rodal.",
                      obligatorio = false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Calidad de sitio: I, II, III", obligatorio = false),
        ),
        devuelve = "Tabla con todos los rodales del plan",
        modifica = true,
        ejemplo = "inventario.rodal(nombre=\"R1\", estrato=\"P2/P1\", superficie_total_ha=70.23, superficie_intervenir_ha=47.98, sitio=\"II\")",
    ) { args ->
        val inv = Contexto.inventario(args)
        // The trimmed name is the key in inv.rodales, so " R1 " and "R1" refer to the same stand;
        // a blank name is rejected.
        val nombre = args.texto("nombre").trim()
        if (nombre.isBlank()) throw ErrorDeOrden("El rodal necesita un nombre")

        // Se toca lo que se pasa y se conserva el resto.
        val antes = inv.rodales[nombre] ?: DatosRodal(nombre)
        // All arguments are evaluated before the map is written, so a negative area throws and
        // leaves the previous record untouched; zero areas are accepted here, unlike in
        // inventario.superficie.
        inv.rodales[nombre] = antes.copy(
            estrato = args.textoOpcional("estrato")?.trim() ?: antes.estrato,
            sector = args.textoOpcional("sector")?.trim() ?: antes.sector,
            compartimiento = args.textoOpcional("compartimiento")?.trim()
                ?: antes.compartimiento,
            supTotalHa = args.numeroOpcional("superficie_total_ha")
                ?.also { if (it < 0) throw ErrorDeOrden("La superficie no puede ser negativa; llego $it") }
                ?: antes.supTotalHa,
            supIntervenirHa = args.numeroOpcional("superficie_intervenir_ha")
                ?.also { if (it < 0) throw ErrorDeOrden("La superficie no puede ser negativa; llego $it") }
                ?: antes.supIntervenirHa,
            sitio = args.textoOpcional("sitio")?.trim() ?: antes.sitio,
        )
        Inventarios.guardar()

        tabla("rodal", "estrato", "sector", "compartimiento", "superficie_total_ha",
              "superficie_intervenir_ha", "sitio", "con_parcelas") {
            // Todos los rodales del plan, tengan o no parcelas.
            val conParcelas = inv.rodalesEnParcelas.toSet()
            // Rows follow rodalesDelPlan, not the keys of inv.rodales, so a stand in the plan with
            // no record shows empty texts and 0.0 areas; con_parcelas is a lookup in the set built
            // from rodalesEnParcelas.
            for (r in inv.rodalesDelPlan) {
                val d = inv.rodales[r]
                fila(Valor.Texto(r), Valor.Texto(d?.estrato ?: ""), Valor.Texto(d?.sector ?: ""),
                     Valor.Texto(d?.compartimiento ?: ""), Valor.redondo(d?.supTotalHa ?: 0.0, 4),
                     Valor.redondo(d?.supIntervenirHa ?: 0.0, 4), Valor.Texto(d?.sitio ?: ""),
                     Valor.Booleano(r in conParcelas))
            }
        }
    }

    Catalogo.registrar(
        nombre = "inventario.revisar",
        descripcion = "Dice que falta para poder calcular este inventario.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla con lo que falta; vacia si se puede calcular",
        ejemplo = "inventario.revisar()",
    ) { args ->
        tabla("falta") {
            // Each string from faltaParaCalcular becomes one row; an empty list gives a table with
            // no rows.
            for (f in Inventarios.faltaParaCalcular(Contexto.inventario(args))) fila(Valor.Texto(f))
        }
    }

    // Como se nombran las clases diametricas: limite, intervalo o marca.
    Catalogo.registrar(
        nombre = "inventario.clases",
        descripcion = "Elige como se nombran las clases diametricas en pantalla y en el informe.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("diseno", Parametro.Tipo.TEXTO,
                      "limite, intervalo o marca. Solo cambia la etiqueta: ningun volumen se mueve."),
        ),
        devuelve = "Registro con el diseno elegido y un ejemplo",
        modifica = true,
        ejemplo = "inventario.clases(diseno=\"intervalo\")",
    ) { args ->
        val inv = Contexto.inventario(args)
        val pedido = args.texto("diseno").trim()
        // The match ignores case and surrounding spaces, so "Marca" or " marca " selects the same
        // entry; an unknown name gets the list of valid names in lower case.
        val diseno = DisenoClases.entries.firstOrNull { it.name.equals(pedido, ignoreCase = true) }
            ?: throw ErrorDeOrden("No existe el diseno \"$pedido\". Los que hay son: " +
                DisenoClases.entries.joinToString(", ") { it.name.lowercase() })

        // Only the label design changes; no other field of the inventory is written.
        inv.disenoClases = diseno
        Inventarios.guardar()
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
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario o su numero de posicion"),
            Parametro("confirmar", Parametro.Tipo.LOGICO,
                      "Hay que pasar confirmar=True. Existe para que un guion no borre " +
                      "trabajo por una variable mal puesta.",
                      obligatorio = false, defecto = Valor.Booleano(false)),
        ),
        devuelve = "Cuantas parcelas se fueron con el",
        modifica = true,
        ejemplo = "inventario.borrar(\"Prueba\", confirmar=True)",
    ) { args ->
        val inv = Contexto.resolver(args.texto("nombre"))
        // confirmar defaults to false, so a call without it throws, reports the plot and tree
        // counts and deletes nothing; resolver runs first, so an unknown name fails before this
        // check.
        if (!args.logico("confirmar")) {
            throw ErrorDeOrden("\"${inv.nombre}\" tiene ${inv.parcelas.size} parcelas y " +
                "${inv.arboles} arboles. Si de verdad quieres borrarlo, repite la orden con " +
                "confirmar=True.")
        }
        // The plot count is taken before the inventory is removed and is returned as the result.
        val n = inv.parcelas.size
        Inventarios.borrar(inv)
        Valor.de(n)
    }

    Catalogo.registrar(
        nombre = "inventario.especies",
        descripcion = "Las especies presentes en un inventario, con cuantos arboles tiene cada una.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla de especies",
        ejemplo = "inventario.especies()",
    ) { args ->
        val inv = Contexto.inventario(args)
        // contados adds up every value in each count entry per species, and tipo adds one per
        // sample tree; for example, counts [3, 2] and [4] for the same species in two plots give
        // 9.
        val contados = LinkedHashMap<String, Int>()
        val tipo = LinkedHashMap<String, Int>()
        for (p in inv.parcelas) {
            for (c in p.conteos) contados[c.especie] = (contados[c.especie] ?: 0) + c.conteos.sum()
            for (t in p.arbolesTipo) tipo[t.especie] = (tipo[t.especie] ?: 0) + 1
        }
        // The union of both key sets drops duplicates, and sorting on the upper-case form puts
        // "pino" and "Pino" next to each other; a species missing from one map shows 0 there.
        val especies = (contados.keys + tipo.keys).sortedBy { it.uppercase() }
        tabla("especie", "arboles_contados", "arboles_tipo", "ecuacion") {
            // When ecuacionDe returns null, the equation column shows "automatica".
            for (e in especies) fila(
                Valor.Texto(e),
                Valor.de(contados[e] ?: 0),
                Valor.de(tipo[e] ?: 0),
                Valor.Texto(Inventarios.ecuacionDe(inv, e)?.displayName ?: "automatica"),
            )
        }
    }
}

/** Los valores de la cabecera de un inventario que vienen en la orden, revisados antes de tocar nada. */
private fun comprobarCabecera(args: Argumentos) {
    // Every bound is strict: area_total_ha must be above 0, so zero is rejected.
    args.numeroOpcional("area_total_ha")?.let {
        if (it <= 0) throw ErrorDeOrden("area_total_ha tiene que ser mayor que cero")
    }
    // error_objetivo_pct must lie strictly between 0 and 100, so 0 and 100 are both rejected.
    args.numeroOpcional("error_objetivo_pct")?.let {
        if (it <= 0 || it >= 100) throw ErrorDeOrden(
            "error_objetivo_pct se expresa en por ciento, entre 0 y 100")
    }
    // t must be strictly positive, so zero and negative values are rejected.
    args.numeroOpcional("t")?.let {
        if (it <= 0) throw ErrorDeOrden("t tiene que ser mayor que cero")
    }
    // confianza is a fraction strictly between 0 and 1, so 95 is rejected and 0.95 is accepted.
    args.numeroOpcional("confianza")?.let {
        if (it <= 0 || it >= 1) throw ErrorDeOrden(
            "confianza se escribe entre 0 y 1; 0.95 es el 95 %")
    }
}
