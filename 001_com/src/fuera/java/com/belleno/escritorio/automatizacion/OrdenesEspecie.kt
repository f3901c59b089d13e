/*
 * Registers five species commands with Catalogo, each with its name, summary, parameters, return
 * description, example call and handler. Four commands hand off to named handlers. The
 * height-diameter command has its handler written inline. It reads paired diameter and height
 * lists and turns each entry into a Double. It then fits a curve through SibEngine and returns the
 * model's number, name, formula, coefficients and fit statistics as one record.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.SibEngine

/**
 * Órdenes del catálogo de especies y de la curva altura-diámetro.
 */
internal fun registrarOrdenesDeEspecie() {
    // Only texto is required. limite and completo are marked optional, with 30 and false given as
    // example values.
    Catalogo.registrar(
        nombre = "especie.buscar",
        resumen = "Busca en el catálogo de especies por nombre común, científico o código.",
        params = listOf(
            Parametro("texto", Parametro.Tipo.TEXTO, "Lo que se busca"),
            Parametro("limite", Parametro.Tipo.ENTERO, "Cuántas devolver como máximo", opcional = true, ejemplo = Valor.Entero(30)),
            Parametro(
                "completo", Parametro.Tipo.LOGICO,
                "Buscar en el catálogo entero y no solo en las comerciales",
                opcional = true, ejemplo = Valor.Booleano(false)
            )
        ),
        devuelve = "Tabla con el código y la etiqueta de cada especie",
        ejemplo = "especie.buscar(\"caoba\")",
        fn = especieBuscar
    )

    // Takes a single required argument, which can be either a species code or a name, as in the
    // POO example.
    Catalogo.registrar(
        nombre = "especie.info",
        resumen = "Que sabe el programa de una especie: nombre, ecuación aplicable y de donde sale.",
        params = listOf(
            Parametro("especie", Parametro.Tipo.TEXTO, "Código o nombre de la especie")
        ),
        devuelve = "Registro con el nombre y la ecuación resuelta",
        ejemplo = "especie.info(\"POO\")",
        fn = especieInfo
    )

    // Registered without a params argument, so it is called with empty parentheses, as its example
    // shows.
    Catalogo.registrar(
        nombre = "especie.catalogo",
        resumen = "Cuántas especies tiene cargadas el catálogo.",
        devuelve = "Registro con el tamaño del catálogo",
        ejemplo = "especie.catalogo()",
        fn = especieCatalogo
    )

    // dap and altura are list-typed so one call can cover several trees. In the example, 25.4 is
    // paired with 18.0 and 31.0 with 21.5, giving one row per tree.
    Catalogo.registrar(
        nombre = "especie.volumen",
        resumen = "Volumen, área basal, biomasa y carbono de un árbol, o de una lista de árboles.",
        params = listOf(
            Parametro("especie", Parametro.Tipo.TEXTO, "Código o nombre de la especie"),
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetro en cm. Admite un vector."),
            Parametro("altura", Parametro.Tipo.LISTA, "Altura en metros. Admite un vector.")
        ),
        devuelve = "Tabla con un renglón por árbol",
        ejemplo = "especie.volumen(especie=\"POO\", dap=[25.4, 31.0], altura=[18.0, 21.5])",
        fn = especieVolumen
    )

    // Each list entry goes through comoNumero: whole numbers become Double, text such as " 12,5 "
    // becomes 12.5, and any other value raises ErrorDeOrden naming the field.
    Catalogo.registrar(
        nombre = "especie.altura",
        resumen = "Ajusta una curva altura-diámetro a unos pares medidos y devuelve sus coeficientes.",
        params = listOf(
            Parametro("dap", Parametro.Tipo.LISTA, "Diámetros en cm"),
            Parametro("altura", Parametro.Tipo.LISTA, "Alturas en metros, en el mismo orden"),
            Parametro(
                "modelo", Parametro.Tipo.ENTERO,
                "Número de modelo. Si se omite, se prueba el mejor.", opcional = true
            )
        ),
        devuelve = "Registro con el modelo elegido, sus coeficientes y la calidad del ajuste (correlación en por ciento)",
        ejemplo = "especie.altura(dap=[12,18,25,33], altura=[9,13,17,21])",
        fn = { a ->
            val dap = a.lista("dap").map { it.comoNumero("dap") }
            val altura = a.lista("altura").map { it.comoNumero("altura") }

            if (dap.size != altura.size) {
                // The pairs are built by index, so the lengths must match. For example, four
                // diameters with three heights would leave one diameter without a height.
                throw ErrorDeOrden(
                    "dap tiene ${dap.size} valores y altura tiene ${altura.size}. " +
                        "Van emparejados."
                )
            }
            if (dap.size < 2) {
                // This check runs after the length check, so both lists are the same size here.
                // Empty or single-tree input is rejected.
                throw ErrorDeOrden("Hacen falta al menos dos árboles para ajustar una curva")
            }

            val pares = dap.indices.map { dap[it] to altura[it] }
            val modelo = a.enteroOpcional("modelo")

            // Con número de modelo se ajusta ese; si no se puede, se prueba el mejor.
            val ajuste = if (modelo != null) {
                // If fitting the requested model returns null, the best model is fitted instead.
                // The record's modelo field then reports the model actually used, which may differ
                // from the one requested.
                SibEngine.ajustarAltura(modelo, pares) ?: SibEngine.ajustarMejorAltura(pares)
            } else {
                // In the returned record, corr is rounded to 4 decimals as correlacion_pct, and
                // sxy is rounded to 6 decimals as error_estandar.
                SibEngine.ajustarMejorAltura(pares)
            }

            Valor.registro(
                "modelo" to Valor.de(ajuste.modelo),
                "nombre" to Valor.Texto(PremuestreoEngine.nombreModelo(ajuste.modelo)),
                "formula" to Valor.Texto(PremuestreoEngine.formulaModelo(ajuste.modelo)),
                "a" to Valor.de(ajuste.a),
                "b" to Valor.de(ajuste.b),
                "correlacion_pct" to Valor.redondo(ajuste.corr, 4),
                "error_estandar" to Valor.redondo(ajuste.sxy, 6),
                "arboles_usados" to Valor.de(ajuste.n),
                "ajuste_valido" to Valor.Booleano(ajuste.ok)
            )
        }
    )
}

/** Convierte un valor a número; el texto admite coma decimal. */
private fun Valor.comoNumero(campo: String): Double = when (this) {
    is Valor.Numero -> v
    is Valor.Entero -> v.toDouble()
    is Valor.Texto -> v.trim().replace(',', '.').toDoubleOrNull()
        ?: throw ErrorDeOrden("$campo: \"${v}\" no es un número")
    else -> throw ErrorDeOrden("$campo solo admite números")
}
