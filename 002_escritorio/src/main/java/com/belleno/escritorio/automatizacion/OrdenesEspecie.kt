/*
 * Registers five commands in Catalogo: three that query the species catalog and two that compute
 * per-tree figures or fit a height-diameter curve. Each handler reads its arguments through `a`,
 * calls CommercialSpeciesCatalog, SibEngine or PremuestreoEngine, and returns either a
 * Valor.registro or a tabla. The three catalog commands call Anfitrion.cargarCatalogoDeEspecies
 * before any lookup; especie.volumen and especie.altura do not. List inputs pass through
 * comoNumero, and every input problem detected here is raised as ErrorDeOrden.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.SibEngine

/**
 * Ordenes sobre el catalogo de especies y sobre la ecuacion de volumen que
 * usa para cada una.
 *
 * Las ecuaciones salen de SibEngine; aqui solo se usan.
 */
fun registrarOrdenesDeEspecie() {

    // ---- Catalogo ----

    Catalogo.registrar(
        "especie.buscar",
        "Busca en el catalogo de especies por nombre comun, cientifico o codigo.",
        listOf(
            Parametro("texto", Parametro.Tipo.TEXTO, "Lo que se busca"),
            Parametro("limite", Parametro.Tipo.ENTERO,
                "Cuantas devolver como maximo", false, Valor.Entero(30)),
            Parametro("completo", Parametro.Tipo.LOGICO,
                "Buscar en el catalogo entero y no solo en las comerciales", false, Valor.Booleano(false)),
        ),
        "Tabla con el codigo y la etiqueta de cada especie",
        ejemplo = "especie.buscar(\"caoba\")",
    ) { a ->
        Anfitrion.cargarCatalogoDeEspecies()
        val texto = a.texto("texto")
        // The limit is clamped to 1..500, so a request for 0 becomes 1 and one for 1000 becomes
        // 500.
        val limite = a.enteroOpcional("limite", 30)!!.coerceIn(1, 500)
        // The full-catalog search takes no limit argument, so its result is cut with take; the
        // commercial search receives the limit directly.
        val encontradas = if (a.logico("completo")) {
            CommercialSpeciesCatalog.buscarCatalogoCompleto(texto).take(limite)
        } else {
            CommercialSpeciesCatalog.buscar(texto, limite)
        }
        tabla("codigo", "etiqueta", "nombre") {
            // Only the code of each result pair is used; label and name are looked up again from
            // the catalog by that code.
            for ((codigo, _) in encontradas) {
                fila(
                    Valor.Texto(codigo),
                    Valor.Texto(CommercialSpeciesCatalog.etiquetaBusquedaDe(codigo)),
                    Valor.Texto(CommercialSpeciesCatalog.nombreDe(codigo)),
                )
            }
        }
    }

    Catalogo.registrar(
        "especie.info",
        "Que sabe el programa de una especie: nombre, ecuacion aplicable y de donde sale.",
        listOf(Parametro("especie", Parametro.Tipo.TEXTO, "Codigo o nombre de la especie")),
        "Registro con el nombre y la ecuacion resuelta",
        ejemplo = "especie.info(\"POO\")",
    ) { a ->
        Anfitrion.cargarCatalogoDeEspecies()
        val especie = a.texto("especie")
        // The raw input text, not a normalized code, is passed both here and to nombreDe and
        // etiquetaBusquedaDe below.
        val r = SibEngine.resolverEspecieDetallada(especie)
        // ecuacion_propia is the negation of esRespaldo, and a null warning is returned as empty
        // text so the record always carries a text field.
        Valor.registro(
            "especie" to Valor.Texto(especie),
            "nombre" to Valor.Texto(CommercialSpeciesCatalog.nombreDe(especie)),
            "etiqueta" to Valor.Texto(CommercialSpeciesCatalog.etiquetaBusquedaDe(especie)),
            "ecuacion_de" to Valor.Texto(r.ecuacion.nombre),
            "modelo" to Valor.de(r.ecuacion.modelo),
            "a" to Valor.de(r.ecuacion.a),
            "b" to Valor.de(r.ecuacion.b),
            "c" to Valor.de(r.ecuacion.c),
            "d" to Valor.de(r.ecuacion.d),
            "ecuacion_propia" to Valor.Booleano(!r.esRespaldo),
            "advertencia" to Valor.Texto(r.advertencia.orEmpty()),
        )
    }

    Catalogo.registrar(
        "especie.catalogo",
        "Cuantas especies tiene cargadas el catalogo.",
        devuelve = "Registro con el tamano del catalogo",
        ejemplo = "especie.catalogo()",
    ) {
        Anfitrion.cargarCatalogoDeEspecies()
        Valor.registro(
            "especies" to Valor.de(CommercialSpeciesCatalog.catalogSize),
            "cargado" to Valor.Booleano(CommercialSpeciesCatalog.estaCargado),
        )
    }

    // ---- Calculo por arbol ----
    //
    // Una fila por arbol. El usuario pasa vectores de DAP y de altura; si la
    // altura llega con un solo valor se asume igual para todos los arboles.

    Catalogo.registrar(
        "especie.volumen",
        "Volumen, area basal, biomasa y carbono de un arbol, o de una lista de arboles.",
        listOf(
            Parametro("especie", Parametro.Tipo.TEXTO, "Codigo o nombre de la especie"),
            Parametro("dap", Parametro.Tipo.LISTA, "Diametro en cm. Admite un vector."),
            Parametro("altura", Parametro.Tipo.LISTA, "Altura en metros. Admite un vector."),
        ),
        "Tabla con un renglon por arbol",
        ejemplo = "especie.volumen(especie=\"POO\", dap=[25.4, 31.0], altura=[18.0, 21.5])",
    ) { a ->
        val especie = a.texto("especie")
        // Each element goes through comoNumero, so text such as "25,4" becomes 25.4 and anything
        // non-numeric aborts the whole command.
        val daps = a.lista("dap").map { it.comoNumero("dap") }
        val alturas = a.lista("altura").map { it.comoNumero("altura") }

        // Equal lengths pass, and so does a single height for any number of diameters: dap of 3
        // with altura of 1 passes, while dap of 3 with altura of 2, or dap of 1 with altura of 3,
        // throws. Both lists empty also passes and yields an empty table.
        if (daps.size != alturas.size && alturas.size != 1) {
            throw ErrorDeOrden("dap tiene ${daps.size} valores y altura tiene ${alturas.size}. Van emparejados.")
        }

        tabla(
            "especie", "dap_cm", "altura_m", "volumen_m3", "area_basal_m2",
            "biomasa_t", "carbono_t_co2", "ecuacion", "aplicable", "advertencia",
        ) {
            // With one height, getOrNull returns null for every index after 0 and first() is
            // reused, so dap=[20,30] with altura=[15] computes both trees at 15 m.
            daps.indices.forEach { i ->
                val h = alturas.getOrNull(i) ?: alturas.first()
                // Diameter and height are rounded to 2 decimals in the row and volume, basal area,
                // biomass and carbon to 6.
                val r = SibEngine.volumenArbol(especie, daps[i], h)
                fila(
                    Valor.Texto(r.especie),
                    Valor.redondo(r.dap, 2),
                    Valor.redondo(r.altura, 2),
                    Valor.redondo(r.volumen, 6),
                    Valor.redondo(r.areaBasal, 6),
                    Valor.redondo(r.biomasa, 6),
                    Valor.redondo(r.carbono, 6),
                    Valor.Texto(r.modeloVol),
                    Valor.Booleano(r.volumenAplicable),
                    Valor.Texto(r.advertenciaEspecie.orEmpty()),
                )
            }
        }
    }

    // Ajuste de la curva altura-diametro. Con un modelo dado se intenta ese;
    // si no se da o no se puede ajustar, se usa el mejor que encuentre SibEngine.

    Catalogo.registrar(
        "especie.altura",
        "Ajusta una curva altura-diametro a unos pares medidos y devuelve sus coeficientes.",
        listOf(
            Parametro("dap", Parametro.Tipo.LISTA, "Diametros en cm"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros, en el mismo orden"),
            Parametro("modelo", Parametro.Tipo.ENTERO,
                "Numero de modelo. Si se omite, se prueba el mejor.", false),
        ),
        "Registro con el modelo elegido, sus coeficientes y la calidad del ajuste (correlacion en por ciento)",
        ejemplo = "especie.altura(dap=[12,18,25,33], altura=[9,13,17,21])",
    ) { a ->
        val daps = a.lista("dap").map { it.comoNumero("dap") }
        // Unlike especie.volumen, no single-height broadcast is accepted here: lengths must match
        // exactly.
        val alturas = a.lista("altura").map { it.comoNumero("altura") }
        if (daps.size != alturas.size) {
            throw ErrorDeOrden("dap tiene ${daps.size} valores y altura tiene ${alturas.size}. Van emparejados.")
        }
        // This also rejects empty lists, since both sizes are already known to be equal.
        if (daps.size < 2) throw ErrorDeOrden("Hacen falta al menos dos arboles para ajustar una curva")

        // Pairs are formed by index, so the two lists must be in the same tree order.
        val pares = daps.indices.map { daps[it] to alturas[it] }
        // If a model number is given but ajustarAltura returns null, the elvis falls through to
        // ajustarMejorAltura, so the returned modelo field may differ from the one requested.
        val ajuste = a.enteroOpcional("modelo")?.let { SibEngine.ajustarAltura(it, pares) }
            ?: SibEngine.ajustarMejorAltura(pares)

        // Name and formula are looked up in PremuestreoEngine by the model number actually
        // returned, not by the one requested.
        Valor.registro(
            "modelo" to Valor.de(ajuste.modelo),
            "nombre" to Valor.Texto(PremuestreoEngine.nombreModelo(ajuste.modelo)),
            "formula" to Valor.Texto(PremuestreoEngine.formulaModelo(ajuste.modelo)),
            "a" to Valor.de(ajuste.a),
            "b" to Valor.de(ajuste.b),
            "correlacion_pct" to Valor.redondo(ajuste.corr, 4),
            "error_estandar" to Valor.redondo(ajuste.sxy, 6),
            "arboles_usados" to Valor.de(ajuste.n),
            "ajuste_valido" to Valor.Booleano(ajuste.ok),
        )
    }
}

/**
 * Text is trimmed and a comma turned into a dot, so " 12,5" gives 12.5, while "1.234,5" becomes
 * "1.234.5" and is rejected; any other Valor kind is rejected too.
 */
private fun Valor.comoNumero(nombre: String): Double = when (this) {
    is Valor.Numero -> v
    is Valor.Entero -> v.toDouble()
    is Valor.Texto -> v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("$nombre: \"${v}\" no es un numero")
    else -> throw ErrorDeOrden("$nombre solo admite numeros")
}
