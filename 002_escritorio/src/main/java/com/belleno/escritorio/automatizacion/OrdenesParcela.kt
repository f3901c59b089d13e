/*
 * Registers six commands in Catalogo that list, show, create, edit, delete and duplicate the plots
 * of an inventory. Each command resolves its inventory or plot through Contexto from the
 * arguments. The four commands that change data edit inv.parcelas or a plot in place and then call
 * Inventarios.guardar() before building their result. Create and edit share aplicarCabecera to
 * write optional header arguments onto a plot, and create, edit and duplicate all answer with
 * fichaDeParcela. Only the area is stored on the plot, and FormaParcela converts it to and from a
 * radius.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.FormaParcela
import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.ParcelaPre
import java.util.UUID

/**
 * Ordenes sobre la cabecera de las parcelas y la parcela en si: listar, ver la
 * ficha, crear, editar, borrar y duplicar.
 */
internal fun registrarOrdenesDeParcela() {

    // A read-only listing with no save. Each row holds the stored area and a radius derived from
    // it, and regeneration is shown as a single sum of both counters.
    Catalogo.registrar(
        nombre = "parcela.listar",
        descripcion = "Las parcelas de un inventario, con su superficie y lo que llevan levantado.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla de parcelas",
        ejemplo = "parcela.listar()"
    ) { a ->
        val inv = Contexto.inventario(a)
        // The thirteen column names must stay in the same order as the thirteen values passed to
        // fila below, because the two lists are matched by position.
        tabla("numero", "estrato", "area_m2", "radio_m", "sitio", "municipio", "tecnico",
            "fecha", "arboles_contados", "arboles_tipo", "regeneracion", "especies", "coordenada") {
            // sortedBy returns a sorted copy, so the order of inv.parcelas itself is not changed
            // by listing.
            inv.parcelas.sortedBy { it.numero }.forEach { p ->
                fila(
                    Valor.de(p.numero),
                    Valor.Texto(p.estrato),
                    Valor.redondo(p.areaM2, 2),
                    Valor.redondo(FormaParcela.radioDeArea(p.areaM2), 2),
                    Valor.Texto(p.sitio),
                    Valor.Texto(p.municipio),
                    Valor.Texto(p.tecnico),
                    Valor.Texto(p.fecha),
                    Valor.de(p.totalArboles()),
                    Valor.de(p.arbolesTipo.size),
                    // La regeneracion se da sumada; el desglose esta en parcela.ficha.
                    Valor.de(p.regeneracionAlturaMayor13m + p.regeneracionDiametroMenor10cm),
                    Valor.Texto(Inventarios.especiesDe(p).joinToString(", ")),
                    Valor.Texto(p.coordenada)
                )
            }
        }
    }

    // Read-only like the listing, so it does not call Inventarios.guardar().
    Catalogo.registrar(
        nombre = "parcela.ficha",
        descripcion = "Todos los datos de cabecera de una parcela.",
        parametros = listOf(Contexto.parametroInventario(), Contexto.parametroParcela()),
        devuelve = "Registro con la cabecera completa",
        ejemplo = "parcela.ficha(parcela=3)"
    ) { a -> fichaDeParcela(Contexto.parcela(a)) }

    // Builds a draft, sets its number, applies the header arguments, appends it and saves, so a
    // validation error thrown on the way leaves the inventory without the new plot.
    Catalogo.registrar(
        nombre = "parcela.crear",
        descripcion = "Anade una parcela al inventario. Lo que no se indique se hereda de la ultima.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("numero", Parametro.Tipo.ENTERO, "Numero de la parcela. Si se omite, la siguiente libre.", obligatorio = false),
            Parametro("area_m2", Parametro.Tipo.NUMERO, "Superficie de la parcela en metros cuadrados", obligatorio = false),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio en metros, si la parcela es circular. Fija la superficie.", obligatorio = false),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Estrato al que pertenece", obligatorio = false),
            Parametro("rodal", Parametro.Tipo.TEXTO, "Rodal en el que cayo la parcela. Lo pide el cuadro de ordenacion.", obligatorio = false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Nombre del sitio o finca", obligatorio = false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio donde esta la parcela", obligatorio = false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien la levanto", obligatorio = false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha de levantamiento", obligatorio = false),
            Parametro("coordenada", Parametro.Tipo.TEXTO, "Coordenada del centro de parcela", obligatorio = false),
            Parametro("datum", Parametro.Tipo.TEXTO, "Datum de la coordenada", obligatorio = false),
            Parametro("azimut", Parametro.Tipo.TEXTO, "Azimut desde el punto anterior", obligatorio = false),
            Parametro("distancia", Parametro.Tipo.TEXTO, "Distancia desde el punto anterior", obligatorio = false),
            Parametro("numero_sendero", Parametro.Tipo.TEXTO, "Numero de sendero o linea", obligatorio = false)
        ),
        devuelve = "Ficha de la parcela creada",
        modifica = true,
        ejemplo = "parcela.crear(numero=12, radio_m=12.62, estrato=\"A\")"
    ) { a ->
        val inv = Contexto.inventario(a)
        // El borrador hereda la cabecera de la ultima parcela.
        val p = Inventarios.borradorDeParcela(inv)
        // When numero is omitted, the plot keeps whatever number the draft from borradorDeParcela
        // already carries.
        val numero = a.enteroOpcional("numero")
        if (numero != null) {
            // The duplicate check covers only an explicit number. It throws before anything is
            // changed or added.
            if (inv.parcelas.any { it.numero == numero }) {
                throw ErrorDeOrden("El inventario \"${inv.nombre}\" ya tiene la parcela $numero")
            }
            p.numero = numero
        }
        // This runs after the draft has inherited its header, so any argument that is passed
        // overrides the inherited value and any omitted one keeps it.
        aplicarCabecera(a, p)
        // The plot becomes part of the inventory only here. Nothing is saved until the next line.
        inv.parcelas.add(p)
        Inventarios.guardar()
        fichaDeParcela(p)
    }

    // Edits the plot in place. The plot number is not among the parameters, so it cannot be
    // changed here.
    Catalogo.registrar(
        nombre = "parcela.editar",
        descripcion = "Cambia la cabecera de una parcela. Solo toca lo que se le pasa.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("area_m2", Parametro.Tipo.NUMERO, "Superficie en metros cuadrados", obligatorio = false),
            Parametro("radio_m", Parametro.Tipo.NUMERO, "Radio en metros. Fija la superficie.", obligatorio = false),
            Parametro("estrato", Parametro.Tipo.TEXTO, "Estrato al que pertenece la parcela", obligatorio = false),
            Parametro("rodal", Parametro.Tipo.TEXTO, "Rodal en el que cayo la parcela. Lo pide el cuadro de ordenacion.", obligatorio = false),
            Parametro("sitio", Parametro.Tipo.TEXTO, "Sitio o finca", obligatorio = false),
            Parametro("municipio", Parametro.Tipo.TEXTO, "Municipio donde esta la parcela", obligatorio = false),
            Parametro("tecnico", Parametro.Tipo.TEXTO, "Quien la levanto", obligatorio = false),
            Parametro("fecha", Parametro.Tipo.TEXTO, "Fecha del levantamiento", obligatorio = false),
            Parametro("coordenada", Parametro.Tipo.TEXTO, "Coordenada del centro", obligatorio = false),
            Parametro("datum", Parametro.Tipo.TEXTO, "Datum de la coordenada, por ejemplo WGS84", obligatorio = false),
            Parametro("azimut", Parametro.Tipo.TEXTO, "Azimut desde el punto anterior, en grados", obligatorio = false),
            Parametro("distancia", Parametro.Tipo.TEXTO, "Distancia desde el punto anterior, en metros", obligatorio = false),
            Parametro("numero_sendero", Parametro.Tipo.TEXTO, "Numero de sendero", obligatorio = false)
        ),
        devuelve = "Ficha ya cambiada",
        modifica = true,
        ejemplo = "parcela.editar(parcela=7, estrato=\"B\")"
    ) { a ->
        val p = Contexto.parcela(a)
        // Only the arguments that are actually passed are written; every other header field keeps
        // its current value.
        aplicarCabecera(a, p)
        Inventarios.guardar()
        fichaDeParcela(p)
    }

    Catalogo.registrar(
        nombre = "parcela.borrar",
        descripcion = "Quita una parcela del inventario con todo lo que tenga dentro.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("confirmar", Parametro.Tipo.LOGICO,
                "Obligatorio si la parcela tiene datos de campo", obligatorio = false,
                defecto = Valor.Booleano(false))
        ),
        devuelve = "Cuantos arboles se fueron con ella",
        modifica = true,
        ejemplo = "parcela.borrar(parcela=12, confirmar=True)"
    ) { a ->
        val inv = Contexto.inventario(a)
        // The plot is looked up in the same inventory object whose list is changed below, so the
        // removal acts on that list.
        val p = Contexto.parcela(inv, a.entero("parcela"))
        // Counted trees plus type trees. For example, 15 counted and 3 type trees give 18.
        // Regeneration counters are not part of this total.
        val arboles = p.totalArboles() + p.arbolesTipo.size
        // Confirmation is demanded only when that total is above zero. A plot with a total of zero
        // is removed even with confirmar left at its default of false.
        if (arboles > 0 && !a.logico("confirmar")) {
            throw ErrorDeOrden(
                "La parcela ${p.numero} tiene $arboles arboles anotados. " +
                    "Repite la orden con confirmar=True si de verdad quieres borrarla."
            )
        }
        inv.parcelas.remove(p)
        Inventarios.guardar()
        // The count was taken before the removal, so it reports what the deleted plot held.
        Valor.de(arboles)
    }

    Catalogo.registrar(
        nombre = "parcela.duplicar",
        descripcion = "Copia una parcela entera con otro numero. Util para repetir una cabecera.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("numero_nuevo", Parametro.Tipo.ENTERO,
                "Numero de la copia. Si se omite, el siguiente libre.", obligatorio = false),
            Parametro("con_datos", Parametro.Tipo.LOGICO,
                "Copiar tambien conteos y arboles tipo", obligatorio = false,
                defecto = Valor.Booleano(false))
        ),
        devuelve = "Ficha de la parcela nueva",
        modifica = true,
        ejemplo = "parcela.duplicar(parcela=1, numero_nuevo=2)"
    ) { a ->
        val inv = Contexto.inventario(a)
        val origen = Contexto.parcela(inv, a.entero("parcela"))
        // The default number is one more than the highest number in use, so gaps are not filled.
        // For example, plots 1, 2 and 5 give 6, and an empty inventory gives 1.
        val numero = a.enteroOpcional("numero_nuevo")
            ?: (inv.parcelas.maxOfOrNull { it.numero } ?: 0) + 1
        // A computed number can never collide, so this check only matters for an explicit
        // numero_nuevo.
        if (inv.parcelas.any { it.numero == numero }) {
            throw ErrorDeOrden("El inventario \"${inv.nombre}\" ya tiene la parcela $numero")
        }
        // Copia profunda con id nuevo, para que no comparta datos con la original.
        val copia = origen.copiaProfunda().copy(id = UUID.randomUUID().toString())
        // The number is set on the copy after the id has been replaced, so the original plot keeps
        // both its id and its number.
        copia.numero = numero
        // Without con_datos only the field data is reset, meaning counts, type trees and both
        // regeneration counters. The copied header stays.
        if (!a.logico("con_datos")) {
            copia.conteos.clear()
            copia.arbolesTipo.clear()
            copia.regeneracionAlturaMayor13m = 0
            copia.regeneracionDiametroMenor10cm = 0
        }
        inv.parcelas.add(copia)
        Inventarios.guardar()
        fichaDeParcela(copia)
    }
}

/**
 * Writes the optional header arguments onto p. Both numeric checks run before any text field is
 * written, so a rejected area or radius leaves the plot's text fields untouched.
 */
private fun aplicarCabecera(a: Argumentos, p: ParcelaPre) {
    // The radius is read first so the area block can tell whether a radius will override it.
    val radio = a.numeroOpcional("radio_m")
    a.numeroOpcional("area_m2")?.let {
        if (it <= 0) throw ErrorDeOrden("area_m2 tiene que ser mayor que cero")
        // For example, area_m2=500 with no radius stores 500, while area_m2=500 together with
        // radio_m=12.62 stores the area computed from the radius.
        if (radio == null) p.areaM2 = it
    }
    // If both are given the radius wins and the area is only checked, never set. The area is
    // still checked first, so a non-positive area_m2 throws even when a radius is also passed.
    radio?.let {
        // Zero and negative radii are rejected before the area is derived from them.
        if (it <= 0) throw ErrorDeOrden("radio_m tiene que ser mayor que cero")
        // Lo que se guarda es el area; el radio se convierte.
        p.areaM2 = FormaParcela.areaDeRadio(it)
    }
    // Each text field is assigned only when its argument comes back non-null. Text fields are not
    // validated here.
    a.textoOpcional("estrato")?.let { p.estrato = it }
    a.textoOpcional("rodal")?.let { p.rodal = it }
    a.textoOpcional("sitio")?.let { p.sitio = it }
    a.textoOpcional("municipio")?.let { p.municipio = it }
    a.textoOpcional("tecnico")?.let { p.tecnico = it }
    a.textoOpcional("fecha")?.let { p.fecha = it }
    a.textoOpcional("coordenada")?.let { p.coordenada = it }
    a.textoOpcional("datum")?.let { p.datum = it }
    a.textoOpcional("azimut")?.let { p.azimut = it }
    a.textoOpcional("distancia")?.let { p.distancia = it }
    a.textoOpcional("numero_sendero")?.let { p.numeroSendero = it }
}

/**
 * Una parcela como registro, con el radio ademas del area, ambos redondeados a
 * dos decimales.
 */
private fun fichaDeParcela(p: ParcelaPre): Valor.Registro = Valor.registro(
    "numero" to Valor.de(p.numero),
    "estrato" to Valor.Texto(p.estrato),
    "rodal" to Valor.Texto(p.rodal),
    "area_m2" to Valor.redondo(p.areaM2, 2),
    "radio_m" to Valor.redondo(FormaParcela.radioDeArea(p.areaM2), 2),
    "sitio" to Valor.Texto(p.sitio),
    "municipio" to Valor.Texto(p.municipio),
    "tecnico" to Valor.Texto(p.tecnico),
    "fecha" to Valor.Texto(p.fecha),
    "numero_sendero" to Valor.Texto(p.numeroSendero),
    "coordenada" to Valor.Texto(p.coordenada),
    "datum" to Valor.Texto(p.datum),
    "azimut" to Valor.Texto(p.azimut),
    "distancia" to Valor.Texto(p.distancia),
    "arboles_contados" to Valor.de(p.totalArboles()),
    "arboles_tipo" to Valor.de(p.arbolesTipo.size),
    "regeneracion_altura" to Valor.de(p.regeneracionAlturaMayor13m),
    "regeneracion_diametro" to Valor.de(p.regeneracionDiametroMenor10cm),
    "especies" to Valor.textos(Inventarios.especiesDe(p))
)
