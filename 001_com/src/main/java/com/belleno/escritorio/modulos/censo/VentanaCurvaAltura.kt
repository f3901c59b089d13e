/*
 * Builds a read-only report on an inventory's diameter-height curve. abrir makes a Resultados
 * canvas, fills it with pintar, then hands it to VentanaHerramienta. pintar shows tree counts and
 * the curve actually applied, then asks InventariosCenso for the analysis; without one it warns
 * and stops, otherwise it adds coverage, the model comparison, the ensemble and a table of
 * predicted heights. Every section reads the same LocalizedVolumeEngine.Analisis and writes only
 * to the canvas, and alPrincipio is called at both exits, after all sections are written.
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

/**
 * La relación diámetro-altura del inventario: los siete modelos ajustados con sus
 * propios árboles, con su error fuera de muestra, y la curva que se usa.
 */
object VentanaCurvaAltura {

    fun abrir(padre: Component?, inv: CensoInventario) {
        // The canvas is painted before the window is opened, so it is shown already filled.
        val lienzo = Resultados()
        pintar(lienzo, inv)
        VentanaHerramienta.abrir(
            padre = padre,
            titulo = "Curva de altura de ${EtiquetasCenso.nombre(inv)}",
            explicacion = "La relación entre el diámetro y la altura de este inventario, ajustada con sus propios árboles medidos. Con ella se completan las alturas que faltan.",
            contenido = lienzo, ancho = 940, alto = 660, aceptar = null)
    }

    fun pintar(r: Resultados, inv: CensoInventario) {
        // Clearing first lets pintar run again on the same canvas without stacking sections from
        // an earlier call.
        r.limpiar()
        val conAltura = InventariosCenso.conAlturaMedida(inv)
        val total = inv.arboles.size

        r.seccion("Curva diámetro-altura",
            "Ajustada con los árboles de este inventario que tienen altura medida.")
        // "Sin altura" is the total minus the measured ones, e.g. 30 trees with 12 measured shows
        // 18; the "5" is fixed text, not read from curvaDe.
        r.indicadores(
            "Árboles" to "$total",
            "Con altura medida" to "$conAltura",
            "Sin altura" to "${total - conAltura}",
            "Mínimo para ajustar" to "5")

        // La curva que se está usando, con sus coeficientes.
        laQueSeAplica(r, inv)

        val a = InventariosCenso.curvaDe(inv)
        // With no analysis, the four analysis sections are skipped, so alPrincipio has to be
        // called on this path too.
        if (a == null) {
            r.aviso("No hay curva todavía: hacen falta al menos 5 árboles con altura medida y " +
                "ahora mismo hay $conAltura. Mientras tanto, los árboles sin altura " +
                "quedan fuera del volumen; los que si la tienen se calculan con la suya.",
                Resultados.Nivel.AVISO)
            r.alPrincipio(); return
        }

        cobertura(r, a)
        comparacion(r, a)
        ensamble(r, a)
        prevision(r, a)
        r.alPrincipio()
    }

    /**
     * Qué curva es la que realmente se está aplicando: el ensamble, si el inventario
     * lo usa, o el modelo del censo de mayor correlación.
     */
    private fun laQueSeAplica(r: Resultados, inv: CensoInventario) {
        val m = InventariosCenso.curvaCenso(inv)
        r.seccion("La curva que se está aplicando", InventariosCenso.nombreDeLaCurva(inv))

        // The ensemble flag wins even when a census model exists, so its coefficients are then not
        // shown.
        if (inv.curvaEnsamble) {
            r.nota("Este inventario usa el ENSAMBLE. Predice mejor -esta validado fuera de muestra, y el detalle está más abajo- pero da un número distinto del que da el procedimiento del método con los mismos árboles. Se cambia en Datos del inventario.")
            return
        }
        if (m == null) {
            r.nota("Todavía no hay curva ajustada; abajo se explica que falta."); return
        }
        // Coefficients print with 8 decimals; m.r is printed as it is with "%", so a value of
        // 97.34 shows as 97.3 %, with no scaling.
        r.formula("Modelo hipsométrico en uso",
            "M${m.numero}:  a = ${"%.8f".format(m.a)},  b = ${"%.8f".format(m.b)},  c = ${"%.8f".format(m.c)}",
            "De los siete modelos del censo se aplica el de mayor correlación, que aquí es el M${m.numero} con %.1f %% de correlación. Es el procedimiento del método y el que ".format(m.r) +
            "reproduce los planes de manejo anteriores del mismo predio.")
        // This note appears only when the census model is the one applied.
        r.nota("Lo de abajo analiza la OTRA curva, la de ensamble, que este inventario no está usando. Sirve para decidir: si su error de predicción es bastante menor, puede compensar cambiarla en Datos del inventario, sabiendo que entonces el volumen ya no será el que da el procedimiento del método.")
    }

    private fun cobertura(r: Resultados, a: LocalizedVolumeEngine.Analisis) {
        val c = a.cobertura
        r.seccion("De donde salen los datos", "El rango que cubren las alturas medidas.")
        r.tabla(listOf("Concepto", "Valor"), listOf(
            listOf("Árboles del inventario", c.nArboles),
            listOf("Con altura medida", c.nAlturas),
            listOf("Rango de DAP del inventario", "%.1f a %.1f cm".format(c.dapMinInventario, c.dapMaxInventario)),
            listOf("Rango con altura medida", "%.1f a %.1f cm".format(c.dapMinConAltura, c.dapMaxConAltura)),
            listOf("Cobertura del rango", "%.1f %%".format(c.fraccionCubierta * 100))))

        if (c.huecos.isNotEmpty()) {
            // Each gap is a pair printed to whole centimetres, e.g. (42.6, 55.1) shows as "43 a 55
            // cm".
            r.aviso("Hay tramos de diámetro sin ninguna altura medida: " +
                c.huecos.joinToString("; ") { "%.0f a %.0f cm".format(it.first, it.second) } +
                ". En esos tramos la curva no interpola, extrapola.", Resultados.Nivel.AVISO)
        }
        // The engine's own warnings follow the gap warning, each as a separate notice.
        a.avisos.forEach { r.aviso(it, Resultados.Nivel.AVISO) }
    }

    private fun comparacion(r: Resultados, a: LocalizedVolumeEngine.Analisis) {
        // Maps model number to weight; if a number repeats, associate keeps the last weight.
        val pesos = a.pesos.associate { it.modelo to it.peso }
        r.seccion("Comparación de los siete modelos",
            "Ordenados por su error fuera de muestra, que es el que dice cómo se portará con un árbol que no vio al ajustarse.")
        // Rows go by ascending RMSE, invalid models included, whose metric cells show "-". The
        // decimales keys are column indexes: RMSE, MAE and bias get 3 decimals, R2 gets 4 and
        // weight gets 1.
        r.tabla(
            listOf("Modelo", "Ecuación ajustada", "RMSE (m)", "MAE (m)", "Sesgo (m)", "R2", "Peso (%)", "Estado"),
            a.metricas.sortedBy { it.rmse }.map { m ->
                val ajuste = a.modelos.firstOrNull { it.numero == m.modelo }
                val p = pesos[m.modelo]
                listOf(
                    "M${m.modelo}",
                    ecuacionDe(m.modelo, ajuste),
                    if (m.valido) m.rmse else "-",
                    if (m.valido) m.mae else "-",
                    if (m.valido) m.sesgo else "-",
                    if (m.valido) m.r2 else "-",
                    if (p != null && p > 0) p * 100 else "-",
                    if (m.valido) "usado" else m.motivoExclusion ?: "descartado")
            },
            decimales = mapOf(2 to 3, 3 to 3, 4 to 3, 5 to 4, 6 to 1))
        r.nota("El R2 esta para mirarlo, no para decidir con él: mide lo bien que el modelo reproduce los puntos con los que se ajustó, así que premia al que se pega demasiado a ellos. El RMSE de aquí se calcula con ${a.metodoValidacion}, o sea sobre árboles que el modelo no vio.")
    }

    /** La ecuación ajustada del modelo, con sus coeficientes. */
    private fun ecuacionDe(modelo: Int, ajuste: CensoEngine.ModeloAjustado?): String {
        // Name lookup tries HypsometricModels first, then CensoEngine.NOMBRES_HD, then falls back
        // to "M" plus the number.
        val nombre = HypsometricModels.nombres[modelo] ?: CensoEngine.NOMBRES_HD[modelo] ?: "M$modelo"
        if (ajuste == null) return nombre
        val a = "%.5f".format(ajuste.a)
        val b = "%.5f".format(ajuste.b)
        // c is omitted when it is exactly 0.0, so two-coefficient models show only a and b.
        val c = if (ajuste.c != 0.0) "  c=" + "%.5f".format(ajuste.c) else ""
        return "$nombre   a=$a  b=$b$c"
    }

    private fun ensamble(r: Resultados, a: LocalizedVolumeEngine.Analisis) {
        r.seccion("La curva que se usa", "No es un modelo suelto, sino la combinación de los que aportan.")
        // Positive when the ensemble has the lower error, e.g. best 1.250 m and ensemble 1.180 m
        // gives 0.070 m.
        val mejora = a.rmseMejorIndividual - a.rmseEnsamble
        r.indicadores(
            "Mejor modelo individual" to "M${a.mejorIndividual}",
            "Su RMSE" to "%.3f m".format(a.rmseMejorIndividual),
            "RMSE del ensamble" to "%.3f m".format(a.rmseEnsamble),
            "Dispersión entre modelos" to "%.3f m".format(a.consensoMedio))

        // Si el ensamble no mejora al mejor individual, se dice.
        val s = if (mejora > 0)
            "El ensamble mejora al mejor modelo individual en %.3f m de RMSE.".format(mejora)
        else
            "El ensamble no mejora al mejor modelo individual, y se conserva igualmente: promediar varios modelos da una curva que se porta peor de milagro y mejor casi siempre cuando cambian los datos."
        r.nota(s)

        // Only models with positive weight, heaviest first, shown as percent with 2 decimals.
        val usados = a.pesos.filter { it.peso > 0 }.sortedByDescending { it.peso }
        if (usados.isNotEmpty()) {
            r.tabla(listOf("Modelo", "Nombre", "Peso (%)"),
                usados.map { listOf("M${it.modelo}", HypsometricModels.nombres[it.modelo] ?: "-", it.peso * 100) },
                mapOf(2 to 2))
        }

        // The resulting formula is shown only when the engine supplies an expression.
        a.expresionHens?.let { expr ->
            r.formula("Ecuación resultante", "H(D) = $expr", a.notaExpresion)
        }

        // The error lists every missing requirement from faltantes, joined with semicolons.
        if (!a.habilitada) {
            r.aviso("Esta curva NO se puede usar para estimar alturas: " +
                a.faltantes.joinToString("; ") +
                ". Los árboles sin altura medida se quedan fuera del volumen mientras siga así.",
                Resultados.Nivel.ERROR)
        }
    }

    /** La curva evaluada en un recorrido de diámetros, para ver de dónde salen los números. */
    private fun prevision(r: Resultados, a: LocalizedVolumeEngine.Analisis) {
        val c = a.cobertura
        // Stops when the largest inventory diameter is not positive, so the loop below cannot run
        // from a meaningless range.
        if (c.dapMaxInventario <= 0) return
        r.seccion("Altura que da la curva", "Para comprobarla contra lo que se ve en el monte.")
        val filas = mutableListOf<List<Any?>>()
        // Cada 5 cm, desde la clase del mínimo (no menos de 5 cm) hasta el máximo del
        // inventario, con 40 filas como mucho.
        var d = kotlin.math.floor(c.dapMinInventario / 5.0) * 5.0
        if (d < 5.0) d = 5.0
        // The 40-row cap means a start at 10 cm stops at 205 cm even if the maximum is larger.
        while (d <= c.dapMaxInventario && filas.size < 40) {
            // A failed evaluation becomes null and the cell shows "-" instead of breaking the
            // table.
            val h = runCatching { a.alturaCombinada(d) }.getOrNull()
            // Both ends of the measured range count as inside; anything beyond them is labelled
            // extrapolated.
            val dentro = d <= c.dapMaxConAltura && d >= c.dapMinConAltura
            filas += listOf(d, h ?: "-", if (dentro) "dentro del rango medido" else "extrapolada")
            d += 5.0
        }
        // Diameter shows with 1 decimal and height with 2.
        r.tabla(listOf("DAP (cm)", "Altura (m)", "Procedencia"), filas,
            decimales = mapOf(0 to 1, 1 to 2))
    }
}
