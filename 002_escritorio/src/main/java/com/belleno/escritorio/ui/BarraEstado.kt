/*
 * Shows a status strip with three labels: the open census inventory, its data-check result, and a
 * summary of the plot inventories. A glue pushes a message line and a hidden, indeterminate
 * progress bar to the right edge. refrescar reads shared state from Inventarios and
 * InventariosCenso; it runs once at construction and has to be called again after that state
 * changes. informar and ocupado only touch the message line and the progress bar.
 */
package com.belleno.escritorio.ui

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.InventariosCenso
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar

/**
 * Pie de la ventana: contadores de ambos inventarios, estado de validez del
 * inventario abierto y una línea para los mensajes de las tareas largas.
 */
class BarraEstado : JPanel() {

    private val datos = JLabel()
    private val guardados = JLabel()
    private val validez = JLabel()
    private val mensaje = JLabel()
    private val progreso = JProgressBar()

    init {
        layout = BoxLayout(this, BoxLayout.X_AXIS)
        background = Tema.PANEL
        border = BorderFactory.createCompoundBorder(
            Tema.separadorSuperior(), Tema.margen(6, 14, 6, 14)
        )
        preferredSize = Dimension(0, 30)

        listOf(datos, guardados, validez, mensaje).forEach { it.font = Tema.fuente(12f) }
        guardados.foreground = Tema.TINTA_SUAVE
        mensaje.foreground = Tema.TINTA_SUAVE
        progreso.isVisible = false
        progreso.isIndeterminate = true
        progreso.preferredSize = Dimension(160, 14)
        progreso.maximumSize = Dimension(160, 14)

        add(datos)
        add(Box.createHorizontalStrut(18))
        add(validez)
        add(Box.createHorizontalStrut(18))
        add(guardados)
        add(Box.createHorizontalGlue())
        add(mensaje)
        add(Box.createHorizontalStrut(14))
        add(progreso)
        // Fills the labels during construction, so both inventory holders must already be readable
        // when this bar is created.
        refrescar()
    }

    /** Relee los inventarios guardados y el abierto. */
    fun refrescar() {
        // Sums plot counts over all plot inventories: two inventories with 3 and 5 plots give "2
        // inventario(s) … 8 parcela(s)".
        val arboles = Inventarios.lista.sumOf { it.parcelas.size }
        guardados.text = if (Inventarios.lista.isEmpty()) "Sin inventarios por parcelas"
        else String.format("%d inventario(s) por parcelas   ·   %d parcela(s) guardadas",
            Inventarios.lista.size, arboles)

        val abierto = InventariosCenso.actual
        val arbolesCenso = abierto?.arboles ?: emptyList()
        // With no open census inventory, or one with no trees, the validity label is blanked. The
        // method returns before any check or curve lookup.
        if (abierto == null || arbolesCenso.isEmpty()) {
            datos.text = if (InventariosCenso.lista.isEmpty()) "Sin inventarios por censo"
            else String.format("%d inventario(s) por censo   ·   el abierto no tiene arboles",
                InventariosCenso.lista.size)
            datos.foreground = Tema.TINTA_SUAVE
            validez.text = ""
            return
        }

        // A null or non-positive height counts as not measured.
        val conAltura = arbolesCenso.count { (it.alturaM ?: 0.0) > 0.0 }
        // Species are compared trimmed and upper-cased, and blank ones are skipped: "pino ",
        // "PINO" and "" count as 1.
        val especies = arbolesCenso.mapNotNull { it.especie.trim().uppercase().ifBlank { null } }
            .distinct().size
        datos.text = String.format("%s   ·   %,d arboles   ·   %,d alturas   ·   %d especies",
            InventariosCenso.nombreDe(abierto),
            arbolesCenso.size, conAltura, especies)
        datos.foreground = Tema.TINTA

        val curva = InventariosCenso.curvaAplicada(abierto)
        // Counts trees whose height origin is not MEDIDA when resolved with the applied curve,
        // which may be null, and the inventory's r1Cm and r4Cm.
        val deLaCurva = arbolesCenso.count {
            InventariosCenso.alturaDe(it, curva, abierto.r1Cm, abierto.r4Cm).origen != InventariosCenso.Origen.MEDIDA
        }
        val sinDap = arbolesCenso.count { it.dapCm <= 0 }
        val sinEspecie = arbolesCenso.count { it.especie.isBlank() }
        // First match wins: 2 trees without DAP and 5 without species show only "2 sin DAP".
        // Curve-derived heights count as fine only when a curve is applied; otherwise they are
        // reported as lacking height.
        val (color, texto) = when {
            sinDap > 0 -> Tema.ERROR to "$sinDap sin DAP"
            sinEspecie > 0 -> Tema.AVISO to "$sinEspecie sin especie"
            deLaCurva > 0 && InventariosCenso.curvaAplicada(abierto) != null ->
                Tema.CORRECTO to "$deLaCurva con altura de la curva"
            deLaCurva > 0 -> Tema.AVISO to "$deLaCurva sin altura y sin curva"
            else -> Tema.CORRECTO to "Datos completos"
        }
        validez.text = texto
        validez.foreground = color
        validez.font = Tema.fuente(12f, true)
    }

    /** Mensaje temporal de la tarea en curso (vacío lo despeja). */
    fun informar(texto: String) { mensaje.text = texto }

    /**
     * Muestra u oculta el indicador de trabajo; al mostrarlo pone [texto] en
     * la línea de mensajes.
     */
    fun ocupado(si: Boolean, texto: String = "") {
        // Hiding the bar leaves the message in place; informar("") clears it.
        progreso.isVisible = si
        if (si) mensaje.text = texto
    }
}
