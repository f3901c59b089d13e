/*
 * Registers the tree-count, sample-tree and natural-regeneration commands in Catalogo, each with
 * its parameters, a return description and an example. The inline handlers resolve the plot
 * through Contexto, validate the arguments, change the plot's lists in place and then call
 * Inventarios.guardar() before returning the new figure as a Valor. Commands that change data are
 * marked modifica = true, while the listing commands only read. The private helpers at the end are
 * shared by the handlers: conteoDe finds or creates a species entry, indice turns a diameter in cm
 * into a slot of the conteos array, and claseComoNumero accepts numbers or text with a decimal
 * comma.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.talbetec.data.ArbolTipo
import com.talbetec.data.ConteoEspecie
import com.talbetec.data.ParcelaPre

/**
 * El conteo de árboles, los árboles tipo y la regeneración.
 *
 * El conteo se identifica por especie y clase diamétrica, no por número de fila.
 */

fun registrarOrdenesDeConteo() {

    // =========================================================================
    // CONTEO DE ÁRBOLES — por especie y clase diamétrica
    // =========================================================================

    Catalogo.registrar(
        "conteo.listar",
        "El conteo por clase diamétrica de una parcela, o de todo el inventario.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("parcela", Parametro.Tipo.ENTERO, "Número de parcela. Si se omite, todas.", obligatorio = false),
            Parametro("especie", Parametro.Tipo.TEXTO, "Filtra por especie", obligatorio = false),
        ),
        retorna = "Tabla con parcela, especie, clase en cm y número de árboles",
        ejemplo = """conteo.listar(parcela=3)""",
    ) { args ->
        conteoListar(args)
    }

    // Setting a class replaces whatever it held, unlike conteo.sumar, which adds to it.
    Catalogo.registrar(
        "conteo.fijar",
        "Deja una clase diamétrica con exactamente ese número de árboles.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Código o nombre de la especie"),
            Parametro("clase", Parametro.Tipo.NUMERO,
                "Clase diamétrica en cm: 10, 12, 14, etc. Un DAP medido también " +
                    "vale: se archiva en su clase, igual que en la boleta de campo."),
            Parametro("arboles", Parametro.Tipo.ENTERO, "Cuántos árboles quedan en esa clase"),
        ),
        retorna = "Cuántos árboles tiene ahora esa clase",
        modifica = true,
        ejemplo = """conteo.fijar(parcela=3, especie="PIN", clase=14, arboles=5)""",
    ) { args ->
        val parcela = Contexto.parcela(args)
        // The class and the count are checked before conteoDe runs, so a bad class or a negative
        // count throws before a new empty species entry can be added to the plot.
        val i = indice(args.numero("clase"))
        val n = args.entero("arboles")
        if (n < 0) throw ErrorDeOrden("árboles no puede ser negativo. Para restar usa conteo.sumar con un número negativo.")
        val conteo = conteoDe(parcela, args.texto("especie"))
        // The index comes from indice, so a value such as 14 lands in the slot Inventarios assigns
        // to that class, and any earlier count there is overwritten.
        conteo.conteos[i] = n
        // Saving happens only after the change, so a request that fails validation writes nothing.
        Inventarios.guardar()
        Valor.de(n)
    }

    // The count defaults to 1, so calling it with only species and class adds one tree.
    Catalogo.registrar(
        "conteo.sumar",
        "Suma árboles a una clase. Con un número negativo, resta.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Código o nombre de la especie"),
            Parametro("clase", Parametro.Tipo.NUMERO,
                "Clase diamétrica en cm. Un DAP medido también vale: se archiva en su clase."),
            Parametro("arboles", Parametro.Tipo.ENTERO,
                "Cuántos sumar. Negativo para restar.", obligatorio = false, porDefecto = Valor.Entero(1)),
        ),
        retorna = "Cuántos árboles tiene ahora esa clase",
        modifica = true,
        ejemplo = """conteo.sumar(parcela=3, especie="PIN", clase=14)""",
    ) { args ->
        conteoSumar(args)
    }

    // The class list and the tree list are paired by position, so the k-th class gets the k-th
    // count.
    Catalogo.registrar(
        "conteo.cargar",
        "Carga de golpe el conteo de una especie: un vector de clases y otro de árboles.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Código o nombre de la especie"),
            Parametro("clases", Parametro.Tipo.LISTA,
                "Clases diamétricas en cm. Valen también los DAP medidos: cada uno " +
                    "cae en su clase."),
            Parametro("arboles", Parametro.Tipo.LISTA, "Árboles de cada clase, en el mismo orden"),
            Parametro("reemplazar", Parametro.Tipo.LOGICO,
                "Borra lo que hubiera de esa especie antes de cargar", obligatorio = false, porDefecto = Valor.Booleano(true)),
        ),
        retorna = "Cuántos árboles quedaron en total en esa especie",
        modifica = true,
        ejemplo = """conteo.cargar(parcela=3, especie="PIN", clases=[10,12,14], arboles=[2,5,3])""",
    ) { args ->
        val parcela = Contexto.parcela(args)
        // Each class may come as a number or as text such as "12,5", and claseComoNumero turns it
        // into a Double.
        val clases = args.lista("clases").map { claseComoNumero(it) }
        val arboles = args.enteros("arboles")
        // Lists of different lengths are rejected before anything is touched.
        if (clases.size != arboles.size)
            throw ErrorDeOrden("clases tiene ${clases.size} valores y árboles tiene ${arboles.size}. " +
                "Tienen que ir emparejados uno a uno.")

        // This first pass checks every class and count before the species is looked up or cleared,
        // so one bad entry never leaves the species half-erased.
        clases.forEachIndexed { k, clase ->
            indice(clase)
            if (arboles[k] < 0) throw ErrorDeOrden("La clase de $clase cm lleva ${arboles[k]} árboles: no puede ser negativo")
        }
        val conteo = conteoDe(parcela, args.texto("especie"))
        // With reemplazar true (the default), every class of this species is set to 0 first, so
        // the load replaces the species instead of adding to it.
        if (args.logico("reemplazar", true)) {
            for (i in conteo.conteos.indices) conteo.conteos[i] = 0
        }
        // The counts are added with +=, so two entries that fall in the same class add together:
        // clases=[12,12] with arboles=[2,3] leaves 5 in class 12.
        clases.forEachIndexed { k, clase ->
            val i = indice(clase)
            val n = arboles[k]
            if (n < 0) throw ErrorDeOrden("La clase de $clase cm lleva $n árboles: no puede ser negativo")
            conteo.conteos[i] += n
        }
        Inventarios.guardar()
        // Returns the species total after the load: clases=[10,12,14] and arboles=[2,5,3] with
        // reemplazar leave 2+5+3 = 10.
        Valor.de(conteo.conteos.sum())
    }

    // The result is the number of trees removed, not the number left.
    Catalogo.registrar(
        "conteo.vaciar",
        "Borra el conteo de una parcela, entero o solo de una especie.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Si se omite, se borra el conteo entero", obligatorio = false),
        ),
        retorna = "Cuántos árboles se borraron",
        modifica = true,
        ejemplo = """conteo.vaciar(parcela=3)""",
    ) { args ->
        conteoVaciar(args)
    }

    // =========================================================================
    // ÁRBOLES TIPO
    // =========================================================================

    Catalogo.registrar(
        "arbol_tipo.listar",
        "Los árboles tipo, con DAP, altura y edad. De ellos sale la curva altura-diámetro.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("parcela", Parametro.Tipo.ENTERO, "Número de parcela. Si se omite, todos.", obligatorio = false),
        ),
        retorna = "Tabla con parcela, especie, dap, altura y edad",
        ejemplo = """arbol_tipo.listar()""",
    ) { args ->
        arbolTipoListar(args)
    }

    // Edad is optional and defaults to 0.0, which construirArbolTipo accepts because it only
    // rejects negative ages.
    Catalogo.registrar(
        "arbol_tipo.agregar",
        "Añade un árbol tipo a una parcela.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Código o nombre de la especie"),
            Parametro("dap", Parametro.Tipo.NUMERO, "Diámetro a la altura del pecho, en cm"),
            Parametro("altura", Parametro.Tipo.NUMERO, "Altura total, en metros"),
            Parametro("edad", Parametro.Tipo.NUMERO, "Edad del árbol, en años",
                obligatorio = false, porDefecto = Valor.Numero(0.0)),
        ),
        retorna = "Cuántos árboles tipo tiene ahora la parcela",
        modifica = true,
        ejemplo = """arbol_tipo.agregar(parcela=3, especie="PIN", dap=28.4, altura=19.2, edad=22)""",
    ) { args ->
        arbolTipoAgregar(args)
    }

    // The optional edad list, like altura, is meant to run in the same order as the dap list.
    Catalogo.registrar(
        "arbol_tipo.cargar",
        "Carga varios árboles tipo de golpe, con vectores de DAP y altura.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie de todos ellos"),
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetros en cm"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros, en el mismo orden"),
            Parametro("edad", Parametro.Tipo.LISTA, "Edades en años, en el mismo orden", obligatorio = false),
            Parametro("reemplazar", Parametro.Tipo.LOGICO, "Borra los que hubiera antes", obligatorio = false, porDefecto = Valor.Booleano(true)),
        ),
        retorna = "Cuántos árboles tipo tiene ahora la parcela",
        modifica = true,
        ejemplo = """arbol_tipo.cargar(parcela=3, especie="PIN", dap=[28.4,31.0], altura=[19.2,20.5])""",
    ) { args ->
        arbolTipoCargar(args)
    }

    // Without an index the plot's whole list of sample trees is emptied.
    Catalogo.registrar(
        "arbol_tipo.borrar",
        "Quita un árbol tipo por su posición, o todos los de la parcela.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("indice", Parametro.Tipo.ENTERO,
                "Posición, empezando en 1. Si se omite, se borran todos.", obligatorio = false),
        ),
        retorna = "Cuántos quedan",
        modifica = true,
        ejemplo = """arbol_tipo.borrar(parcela=3, índice=2)""",
    ) { args ->
        val parcela = Contexto.parcela(args)
        // The index is 1-based, as the user sees it in the listing.
        val i = args.enteroOpcional("indice")
        if (i == null) {
            parcela.arbolesTipo.clear()
        } else {
            // Any index outside 1..size is rejected, and on a plot with no sample trees every
            // index is rejected.
            if (i < 1 || i > parcela.arbolesTipo.size)
                throw ErrorDeOrden("La parcela ${parcela.numero} tiene ${parcela.arbolesTipo.size} " +
                    "árboles tipo; no hay un $i.")
            // The 1-based index is moved to 0-based here: índice=2 removes the element at position
            // 1, and later trees move up one place.
            parcela.arbolesTipo.removeAt(i - 1)
        }
        Inventarios.guardar()
        // Returns how many sample trees are left, so it is 0 after a full clear.
        Valor.de(parcela.arbolesTipo.size)
    }

    // =========================================================================
    // REGENERACIÓN NATURAL
    // =========================================================================

    Catalogo.registrar(
        "regeneracion.listar",
        "La regeneración natural anotada en cada parcela.",
        listOf(Contexto.parametroInventario()),
        retorna = "Tabla con parcela y los dos conteos de regeneración",
        ejemplo = """regeneracion.listar()""",
    ) { args ->
        regeneracionListar(args)
    }

    // Both counts are optional, so a call can set either one.
    Catalogo.registrar(
        "regeneracion.fijar",
        "Anota la regeneración natural de una parcela.",
        listOf(
            Contexto.parametroInventario(),
            Contexto.parametroParcela(),
            Parametro("altura_mayor_1_3m", Parametro.Tipo.ENTERO, "Plantas de más de 1,30 m de alto", obligatorio = false),
            Parametro("diametro_menor_10cm", Parametro.Tipo.ENTERO, "Plantas de menos de 10 cm de diámetro", obligatorio = false),
        ),
        retorna = "Total de regeneración de la parcela",
        modifica = true,
        ejemplo = """regeneracion.fijar(parcela=3, altura_mayor_1_3m=12, diametro_menor_10cm=30)""",
    ) { args ->
        regeneracionFijar(args)
    }
}

// -----------------------------------------------------------------------------
// Conteo, árboles tipo y regeneración
// -----------------------------------------------------------------------------

/** La especie ya cargada en una parcela, o una vacía lista para llenarse. */
private fun conteoDe(p: ParcelaPre, especie: String): ConteoEspecie {
    // The name is trimmed before it is compared and before it is stored, so " PIN " and "PIN" are
    // the same species.
    val nombre = especie.trim()
    // A blank name throws here, before any entry is created.
    if (nombre.isBlank()) throw ErrorDeOrden("La especie no puede ir vacía")
    // The match ignores case, so "pin" reuses an existing "PIN". When there is no match, a new
    // entry is added to the plot's list at once, so it is saved on the next Inventarios.guardar()
    // even if all its classes stay at zero.
    return p.conteos.firstOrNull { it.especie.equals(nombre, ignoreCase = true) }
        ?: ConteoEspecie(especie = nombre).also { p.conteos.add(it) }
}

/** El índice de una clase diamétrica, con un error que dice qué se pidió. */
private fun indice(claseCm: Double): Int =
    Inventarios.indiceDeClase(claseCm)
        ?: throw ErrorDeOrden(
            "La clase de $claseCm cm no existe. Las clases van de 10 cm en " +
                "adelante, de 2 en 2.")

/** Una clase que puede venir como 12 o como "12": tolera la coma del español. */
private fun claseComoNumero(v: Valor): Double = when (v) {
    is Valor.Numero -> v.v
    is Valor.Entero -> v.v.toDouble()
    is Valor.Texto -> v.v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("\"${v.v}\" no es una clase diamétrica")
    else -> throw ErrorDeOrden("clases solo admite números")
}

/** Un número que puede venir como número o como texto; el error nombra el campo. */
private fun numeroDe(v: Valor, campo: String): Double = when (v) {
    is Valor.Numero -> v.v
    is Valor.Entero -> v.v.toDouble()
    is Valor.Texto -> v.v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("$campo: \"${v.v}\" no es un número")
    else -> throw ErrorDeOrden("$campo solo admite números")
}

/** Un árbol tipo validado: DAP y altura positivos, edad no negativa. */
private fun construirArbolTipo(especie: String, dap: Double, altura: Double, edad: Double): ArbolTipo {
    // A DAP of exactly 0 is rejected, as well as a negative one.
    if (dap <= 0) throw ErrorDeOrden("El DAP tiene que ser mayor que cero; llego $dap")
    // A height must also be strictly positive; 0 m throws.
    if (altura <= 0) throw ErrorDeOrden("La altura tiene que ser mayor que cero; llego $altura")
    // An age of 0 is allowed, which is what arbol_tipo.agregar uses when edad is left out.
    if (edad < 0) throw ErrorDeOrden("La edad no puede ser negativa")
    // The species is trimmed again here, so a sample tree never stores spaces at the start or end
    // of its name.
    return ArbolTipo(especie = especie.trim(), dapCm = dap, alturaM = altura, edad = edad)
}
