/*
 * Registers seven commands in Catalogo that read and change which volume equation each species of
 * an inventory uses. The read commands (listar, ver) combine the hand-assigned equation from
 * Inventarios with the automatic one from EcuacionAutomatica and the resolution origin from
 * SibEngine, and prefer the hand-assigned value field by field. The write commands build an
 * EquationSnapshot from a catalog entry, a validated hand-written formula or the automatic
 * equation, and store it with Inventarios.asignarEcuacion; restablecer stores null instead.
 * fichaDeEcuacion turns a stored snapshot into the returned record, and procedencia turns the
 * origin into readable text.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.CatalogoEcuaciones
import com.talbetec.calc.EquationSyntax
import com.talbetec.data.EcuacionAutomatica
import com.talbetec.data.EquationSnapshot
import com.talbetec.data.SibEngine

/**
 * Ordenes para consultar y cambiar la ecuacion de volumen de cada especie.
 */
fun registrarOrdenesDeEcuacion() {

    // For each species, name, formula and source come from the manual equation when one exists,
    // otherwise from the automatic one plus a fixed source text; procedencia and advertencia come
    // from the SibEngine resolution in both cases.
    Catalogo.registrar(
        nombre = "ecuacion.listar",
        descripcion = "Con que ecuacion se esta calculando cada especie del inventario.",
        parametros = listOf(Contexto.parametroInventario()),
        devuelve = "Tabla con especie, ecuacion, formula, origen y procedencia",
        ejemplo = "ecuacion.listar()",
    ) { a ->
        val inv = Contexto.inventario(a)
        // The seven column names must stay in the same order as the seven values passed to fila
        // below.
        tabla("especie", "ecuacion", "formula", "elegida", "procedencia",
            "fuente", "advertencia") {
            for (especie in Inventarios.especiesDe(inv)) {
                // A null result means no equation was chosen by hand, which also makes the elegida
                // column false.
                val manual = Inventarios.ecuacionDe(inv, especie)
                val resuelta = SibEngine.resolverEspecieDetallada(especie)
                val auto = EcuacionAutomatica.describir(especie)
                fila(
                    Valor.Texto(especie),
                    Valor.Texto(manual?.displayName ?: auto.nombreVisible),
                    Valor.Texto(manual?.formula ?: auto.formula),
                    Valor.Booleano(manual != null),
                    Valor.Texto(procedencia(resuelta.origen)),
                    Valor.Texto(manual?.sourceTitle ?: "Tabla oficial de volumen"),
                    Valor.Texto(resuelta.advertencia ?: ""),
                )
            }
        }
    }

    // Unlike listar, this works for a single species and still answers when no inventory can be
    // read.
    Catalogo.registrar(
        nombre = "ecuacion.ver",
        descripcion = "La ecuacion que se aplicaria a una especie, con su formula y sus coeficientes.",
        parametros = listOf(
            Parametro("especie", Parametro.Tipo.TEXTO, "Codigo o nombre de la especie"),
            Contexto.parametroInventario(),
        ),
        devuelve = "Registro con la ecuacion en uso y la automatica",
        ejemplo = "ecuacion.ver(\"PIN\")",
    ) { a ->
        val especie = a.texto("especie")
        val resuelta = SibEngine.resolverEspecieDetallada(especie)
        val auto = EcuacionAutomatica.describir(especie)
        // Si no se puede leer el inventario, se muestra solo la automatica.
        val manual = if (a.tiene("inventario") || Inventarios.actual != null) {
            // runCatching turns any failure while reading the inventory into null, so the record
            // falls back to the automatic equation instead of failing the command.
            runCatching { Inventarios.ecuacionDe(Contexto.inventario(a), especie) }.getOrNull()
        } else null
        Valor.registro(
            "especie" to Valor.Texto(especie),
            "especie_resuelta" to Valor.Texto(auto.especieResuelta),
            "en_uso" to Valor.Texto(manual?.displayName ?: auto.nombreVisible),
            "formula" to Valor.Texto(manual?.formula ?: auto.formula),
            "coeficientes" to Valor.Texto(auto.parametros),
            "modelo" to Valor.de(resuelta.ecuacion.modelo),
            "elegida_a_mano" to Valor.Booleano(manual != null),
            "procedencia" to Valor.Texto(procedencia(resuelta.origen)),
            "advertencia" to Valor.Texto(resuelta.advertencia ?: ""),
            "automatica_formula" to Valor.Texto(auto.formula),
            "automatica_nombre" to Valor.Texto(auto.nombreVisible),
        )
    }

    Catalogo.registrar(
        nombre = "ecuacion.catalogo",
        descripcion = "Busca en el catalogo de ecuaciones de volumen publicadas.",
        parametros = listOf(
            Parametro("texto", Parametro.Tipo.TEXTO, "Nombre, especie, region o institucion", false, Valor.Texto("")),
            Parametro("pais", Parametro.Tipo.TEXTO, "Filtra por pais", false),
            Parametro("limite", Parametro.Tipo.ENTERO, "Cuantas devolver como maximo", false, Valor.Entero(50)),
        ),
        devuelve = "Tabla con id, nombre, especie, pais, formula y fuente",
        ejemplo = "ecuacion.catalogo(texto=\"oocarpa\")",
    ) { a ->
        val encontradas = CatalogoEcuaciones.buscar(
            a.textoOpcional("texto", "")!!,
            a.textoOpcional("pais"),
        )
        // The limit defaults to 50 and is clamped to 1..1000, so limite=0 returns at most one row
        // and limite=5000 at most 1000; take returns fewer when fewer match.
        val limite = a.enteroOpcional("limite", 50)!!.coerceIn(1, 1000)
        tabla("id", "nombre", "especie", "pais", "region", "institucion",
            "ano", "formula", "tipo_volumen", "fuente") {
            for (e in encontradas.take(limite)) {
                fila(
                    Valor.Texto(e.id),
                    Valor.Texto(e.displayName),
                    Valor.Texto(e.scientificName),
                    Valor.Texto(e.country),
                    Valor.Texto(e.region),
                    Valor.Texto(e.institution),
                    Valor.de(e.year),
                    Valor.Texto(e.belleNoFormula),
                    Valor.Texto(e.volumeType),
                    Valor.Texto(e.sourceTitle),
                )
            }
        }
    }

    Catalogo.registrar(
        nombre = "ecuacion.fijar",
        descripcion = "Asigna a una especie una ecuacion del catalogo, en todas las parcelas.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie del inventario a la que se le asigna"),
            Parametro("id", Parametro.Tipo.TEXTO, "Identificador de la ecuacion, el que devuelve ecuacion.catalogo"),
        ),
        devuelve = "Registro con la ecuacion que quedo asignada",
        escribe = true,
        ejemplo = "ecuacion.fijar(especie=\"PIN\", id=\"hn_pinus_oocarpa_icf\")",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        val id = a.texto("id")
        // An unknown id throws before anything is written, so the inventory stays unchanged.
        val eq = CatalogoEcuaciones.porId(id)
            ?: throw ErrorDeOrden(
                "No hay ninguna ecuacion con el id \"$id\". Buscala con ecuacion.catalogo()."
            )
        // The snapshot records the species it was applied to, so the stored copy keeps that link.
        val snapshot = EquationSnapshot.de(eq, emptyList(), especieAplicada = especie)
        // Assignment replaces any earlier equation for this species across the whole inventory.
        Inventarios.asignarEcuacion(inv, especie, snapshot)
        fichaDeEcuacion(especie, snapshot)
    }

    Catalogo.registrar(
        nombre = "ecuacion.escribir",
        descripcion = "Asigna a una especie una ecuacion escrita a mano. Se comprueba antes de aceptarla.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie a la que se le asigna"),
            Parametro("formula", Parametro.Tipo.TEXTO, "La ecuacion, usando D para el diametro y H para la altura"),
            Parametro("nombre", Parametro.Tipo.TEXTO, "Como llamarla en el informe", false),
            Parametro("fuente", Parametro.Tipo.TEXTO, "De donde sale, para poder citarla", false),
        ),
        devuelve = "Registro con la ecuacion asignada y como se interpreto",
        escribe = true,
        ejemplo = "ecuacion.escribir(especie=\"PIN\", formula=\"0.0000594*D^1.87*H^1.02\")",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        // The formula is validated first; only a non-null canonical form is accepted and stored.
        val revision = EquationSyntax.validarVolumen(a.texto("formula"))
        val canonica = revision.canonica
            ?: throw ErrorDeOrden("La ecuacion no se pudo interpretar: ${revision.error}")
        val nombre = a.textoOpcional("nombre", "")!!
        val snapshot = EquationSnapshot.manual(
            formulaCanonica = canonica,
            nombre = nombre.ifBlank { "Ecuacion propia ($especie)" },
            fuente = a.textoOpcional("fuente", "")!!,
            especieAplicada = especie,
        )
        Inventarios.asignarEcuacion(inv, especie, snapshot)
        // The standard record is extended with the canonical text and the validator's notes, so
        // the caller can see how the formula was read; these two keys do not collide with
        // fichaDeEcuacion's keys.
        Valor.Registro(
            fichaDeEcuacion(especie, snapshot).v + mapOf(
                "interpretada_como" to Valor.Texto(canonica),
                "notas" to Valor.textos(revision.notas),
            )
        )
    }

    Catalogo.registrar(
        nombre = "ecuacion.congelar",
        descripcion = "Fija la automatica como si se hubiera elegido a mano: deja de depender del codigo de especie.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie a congelar"),
        ),
        devuelve = "Registro con la ecuacion congelada",
        escribe = true,
        ejemplo = "ecuacion.congelar(especie=\"PIN\")",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        // The automatic equation is copied into a snapshot and stored like a manual choice, so
        // listar and ver report it as chosen by hand from then on.
        val snapshot = EcuacionAutomatica.comoSnapshot(especie)
        Inventarios.asignarEcuacion(inv, especie, snapshot)
        fichaDeEcuacion(especie, snapshot)
    }

    Catalogo.registrar(
        nombre = "ecuacion.restablecer",
        descripcion = "Quita la ecuacion elegida y vuelve a la automatica de la especie.",
        parametros = listOf(
            Contexto.parametroInventario(),
            Parametro("especie", Parametro.Tipo.TEXTO, "Especie a restablecer"),
        ),
        devuelve = "Nombre de la automatica que vuelve a aplicarse",
        escribe = true,
        ejemplo = "ecuacion.restablecer(especie=\"PIN\")",
    ) { a ->
        val inv = Contexto.inventario(a)
        val especie = a.texto("especie")
        // Storing null removes the manual choice; the return value is the automatic equation that
        // now applies.
        Inventarios.asignarEcuacion(inv, especie, null)
        Valor.Texto(EcuacionAutomatica.describir(especie).nombreVisible)
    }
}

/**
 * Shared by fijar, escribir and congelar so all three return the same record shape for a stored
 * snapshot.
 */
private fun fichaDeEcuacion(especie: String, snap: EquationSnapshot): Valor.Registro =
    Valor.registro(
        "especie" to Valor.Texto(especie),
        "id" to Valor.Texto(snap.equationId),
        "nombre" to Valor.Texto(snap.displayName),
        "formula" to Valor.Texto(snap.formula),
        "variables" to Valor.textos(snap.variables),
        "tipo_volumen" to Valor.Texto(snap.volumeType),
        "corteza" to Valor.Texto(snap.bark),
        "catalogo" to Valor.Texto(snap.catalogoVisible),
        "fuente" to Valor.Texto(snap.sourceTitle),
        "url" to Valor.Texto(snap.sourceUrl),
        "advertencias" to Valor.textos(snap.warnings),
    )

/**
 * The when is exhaustive over the enum with no else branch, so adding a new origin constant will
 * not compile until a text is added here.
 */
private fun procedencia(origen: SibEngine.OrigenEcuacion): String = when (origen) {
    SibEngine.OrigenEcuacion.ESPECIE_PROPIA -> "ecuacion propia de la especie"
    SibEngine.OrigenEcuacion.GRUPO_CONIFERA -> "ecuacion de pino, por ser conifera"
    SibEngine.OrigenEcuacion.TAXONOMIA_CONIFERA -> "ecuacion de pino, por taxonomia"
    SibEngine.OrigenEcuacion.TAXONOMIA_LATIFOLIADA -> "latifoliada generica, por taxonomia"
    SibEngine.OrigenEcuacion.NO_RECONOCIDA -> "especie no reconocida: latifoliada generica"
}
