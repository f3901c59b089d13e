/*
 * Registers every `censo.*` command of the desktop automation in `Catalogo` and provides two
 * helpers that census actions can use. `registrarOrdenesDeCenso` makes one `Catalogo.registrar`
 * call per command, binding a dotted name to help text, a parameter list, a description of the
 * result, an example call, optional aliases and the action that runs it. Commands that change
 * stored data pass `escribe = true`, while listings and results leave it out. A `censo.*` name is
 * only known to the catalog once this function has run. `canonizarEcuacion` turns a typed volume
 * formula into its canonical text or rejects it, and `resumenDelCenso` computes an inventory's
 * trees and totals and returns them as one `Valor` record.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.automatizacion.ContextoCenso.parametroInventario
import com.belleno.escritorio.automatizacion.ContextoCenso.parametroRodal
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.calc.EquationSyntax

/**
 * Órdenes del inventario por censo para la automatización del escritorio.
 */

/**
 * Registra en el catálogo las órdenes `censo.*`.
 */
fun registrarOrdenesDeCenso() {

    // ── Abrir, crear ────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        "censo.listar",
        "Los inventarios por censo que hay guardados.",
        listOf(),
        "Tabla de inventarios",
        ejemplo = "censo.listar()",
        accion = TablaInventarios,
    )

    // Takes no inventory parameter, because it is the command that chooses which inventory is
    // current. `nombre` may be either the name or a position number, and that choice is left to
    // `FichaDeCenso`. It is marked as writing because it changes the current inventory, even
    // though no inventory data is edited.
    Catalogo.registrar(
        "censo.abrir",
        "Abre un inventario por censo y lo deja como el actual.",
        listOf(
            Parametro(
                "nombre", Parametro.Tipo.TEXTO,
                "Nombre del inventario, o su número de posición",
            )
        ),
        "Ficha del inventario abierto",
        escribe = true,
        ejemplo = "censo.abrir(nombre=\"El Naranjo\")",
        accion = FichaDeCenso,
    )

    // Like most commands below, it takes its target through the shared `parametroInventario()`
    // definition, so every `censo.*` command declares the inventory argument the same way.
    Catalogo.registrar(
        "censo.ficha",
        "Todos los datos de cabecera de un inventario por censo.",
        listOf(parametroInventario()),
        "Registro con la cabecera completa",
        ejemplo = "censo.ficha()",
        accion = FichaResumenCenso,
    )

    // Only `nombre` is required. A call with just a name gets a first unit called "Unidad 1" with
    // 0.0 ha, a DAP minimum of 18.0 cm and a general defect of 0.0 %. `unidad` also answers to
    // `rodal`. `formula` has no catalog default, so when it is omitted `censoInventarioNuevo` has
    // to supply the equation itself.
    Catalogo.registrar(
        "censo.crear",
        "Crea un inventario por censo y lo deja abierto.",
        listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro(
                "unidad", Parametro.Tipo.TEXTO,
                "Nombre de la primera unidad de corta",
                requerido = false,
                alias = listOf("rodal"),
                defecto = Valor.Texto("Unidad 1"),
            ),
            Parametro("area_ha", Parametro.Tipo.NUMERO, "Superficie del primera unidad, en hectáreas", requerido = false, defecto = Valor.Numero(0.0)),
            Parametro("formula", Parametro.Tipo.TEXTO, "Ecuación de volumen con variables D y H. Si se omite, cilíndrica con factor 0,5.", requerido = false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO, "DAP mínimo que entra en la tabla de la unidad, en centímetros", requerido = false, defecto = Valor.Numero(18.0)),
            Parametro("defecto_general", Parametro.Tipo.NUMERO, "Defecto en por ciento que se aplica al árbol que no trae el suyo", requerido = false, defecto = Valor.Numero(0.0)),
        ),
        "Ficha del inventario creado",
        escribe = true,
        ejemplo = "censo.crear(nombre=\"El Naranjo\", unidad=\"U-1\", area_ha=12.5)",
        accion = censoInventarioNuevo,
    )

    // Every field after the inventory is optional and has no default, which lets the action change
    // only the keys that were actually passed. Four keys interact: `ecuacion_automatica`,
    // `especie_unica` and `formula` choose the volume equation, and the help text says that
    // setting either of the last two turns automatic mode off. An empty `especie_unica` is
    // documented as clearing it. `r1` and `r4` are report range edges, not class limits.
    Catalogo.registrar(
        "censo.editar",
        "Cambia la cabecera de un inventario por censo. Solo lo que se pasa.",
        listOf(
            parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", requerido = false),
            Parametro("ecuacion_automatica", Parametro.Tipo.LOGICO,
                "true: cada especie con la suya, resuelta por el programa. false: manda fórmula.", requerido = false),
            Parametro("especie_unica", Parametro.Tipo.TEXTO,
                "Código de especie cuya ecuación se aplica a TODO el inventario, con sus dos tramos si los tiene. Ponerla apaga el modo automático. Cadena vacía para quitarla.", requerido = false),
            Parametro("formula", Parametro.Tipo.TEXTO,
                "Ecuación única con variables D y H. Ponerla apaga el modo automático.", requerido = false),
            Parametro("curva_ensamble", Parametro.Tipo.LOGICO,
                "false -de serie- usa la curva del censo: el modelo H-D de mayor correlación. true usa el ensamble validado fuera de muestra, que da otro número.", requerido = false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO, "DAP mínimo de la tabla de la unidad, en cm", requerido = false),
            Parametro("defecto_general", Parametro.Tipo.NUMERO, "Defecto en por ciento, entre 0 y 100", requerido = false),
            Parametro("r1", Parametro.Tipo.NUMERO, "Borde superior del primer rango de diámetro del informe, en cm. No es un límite de clase.", requerido = false),
            Parametro("r4", Parametro.Tipo.NUMERO, "Borde inferior del último rango de diámetro del informe, en cm. No es un límite de clase.", requerido = false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", requerido = false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio", requerido = false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien levanto el inventario", requerido = false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", requerido = false),
            Parametro("observaciones", Parametro.Tipo.TEXTO, "Notas del trabajo", requerido = false),
        ),
        "Ficha del inventario ya cambiado",
        escribe = true,
        ejemplo = "censo.editar(dap_minimo=20, tecnico=\"M. Rivas\")",
        accion = censoEditar,
    )

    // Overlaps with `censo.editar` on `formula`, `especie_unica`, `dap_minimo` and
    // `defecto_general`, but it adds `area_ha`. Its help text limits `area_ha` to inventories with
    // a single unit, since there would be no single unit to assign the area to otherwise. It
    // returns the resulting configuration rather than the record sheet.
    Catalogo.registrar(
        "censo.configurar",
        "Cambia como se calcula el volumen del inventario por censo abierto.",
        listOf(
            parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario", requerido = false),
            Parametro("area_ha", Parametro.Tipo.NUMERO, "Superficie de la unidad en hectáreas. Solo si el inventario tiene un única unidad.", requerido = false),
            Parametro("formula", Parametro.Tipo.TEXTO, "Ecuación de volumen, con D y H", requerido = false),
            Parametro("especie_unica", Parametro.Tipo.TEXTO,
                "Código de especie cuya ecuación se aplica a todo el inventario", requerido = false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO, "DAP mínimo que entra en la tabla de la unidad", requerido = false),
            Parametro("defecto_general", Parametro.Tipo.NUMERO, "Defecto por ciento aplicado si el árbol no trae el suyo", requerido = false),
        ),
        "La configuración resultante",
        escribe = true,
        ejemplo = "censo.configurar(area_ha=12.5, dap_minimo=20)",
        accion = censoConfigurar,
    )

    // Takes only a name or position, not `parametroInventario()`, so deletion always targets an
    // explicitly named inventory.
    Catalogo.registrar(
        "censo.borrar",
        "Borra un inventario por censo con todas sus unidades y árboles.",
        listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su número de posición"),
        ),
        "Cuántas unidades y árboles se borraron",
        escribe = true,
        ejemplo = "censo.borrar(nombre=\"Prueba\")",
        accion = censoInventarioBorrar,
    )

    // ── Unidades de corta ─────────────────────────────────────────────────────────────
    // La palabra rodal entra como alias.

    Catalogo.registrar(
        "censo.unidades",
        "Las unidades de un inventario por censo, con su superficie.",
        listOf(parametroInventario()),
        "Tabla de la unidades",
        ejemplo = "censo.unidades()",
        alias = listOf("censo.rodales"),
        accion = OrdenCensoTablaRodales,
    )

    // Both the command and its `rodal` alias are registered. The help text says a unit name may
    // not repeat within the inventory, and `area_ha` defaults to 0.0 ha when omitted.
    Catalogo.registrar(
        "censo.unidad_crear",
        "Añade una unidad al inventario por censo abierto.",
        listOf(
            parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre de la unidad. No se puede repetir."),
            Parametro("area_ha", Parametro.Tipo.NUMERO, "Superficie de la unidad, en hectáreas", requerido = false, defecto = Valor.Numero(0.0)),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la unidad", requerido = false),
        ),
        "Registro de la unidad creado",
        escribe = true,
        ejemplo = "censo.unidad_crear(nombre=\"U-2\", area_ha=8.4)",
        alias = listOf("censo.rodal_crear"),
        accion = OrdenCensoAltaRodal,
    )

    // `parametroRodal()` picks the unit to change, while the separate `nombre` argument is its new
    // name. The two must not be confused when the parameter list is changed.
    Catalogo.registrar(
        "censo.unidad_editar",
        "Cambia el nombre, la superficie o las notas de una unidad.",
        listOf(
            parametroInventario(),
            parametroRodal(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo de la unidad", requerido = false),
            Parametro("area_ha", Parametro.Tipo.NUMERO, "Superficie en hectáreas", requerido = false),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones", requerido = false),
        ),
        "Registro de la unidad ya cambiado",
        escribe = true,
        ejemplo = "censo.unidad_editar(unidad=\"U-1\", area_ha=12.5)",
        alias = listOf("censo.rodal_editar"),
        accion = ModificarUnidad,
    )

    // Deletes the unit together with its trees, so the result reports how many trees were removed.
    Catalogo.registrar(
        "censo.unidad_borrar",
        "Borra una unidad del inventario por censo, con sus árboles.",
        listOf(
            parametroInventario(),
            parametroRodal(),
        ),
        "Cuántos árboles se fueron con él",
        escribe = true,
        ejemplo = "censo.unidad_borrar(unidad=\"U-2\")",
        alias = listOf("censo.rodal_borrar"),
        accion = BorrarUnidad,
    )

    // ── Medir ────────────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        "censo.importar",
        "Lee un archivo de campo y mete sus árboles en una unidad.",
        listOf(
            Parametro("archivo", Parametro.Tipo.TEXTO, "Ruta del archivo a leer: xlsx, csv, txt o dbf"),
            parametroInventario(),
            parametroRodal(),
        ),
        "Registro con cuántos árboles se leyeron y el resumen del inventario",
        escribe = true,
        ejemplo = "censo.importar(archivo=\"C:/campo/unidad7.xlsx\")",
        accion = ImportarCenso,
    )

    // Argument order differs from the other unit commands: `archivo` comes first and is the only
    // required field of its own. The help text accepts xlsx, csv, txt or dbf.
    Catalogo.registrar(
        "censo.arboles",
        "Los árboles medidos, con su volumen y de donde sale su altura.",
        listOf(
            parametroInventario(),
            Parametro("unidad", Parametro.Tipo.TEXTO, "Solo los de esa unidad", requerido = false, alias = listOf("rodal")),
            Parametro("especie", Parametro.Tipo.TEXTO, "Filtra por especie", requerido = false),
            Parametro("dap_minimo", Parametro.Tipo.NUMERO, "Solo los de DAP igual o mayor", requerido = false),
        ),
        "Tabla de árboles",
        ejemplo = "censo.arboles(especie=\"POO\")",
        accion = TablaArbolesArgumentos(),
    )

    // Unlike the other result commands, the action is built with `()`, so one
    // `TablaArbolesArgumentos` instance is created at registration and reused for every call. The
    // three filters are optional. The `unidad` filter also accepts `rodal`, and `dap_minimo` keeps
    // trees whose DAP is greater than or equal to the value.
    Catalogo.registrar(
        "censo.arboles_cargar",
        "Carga árboles en una unidad por columnas: especie, dap, altura, defecto.",
        listOf(
            parametroInventario(),
            parametroRodal(),
            Parametro("especie", Parametro.Tipo.LISTA,
                "Códigos de especie. Si se pasa uno solo, vale para todos los árboles."),
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetros a 1,30 m en centímetros"),
            Parametro("altura", Parametro.Tipo.LISTA,
                "Alturas en metros. Se puede omitir, o dejar huecos: esos salen de la curva.",
                requerido = false),
            Parametro("defecto", Parametro.Tipo.LISTA, "Defecto propio en por ciento", requerido = false),
            Parametro("clase", Parametro.Tipo.LISTA,
                "Clase comercial de cada árbol: 1 gran diámetro, 2 con defectos, 3 masa normal. " +
                        "Se puede omitir o dejar huecos, y entonces se deduce del diámetro; " +
                        "pero la clase 2 NUNCA se deduce, porque depende del defecto y no del DAP.",
                requerido = false),
            Parametro("reemplazar", Parametro.Tipo.LOGICO,
                "true borra los árboles que ya tenía la unidad; false los conserva y añade.",
                requerido = false,
                defecto = Valor.Booleano(true)),
        ),
        "Cuántos árboles quedaron en la unidad",
        escribe = true,
        ejemplo = "censo.arboles_cargar(especie=\"POO\", dap=[24.2, 31.0], altura=[18, 22])",
        accion = RegistrarArbolesDeCenso,
    )

    // Lists are aligned by position. A single `especie` value applies to all trees, so
    // `especie="POO", dap=[24.2, 31.0]` loads two POO trees. Missing or empty heights come from
    // the curve, and missing classes are inferred from DAP, except class 2, which depends on
    // defect. `reemplazar` defaults to true, so a call that omits it discards the unit's existing
    // trees.
    Catalogo.registrar(
        "censo.limpiar",
        "Vacía de árboles un inventario por censo, sin borrar sus unidades.",
        listOf(parametroInventario()),
        "Cuántos árboles se descartaron",
        escribe = true,
        ejemplo = "censo.limpiar()",
        accion = VaciarArbolesCenso,
    )

    // ── Resultados ────────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        "censo.resumen",
        "Totales del inventario por censo: árboles, especies, área basal y volumen.",
        listOf(parametroInventario()),
        "Registro con los totales",
        ejemplo = "censo.resumen()",
        accion = ResumenDelCensoOrden,
    )

    // Empties the trees of every unit but keeps the units themselves, which is the difference from
    // `censo.unidad_borrar` and `censo.borrar`.
    Catalogo.registrar(
        "censo.resumen_tabla",
        "Los totales del inventario, en dos columnas: concepto y valor.",
        listOf(parametroInventario()),
        "Tabla de concepto y valor",
        ejemplo = "censo.resumen_tabla()",
        accion = TablaResumenCenso,
    )

    // Carries the same totals as `censo.resumen` but as a two-column table of concept and value
    // instead of a record.
    Catalogo.registrar(
        "censo.por_unidad",
        "El resultado de cada unidad por separado, con sus valores por hectárea.",
        listOf(parametroInventario()),
        "Tabla con una fila por unidad",
        ejemplo = "censo.por_unidad()",
        alias = listOf("censo.por_rodal"),
        accion = TablaTotalesPorRodal,
    )

    // Gives per-hectare values for each unit, so it relies on each unit's `area_ha` being set.
    Catalogo.registrar(
        "censo.por_especie",
        "Árboles y volumen agrupados por especie, ordenados por volumen.",
        listOf(parametroInventario()),
        "Tabla por especie",
        ejemplo = "censo.por_especie()",
        accion = TablaPorEspecieCenso,
    )

    // Rows are sorted by volume according to the help text, which means the order is not
    // alphabetical.
    Catalogo.registrar(
        "censo.tabla_unidad",
        "Tabla de la unidad del inventario por censo, por clases diamétricas de 2 cm.",
        listOf(parametroInventario()),
        "Tabla por clase diamétrica",
        ejemplo = "censo.tabla_unidad()",
        alias = listOf("censo.tabla_rodal"),
        accion = TablaPorClaseRodal,
    )

    // Groups trees into 2 cm diameter classes. Registered under `tabla_unidad` and the
    // `tabla_rodal` alias.
    Catalogo.registrar(
        "censo.curva",
        "La curva diámetro-altura ajustada con los árboles de este inventario.",
        listOf(parametroInventario()),
        "Registro con el ensamble, su error y su cobertura",
        ejemplo = "censo.curva()",
        accion = RegistroCurvaCenso,
    )

    // The curve is fitted only with this inventory's own trees, and the record reports the
    // ensemble, its error and its coverage.
    Catalogo.registrar(
        "censo.incertidumbre",
        "Cuánto puede moverse el volumen por las alturas que no se midieron.",
        listOf(parametroInventario()),
        "Registro con la banda del volumen, o nulo si no hay con que calcularla",
        ejemplo = "censo.incertidumbre()",
        accion = RegistroIncertidumbreCenso,
    )

    // May return null when there is nothing to compute from, so callers must handle an empty
    // result rather than a record.
    Catalogo.registrar(
        "censo.por_clase",
        "Cuántos árboles y cuánto volumen hay en cada clase comercial.",
        listOf(parametroInventario()),
        "Tabla con una fila por clase (I, II, III)",
        ejemplo = "censo.por_clase()",
        accion = TablaPorClaseCenso,
    )

    // Returns one row per commercial class I, II and III, matching the numeric classes 1 to 3
    // accepted by `censo.arboles_cargar`.
    Catalogo.registrar(
        "censo.bandas_dap",
        "Cuántos árboles y cuánto volumen hay en cada rango de diámetro de la venta.",
        listOf(parametroInventario()),
        "Tabla con una fila por rango de DAP (cinco)",
        ejemplo = "censo.bandas_dap()",
        accion = TablaBandasDapCenso,
    )

    // Produces five rows, one per DAP range of the sale. The ranges are bounded by the `r1` and
    // `r4` edges that `censo.editar` sets.
    Catalogo.registrar(
        "censo.ecuaciones",
        "Que ecuación de volumen recibe cada especie, y por qué esa.",
        listOf(parametroInventario()),
        "Tabla con una fila por especie",
        ejemplo = "censo.ecuaciones()",
        accion = TablaEcuacionesCenso,
    )

    // Shows, per species, which volume equation was assigned and the reason for it. It mirrors the
    // automatic, single-species or single-formula choice made in `censo.editar`.
    Catalogo.registrar(
        "censo.revisar",
        "Que le falta al inventario para poder calcularse, y que hay que saber al leerlo.",
        listOf(parametroInventario()),
        "Lista de frases: primero lo que impide calcular, después los avisos",
        ejemplo = "censo.revisar()",
        accion = RevisarCenso,
    )

    // ── Archivos ──────────────────────────────────────────────────────────────────────

    Catalogo.registrar(
        "censo.pdf",
        "El informe completo del inventario por censo, en PDF con formato APA.",
        listOf(
            parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .pdf. Si se omite, junto a los datos con el nombre del inventario.", requerido = false),
        ),
        "Registro con la ruta y el tamaño del documento",
        escribe = true,
        ejemplo = "censo.pdf(destino=\"C:/informes/naranjo.pdf\")",
        accion = InformePdfCenso,
    )

    // Its result lists blocking problems first and warnings after, so a caller can stop at the
    // first block of sentences.
    Catalogo.registrar(
        "censo.publicar_tablero",
        "Calcula el inventario por censo y sube sus volúmenes a la cuenta para verlos en el tablero web.",
        listOf(parametroInventario()),
        "Registro con el archivo, los árboles, cuántos llevan coordenadas y los volúmenes publicados",
        escribe = true,
        ejemplo = "censo.publicar_tablero(inventario=\"Naranjo 2026\")",
        accion = PublicarCensoEnTablero(),
    )

    // Computes the inventory and uploads its volumes to the account. The action is instantiated
    // once at registration, like `TablaArbolesArgumentos`. The result counts how many trees carry
    // coordinates.
    Catalogo.registrar(
        "censo.excel",
        "Todas las tablas del inventario por censo en un libro de Excel, una hoja cada una.",
        listOf(
            parametroInventario(),
            Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del .xlsx. Si se omite, junto a los datos con el nombre del inventario.", requerido = false),
        ),
        "Registro con la ruta, las hojas y las filas escritas",
        escribe = true,
        ejemplo = "censo.excel(destino=\"C:/informes/naranjo.xlsx\")",
        accion = ExportarExcelCenso,
    )
}

// ── Ecuaciones: del texto del usuario al estado canónico ─────────────────────────────

/**
 * Interpreta la fórmula que escribió el usuario y devuelve la canónica.
 *
 * Rechaza con la frase de la librería.
 */
internal fun canonizarEcuacion(escrita: String): String {
    // As with `censo.pdf`, an omitted `destino` puts the workbook next to the data under the
    // inventory's name. The result reports the sheets and the rows written.
    val revision = EquationSyntax.validarVolumen(escrita)
    // `validarVolumen` returns both a canonical form and an error text. A null `canonica` is the
    // only failure signal checked here, and the library's error text is placed inside the
    // `ErrorDeOrden` message.
    return revision.canonica
        ?: throw ErrorDeOrden("La ecuación no se pudo interpretar: ${revision.error}")
}

/** Registro con los totales del inventario por censo. */
internal fun resumenDelCenso(inv: CensoInventario): Valor {
    // Returns the canonical text rather than what the user typed, so stored equations share one
    // form whatever spelling was entered.
    val calculados = InventariosCenso.calcularArboles(inv)
    // Trees are computed first, so heights filled from the curve and per-tree volumes exist before
    // the totals are built. The record therefore always reflects the current configuration rather
    // than cached values.
    val t = InventariosCenso.totalesDe(calculados, inv.areaTotalHa, inv.defectoGeneralPct)
    // Totals take the inventory's total area and general defect percentage separately, so net
    // volume and per-hectare values change when either is edited, even if no tree changes.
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
        "formula" to Valor.Texto(InventariosCenso.ecuacionVisible(inv)),
    )
}
