/*
 * Builds the body rows of the census tree table. Computed trees are filtered by optional stand,
 * case-insensitive species and minimum DBH, then each survivor is written as one row to a
 * ConstructorDeTabla. TablaArbolesArgumentos passes an instance as `filas`, and that file's
 * thirteen header names fix the column order used here.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso
import com.talbetec.data.CommercialSpeciesCatalog

/**
 * El cuerpo de la tabla de árboles: los árboles que el filtro deja pasar,
 * ya calculados, con nombre científico y el origen de la altura como
 * etiqueta legible en lugar de la constante.
 */
internal class CuerpoTablaArboles(
    private val calculados: List<InventariosCenso.ArbolCalculado>,
    private val soloRodal: CensoRodal?,
    private val especie: String?,
    private val minimo: Double?,
    private val nombreRodal: Map<String, String>,
) : (ConstructorDeTabla) -> Unit {

    override fun invoke(tabla: ConstructorDeTabla) {
        // A null filter lets every tree through. The DBH test is inclusive, so with minimum 30.0 a
        // tree at exactly 30.0 cm stays.
        calculados
            .filter { soloRodal == null || it.arbol.rodalId == soloRodal.id }
            .filter { especie == null || it.arbol.especie.equals(especie, ignoreCase = true) }
            .filter { minimo == null || it.arbol.dapCm >= minimo }
            .forEach { c ->
                val t = c.arbol
                // The values must keep the header order. An unknown stand id or a species missing
                // from the catalog gives an empty cell.
                tabla.fila(
                    arrayOf<Valor>(
                        Valor.Texto(nombreRodal[t.rodalId] ?: ""),
                        Valor.de(t.numero),
                        Valor.Texto(t.especie),
                        Valor.Texto(
                            CommercialSpeciesCatalog.detailOf(t.especie)?.scientificName ?: "",
                        ),
                        Valor.redondo(t.dapCm, 2),
                        Valor.redondo(c.alturaM, 2),
                        Valor.Texto(
                            when (c.origenAltura) {
                                // This `when` has no else branch, so a new origin constant needs
                                // its own label here.
                                InventariosCenso.Origen.MEDIDA -> "medida"
                                InventariosCenso.Origen.CURVA -> "curva"
                                InventariosCenso.Origen.FALTA -> "falta"
                            },
                        ),
                        Valor.de(t.clase),
                        Valor.redondo(InventariosCenso.defectoDe(t), 2),
                        Valor.redondo(c.areaBasalM2, 6),
                        Valor.redondo(c.volumenTotalM3, 6),
                        Valor.redondo(c.volumenNetoM3, 6),
                        Valor.Texto(t.observacion),
                    ),
                )
            }
    }
}
