/*
 * Builds a read-only report on one census inventory's diameter-height curve into a shared
 * Resultados canvas. abrir fills a fresh canvas through pintar and then opens it in a 940x660
 * VentanaHerramienta. pintar writes the counts and the curve currently applied, then asks
 * InventariosCenso.curvaDe for an analysis. Only when one exists does it append coverage, model
 * comparison, ensemble and sample-height sections, always in that order. The object keeps no state
 * of its own; every section only appends to the Resultados it is given, and both exits from pintar
 * end with alPrincipio.
 */
package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.ui.Resultados
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.calc.CensoEngine
import com.talbetec.calc.LocalizedVolumeEngine
import com.talbetec.data.HypsometricModels

import java.awt.Component

import kotlin.math.floor

/**
 * Ventana con la curva diametro-altura de un inventario del censo: la curva que se
 * aplica, la cobertura de los datos, la comparacion de los siete modelos y su ensamble.
 */
object VentanaCurvaAltura {

    fun abrir(padre: Component?, inv: CensoInventario) {
        val lienzo = Resultados()
        // The canvas is fully painted before the window opens, so the window never shows a
        // half-built report.
        pintar(lienzo, inv)
        VentanaHerramienta.abrir(
            padre,
            "Curva de altura de ${EtiquetasCenso.nombre(inv)}",
            "La relacion entre el diametro y la altura de este inventario, ajustada " +
                "con sus propios arboles medidos. Con ella se completan las alturas que faltan.",
            lienzo, 940, 660, null, "Cerrar",
        )
    }

    fun pintar(r: Resultados, inv: CensoInventario) {
        // Clearing first lets the same Resultados be repainted without sections piling up from an
        // earlier call.
        r.limpiar()
        val conAltura = InventariosCenso.conAlturaMedida(inv)
        val total = inv.arboles.size

        r.seccion(
            "Curva diametro-altura",
            "Ajustada con los arboles de este inventario que tienen altura medida.",
        )
        // "Sin altura" is derived as total minus measured, so 12 trees with 7 measured heights
        // show 5. The minimum of 5 is fixed text here and is not read from curvaDe.
        r.indicadores(
            "Arboles" to total.toString(),
            "Con altura medida" to conAltura.toString(),
            "Sin altura" to "${total - conAltura}",
            "Minimo para ajustar" to "5",
        )
        laQueSeAplica(r, inv)

        // A null analysis means no curve could be fitted. The warning then quotes the current
        // measured count, and the early return skips every later section.
        val analisis = InventariosCenso.curvaDe(inv)
        if (analisis == null) {
            r.aviso(
                "No hay curva todavia: hacen falta al menos 5 " +
                    "arboles con altura medida y ahora mismo hay $conAltura. Mientras tanto, los " +
                    "arboles sin altura quedan fuera del volumen; los que si la tienen se " +
                    "calculan con la suya.",
                Resultados.Nivel.AVISO,
            )
            r.alPrincipio()
            return
        }

        cobertura(r, analisis)
        comparacion(r, analisis)
        ensamble(r, analisis)
        prevision(r, analisis)
        r.alPrincipio()
    }

    /** La curva con que se calcula el volumen de este inventario. */
    private fun laQueSeAplica(r: Resultados, inv: CensoInventario) {
        val m = InventariosCenso.curvaCenso(inv)
        r.seccion("La curva que se esta aplicando", InventariosCenso.nombreDeLaCurva(inv))

        // The ensemble check runs before the null check on m. An inventory set to use the ensemble
        // therefore gets only this note, even when no single-model curve exists.
        if (inv.curvaEnsamble) {
            r.nota(
                "Este inventario usa el ENSAMBLE. Predice mejor -esta validado fuera de " +
                    "muestra, y el detalle esta mas abajo- pero da un numero distinto del que " +
                    "da el procedimiento del metodo con los mismos arboles. Se cambia en Datos " +
                    "del inventario.",
            )
            return
        }

        if (m == null) {
            r.nota("Todavia no hay curva ajustada; abajo se explica que falta.")
            return
        }
        // The coefficients are printed with 8 decimals and the correlation r with one decimal
        // followed by a percent sign.
        r.formula(
            "Modelo hipsometrico en uso",
            "M${m.numero}:  a = ${"%.8f".format(m.a)},  b = ${"%.8f".format(m.b)},  " +
                "c = ${"%.8f".format(m.c)}",
            "De los siete modelos del censo se aplica el de mayor correlacion, que aqui es el " +
                "M${m.numero} con ${"%.1f".format(m.r)} % de correlacion. Es el procedimiento " +
                "del metodo y el que reproduce los planes de manejo anteriores del mismo predio.",
        )
        r.nota(
            "Lo de abajo analiza la OTRA curva, la de ensamble, que este inventario no esta " +
                "usando. Sirve para decidir: si su error de prediccion es bastante menor, puede " +
                "compensar cambiarla en Datos del inventario, sabiendo que entonces el volumen " +
                "ya no sera el que da el procedimiento del metodo.",
        )
    }

    private fun cobertura(r: Resultados, analisis: LocalizedVolumeEngine.Analisis) {
        val c = analisis.cobertura
        r.seccion("De donde salen los datos", "El rango que cubren las alturas medidas.")
        r.tabla(
            listOf("Concepto", "Valor"),
            listOf(
                listOf("Arboles del inventario", c.nArboles),
                listOf("Con altura medida", c.nAlturas),
                listOf("Rango de DAP del inventario",
                    "%.1f a %.1f cm".format(c.dapMinInventario, c.dapMaxInventario)),
                listOf("Rango con altura medida",
                    "%.1f a %.1f cm".format(c.dapMinConAltura, c.dapMaxConAltura)),
                listOf("Cobertura del rango", "%.1f %%".format(c.fraccionCubierta * 100)),
            ),
        )
        if (c.huecos.isNotEmpty()) {
            // Each gap is a pair of diameters, so (20.0, 30.0) is shown as "de 20.0 a 30.0 cm",
            // with gaps joined by semicolons.
            val txt = c.huecos.joinToString("; ") { "de %.1f a %.1f cm".format(it.first, it.second) }
            r.aviso(
                "Hay tramos de diametro sin ninguna altura medida: $txt. En esos tramos la " +
                    "curva no interpola, extrapola.",
                Resultados.Nivel.AVISO,
            )
        }
        for (a in analisis.avisos) r.aviso(a, Resultados.Nivel.AVISO)
    }

    /** Los siete, ordenados por lo bien que predicen datos que no intervinieron. */
    private fun comparacion(r: Resultados, analisis: LocalizedVolumeEngine.Analisis) {
        // This maps model number to ensemble weight. If a model number appears twice, associate
        // keeps the last weight.
        val pesos = analisis.pesos.associate { it.modelo to it.peso }
        r.seccion("Comparacion de los siete modelos",
            "Ordenados por su error fuera de muestra, que es el que dice como se portara con " +
                "un arbol que no vio al ajustarse.")
        r.tabla(
            listOf("Modelo", "Ecuacion ajustada", "RMSE (m)", "MAE (m)", "Sesgo (m)", "R2",
                "Peso (%)", "Estado"),
            analisis.metricas
                .sortedBy { if (it.valido) it.rmse else Double.MAX_VALUE }
                .map { m ->
                    val ajuste = analisis.modelos.firstOrNull { it.numero == m.modelo }
                    listOf(
                        "M${m.modelo}",
                        ecuacionDe(m.modelo, ajuste),
                        if (m.valido) m.rmse else "-",
                        if (m.valido) m.mae else "-",
                        if (m.valido) m.sesgo else "-",
                        if (m.valido) m.r2 else "-",
                        pesos[m.modelo]?.takeIf { it > 0.0 }?.let { it * 100 } ?: "-",
                        if (m.valido) "usado" else (m.motivoExclusion ?: "descartado"),
                    )
                },
            columnasDerecha = mapOf(2 to 3, 3 to 3, 4 to 3, 5 to 4, 6 to 1),
            prefNumericas = 260,
        )
        r.nota(
            "El R2 esta para mirarlo, no para decidir con el: mide lo bien que el modelo " +
                "reproduce los puntos con los que se ajusto, asi que premia al que se pega " +
                "demasiado a ellos. El RMSE de aqui se calcula con ${analisis.metodoValidacion}, " +
                "o sea sobre arboles que el modelo no vio.",
        )
    }

    /** El nombre del modelo con sus coeficientes ajustados, para leer la curva tal cual queda. */
    private fun ecuacionDe(modelo: Int, ajuste: CensoEngine.ModeloAjustado?): String {
        // The name is looked up first in HypsometricModels.nombres, then in
        // CensoEngine.NOMBRES_HD, and finally falls back to "M" plus the number, for example "M4".
        val nombre = HypsometricModels.nombres[modelo] ?: CensoEngine.NOMBRES_HD[modelo] ?: "M$modelo"
        if (ajuste == null) return nombre
        // The c term is left out when c is exactly 0.0, so such a model reads with a and b only.
        val c = if (ajuste.c != 0.0) "  c=" + "%.5f".format(ajuste.c) else ""
        return "$nombre   a=" + "%.5f".format(ajuste.a) + "  b=" + "%.5f".format(ajuste.b) + c
    }

    private fun ensamble(r: Resultados, analisis: LocalizedVolumeEngine.Analisis) {
        r.seccion("La curva que se usa",
            "No es un modelo suelto, sino la combinacion de los que aportan.")
        // A positive value means the ensemble predicts better. For example, 1.250 m minus 1.180 m
        // gives 0.070 m of improvement, while zero or a negative value selects the second message.
        val mejora = analisis.rmseMejorIndividual - analisis.rmseEnsamble
        r.indicadores(
            "Mejor modelo individual" to "M${analisis.mejorIndividual}",
            "Su RMSE" to "%.3f m".format(analisis.rmseMejorIndividual),
            "RMSE del ensamble" to "%.3f m".format(analisis.rmseEnsamble),
            "Dispersion entre modelos" to "%.3f m".format(analisis.consensoMedio),
        )
        r.nota(
            if (mejora > 0.0) "El ensamble mejora al mejor modelo individual en %.3f m de RMSE."
                .format(mejora)
            else "El ensamble no mejora al mejor modelo individual, y se conserva igualmente: " +
                "promediar varios modelos da una curva que se porta peor de milagro y mejor casi " +
                "siempre cuando cambian los datos.",
        )
        // Only models with a positive weight are listed, heaviest first. The table is skipped
        // entirely when no model carries weight.
        val usados = analisis.pesos.filter { it.peso > 0.0 }.sortedByDescending { it.peso }
        if (usados.isNotEmpty()) {
            r.tabla(
                listOf("Modelo", "Nombre", "Peso (%)"),
                usados.map {
                    listOf("M${it.modelo}", HypsometricModels.nombres[it.modelo] ?: "-", it.peso * 100)
                },
                columnasDerecha = mapOf(2 to 2),
            )
        }

        // The resulting equation and its note are shown only when the analysis supplies an
        // expression.
        analisis.expresionHens?.let {
            r.formula("Ecuacion resultante", "H(D) = $it", analisis.notaExpresion)
        }
        // When the analysis is not enabled, each missing requirement in faltantes is listed at
        // ERROR level, one after another.
        if (!analisis.habilitada) {
            r.aviso(
                "Esta curva NO se puede usar para estimar alturas: ${analisis.faltantes.joinToString("; ")}. " +
                    "Los arboles sin altura medida se quedan fuera del volumen mientras siga asi.",
                Resultados.Nivel.ERROR,
            )
        }
    }

    /** Que altura daria la curva para DAPs de muestra, para sentir si es razonable. */
    private fun prevision(r: Resultados, analisis: LocalizedVolumeEngine.Analisis) {
        val c = analisis.cobertura
        // A maximum diameter of zero or less leaves nothing to tabulate, so no section is written.
        if (c.dapMaxInventario <= 0.0) return
        r.seccion("Altura que da la curva", "Para comprobarla contra lo que se ve en el monte.")
        val filas = mutableListOf<List<Any>>()
        // The sample diameters start at the multiple of 5 at or below the minimum, but never below
        // 5. A minimum of 12.3 gives floor(2.46)*5 = 10, and a minimum of 3.2 gives 0, which is
        // raised to 5.
        var d = floor(c.dapMinInventario / 5.0) * 5.0
        if (d < 5.0) d = 5.0
        // Diameters advance in steps of 5 cm up to the inventory maximum inclusive, with at most
        // 40 rows.
        while (d <= c.dapMaxInventario && filas.size < 40) {
            // If alturaCombinada throws for a diameter, that row shows "-" and the rest of the
            // table is still built.
            val h = runCatching { analisis.alturaCombinada(d) }.getOrNull()
            val proc = when {
                // The range test is inclusive at both ends and uses only the overall measured
                // range. A diameter inside a gap listed by cobertura is therefore still labelled
                // as within the measured range.
                d in c.dapMinConAltura..c.dapMaxConAltura -> "dentro del rango medido"
                else -> "extrapolada"
            }
            filas += listOf(d, h ?: "-", proc)
            d += 5.0
        }
        // Right-aligned columns 0 and 1 are the diameter and height values.
        r.tabla(listOf("DAP (cm)", "Altura (m)", "Procedencia"), filas,
            columnasDerecha = mapOf(0 to 1, 1 to 2), prefNumericas = 300)
    }
}
