package com.belleno.escritorio.ui

import com.belleno.escritorio.datos.RecepcionDelTelefono
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants

/**
 * El aviso de que el teléfono mandó trabajo, con la pregunta incluida:
 * Recibir o Ahora no. Cada envío se puede descartar con la × y volver a
 * incluir con el +; lo repetido lleva su aviso, pero entra igualmente.
 */
object AvisoDeEnviosDelTelefono {

    /** Lo que se resuelve en la hoja: qué se recibe y qué no. */
    data class Decision(
        val recibir: List<RecepcionDelTelefono.Envio>,
        val descartar: List<RecepcionDelTelefono.Envio>
    )

    /** Muestra la hoja y devuelve la decisión, o null si no hay envíos o
     *  se cierra sin aceptar (Ahora no). */
    fun preguntar(
        padre: java.awt.Component?,
        envios: List<RecepcionDelTelefono.Envio>
    ): Decision? {
        /**
         * With nothing to show, the sheet is never opened.
         */
        if (envios.isEmpty()) return null

        /**
         * Repeated envíos only get a warning. They still count as received unless discarded.
         */
        val repetidos = RecepcionDelTelefono.aMarcar(envios)
        // Ids descartados: parte de lo que llega descartado al abrir y
        // cambia con la × y el + de cada fila.
        val descartados = linkedSetOf<String>()
        descartados.addAll(descartadosAlAbrir(envios))

        val lista = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.PANEL
            border = Tema.margen(4, 4, 4, 4)
        }

        fun pintar() {
            lista.removeAll()
            for (envio in envios) {
                val descartado = envio.id in descartados
                // Each row is built with a fixed descartado value, so a toggle updates the set and
                // then rebuilds the whole list to flip that row's look and button.
                lista.add(fila(envio, descartado, envio.id in repetidos) {
                    if (it) descartados.add(envio.id) else descartados.remove(envio.id)
                    pintar()
                })
                lista.add(Box.createVerticalStrut(6))
            }
            // After removeAll and the new add calls, Swing must lay out and paint the list again
            // or the old rows stay on screen.
            lista.revalidate()
            lista.repaint()
        }
        pintar()

        val panel = JPanel(BorderLayout(0, 10)).apply {
            background = Tema.PANEL
            add(Parrafo.de(
                Idiomas.t("Se creará un inventario nuevo por cada módulo de los envíos que dejes en la lista. No se toca nada de lo que ya tienes en el programa. La × descarta un envío: no entra y no se vuelve a ofrecer."),
                Tema.TINTA, Tema.fuente(12.5f)
            ), BorderLayout.NORTH)
        }
        val scroll = JScrollPane(lista).apply {
            border = null
            viewport.background = Tema.PANEL
            preferredSize = Dimension(660, 260)
        }
        panel.add(scroll, BorderLayout.CENTER)

        var aceptado = false
        VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Datos del teléfono"),
            Idiomas.t("Esto es lo que mandaste desde la aplicación. Llega el dato capturado en crudo; al entrar, solo hay que pulsar Calcular."),
            panel, 720, 480,
            Idiomas.t("Recibir"),
            Idiomas.t("Ahora no"),
            { aceptado = true; true }
        )

        /**
         * Only the accept callback sets aceptado, so closing the sheet any other way returns null
         * and the discards are dropped.
         */
        if (!aceptado) return null
        return decidir(envios, descartados)
    }

    /** Ids que llegan ya descartados al abrir la hoja; por ahora ninguno. */
    internal fun descartadosAlAbrir(envios: List<RecepcionDelTelefono.Envio>): Set<String> =
        emptySet()

    /** Separa los envíos entre los que se reciben y los descartados. */
    internal fun decidir(envios: List<RecepcionDelTelefono.Envio>, descartados: Set<String>): Decision =
        Decision(
            recibir = envios.filter { it.id !in descartados },
            descartar = envios.filter { it.id in descartados }
        )

    /** Una fila de la lista: proyecto, procedencia, resumen y, si toca,
     *  el aviso de repetido, con la × para descartarlo. Lo ya descartado
     *  se ve atenuado, con un "+" para volver a incluirlo. */
    private fun fila(
        envio: RecepcionDelTelefono.Envio, descartado: Boolean, repetido: Boolean,
        alCambiar: (Boolean) -> Unit
    ): JPanel {
        val texto = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false
        }
        val tinta = if (descartado) Tema.TINTA_SUAVE else Tema.TINTA
        texto.add(JLabel(envio.proyecto).apply {
            font = Tema.fuente(14f, true); foreground = tinta; alignmentX = Component.LEFT_ALIGNMENT
        })
        val procedencia = buildString {
            if (envio.aparato.isNotBlank()) append(envio.aparato)
            // A zero or negative enviadoMs shows no date. With a blank aparato only the date
            // appears, with no separator.
            if (envio.enviadoMs > 0L) {
                if (isNotEmpty()) append("  ·  ")
                append(SimpleDateFormat("d/MM/yyyy HH:mm", Locale.getDefault())
                    .format(Date(envio.enviadoMs)))
            }
        }
        if (procedencia.isNotBlank()) {
            texto.add(JLabel(procedencia).apply {
                font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE
                alignmentX = Component.LEFT_ALIGNMENT
            })
        }
        if (envio.resumen.isNotBlank()) {
            texto.add(JLabel(envio.resumen).apply {
                font = Tema.fuente(12f); foreground = tinta; alignmentX = Component.LEFT_ALIGNMENT
            })
        }
        if (repetido) {
            texto.add(JLabel(Idiomas.t(
                if (envio.yaLoRecibiste)
                    "Ya recibiste este mismo trabajo antes, sin cambios. Entra igual y se guarda aparte, sin tocar lo que ya tienes."
                else
                    "Parece el mismo envío que otro de está lista. Entra igual; usa la × si no lo quieres."
            )).apply {
                font = Tema.fuente(11.5f, true); foreground = Tema.TINTA
                alignmentX = Component.LEFT_ALIGNMENT
            })
        }

        val boton = JButton(if (descartado) "+" else "×").apply {
            toolTipText = Idiomas.t(
                if (descartado) "Volver a incluirlo" else "Descartar este envío"
            )
            font = Tema.fuente(15f, true)
            horizontalAlignment = SwingConstants.CENTER
            preferredSize = Dimension(38, 30)
            isFocusPainted = false
            // This passes the state the row should switch to. It is read from when the row was
            // built, which is why every change rebuilds the rows.
            addActionListener { alCambiar(!descartado) }
        }
        return JPanel(BorderLayout(10, 0)).apply {
            background = if (descartado) Tema.REALCE else Tema.PANEL
            border = javax.swing.BorderFactory.createCompoundBorder(
                javax.swing.BorderFactory.createLineBorder(Tema.LINEA_SUAVE), Tema.margen(8, 10, 8, 8)
            )
            alignmentX = Component.LEFT_ALIGNMENT
            // The height cap keeps BoxLayout from stretching a few rows over the whole scroll
            // area. The width is unbounded so rows fill it.
            maximumSize = Dimension(Int.MAX_VALUE, 110)
            add(texto, BorderLayout.CENTER)
            add(boton, BorderLayout.EAST)
        }
    }

}
