/*
 * Opens two editing windows for a plot, the diameter-class count and the type-tree table, and
 * wires both the same way. A local `guardar` writes the editor's data into the plot, persists the
 * inventories, stamps the status label with the time and calls `alGuardar`. The editor is a
 * `lateinit` local because its constructor receives `guardar` as a callback, and that callback
 * refers back to the editor. Once `VentanaHerramienta.abrir` returns, `guardar` runs once more and
 * the plot's owner, if one is found, is notified through `AnotarDesdeLaVentana`.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.ParcelaPre
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javax.swing.JLabel

/**
 * Abre el conteo por clases y la tabla de árboles tipo dentro de una ventana
 * de herramienta.
 */
internal object Herramientas {

    /**
     * Uses a 24-hour clock with seconds, for example "14:05:09".
     */
    private val RELOJ = DateTimeFormatter.ofPattern("HH:mm:ss")

    /** La etiqueta donde cada acción deja dicho si ya guardó o no. */
    private fun indicador(): Etiqueta {
        // This text stays until the first save replaces it through `marcarGuardado`.
        val etiqueta = Etiqueta("Se guarda solo. Todavía sin cambios.")
        etiqueta.font = Tema.fuente(12f)
        etiqueta.foreground = Tema.TINTA_SUAVE
        return etiqueta
    }

    /** Confirma el guardado en [rotulo] con la hora. */
    private fun marcarGuardado(rotulo: JLabel) {
        rotulo.text = "Guardado a las ${LocalTime.now().format(RELOJ)}"
        rotulo.font = Tema.fuente(12f, true)
        rotulo.foreground = Tema.TINTA
    }

    fun conteo(padre: java.awt.Component?, parcela: ParcelaPre, alGuardar: () -> Unit) {
        val rotulo = indicador()
        // If `guardar` were called before the assignment below, reading `conteo` would throw
        // `UninitializedPropertyAccessException`.
        lateinit var conteo: ConteoPorClases
        fun guardar() {
            conteo.guardarEn(parcela)
            Inventarios.guardar()
            // The data is copied into the plot before persisting, so the save includes the latest
            // counts; the label and callback update only after the save call returns.
            marcarGuardado(rotulo); alGuardar()
        }
        conteo = ConteoPorClases { guardar() }

        val inventario = Inventarios.actual
        // The class design is applied before `cargar`, so the plot's counts load into the current
        // inventory's classes; with no current inventory, the count keeps the design it starts
        // with.
        if (inventario != null) conteo.usarDiseno(inventario.disenoClases)
        conteo.cargar(parcela)

        val cuerpo = javax.swing.JPanel(java.awt.BorderLayout())
        cuerpo.background = Tema.PANEL
        cuerpo.border = Tema.margen(4, 16, 8, 16)
        cuerpo.add(conteo, java.awt.BorderLayout.CENTER)

        // The accept action saves and then returns true.
        VentanaHerramienta.abrir(
            padre,
            "Conteo por clase diamétrica  ·  Parcela ${parcela.numero}",
            "Elige la especie y el ancho de clase, y cuenta pulsando el botón de cada clase. " +
                "Cada golpe suma un árbol y se guarda en el acto.",
            cuerpo,
            900,
            740,
            "Guardar y cerrar",
            "Cerrar",
            { guardar(); true },
            listOf(Boton("Vaciar el conteo").also { vaciar ->
                vaciar.toolTipText = Idiomas.t("Borra todo el conteo de esta parcela")
                vaciar.addActionListener { conteo.vaciar() }
            }),
            rotulo
        )

        // Guarda la parcela y lo anota en el inventario al que pertenece.
        guardar()
        // If no owner is found, nothing is noted, but the plot has already been saved above.
        val dueno = com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana.duenoDe(parcela)
        if (dueno != null) {
            com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana.conteoGuardado(dueno, parcela)
        }
    }

    /**
     * Follows the same sequence as `conteo`, but without a class design, and the extra buttons
     * come from `tabla.acciones()`.
     */
    fun arbolesTipo(padre: java.awt.Component?, parcela: ParcelaPre, alGuardar: () -> Unit) {
        val rotulo = indicador()
        lateinit var tabla: TablaArbolesTipo
        fun guardar() {
            tabla.guardarEn(parcela)
            Inventarios.guardar()
            marcarGuardado(rotulo); alGuardar()
        }
        tabla = TablaArbolesTipo { guardar() }
        tabla.cargar(parcela)

        val cuerpo = javax.swing.JPanel(java.awt.BorderLayout())
        cuerpo.background = Tema.PANEL
        cuerpo.border = Tema.margen(12, 20, 12, 20)
        cuerpo.add(tabla, java.awt.BorderLayout.CENTER)

        VentanaHerramienta.abrir(
            padre,
            "Árboles tipo  ·  Parcela ${parcela.numero}",
            "Los pocos árboles a los que se les mide altura y edad. De ellos sale la curva altura-diámetro " +
                "que le pone altura a todos los demás, así que aquí una errata pesa mucho.",
            cuerpo,
            820,
            660,
            "Guardar y cerrar",
            "Cerrar",
            { guardar(); true },
            tabla.acciones(),
            rotulo
        )

        // This save runs every time the window call returns, even if nothing was edited.
        guardar()
        val dueno = com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana.duenoDe(parcela)
        if (dueno != null) {
            com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana.arbolesTipoGuardados(dueno, parcela)
        }
    }
}
