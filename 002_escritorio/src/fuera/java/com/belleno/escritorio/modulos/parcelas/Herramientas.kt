/*
 * Opens two field tools for one plot: a count of trees by diameter class and a table of sample
 * trees. Each tool builds its editor with a callback that runs on every change. The callback
 * writes the editor into the plot, saves the inventories, stamps the time on the bottom bar and
 * calls the caller's alGuardar. The same save runs when the window closes and once more after
 * VentanaHerramienta.abrir returns. After that last save, the inventory that owns the plot is
 * told, if one is found.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.ParcelaPre
import java.awt.BorderLayout
import java.awt.Component
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Las herramientas de campo que viven en la ficha de parcela.
 *
 * Estas ventanas guardan a cada cambio, y otra vez al cerrar.
 */
object Herramientas {

    /** La barra de abajo, donde queda lo que se guardo por ultima vez. */
    private fun indicador() = Etiqueta("Se guarda solo. Todavia sin cambios.").apply {
        font = Tema.fuente(12f)
        foreground = Tema.TINTA_SUAVE
    }

    /**
     * Switches the bar from the muted starting text to bold dark ink, showing the local clock time
     * through RELOJ, for example "Guardado a las 14:05:09".
     */
    private fun marcarGuardado(rotulo: JLabel) {
        val ahora = LocalTime.now().format(RELOJ)
        rotulo.text = "Guardado a las $ahora"
        rotulo.font = Tema.fuente(12f, true)
        rotulo.foreground = Tema.TINTA
    }

    /** El conteo de arboles por clase diametrica y por especie. */
    fun conteo(padre: Component?, parcela: ParcelaPre, alGuardar: () -> Unit) {
        val rotulo = indicador()
        // lateinit lets the callback refer to the editor that is being built; the lambda reads
        // conteo only when it runs, so the constructor must not call it.
        lateinit var conteo: ConteoPorClases
        conteo = ConteoPorClases { conteoGuardar(conteo, parcela, rotulo, alGuardar) }

        // El diseno de clases del inventario abierto, si lo hay.
        Inventarios.actual?.let { conteo.usarDiseno(it.disenoClases) }
        conteo.cargar(parcela)

        val cuerpo = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(4, 16, 8, 16)
            add(conteo, BorderLayout.CENTER)
        }

        // alCerrar saves before closing and returns true, so closing always goes ahead after the
        // save.
        VentanaHerramienta.abrir(
            padre = padre,
            titulo = "Conteo por clase diametrica  ·  Parcela ${parcela.numero}",
            intro = "Elige la especie y el ancho de clase, y cuenta pulsando el boton " +
                "de cada clase. Cada golpe suma un arbol y se guarda en el acto.",
            contenido = cuerpo,
            ancho = 900, alto = 740,
            textoCerrar = "Guardar y cerrar",
            textoSecundario = "Cerrar",
            alCerrar = { conteoGuardar(conteo, parcela, rotulo, alGuardar); true },
            extras = listOf(
                Boton("Vaciar el conteo").apply {
                    toolTipText = Idiomas.t("Borra todo el conteo de esta parcela")
                    addActionListener { conteo.vaciar() }
                }
            ),
            barraInferior = rotulo
        )

        // This save runs even if nothing was edited, so the bar then shows a time instead of the
        // starting text.
        conteoGuardar(conteo, parcela, rotulo, alGuardar)

        // Avisa del conteo guardado al inventario dueno de la parcela.
        AnotarDesdeLaVentana.duenoDe(parcela)?.let {
            AnotarDesdeLaVentana.conteoGuardado(it, parcela)
        }
    }

    /** Los arboles tipo: altura y edad medidas en campo. */
    fun arbolesTipo(padre: Component?, parcela: ParcelaPre, alGuardar: () -> Unit) {
        val rotulo = indicador()
        lateinit var tabla: TablaArbolesTipo
        // Same lateinit pattern as in conteo: the callback must not fire while the table is still
        // being constructed.
        tabla = TablaArbolesTipo { arbolesTipoGuardar(tabla, parcela, rotulo, alGuardar) }
        tabla.cargar(parcela)

        val cuerpo = JPanel(BorderLayout()).apply {
            background = Tema.PANEL
            border = Tema.margen(12, 20, 12, 20)
            add(tabla, BorderLayout.CENTER)
        }

        VentanaHerramienta.abrir(
            padre = padre,
            titulo = "Arboles tipo  ·  Parcela ${parcela.numero}",
            intro = "Los pocos arboles a los que se les mide altura y edad. De ellos sale " +
                "la curva altura-diametro que le pone altura a todos los demas, asi que " +
                "aqui una errata pesa mucho.",
            contenido = cuerpo,
            ancho = 820, alto = 660,
            textoCerrar = "Guardar y cerrar",
            textoSecundario = "Cerrar",
            alCerrar = { arbolesTipoGuardar(tabla, parcela, rotulo, alGuardar); true },
            extras = tabla.acciones(),
            barraInferior = rotulo
        )

        // As in conteo, this final save stamps the bar even when nothing changed.
        arbolesTipoGuardar(tabla, parcela, rotulo, alGuardar)

        // Avisa de los arboles tipo guardados al inventario dueno de la parcela.
        AnotarDesdeLaVentana.duenoDe(parcela)?.let {
            AnotarDesdeLaVentana.arbolesTipoGuardados(it, parcela)
        }
    }

    /**
     * Order matters: the editor writes into the plot before Inventarios.guardar so the save
     * includes the edit, and alGuardar runs last so the caller sees saved data.
     */
    private fun conteoGuardar(
        conteo: ConteoPorClases, parcela: ParcelaPre, rotulo: Etiqueta, alGuardar: () -> Unit
    ) {
        conteo.guardarEn(parcela)
        Inventarios.guardar()
        marcarGuardado(rotulo)
        alGuardar()
    }

    /**
     * Same save sequence as conteoGuardar, for the sample-tree table.
     */
    private fun arbolesTipoGuardar(
        tabla: TablaArbolesTipo, parcela: ParcelaPre, rotulo: Etiqueta, alGuardar: () -> Unit
    ) {
        tabla.guardarEn(parcela)
        Inventarios.guardar()
        marcarGuardado(rotulo)
        alGuardar()
    }

    // Solo la hora en la barra.
    private val RELOJ = DateTimeFormatter.ofPattern("HH:mm:ss")
}
