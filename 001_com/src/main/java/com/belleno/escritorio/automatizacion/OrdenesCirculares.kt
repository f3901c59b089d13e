/*
 * Provides the orders for inventories made of circular plots: listing, opening, creating, editing
 * and deleting inventories, setting stratum areas, managing plots and their centres, and loading
 * and removing trees. Each handler takes an Argumentos, uses ContextoCirculares to pick the target
 * inventory or plot, and checks its arguments before it changes anything. A bad argument throws
 * ErrorDeOrden with a message that starts with the field name, so a rejected order leaves
 * InventariosCirculares as it was. Changes go through InventariosCirculares.actualizar, which
 * receives either a copy-based lambda or an update object and returns the edited inventory.
 * Results come back as Valor records or tables, and registrarOrdenesCirculares declares every
 * order in Catalogo with its parameters, defaults and an example.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.GeoPoint
import com.talbetec.data.circularmulti.CircularMultiPlotInventory
import com.talbetec.data.circularmulti.CircularMultiPlotRecord
import com.talbetec.data.circularmulti.CircularPlotCenter
import com.talbetec.data.circularmulti.CircularPlotGeometry
import com.talbetec.data.claude.Referencias
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareTreeRecord
import com.talbetec.data.utmToWgs84
import com.talbetec.data.wgs84ToUtm
import com.talbetec.data.formatUtmFull

/**
 * Lists every inventory in InventariosCirculares.lista, one row each, and the row also carries the
 * full id so the row can be matched back to its record.
 */
private fun circularListar(a: Argumentos): Valor {
    val invs = InventariosCirculares.lista
    // "n" is the 1-based position in the list, so the first inventory shows 1; objetivo reads
    // "existencias" only for FOREST_STOCK, and any other objective shows as "diversidad".
    return Valor.tabla(invs.mapIndexed { i, inv ->
        Valor.registro(
            "n" to Valor.de(i + 1),
            "id" to Valor.Texto(Referencias.corta(inv.id)),
            "nombre" to Valor.Texto(InventariosCirculares.nombreDe(inv)),
            "objetivo" to Valor.Texto(if (inv.objective == SquareInventoryObjective.FOREST_STOCK) "existencias" else "diversidad"),
            "parcelas" to Valor.de(inv.plots.size),
            "arboles" to Valor.de(inv.trees.size),
            "estrato" to Valor.de(InventariosCirculares.estratosDe(inv).size),
            "id_completo" to Valor.Texto(inv.id)
        )
    })
}

private fun circularAbrir(a: Argumentos): Valor {
    val cual = a.texto("nombre")
    // resolver looks the inventory up by the text given, which the registered parameter describes
    // as either a name or a position number.
    val inv = ContextoCirculares.resolver(cual)
    // The inventory is opened before its card is built, so the later orders that use
    // ContextoCirculares.inventario act on it.
    InventariosCirculares.abrir(inv)
    return fichaCircular(inv)
}

private fun circularFicha(a: Argumentos): Valor =
    fichaCircular(ContextoCirculares.inventario(a))

/**
 * Builds a new inventory from the arguments, stores it, and leaves it open. Every optional value
 * has a fallback, and the range checks run before the inventory is built.
 */
private fun circularCrear(a: Argumentos): Valor {
    val nombre = a.texto("nombre").trim()
    if (nombre.isEmpty()) {
        throw ErrorDeOrden("nombre: le pones el nombre del sitio.")
    }
    // With the fallback of 11.28 m, each plot covers π·11.28² ≈ 399.7 m², which is about 0.04 ha.
    val radio = a.numeroOpcional("radio_m") ?: 11.28
    if (radio <= 0.0) {
        throw ErrorDeOrden("radio_m: el radio de la parcela tiene que ser mayor que cero.")
    }
    // The "diversidad" fallback means textoOpcional never gives null here, and objetivoDe turns
    // the text into a SquareInventoryObjective.
    val objetivo = objetivoDe(a.textoOpcional("objetivo", "diversidad")!!)
    val amplitud = a.numeroOpcional("amplitud_clase_cm") ?: 10.0
    if (amplitud <= 0.0) {
        throw ErrorDeOrden("amplitud_clase_cm: la amplitud de clase tiene que ser mayor que cero.")
    }
    // No range check is made on the class origin, so zero and negative values are accepted.
    val origen = a.numeroOpcional("origen_clase_cm") ?: 0.0
    val confianza = a.numeroOpcional("confianza") ?: 0.95
    // Both ends are open: 0.95 passes, while 0 and 1 are rejected, as is 95 entered as a
    // percentage.
    if (confianza <= 0.0 || confianza >= 1.0) {
        throw ErrorDeOrden("confianza: el nivel de confianza tiene que estar entre 0 y 1, y llegó " + confianza + ".")
    }
    val inv = CircularMultiPlotInventory(
        projectId = nombre,
        objective = objetivo, geometry = CircularPlotGeometry.fromRadius(radio), diameterClassWidthCm = amplitud,
        diameterClassOriginCm = origen
    )
    // The steps run in this order: the new inventory is added to the list, its confidence is set
    // through fijarConfianza, guardar runs, and then it is opened. Confidence is passed in through
    // fijarConfianza and is not a field of the constructor.
    InventariosCirculares.lista.add(inv)
    InventariosCirculares.fijarConfianza(inv, confianza)
    InventariosCirculares.guardar()
    InventariosCirculares.abrir(inv)
    return fichaCircular(inv)
}

/**
 * Changes only the header fields that are present in the arguments. Every check runs before
 * fijarConfianza and actualizar, so a rejected value changes nothing.
 */
private fun circularEditar(a: Argumentos): Valor {
    val inv = ContextoCirculares.inventario(a)
    // las casillas que no llegan se quedan como estaban
    val objetivo = if (a.tiene("objetivo"))
        objetivoDe(a.texto("objetivo"))
    else inv.objective
    val amplitud = a.numeroOpcional("amplitud_clase_cm") ?: inv.diameterClassWidthCm
    if (amplitud <= 0.0) {
        throw ErrorDeOrden("amplitud_clase_cm: la amplitud de clase tiene que ser mayor que cero.")
    }
    // Here the radius is only validated. It is read again further down to build the new geometry,
    // and when it is absent the old geometry is kept.
    a.numeroOpcional("radio_m")?.let { radio ->
        if (radio <= 0.0) {
            throw ErrorDeOrden("radio_m: el radio de la parcela tiene que ser mayor que cero.")
        }
    }
    a.numeroOpcional("confianza")?.let { confianza ->
        if (confianza <= 0.0 || confianza >= 1.0) {
            throw ErrorDeOrden("confianza: el nivel de confianza tiene que estar entre 0 y 1, y llegó " + confianza + ".")
        }
    }
    // The new value is built with copy, so inv still holds the old header. Each metadata field
    // falls back to its old value when its argument is absent.
    val editado = inv.copy(
        projectId = a.textoOpcional("nombre", InventariosCirculares.nombreDe(inv))!!.trim(),
        geometry = a.numeroOpcional("radio_m")?.let { CircularPlotGeometry.fromRadius(it) } ?: inv.geometry,
        objective = objetivo, diameterClassWidthCm = amplitud,
        diameterClassOriginCm = a.numeroOpcional("origen_clase_cm") ?: inv.diameterClassOriginCm,
        metadata = inv.metadata.copy(
            site = a.textoOpcional("sitio") ?: inv.metadata.site,
            municipality = a.textoOpcional("municipio") ?: inv.metadata.municipality,
            technician = a.textoOpcional("tecnico") ?: inv.metadata.technician,
            date = a.textoOpcional("fecha") ?: inv.metadata.date,
            crs = a.textoOpcional("datum") ?: inv.metadata.crs,
            notes = a.textoOpcional("observaciones") ?: inv.metadata.notes)
    )
    // fijarConfianza is keyed on the inventory as it was before the edit, and it runs before
    // actualizar swaps in the edited copy.
    a.numeroOpcional("confianza")?.let { InventariosCirculares.fijarConfianza(inv, it) }
    InventariosCirculares.actualizar(inv) { editado }
    // The card is built from editado, so the caller sees the new values.
    return fichaCircular(editado)
}

private fun circularBorrar(a: Argumentos): Valor {
    // The inventory is resolved by the nombre text on its own, which means it does not go through
    // ContextoCirculares.inventario.
    val inv = ContextoCirculares.resolver(a.texto("nombre"))
    // The counts are taken before borrar, so the result reports how many plots and trees were
    // removed; for example, 5 and 120.
    val parcelas = inv.plots.size
    val arboles = inv.trees.size
    InventariosCirculares.borrar(inv)
    return Valor.registro(
        "borrado" to Valor.Booleano(true),
        "parcelas_borradas" to Valor.de(parcelas),
        "arboles_borrados" to Valor.de(arboles)
    )
}

/** La superficie de cada estrato en el rodal, en ha: es su peso en la media
 *  ponderada. */
private fun circularAreaEstrato(a: Argumentos): Valor {
    // ContextoCirculares.inventario picks the inventory that the order targets, and the stratum
    // name is trimmed before it is compared.
    val inv = ContextoCirculares.inventario(a)
    val estrato = a.texto("estrato").trim()
    val hectareas = a.numero("hectareas")
    if (hectareas <= 0.0) {
        throw ErrorDeOrden("hectáreas: la superficie de un estrato tiene que ser mayor que cero. Es el peso con el que entra en la media ponderada.")
    }
    val estratos = InventariosCirculares.estratosDe(inv)
    // Only strata already written on the plots are accepted, and the error message lists the valid
    // ones to help the user.
    if (estrato !in estratos) {
        throw ErrorDeOrden("No hay ninguna parcela del estrato \"" + estrato + "\". " + (
            if (estratos.isEmpty()) "Este inventario no tiene estratos escritos en sus parcelas."
            else "Los que hay son: " + estratos.joinToString(", ") { ComillasTexto(it) }))
    }
    // Adding a pair to a Kotlin map replaces any existing key. So {"Ribera"=30.0} plus ("Ribera"
    // to 40.0) gives {"Ribera"=40.0}, and a new name adds one more entry.
    val editado = InventariosCirculares.actualizar(inv) { it.copy(stratumAreasHa = it.stratumAreasHa + (estrato to hectareas)) }
    // The result holds every stratum area after the change, not just the one that was set, and
    // each area is rounded to 4 decimals.
    return Valor.Registro(editado.stratumAreasHa.mapValues { Valor.redondo(it.value, 4) })
}

/**
 * Lists the plots of the inventory in list order. A plot with no centre returns nulo in every
 * coordinate column.
 */
private fun circularParcelas(a: Argumentos): Valor {
    val inv = ContextoCirculares.inventario(a)
    return Valor.tabla(inv.plots.map { p ->
        Valor.registro(
            "numero" to Valor.de(p.number),
            "estrato" to Valor.Texto(p.stratum),
            "arboles" to Valor.de(InventariosCirculares.arbolesDe(inv, p).size),
            "centro" to Valor.Texto(if (p.center != null) "tomado" else "sin tomar"),
            "latitud" to (p.center?.latitude?.let { Valor.redondo(it, 6) } ?: Valor.nulo),
            "longitud" to (p.center?.longitude?.let { Valor.redondo(it, 6) } ?: Valor.nulo),
            // la zona sale con su hemisferio
            "zona_utm" to (p.center?.utmZone?.let { zona -> Valor.de(zona.toString() + (p.center.hemisphere ?: "")) } ?: Valor.nulo),
            "este" to (p.center?.easting?.let { Valor.redondo(it, 2) } ?: Valor.nulo),
            "norte" to (p.center?.northing?.let { Valor.redondo(it, 2) } ?: Valor.nulo),
            "id" to Valor.Texto(Referencias.corta(p.id)),
            "id_completo" to Valor.Texto(p.id),
            "notas" to Valor.de(p.notes)
        )
    })
}

/**
 * Adds one empty plot. Its number must be positive and must not already be used in this inventory,
 * and estrato and notas default to blank text.
 */
private fun circularParcelaCrear(a: Argumentos): Valor {
    val inv = ContextoCirculares.inventario(a)
    val numero = a.entero("numero")
    if (numero <= 0) {
        throw ErrorDeOrden("número: tiene que ser un entero mayor que cero.")
    }
    // Uniqueness is checked only against the plot numbers in this inventory, so other inventories
    // may reuse the same number.
    if (inv.plots.any { it.number == numero }) {
        throw ErrorDeOrden("Ya hay una parcela con el número " + numero + " en \"" + InventariosCirculares.nombreDe(inv) + "\".")
    }
    val nueva = CircularMultiPlotRecord(
        number = numero, stratum = a.textoOpcional("estrato", "")!!.trim(),
        notes = a.textoOpcional("notas", "")!!.trim())
    // The new plot is added to the end of the plot list in a copy of the inventory.
    InventariosCirculares.actualizar(inv) { it.copy(plots = it.plots + nueva) }
    return Valor.registro(
        "numero" to Valor.de(nueva.number), "estrato" to Valor.Texto(nueva.stratum),
        "centro" to Valor.Texto("sin tomar")
    )
}

/** Pone el centro de una parcela, en geográficas (lat/lon, WGS84) o en UTM
 *  con zona y hemisferio. Devuelve las dos representaciones. */
private fun circularParcelaCentro(a: Argumentos): Valor {
    // Accepts either form of input, but not both in one call, so a stored centre never mixes two
    // sources that might disagree.
    val inv = ContextoCirculares.inventario(a)
    val parcela = ContextoCirculares.parcela(inv, a)
    val conGeo = a.tiene("latitud") || a.tiene("longitud")
    // hemisferio is not part of conUtm, so a call that gives only a hemisphere ends up in the
    // error branch below.
    val conUtm = a.tiene("este") || a.tiene("norte") || a.tiene("zona")
    if (conGeo && conUtm) {
        throw ErrorDeOrden("Pon el centro de una sola forma: latitud y longitud, o este, norte y zona. Si llegan las dos y no coinciden, no hay manera de saber cuál es la buena.")
    }
    val punto = when {
        conGeo -> {
            // conGeo is true when only one of the two is present, so this check requires the pair.
            if (!a.tiene("latitud") || !a.tiene("longitud")) {
                throw ErrorDeOrden("Para el centro en geográfica hacen falta latitud y longitud.")
            }
            val lat = a.numero("latitud")
            val lon = a.numero("longitud")
            if (lat < -90.0 || lat > 90.0) {
                throw ErrorDeOrden("latitud: tiene que estar entre -90 y 90.")
            }
            if (lon < -180.0 || lon > 180.0) {
                throw ErrorDeOrden("longitud: tiene que estar entre -180 y 180.")
            }
            GeoPoint(lat, lon)
        }
        conUtm -> {
            if (!a.tiene("este") || !a.tiene("norte") || !a.tiene("zona")) {
                throw ErrorDeOrden("Para el centro en UTM hacen falta este, norte y zona. Sin la zona, un par de coordenadas cae en sesenta sitios distintos del mundo.")
            }
            // The zone is checked against 1 to 60 before any conversion is done.
            val zona = a.entero("zona")
            if (zona < 1 || zona > 60) {
                throw ErrorDeOrden("zona: tiene que estar entre 1 y 60.")
            }
            // Input is trimmed and upper-cased, so " s " becomes "S" and is passed as the southern
            // hemisphere, that is, false for the northern flag.
            val hemisferio = a.textoOpcional("hemisferio", "N")!!.trim().uppercase()
            if (hemisferio != "N" && hemisferio != "S") {
                throw ErrorDeOrden("hemisferio: se escribe \"N\" o \"S\" y llego \"" + hemisferio + "\".")
            }
            // UTM input is first converted to latitude and longitude, so both branches yield a
            // GeoPoint.
            utmToWgs84(a.numero("este"), a.numero("norte"), zona, hemisferio == "N")
        }
        else -> throw ErrorDeOrden("No llego ninguna coordenada. Pon latitud y longitud, o este, norte y zona.")
    }
    // The UTM values are always recomputed from the WGS84 point, even when the caller gave UTM, so
    // the stored geographic and UTM fields come from a single point.
    val utm = wgs84ToUtm(punto)
    // The geographic part is labelled "EPSG:4326", the WGS84 code, and the zone, hemisphere,
    // easting and northing are filled in from the conversion.
    val centro = CircularPlotCenter(
        punto.lat, punto.lon, "EPSG:4326",
        utmZone = utm.zone, hemisphere = utm.hemisphere,
        easting = utm.easting, northing = utm.northing)
    // The new centre is stored through an ActualizarCentro object for this plot.
    InventariosCirculares.actualizar(inv, ActualizarCentro(parcela, centro))
    return Valor.registro(
        "parcela" to Valor.de(parcela.number),
        "latitud" to Valor.redondo(centro.latitude, 6),
        "longitud" to Valor.redondo(centro.longitude, 6),
        "zona_utm" to Valor.de(centro.utmZone),
        "hemisferio" to Valor.Texto(centro.hemisphere ?: ""),
        "este_m" to Valor.redondo(centro.easting, 2),
        "norte_m" to Valor.redondo(centro.northing, 2),
        "utm" to Valor.Texto(formatUtmFull(punto))
    )
}

/**
 * Removes the plot and every tree whose plotId matches the plot's id, in a single update.
 */
private fun circularParcelaBorrar(a: Argumentos): Valor {
    val inv = ContextoCirculares.inventario(a)
    val parcela = ContextoCirculares.parcela(inv, a)
    InventariosCirculares.actualizar(inv) { it.copy(plots = it.plots.filterNot { p -> p.id == parcela.id }, trees = it.trees.filterNot { t -> t.plotId == parcela.id }) }
    return Valor.registro(
        "parcela_borrada" to Valor.de(parcela.number),
        "arboles_borrados" to Valor.de(inv.trees.count { it.plotId == parcela.id })
    )
}

/**
 * With a parcela argument, only that plot's trees are listed; without one, all the trees in the
 * inventory are listed.
 */
private fun circularArboles(a: Argumentos): Valor {
    val inv = ContextoCirculares.inventario(a)
    val soloParcela: CircularMultiPlotRecord? = if (a.tiene("parcela")) ContextoCirculares.parcela(inv, a) else null
    val arboles = soloParcela?.let { InventariosCirculares.arbolesDe(inv, it) } ?: inv.trees
    return Valor.tabla(arboles.map { t ->
        val nominal = CommercialSpeciesCatalog.detailOf(t.speciesCode)?.scientificName.orEmpty()
        Valor.registro(
            "parcela" to (inv.plots.firstOrNull { it.id == t.plotId }
                ?.let { parcela -> Valor.de(parcela.number) } ?: Valor.nulo),
            "id" to Valor.Texto(Referencias.corta(t.id)),
            "especie" to Valor.Texto(t.speciesCode), "nominal" to Valor.Texto(nominal),
            "dap" to Valor.redondo(t.dbhCm, 1),
            "altura" to (t.heightM?.let { Valor.redondo(it, 1) } ?: Valor.nulo),
            "edad" to (t.ageYears?.let { Valor.de(it) } ?: Valor.nulo),
            "notas" to Valor.de(t.notes),
            "id_completo" to Valor.Texto(t.id)
        )
    })
}

/** Carga por columnas: listas paralelas de especie, dap, altura y edad. La
 *  especie llega por código y el nombre científico lo pone el catálogo. */
private fun circularArbolesCargar(a: Argumentos): Valor {
    // Every row is validated and built inside mapIndexed before actualizar runs, so one bad row
    // throws and none of the trees are stored.
    val inv = ContextoCirculares.inventario(a)
    val parcela = ContextoCirculares.parcela(inv, a)
    val dap = a.lista("dap").map { numeroDeColumna(it, "dap") }
    if (dap.isEmpty()) {
        throw ErrorDeOrden("dap: no llego ningún diámetro.")
    }
    // una sola especie vale para toda la parcela; si llegan varias, una por árbol
    val especies = a.lista("especie").map { textoDeColumna(it) }
    // A single species applies to every tree. So one code with 3 diameters gives 3 trees of that
    // species, while 2 codes with 3 diameters is rejected.
    if (especies.size != 1 && especies.size != dap.size) {
        throw ErrorDeOrden("especie: llegaron " + especies.size + " y " + dap.size + " diámetros. Pasa una especie por árbol, o una sola para todos.")
    }
    val alturas = a.listaOpcional("altura").map { numeroOpcionalDeColumna(it) }
    // The optional height and age columns may be left out entirely, but a column that is given
    // must have the same length as dap.
    if (alturas.isNotEmpty() && alturas.size != dap.size) {
        throw ErrorDeOrden("altura: llegaron " + alturas.size + " y " + dap.size + " diámetros. Tienen que ir a la par; deja el hueco vacío donde no se midió.")
    }
    val edades = a.listaOpcional("edad").map { numeroOpcionalDeColumna(it) }
    if (edades.isNotEmpty() && edades.size != dap.size) {
        throw ErrorDeOrden("edad: llegaron " + edades.size + " y " + dap.size + " diámetros. Tienen que ir a la par.")
    }
    val nuevos = dap.mapIndexed { i, d ->
        if (d <= 0.0) {
            throw ErrorDeOrden("dap: el árbol " + (i + 1) + " tiene diámetro " + d + ".")
        }
        // especies[0] is used when only one code was passed; otherwise, each tree takes the code
        // at its own index.
        val codigo = if (especies.size == 1) especies[0] else especies[i]
        if (codigo.isBlank()) {
            throw ErrorDeOrden("especie: el árbol " + (i + 1) + " se quedó sin especie.")
        }
        // una altura de cero se vería igual que una que no se midió: el hueco
        // vacío es como se indica que falta el dato.
        alturas.getOrNull(i)?.let { h ->
            if (h <= 0.0) {
                throw ErrorDeOrden("altura: el árbol " + (i + 1) + " tiene altura " + h + ". Déjala vacía si no se midió; un cero se confundiría con una altura medida.")
            }
        }
        edades.getOrNull(i)?.let { e ->
            if (e < 0.0) {
                throw ErrorDeOrden("edad: el árbol " + (i + 1) + " tiene edad negativa.")
            }
        }
        // The species code is trimmed both when it is stored and when it is looked up in the
        // catalog.
        SquareTreeRecord(
            plotId = parcela.id, speciesCode = codigo.trim(),
            // el nombre científico lo pone el catálogo
            speciesName = CommercialSpeciesCatalog.detailOf(codigo.trim())?.scientificName.orEmpty(),
            dbhCm = d, heightM = alturas.getOrNull(i), ageYears = edades.getOrNull(i))
    }
    // reemplazar defaults to true, which is what the registered parameter declares, and
    // ArbolesNuevosCircular receives this flag together with the new trees.
    val reemplazar = a.logico("reemplazar", true)
    val editado = InventariosCirculares.actualizar(inv, ArbolesNuevosCircular(reemplazar, nuevos, parcela))
    return Valor.registro(
        "parcela" to Valor.de(parcela.number),
        "arboles_cargados" to Valor.de(nuevos.size),
        "arboles_en_la_parcela" to Valor.de(editado.trees.count { it.plotId == parcela.id })
    )
}

/**
 * Empties one plot of its trees and keeps the plot itself.
 */
private fun circularArbolesBorrar(a: Argumentos): Valor {
    val inv = ContextoCirculares.inventario(a)
    val parcela = ContextoCirculares.parcela(inv, a)
    val editado = InventariosCirculares.actualizar(inv, FiltroArbolesParcela(parcela))
    return Valor.registro(
        "parcela" to Valor.de(parcela.number),
        "arboles_borrados" to Valor.de(inv.trees.count { it.plotId == parcela.id }),
        "quedan_en_el_inventario" to Valor.de(editado.trees.size)
    )
}

/** Los inventarios guardados, uno por fila, en el orden de la lista. */
private fun listarCirculares(a: Argumentos): Valor =
    tabla("nombre", "parcelas", "con_centro", "arboles", "especies", "estratos", "radio_m", "confianza") {
        for (inventory in InventariosCirculares.lista) {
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

/** Registra las órdenes del inventario circular. */
fun registrarOrdenesCirculares() {
    Catalogo.registrar(
        "circular.listar", "Los inventarios por parcelas circulares que hay guardados.",
        resultado = "Tabla de inventarios",
        ejemplo = "circular.listar()"
    ) { a -> listarCirculares(a) }

    Catalogo.registrar(
        "circular.abrir", "Abre un inventario circular y lo deja como el actual.",
        parametros = listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su número de posición")),
        resultado = "Ficha del inventario abierto",
        ejemplo = "circular.abrir(nombre=\"Latifoliado 3\")", modifica = true
    ) { a -> AbrirInventarioCircular(a) }

    Catalogo.registrar(
        "circular.ficha", "Todos los datos de cabecera de un inventario circular.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        resultado = "Registro con la cabecera completa",
        ejemplo = "circular.ficha()"
    ) { a -> FichaInventarioCircular(a) }

    // The declared defaults for radio_m, objetivo, amplitud_clase_cm, origen_clase_cm and
    // confianza are the same values circularCrear falls back to.
    Catalogo.registrar(
        "circular.crear", "Crea un inventario por parcelas circulares y lo deja abierto.",
        parametros = listOf(
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como se llama el inventario"),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio de la parcela circular, en metros. Todas las parcelas miden igual.",
                false, Valor.Numero(11.28)),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" para volumen y área basal, o \"diversidad\" para índices e IVI",
                false, Valor.Texto("diversidad")),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de cada clase diamétrica, en centímetros", false, Valor.Numero(10.0)),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Donde empieza la primera clase diamétrica, en centímetros", false, Valor.Numero(0.0)),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1. Por defecto 0,95.", false, Valor.Numero(0.95))
        ),
        resultado = "Ficha del inventario creado",
        ejemplo = "circular.crear(nombre=\"Latifoliado 3\", radio_m=11.28)", modifica = true
    ) { a -> CrearInventarioCircular(a) }

    // Apart from the inventory selector, every parameter is optional, which matches editing only
    // what is passed.
    Catalogo.registrar(
        "circular.editar", "Cambia la cabecera de un inventario circular. Solo lo que se pasa.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre nuevo", false),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio de la parcela, en metros", false),
            Parametro("objetivo", Parametro.Tipo.TEXTO, "\"existencias\" o \"diversidad\"", false),
            Parametro("amplitud_clase_cm", Parametro.Tipo.NUMERO, "Ancho de clase diamétrica en cm", false),
            Parametro("origen_clase_cm", Parametro.Tipo.NUMERO, "Inicio de la primera clase en cm", false),
            Parametro("confianza", Parametro.Tipo.NUMERO, "Confianza del intervalo, entre 0 y 1", false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio", false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien levanto el inventario", false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", false),
            Parametro("datum", Parametro.Tipo.TEXTO, "Sistema de referencia de las coordenadas", false),
            Parametro("observaciones", Parametro.Tipo.TEXTO, "Notas del trabajo", false)
        ),
        resultado = "Ficha del inventario ya cambiado",
        ejemplo = "circular.editar(tecnico=\"J. Ramos\", fecha=\"2026-09-04\")", modifica = true
    ) { a -> EditarInventarioCircular(a) }

    Catalogo.registrar(
        "circular.borrar", "Borra un inventario circular con todas sus parcelas y árboles.",
        parametros = listOf(Parametro("nombre", Parametro.Tipo.TEXTO, "Nombre del inventario, o su número de posición")),
        resultado = "Cuántas parcelas y árboles se borraron",
        ejemplo = "circular.borrar(nombre=\"Inventario de prueba\")", modifica = true
    ) { a -> BorradoInventarioCircular(a) }

    Catalogo.registrar(
        "circular.area_estrato", "Fija la superficie de un estrato, en hectáreas. Es su peso al ponderar.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Nombre del estrato, tal como está en las parcelas"),
            Parametro("hectareas", Parametro.Tipo.NUMERO, "Superficie del estrato en el rodal")
        ),
        resultado = "Las superficies de todos los estratos después del cambio",
        ejemplo = "circular.area_estrato(estrato=\"Ribera\", hectareas=40)", modifica = true
    ) { a -> EstratoInventarioCircular(a) }

    Catalogo.registrar(
        "circular.parcelas", "Las parcelas de un inventario circular, con su centro y lo que lleva cada una.",
        parametros = listOf(ContextoCirculares.parametroInventario()),
        resultado = "Tabla de parcelas",
        ejemplo = "circular.parcelas()"
    ) { a -> TablaParcelasCirculares(a) }

    Catalogo.registrar(
        "circular.parcela_crear", "Añade una parcela al inventario circular abierto.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("numero", Parametro.Tipo.ENTERO, "Número de la parcela. No se puede repetir."),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Estrato al que pertenece. Vacío si el rodal es homogéneo.", false, Valor.Texto("")),
            Parametro("notas", Parametro.Tipo.TEXTO, "Observaciones de la parcela", false)
        ),
        resultado = "Registro de la parcela creada",
        ejemplo = "circular.parcela_crear(numero=1, estrato=\"Ribera\")", modifica = true
    ) { a -> RegistrarOrdenCircular(a) }

    // The example gives UTM values and no hemisphere, so the declared default "N" applies.
    Catalogo.registrar(
        "circular.centro",
        "Pone el centro de una parcela circular, en geográfica o en UTM.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
            Parametro("latitud", Parametro.Tipo.NUMERO, "Latitud en grados decimales, WGS84", false),
            Parametro("longitud", Parametro.Tipo.NUMERO, "Longitud en grados decimales, WGS84", false),
            Parametro("este", Parametro.Tipo.NUMERO, "Coordenada Este UTM, en metros", false),
            Parametro("norte", Parametro.Tipo.NUMERO, "Coordenada Norte UTM, en metros", false),
            Parametro("zona", Parametro.Tipo.ENTERO, "Zona UTM, de 1 a 60", false),
            Parametro("hemisferio", Parametro.Tipo.TEXTO, "\"N\" o \"S\". Por defecto N.", false, Valor.Texto("N"))
        ),
        resultado = "El centro guardado, en las dos representaciones",
        ejemplo = "circular.centro(parcela=1, este=512340, norte=1611200, zona=16)", modifica = true
    ) { a -> RegistrarCentroCircular(a) }

    Catalogo.registrar(
        "circular.parcela_borrar", "Borra una parcela del inventario circular, con sus árboles.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela()
        ),
        resultado = "Cuántos árboles se fueron con ella",
        ejemplo = "circular.parcela_borrar(parcela=3)", modifica = true
    ) { a -> RegistrarBorradoCircular(a) }

    Catalogo.registrar(
        "circular.arboles", "Los árboles anotados, de una parcela o de todo el inventario.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            Parametro("parcela", Parametro.Tipo.ENTERO, "Número de parcela. Si se omite, salen los de todas.", false)
        ),
        resultado = "Tabla de árboles",
        ejemplo = "circular.arboles(parcela=1)"
    ) { a -> RegistrarTablaCircular(a) }

    // especie and dap are required lists, while altura and edad may be omitted.
    Catalogo.registrar(
        "circular.arboles_cargar", "Carga árboles en una parcela por columnas: especie, dap, altura, edad.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela(),
            Parametro("especie", Parametro.Tipo.LISTA, "Códigos de especie. Si se pasa uno solo, vale para todos los árboles."),
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetros a 1,30 m en centímetros"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros. Se puede omitir, o dejar huecos donde no se midió.", false),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años. Opcional.", false),
            Parametro("reemplazar", Parametro.Tipo.LOGICO, "true borra los árboles que ya tenía la parcela; false los conserva y añade.", false, Valor.Booleano(true))
        ),
        resultado = "Cuántos árboles quedaron en la parcela",
        ejemplo = "circular.arboles_cargar(parcela=1, especie=\"SWIEMA\", dap=[14.2, 18.0], altura=[11, 14])", modifica = true
    ) { a -> RegistroArbolesCirculares(a) }

    Catalogo.registrar(
        "circular.arboles_borrar", "Vacía de árboles una parcela, sin borrar la parcela.",
        parametros = listOf(
            ContextoCirculares.parametroInventario(),
            ContextoCirculares.parametroParcela()
        ),
        resultado = "Cuántos árboles se borraron",
        ejemplo = "circular.arboles_borrar(parcela=3)", modifica = true
    ) { a -> circularArbolesBorrar(a) }
}
