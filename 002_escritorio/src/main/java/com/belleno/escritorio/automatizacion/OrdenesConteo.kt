/*
 * Registers in Catalogo the orders that read and edit a parcel's diameter-class counts, its sample
 * trees and its natural regeneration. Each editing handler follows the same path: it resolves the
 * parcel through Contexto, validates the arguments, changes the ParcelaPre in memory, calls
 * Inventarios.guardar() and returns a Valor. The three listing handlers only build a table and do
 * not save. Species counts live in the parcel's conteos list as one ConteoEspecie per species,
 * matched ignoring case; each holds an array indexed by diameter class, which Inventarios converts
 * to and from centimetres.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.ArbolTipo
import com.talbetec.data.ConteoEspecie
import com.talbetec.data.ParcelaPre

// ==========================================================================
//  Conteos por clase diametrica, arboles tipo y regeneracion de una parcela.
// ==========================================================================

internal fun registrarOrdenesDeConteo() {

    // Lists counts from one parcel, or from every parcel in ascending number order when parcela is
    // omitted; the species filter compares ignoring case.
    Catalogo.registrar(
        nombre = "conteo.listar",
        descripcion = "El conteo por clase diametrica de una parcela, o de todo el inventario.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("parcela", Parametro.Tipo.ENTERO,
                "Numero de parcela. Si se omite, todas.", requerido = false),
            Parametro("especie", Parametro.Tipo.TEXTO, "Filtra por especie", requerido = false)
        ),
        devuelve = "Tabla con parcela, especie, clase en cm y numero de arboles",
        ejemplo = "conteo.listar(parcela=3)"
    ) { a ->
        val inv = Contexto.inventario(a)
        val num = a.enteroOpcional("parcela")
        val parcelas = if (num != null) listOf(Contexto.parcela(inv, num))
                       else inv.parcelas.sortedBy { it.numero }
        val especie = a.textoOpcional("especie")?.trim()

        // Emits only classes with at least one tree, and turns the array position back into
        // centimetres with Inventarios.dapDeClase. For example, a count array whose third slot
        // holds 4 yields one row with that slot's class in cm and 4.
        tabla("parcela", "especie", "clase_cm", "arboles") {
            parcelas.forEach { p ->
                p.conteos
                    .filter { especie == null || it.especie.equals(especie, true) }
                    .forEach { c ->
                        c.conteos.forEachIndexed { i, n ->
                            if (n > 0) fila(Valor.de(p.numero), Valor.Texto(c.especie),
                                Valor.de(Inventarios.dapDeClase(i)), Valor.de(n))
                        }
                    }
            }
        }
    }

    // --- Conteo ----------------------------------------------------------

    Catalogo.registrar(
        nombre = "conteo.fijar",
        descripcion = "Deja una clase diametrica con exactamente ese numero de arboles.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Codigo o nombre de la especie"),
            Parametro("clase", Parametro.Tipo.NUMERO,
                "Clase diametrica en cm: 10, 12, 14... Un DAP medido tambien vale: " +
                "se archiva en su clase, igual que en la boleta de campo."),
            Parametro("arboles", Parametro.Tipo.ENTERO, "Cuantos arboles quedan en esa clase")
        ),
        modifica = true,
        devuelve = "Cuantos arboles tiene ahora esa clase",
        ejemplo = "conteo.fijar(parcela=3, especie=\"PIN\", clase=14, arboles=5)"
    ) { a ->
        val p = Contexto.parcela(a)
        // The class and the count are checked before conteoDe runs, because conteoDe adds a new
        // species entry when none exists; failing afterwards would leave an empty species in the
        // parcel.
        val i = indice(a.numero("clase"))
        val n = a.entero("arboles")
        if (n < 0) throw ErrorDeOrden("arboles no puede ser negativo. Para restar usa conteo.sumar con un numero negativo.")
        val c = conteoDe(p, a.texto("especie"))
        // Overwrites the slot outright, unlike conteo.sumar, which adds to it.
        c.conteos[i] = n
        Inventarios.guardar()
        Valor.de(n)
    }

    // The increment defaults to 1, so each call without arboles counts one tree, as when tallying
    // in the field.
    Catalogo.registrar(
        nombre = "conteo.sumar",
        descripcion = "Suma arboles a una clase. Con un numero negativo, resta.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Codigo o nombre de la especie"),
            Parametro("clase", Parametro.Tipo.NUMERO,
                "Clase diametrica en cm. Un DAP medido tambien vale: se archiva en su clase."),
            Parametro("arboles", Parametro.Tipo.ENTERO, "Cuantos sumar. Negativo para restar.",
                requerido = false, porDefecto = Valor.Entero(1))
        ),
        modifica = true,
        devuelve = "Cuantos arboles tiene ahora esa clase",
        ejemplo = "conteo.sumar(parcela=3, especie=\"PIN\", clase=14)"
    ) { a ->
        val p = Contexto.parcela(a)
        val i = indice(a.numero("clase"))
        val n = a.enteroOpcional("arboles", 1)!!
        val c = conteoDe(p, a.texto("especie"))
        // The result is clamped at zero, so over-subtracting never stores a negative count. For
        // example, 3 trees minus 5 leaves 0, not -2.
        c.conteos[i] = (c.conteos[i] + n).coerceAtLeast(0)
        Inventarios.guardar()
        Valor.de(c.conteos[i])
    }

    // Loads a whole species from two paired vectors, either replacing the species' previous counts
    // or adding to them.
    Catalogo.registrar(
        nombre = "conteo.cargar",
        descripcion = "Carga de golpe el conteo de una especie: un vector de clases y otro de arboles.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Codigo o nombre de la especie"),
            Parametro("clases", Parametro.Tipo.LISTA,
                "Clases diametricas en cm. Valen tambien los DAP medidos: cada uno cae en su clase."),
            Parametro("arboles", Parametro.Tipo.LISTA, "Arboles de cada clase, en el mismo orden"),
            Parametro("reemplazar", Parametro.Tipo.LOGICO,
                "Borra lo que hubiera de esa especie antes de cargar",
                requerido = false, porDefecto = Valor.Booleano(true))
        ),
        modifica = true,
        devuelve = "Cuantos arboles quedaron en total en esa especie",
        ejemplo = "conteo.cargar(parcela=3, especie=\"PIN\", clases=[10,12,14], arboles=[2,5,3])"
    ) { a ->
        val p = Contexto.parcela(a)
        // Each class may arrive as a number or as text; text such as "14,5" is read as 14.5 by
        // claseComoNumero.
        val clases = a.lista("clases").map { claseComoNumero(it) }
        val arboles = a.enteros("arboles")
        if (clases.size != arboles.size)
            throw ErrorDeOrden("clases tiene ${clases.size} valores y arboles tiene ${arboles.size}. Tienen que ir emparejados uno a uno.")
        // This first pass checks every class and count before the species entry is fetched or
        // zeroed. Any bad element therefore raises ErrorDeOrden with the parcel untouched.
        clases.forEachIndexed { k, clase ->
            indice(clase)
            if (arboles[k] < 0) throw ErrorDeOrden("La clase de ${clase} cm lleva ${arboles[k]} arboles: no puede ser negativo")
        }

        val c = conteoDe(p, a.texto("especie"))
        // With reemplazar true (the default), every class of this species is zeroed first. With
        // false, the vectors add on top of what was already there.
        if (a.logico("reemplazar", true)) for (i in c.conteos.indices) c.conteos[i] = 0
        clases.forEachIndexed { k, clase ->
            val i = indice(clase)
            val n = arboles[k]
            if (n < 0) throw ErrorDeOrden("La clase de ${clase} cm lleva $n arboles: no puede ser negativo")
            // Uses += so that repeated classes, or several measured DAPs falling into the same
            // class, accumulate. For example, clases=[14,14] with arboles=[2,3] gives 5 in class
            // 14.
            c.conteos[i] += n
        }
        Inventarios.guardar()
        // The total is summed over all classes of this species, not just the ones loaded in this
        // call.
        Valor.de(c.conteos.sum())
    }

    // Empties the whole count, or only the entries of one species.
    Catalogo.registrar(
        nombre = "conteo.vaciar",
        descripcion = "Borra el conteo de una parcela, entero o solo de una especie.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Si se omite, se borra el conteo entero",
                requerido = false)
        ),
        modifica = true,
        devuelve = "Cuantos arboles se borraron",
        ejemplo = "conteo.vaciar(parcela=3)"
    ) { a ->
        val p = Contexto.parcela(a)
        val especie = a.textoOpcional("especie")?.trim()
        // The number of trees removed is derived as the parcel total before minus the total after.
        // For example, 40 before and 28 after returns 12; a species that does not exist returns 0.
        val antes = p.totalArboles()
        // A blank or absent species clears every species; otherwise every entry that matches
        // ignoring case is removed.
        if (especie.isNullOrBlank()) p.conteos.clear()
        else p.conteos.removeAll { it.especie.equals(especie, true) }
        Inventarios.guardar()
        Valor.de(antes - p.totalArboles())
    }

    // --- Arboles tipo ----------------------------------------------------
    //
    // De estos sale la curva altura-diametro.

    Catalogo.registrar(
        nombre = "arbol_tipo.listar",
        descripcion = "Los arboles tipo, con DAP, altura y edad. De ellos sale la curva altura-diametro.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("parcela", Parametro.Tipo.ENTERO, "Numero de parcela. Si se omite, todos.", requerido = false)
        ),
        devuelve = "Tabla con parcela, especie, dap, altura y edad",
        ejemplo = "arbol_tipo.listar()"
    ) { a ->
        val inv = Contexto.inventario(a)
        val num = a.enteroOpcional("parcela")
        val parcelas = if (num != null) listOf(Contexto.parcela(inv, num))
                       else inv.parcelas.sortedBy { it.numero }

        // The indice column is the 1-based position in arbolesTipo, the same number
        // arbol_tipo.borrar expects. DAP and height are rounded to 2 decimals and age to 1.
        tabla("parcela", "indice", "especie", "dap_cm", "altura_m", "edad") {
            parcelas.forEach { p ->
                p.arbolesTipo.forEachIndexed { i, arbol ->
                    fila(Valor.de(p.numero), Valor.de(i + 1), Valor.Texto(arbol.especie),
                        Valor.redondo(arbol.dap, 2), Valor.redondo(arbol.altura, 2), Valor.redondo(arbol.edad, 1))
                }
            }
        }
    }

    Catalogo.registrar(
        nombre = "arbol_tipo.agregar",
        descripcion = "Anade un arbol tipo a una parcela.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Codigo o nombre de la especie"),
            Parametro("dap", Parametro.Tipo.NUMERO, "Diametro a la altura del pecho, en cm"),
            Parametro("altura", Parametro.Tipo.NUMERO, "Altura total, en metros"),
            Parametro("edad", Parametro.Tipo.NUMERO, "Edad del arbol, en años",
                requerido = false, porDefecto = Valor.Numero(0.0))
        ),
        modifica = true,
        devuelve = "Cuantos arboles tipo tiene ahora la parcela",
        ejemplo = "arbol_tipo.agregar(parcela=3, especie=\"PIN\", dap=28.4, altura=19.2, edad=22)"
    ) { a ->
        val p = Contexto.parcela(a)
        // construirArbolTipo validates DAP, height and age before the tree is added, so an invalid
        // tree never enters the list. Age defaults to 0.0 when omitted.
        val arbol = construirArbolTipo(a.texto("especie"), a.numero("dap"), a.numero("altura"), a.numeroOpcional("edad", 0.0)!!)
        p.arbolesTipo.add(arbol)
        Inventarios.guardar()
        // Returns the new length of the parcel's list, which is also the 1-based index of the tree
        // just added.
        Valor.de(p.arbolesTipo.size)
    }

    // Loads several sample trees of a single species from vectors of DAP and height that are
    // paired position by position.
    Catalogo.registrar(
        nombre = "arbol_tipo.cargar",
        descripcion = "Carga varios arboles tipo de golpe, con vectores de DAP y altura.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie de todos ellos"),
            Parametro("dap", Parametro.Tipo.LISTA, "Diametros en cm"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros, en el mismo orden"),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años, en el mismo orden", requerido = false),
            Parametro("reemplazar", Parametro.Tipo.LOGICO, "Borra los que hubiera antes",
                requerido = false, porDefecto = Valor.Booleano(true))
        ),
        modifica = true,
        devuelve = "Cuantos arboles tipo tiene ahora la parcela",
        ejemplo = "arbol_tipo.cargar(parcela=3, especie=\"PIN\", dap=[28.4,31.0], altura=[19.2,20.5])"
    ) { a ->
        val p = Contexto.parcela(a)
        val dap = a.lista("dap").map { numeroDe(it, "dap") }
        val altura = a.lista("altura").map { numeroDe(it, "altura") }
        // Age is optional; an absent or empty list gives every tree an age of 0.0 through
        // getOrNull below.
        val edad = a.listaOpcional("edad").map { numeroDe(it, "edad") }
        if (dap.size != altura.size)
            throw ErrorDeOrden("dap tiene ${dap.size} valores y altura tiene ${altura.size}. Van emparejados.")
        // An age vector that is given must match the DAP vector in length; only an empty one is
        // allowed to differ.
        if (edad.isNotEmpty() && edad.size != dap.size)
            throw ErrorDeOrden("edad tiene ${edad.size} valores y dap tiene ${dap.size}. Van emparejados.")

        val especie = a.texto("especie")
        // Every tree is built, and so validated, before the old list is cleared. An invalid value
        // anywhere therefore raises ErrorDeOrden and keeps the existing sample trees.
        val nuevos = dap.indices.map { i ->
            construirArbolTipo(especie, dap[i], altura[i], edad.getOrNull(i) ?: 0.0)
        }
        if (a.logico("reemplazar", true)) p.arbolesTipo.clear()
        p.arbolesTipo.addAll(nuevos)
        Inventarios.guardar()
        Valor.de(p.arbolesTipo.size)
    }

    // Removes sample trees by 1-based position, or all of them when indice is omitted.
    Catalogo.registrar(
        nombre = "arbol_tipo.borrar",
        descripcion = "Quita un arbol tipo por su posicion, o todos los de la parcela.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("indice", Parametro.Tipo.ENTERO,
                "Posicion, empezando en 1. Si se omite, se borran todos.", requerido = false)
        ),
        modifica = true,
        devuelve = "Cuantos quedan",
        ejemplo = "arbol_tipo.borrar(parcela=3, indice=2)"
    ) { a ->
        val p = Contexto.parcela(a)
        val i = a.enteroOpcional("indice")
        if (i == null) p.arbolesTipo.clear()
        else {
            // The range check turns an out-of-range position into an ErrorDeOrden that states how
            // many trees exist, instead of letting removeAt fail.
            if (i < 1 || i > p.arbolesTipo.size)
                throw ErrorDeOrden("La parcela ${p.numero} tiene ${p.arbolesTipo.size} arboles tipo; no hay un $i.")
            // The position is 1-based, so indice=2 removes element 1. Later trees shift down one
            // place, which changes their indices in arbol_tipo.listar.
            p.arbolesTipo.removeAt(i - 1)
        }
        Inventarios.guardar()
        Valor.de(p.arbolesTipo.size)
    }

    // --- Regeneracion ----------------------------------------------------

    Catalogo.registrar(
        nombre = "regeneracion.listar",
        descripcion = "La regeneracion natural anotada en cada parcela.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla con parcela y los dos conteos de regeneracion",
        ejemplo = "regeneracion.listar()"
    ) { a ->
        val inv = Contexto.inventario(a)
        // The total column is the sum of the two regeneration counters for each parcel, with
        // parcels in ascending number order.
        tabla("parcela", "altura_mayor_1_3m", "diametro_menor_10cm", "total") {
            inv.parcelas.sortedBy { it.numero }.forEach { p ->
                fila(Valor.de(p.numero), Valor.de(p.regeneracionAlturaMayor13m),
                    Valor.de(p.regeneracionDiametroMenor10cm),
                    Valor.de(p.regeneracionAlturaMayor13m + p.regeneracionDiametroMenor10cm))
            }
        }
    }

    // Sets either or both regeneration counters of a parcel.
    Catalogo.registrar(
        nombre = "regeneracion.fijar",
        descripcion = "Anota la regeneracion natural de una parcela.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("altura_mayor_1_3m", Parametro.Tipo.ENTERO,
                "Plantas de mas de 1,30 m de alto", requerido = false),
            Parametro("diametro_menor_10cm", Parametro.Tipo.ENTERO,
                "Plantas de menos de 10 cm de diametro", requerido = false)
        ),
        modifica = true,
        devuelve = "Total de regeneracion de la parcela",
        ejemplo = "regeneracion.fijar(parcela=3, altura_mayor_1_3m=12, diametro_menor_10cm=30)"
    ) { a ->
        val p = Contexto.parcela(a)
        // An omitted counter keeps its previous value. For example, with 12 and 30 stored, passing
        // only altura_mayor_1_3m=5 leaves 5 and 30 and returns 35.
        a.enteroOpcional("altura_mayor_1_3m")?.let {
            if (it < 0) throw ErrorDeOrden("altura_mayor_1_3m no puede ser negativo")
            p.regeneracionAlturaMayor13m = it
        }
        a.enteroOpcional("diametro_menor_10cm")?.let {
            if (it < 0) throw ErrorDeOrden("diametro_menor_10cm no puede ser negativo")
            p.regeneracionDiametroMenor10cm = it
        }
        // The inventory is saved even when both counters were omitted and nothing changed.
        Inventarios.guardar()
        Valor.de(p.regeneracionAlturaMayor13m + p.regeneracionDiametroMenor10cm)
    }
}

// ==========================================================================
//  Ayudas propias de este modulo
// ==========================================================================

private fun conteoDe(p: ParcelaPre, especie: String): ConteoEspecie {
    // Looks up the species entry by its trimmed name, ignoring case, and creates and appends an
    // empty one when none matches. Callers therefore get a live ConteoEspecie whose changes land
    // directly in the parcel, and they must finish their own validation first to avoid leaving an
    // empty entry behind.
    val limpia = especie.trim()
    if (limpia.isBlank()) throw ErrorDeOrden("La especie no puede ir vacia")
    val ya = p.conteos.indexOfFirst { it.especie.equals(limpia, true) }
    if (ya >= 0) return p.conteos[ya]
    return ConteoEspecie(especie = limpia).also { p.conteos.add(it) }
}

/**
 * Converts centimetres to a slot of the count array through Inventarios.indiceDeClase, and raises
 * ErrorDeOrden when that call returns null for the class.
 */
private fun indice(claseCm: Double): Int =
    Inventarios.indiceDeClase(claseCm)
        ?: throw ErrorDeOrden(
            "La clase de ${claseCm} cm no existe. Las clases van de 10 cm en adelante, de 2 en 2.")

/** Una clase puede darse ya como numero o como el DAP que se midio. */
private fun claseComoNumero(v: Valor): Double = when (v) {
    is Valor.Numero -> v.v
    is Valor.Entero -> v.v.toDouble()
    is Valor.Texto -> v.v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("\"${v.v}\" no es una clase diametrica")
    else -> throw ErrorDeOrden("clases solo admite numeros")
}

/**
 * Reads a number from a list element, either numeric or text with a comma or point as decimal
 * separator. Errors name the field so the user can tell which vector failed.
 */
private fun numeroDe(v: Valor, campo: String): Double = when (v) {
    is Valor.Numero -> v.v
    is Valor.Entero -> v.v.toDouble()
    is Valor.Texto -> v.v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("$campo: \"${v.v}\" no es un numero")
    else -> throw ErrorDeOrden("$campo solo admite numeros")
}

/**
 * Checks a sample tree's values and builds it with the species name trimmed. DAP and height must
 * be strictly positive, while an age of 0 is accepted.
 */
private fun construirArbolTipo(especie: String, dap: Double, altura: Double, edad: Double): ArbolTipo {
    if (dap <= 0) throw ErrorDeOrden("El DAP tiene que ser mayor que cero; llego $dap")
    if (altura <= 0) throw ErrorDeOrden("La altura tiene que ser mayor que cero; llego $altura")
    if (edad < 0) throw ErrorDeOrden("La edad no puede ser negativa")
    return ArbolTipo(especie = especie.trim(), dap = dap, altura = altura, edad = edad)
}
