package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.ui.Casilla

import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.table.TableRowSorter

import kotlin.jvm.internal.Ref

// Cuando cambian los elementos del estudio se refiltra, si hace falta,
// y se vuelven a marcar las filas elegidas.
internal class OyenteDeTabla(
    private val soloElegidos: Casilla,
    private val buscar: JTextField,
    private val estudio: Estudio,
    private val capa: Ref.ObjectRef<CapaCarto>,
    private val sorter: TableRowSorter<*>,
    private val sincronizando: Ref.BooleanRef,
    private val tabla: JTable,
    private val modelo: ModeloTablaCapa,
) : (Estudio.Cambio) -> Unit {
    override fun invoke(c: Estudio.Cambio) {
        // Only element changes are handled here.
        if (c != Estudio.Cambio.ELEMENTOS) return
        // Se hace en el hilo de Swing.
        SwingUtilities.invokeLater {
            // The table is refiltered only when limited to chosen rows, and before re-marking, so
            // the marks land on the rows now visible.
            if (soloElegidos.isSelected) DialogosDeCapa.tablaFiltrar(buscar, estudio, capa, soloElegidos, sorter)
            DialogosDeCapa.tablaMarcarLoElegido(sincronizando, tabla, estudio, capa, modelo)
        }
    }
}
