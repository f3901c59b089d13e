/*
 * Reads the ventas, unidades, especies and arboles DBF tables from one folder and returns null if
 * any is missing. It first turns the first three into lookup maps of CensoEngine parameters. It
 * then walks every tree row, recomputes its height and total volume, and compares them with the
 * stored ALTESTI and VOLTOT. Counts are kept per sale id and finally sorted into FilaVenta rows,
 * whose sums give the Resultado totals.
 */
package com.belleno.escritorio.analisis

import com.talbetec.calc.CensoEngine
import com.talbetec.data.DbfReader
import java.io.File

/**
 * AUDITOR: valida la consistencia del censo de una SDF recalculando cada
 * árbol con el motor CensoEngine y comparando con lo que quedó guardado.
 *
 * El volumen se recalcula sobre la altura de inventario; un VOLTOT que no
 * reproduzca el recalculado se acumula como desvío. La coincidencia de la
 * altura de inventario con la de medida se cuenta aparte (informativa).
 */
object Auditor {

    data class FilaVenta(
        val venta: String,
        val nombre: String,
        val arboles: Int,
        val alturasIguales: Int,
        val iguales: Int,
        val sinDatos: Int,
        val desvio: Double,
    ) {
        /**
         * Trees skipped as sinDatos still count in arboles, so they lower the rate: 8 matches out
         * of 10 trees gives 80.0.
         */
        val porcentaje: Double get() = if (arboles == 0) 0.0 else 100.0 * iguales / arboles
    }

    data class Resultado(val filas: List<FilaVenta>) {
        val arboles: Int get() = filas.sumOf { it.arboles }
        val iguales: Int get() = filas.sumOf { it.iguales }
        val alturas: Int get() = filas.sumOf { it.alturasIguales }
        val porcentaje: Double get() = if (arboles == 0) 0.0 else 100.0 * iguales / arboles
    }

    /**
     * The name match ignores case; if the listing fails or nothing matches, the result is null.
     */
    private fun tabla(carpeta: File, nombre: String): DbfReader.Tabla? =
        carpeta.listFiles { f -> f.isFile && f.name.equals("$nombre.dbf", true) }
            ?.firstOrNull()?.let { DbfReader.leer(it) }

    /** Acceso por fila a una tabla DBF por nombre de campo. */
    private class Fila(val t: DbfReader.Tabla, val i: Int) {
        fun txt(campo: String): String = t.texto(i, campo).trim()
        fun num(campo: String): Double? = t.numero(i, campo)
    }

    private fun <T> filas(t: DbfReader.Tabla, bloque: (Fila) -> T): List<T> =
        (0 until t.filas.size).map { bloque(Fila(t, it)) }

    fun analizar(carpeta: File): Resultado? {
        val tVentas = tabla(carpeta, "ventas") ?: return null
        val tUnidades = tabla(carpeta, "unidades") ?: return null
        val tEspecies = tabla(carpeta, "especies") ?: return null
        val tArboles = tabla(carpeta, "arboles") ?: return null

        val ventas = filas(tVentas) {
            // Blank R1 to R4 fall back to 23.9, 24.0, 29.9 and 30.0. If a VENTA_ID repeats, toMap
            // keeps the last row.
            it.txt("VENTA_ID") to CensoEngine.Venta(
                it.txt("VENTA_ID"),
                it.num("R1") ?: 23.9, it.num("R2") ?: 24.0,
                it.num("R3") ?: 29.9, it.num("R4") ?: 30.0,
                it.num("DEFEGRAL") ?: 0.0,
            )
        }.toMap()
        val nombreVenta = filas(tVentas) { it.txt("VENTA_ID") to it.txt("NOMBRE") }.toMap()

        // The key joins sale and unit ids in the same form the tree lookup below builds, so a unit
        // only matches trees of its own sale.
        val unidades = filas(tUnidades) {
            (it.txt("VENTA_ID") + "/" + it.txt("UNIDAD_ID")) to CensoEngine.Unidad(
                it.txt("UNIDAD_ID"), it.txt("ESPECIE_ID"),
                (it.num("MODELOH") ?: 0.0).toInt(),
                it.num("COEFA") ?: 0.0, it.num("COEFB") ?: 0.0, it.num("COEFC") ?: 0.0,
                it.num("AREA") ?: 0.0,
            )
        }.toMap()

        val especies = filas(tEspecies) {
            it.txt("ESPECIE_ID") to CensoEngine.Especie(
                it.txt("ESPECIE_ID"), it.txt("MODELO1"), it.txt("MODELO2"),
                it.num("LIMDAP") ?: 0.0, it.txt("NOMCIEN"),
            )
        }.toMap()

        class Cuenta {
            var total = 0; var iguales = 0; var alturas = 0; var sinDatos = 0; var desvio = 0.0
        }
        val porVenta = LinkedHashMap<String, Cuenta>()

        for (i in 0 until tArboles.filas.size) {
            val f = Fila(tArboles, i)
            val id = f.txt("VENTA_ID")
            // A counter is created the first time a sale id appears among the trees, so sales with
            // no trees produce no row.
            val c = porVenta.getOrPut(id) { Cuenta() }
            c.total++

            val venta = ventas[id]
            val unidad = unidades[id + "/" + f.txt("UNIDAD_ID")]
            val especie = especies[f.txt("ESPECIE_ID")]
            val dap = f.num("DAP")
            val voltot = f.num("VOLTOT")
            // A tree with an unknown sale, unit or species, or a blank DAP or VOLTOT, is counted
            // in total and sinDatos and then skipped.
            if (venta == null || unidad == null || especie == null || dap == null || voltot == null) {
                c.sinDatos++
                continue
            }

            val altIng = f.num("ALTURA") ?: 0.0
            val clase = (f.num("CLASE") ?: 0.0).toInt()
            // Units flagged sinCurva pass the entered height through r1. If that height is missing
            // or not positive, 1.3 is used instead.
            val h = if (unidad.sinCurva) {
                CensoEngine.r1(if (altIng > 0) altIng else 1.3)
            } else {
                CensoEngine.alturaInventario(
                    unidad.modeloH, dap, unidad.coefA, unidad.coefB, unidad.coefC, clase, altIng)
            }
            // If no height can be derived, the tree is counted as lacking data.
            if (h == null) { c.sinDatos++; continue }

            // Altura de medida: la grabada (informativa, sin volumen).
            val altEsti = f.num("ALTESTI")
            // The height match allows a 0.05 tolerance, so h 12.30 against ALTESTI 12.34 counts.
            if (altEsti != null && kotlin.math.abs(h - altEsti) <= 0.05) c.alturas++

            // Recalcular con el motor y comparar con el VOLTOT guardado.
            val recalc = CensoEngine.r4(CensoEngine.volumenTotal(dap, h, especie))
            val dif = kotlin.math.abs(recalc - voltot)
            // Differences up to 0.00005 count as equal. Any larger one adds its absolute value to
            // desvio, so 0.4512 against 0.4510 adds 0.0002.
            if (dif <= 0.00005) c.iguales++ else c.desvio += dif
        }

        // Rows are ordered by the text of the sale id, and a sale missing from ventas gets an
        // empty name.
        val filas = porVenta.entries.sortedBy { it.key }.map { (id, c) ->
            FilaVenta(id, nombreVenta[id].orEmpty(), c.total, c.alturas, c.iguales, c.sinDatos, c.desvio)
        }
        return Resultado(filas)
    }
}
