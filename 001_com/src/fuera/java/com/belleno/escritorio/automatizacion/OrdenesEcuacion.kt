/*
 * Registers seven script commands in Catalogo to inspect, search and assign the volume equation
 * each species of an inventory uses. The read commands build records from SibEngine,
 * EcuacionAutomatica and CatalogoEcuaciones, or delegate to listarEcuaciones and buscarEcuaciones.
 * The write commands resolve the inventory through Contexto.inventario, obtain an
 * EquationSnapshot, hand it to Inventarios, and report it with fichaDeEcuacion so their outputs
 * share one shape. The commands exist in Catalogo only once registrarOrdenesDeEcuacion has run.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.CatalogoEcuaciones
import com.talbetec.calc.EquationSyntax
import com.talbetec.data.EcuacionAutomatica
import com.talbetec.data.EquationSnapshot
import com.talbetec.data.SibEngine

fun registrarOrdenesDeEcuacion() {
    Catalogo.registrar(
        "ecuacion.listar",
        "Con que ecuación se está calculando cada especie del inventario.",
        listOf(Contexto.parametroInventario()),
        "Tabla con especie, ecuación, fórmula, origen y procedencia",
        ejemplo = """ecuacion.listar()""",
    ) { a -> listarEcuaciones(a) }

    Catalogo.registrar(
        "ecuacion.ver",
        "La ecuación que se aplicaría a una especie, con su fórmula y sus coeficientes.",
        listOf(
            Parametro("especie", Parametro.Tipo.TEXTO, "Código o nombre de la especie"),
            Contexto.parametroInventario(),
        ),
        "Registro con la ecuación en uso y la automática",
        ejemplo = """ecuacion.ver("PIN")""",
    ) { a ->
        val especie = a.texto("especie")
        // resuelta supplies the model, origin and warning. auto supplies the resolved species name
        // and the coefficients, so "coeficientes" always shows the automatic equation's values,
        // even when a hand-picked one is in use.
        val resuelta = SibEngine.resolverEspecieDetallada(especie)
        val auto = EcuacionAutomatica.describir(especie)
        // Sin inventario disponible, o si falla la consulta, se muestra la automática
        val fijada = a.tiene("inventario") || Inventarios.actual != null
        // runCatching turns any failure of Contexto.inventario or ecuacionDe into null, so a null
        // elegida means either no hand-picked equation or a failed lookup, and both are reported
        // the same way.
        val elegida = if (fijada) runCatching { Inventarios.ecuacionDe(Contexto.inventario(a), especie) }.getOrNull() else null

        // Name and formula fall back one field at a time, so with no inventory "en_uso" equals
        // "automatica_nombre" and "elegida_a_mano" is false.
        val nombre = elegida?.displayName ?: auto.nombreVisible
        val formula = elegida?.formula ?: auto.formula
        Valor.registro(
            "especie" to Valor.Texto(especie),
            "especie_resuelta" to Valor.Texto(auto.especieResuelta),
            "en_uso" to Valor.Texto(nombre),
            "formula" to Valor.Texto(formula),
            "coeficientes" to Valor.Texto(auto.parametros),
            "modelo" to Valor.de(resuelta.ecuacion.modelo),
            "elegida_a_mano" to Valor.Booleano(elegida != null),
            "procedencia" to Valor.Texto(procedencia(resuelta.origen)),
            "advertencia" to Valor.Texto(resuelta.advertencia.orEmpty()),
            "automatica_formula" to Valor.Texto(auto.formula),
            "automatica_nombre" to Valor.Texto(auto.nombreVisible),
        )
    }

    // Optional parameters take their porDefecto values when omitted: empty text and a limit of 50,
    // while "pais" has no default.
    Catalogo.registrar(
        "ecuacion.catalogo",
        "Busca en el catálogo de ecuaciones de volumen publicadas.",
        listOf(
            Parametro("texto", Parametro.Tipo.TEXTO, "Nombre, especie, región o institución", requerido = false, porDefecto = Valor.Texto("")),
            Parametro("pais", Parametro.Tipo.TEXTO, "Filtra por país", requerido = false),
            Parametro("limite", Parametro.Tipo.ENTERO, "Cuántas devolver como máximo", requerido = false, porDefecto = Valor.Entero(50)),
        ),
        "Tabla con id, nombre, especie, país, fórmula y fuente",
        ejemplo = """ecuacion.catalogo(texto="oocarpa")""",
    ) { a -> buscarEcuaciones(a) }

    Catalogo.registrar(
        "ecuacion.fijar",
        "Asigna a una especie una ecuación del catálogo, en todas las parcelas.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie del inventario a la que se le asigna"),
            Parametro("id", Parametro.Tipo.TEXTO, "Identificador de la ecuación, el que devuelve ecuacion.catalogo"),
        ),
        "Registro con la ecuación que quedo asignada",
        true,
        """ecuacion.fijar(especie="PIN", id="hn_pinus_oocarpa_icf")""",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        val id = a.texto("id")
        // An unknown id aborts with ErrorDeOrden before the inventory is touched, and the message
        // points the user to ecuacion.catalogo to find a valid id.
        val equation = CatalogoEcuaciones.porId(id)
            ?: throw ErrorDeOrden("No hay ninguna ecuación con el id \"$id\". Buscala con ecuacion.catalogo().")
        // The snapshot is tagged with the target species, so the same catalog equation can be
        // assigned to several species as separate snapshots.
        val snapshot = EquationSnapshot.de(equation, emptyList(), especie = especie)
        // Assignment happens before the record is built, so the returned record describes what was
        // stored.
        Inventarios.asignarEcuacion(inv, especie, snapshot)
        fichaDeEcuacion(especie, snapshot)
    }

    Catalogo.registrar(
        "ecuacion.escribir",
        "Asigna a una especie una ecuación escrita a mano. Se comprueba antes de aceptarla.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie a la que se le asigna"),
            Parametro("formula", Parametro.Tipo.TEXTO, "La ecuación, usando D para el diámetro y H para la altura"),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como llamarla en el informe", requerido = false),
            Parametro("fuente", Parametro.Tipo.TEXTO, "De donde sale, para poder citarla", requerido = false),
        ),
        "Registro con la ecuación asignada y como se interpreto",
        true,
        """ecuacion.escribir(especie="PIN", formula="0.0000594*D^1.87*H^1.02")""",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        // The formula is checked before anything is assigned; a null canonica means it was
        // rejected, and revision.error is passed to the user with nothing changed.
        val revision = EquationSyntax.validarVolumen(a.texto("formula"))
        val canonica = revision.canonica
            ?: throw ErrorDeOrden("La ecuación no se pudo interpretar: ${revision.error}")
        // A missing or blank name becomes, for species PIN, "Ecuación propia (PIN)".
        val nombre = a.textoOpcional("nombre", "")!!.ifBlank { "Ecuación propia ($especie)" }
        // The canonical form is stored rather than the raw text, so the formula the inventory uses
        // is the one reported back in "interpretada_como".
        val snapshot = EquationSnapshot.manual(
            formula = canonica,
            nombre = nombre,
            fuente = a.textoOpcional("fuente", "")!!,
            especie = especie,
        )
        Inventarios.asignarEcuacion(inv, especie, snapshot)
        // Builds the usual ficha and adds two keys; with Kotlin's map plus, entries on the right
        // would replace equal keys, but neither name appears in fichaDeEcuacion.
        Valor.Registro(
            fichaDeEcuacion(especie, snapshot).v + mapOf(
                "interpretada_como" to Valor.Texto(canonica),
                "notas" to Valor.textos(revision.notas),
            )
        )
    }

    Catalogo.registrar(
        "ecuacion.congelar",
        "Fija la automática como si se hubiera elegido a mano: deja de depender del código de especie.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie a congelar"),
        ),
        "Registro con la ecuación congelada",
        true,
        """ecuacion.congelar(especie="PIN")""",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        // Inventarios.congelarEcuacion decides which snapshot is frozen; this command only reports
        // what it returns.
        val snapshot = Inventarios.congelarEcuacion(inv, especie)
        fichaDeEcuacion(especie, snapshot)
    }

    Catalogo.registrar(
        "ecuacion.restablecer",
        "Quita la ecuación elegida y vuelve a la automática de la especie.",
        listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie a restablecer"),
        ),
        "Nombre de la automática que vuelve a aplicarse",
        true,
        """ecuacion.restablecer(especie="PIN")""",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        // After the reset, the reported name is read fresh from EcuacionAutomatica for the same
        // species text that was passed in.
        Inventarios.restablecerEcuacion(inv, especie)
        Valor.registro(
            "especie" to Valor.Texto(especie),
            "ecuacion" to Valor.Texto(EcuacionAutomatica.nombreVisibleDe(especie)),
        )
    }
}

/**
 * Flattens a snapshot into the record returned by fijar, escribir and congelar; list fields go
 * through Valor.textos, and every other field is copied as text.
 */
private fun fichaDeEcuacion(especie: String, s: EquationSnapshot): Valor.Registro =
    Valor.registro(
        "especie" to Valor.Texto(especie),
        "id" to Valor.Texto(s.equationId),
        "nombre" to Valor.Texto(s.displayName),
        "formula" to Valor.Texto(s.formula),
        "variables" to Valor.textos(s.variables),
        "tipo_volumen" to Valor.Texto(s.volumeType),
        "corteza" to Valor.Texto(s.bark),
        "catalogo" to Valor.Texto(s.catalogoVisible),
        "fuente" to Valor.Texto(s.sourceTitle),
        "url" to Valor.Texto(s.sourceUrl),
        "advertencias" to Valor.textos(s.warnings),
    )

/**
 * A when used as an expression without else must cover every OrigenEcuacion value, so adding a
 * value there stops compilation until it gets a text here.
 */
private fun procedencia(origen: SibEngine.OrigenEcuacion): String = when (origen) {
    SibEngine.OrigenEcuacion.ESPECIE_PROPIA -> "ecuación propia de la especie"
    // Both conifer origins map to the pine equation, and only the wording shows whether it came
    // from the group or from taxonomy.
    SibEngine.OrigenEcuacion.GRUPO_CONIFERA -> "ecuación de pino, por ser conífera"
    SibEngine.OrigenEcuacion.TAXONOMIA_CONIFERA -> "ecuación de pino, por taxonomía"
    SibEngine.OrigenEcuacion.TAXONOMIA_LATIFOLIADA -> "latifoliada genérica, por taxonomía"
    SibEngine.OrigenEcuacion.NO_RECONOCIDA -> "especie no reconocida: latifoliada genérica"
}
