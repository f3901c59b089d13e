package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.proyecto.Proyectos
import com.belleno.escritorio.ui.Boton
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Interruptor
import com.belleno.escritorio.ui.Modulo
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.panelQueEnvuelve
import com.belleno.escritorio.ui.separadorVertical

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Fields used inside the click listeners are read only when a button is pressed, so they must be
 * set before then, not while the controls are built.
 */
class ModuloCartoStudio : Modulo {

    private val estudio: Estudio = Estudio()


    /**
     * The listeners read this with !!, so it must be assigned before any button built here can be
     * clicked, or the click throws a NullPointerException.
     */
    private var raiz: JComponent? = null
    /**
     * Read when "Editar capas" is clicked. It must be initialized before then, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var panelCapas: PanelDeCapas
    private val botonHoja: Interruptor = Interruptor()
    private val botonVistaMapa: Interruptor = Interruptor()

    // Pantalla de inicio: título, los tres pasos y los botones principales
    private fun bienvenida(): JComponent {
        val p = JPanel()
        p.layout = BoxLayout(p, BoxLayout.Y_AXIS)
        p.background = Tema.FONDO
        p.border = Tema.margen(40, 60, 40, 60)
        bienvenidaAgregar(p, Tema.titulo("BelleNo CartoStudio", 22f))
        bienvenidaAgregar(p, Tema.subtitulo("Composición y diseño cartográfico profesional"))
        val pasos = arrayOf(
            "1. Trae tus capas: arrastra aquí la carpeta de shapes del plan, recíbelas del teléfono o impórtalas (shapefile, KML, KMZ, GPX, GeoJSON, GeoPackage, Excel o GeoTIFF).",
            "2. Para un plan de manejo o un plan operativo pulsa «Serie del plan»: salen todos sus mapas de un golpe, con el formato de los planes y sus colores de siempre. Para un mapa suelto, «Mapa automático».",
            "3. Ajusta lo que quieras y exporta en PDF, PDF georreferenciado, GeoPDF, imagen, GeoTIFF o SVG."
        )
        for (paso in pasos) {
            val l = Parrafo(Idiomas.t(paso))
            // In a BoxLayout this caps the paragraph at 760 pixels wide, so the text wraps instead
            // of stretching across the whole window.
            l.maximumSize = Dimension(760, 200)
            bienvenidaAgregar(p, l)
        }
        val botones = JPanel(FlowLayout(FlowLayout.LEFT, 10, 0))
        // Transparent so the welcome panel's Tema.FONDO background shows behind the buttons.
        botones.isOpaque = false
        val bAutomatizar = bienvenidaGrande(botones, Boton("Automatizar", "Escribe tu criterio y CartoStudio arregla las capas solo: límites, huecos, encimas, recortes"), "magia", true)
        bAutomatizar.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                abrirAutomatizar()
            }
        })
        val bSerie = bienvenidaGrande(botones, Boton("Serie del plan", "Todos los mapas del plan de manejo o del plan operativo de un golpe, cada uno con su tema"), "serie", true)
        bSerie.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                serieDelPlan()
            }
        })
        val bAuto = bienvenidaGrande(botones, Boton("Mapa automático", "Analiza las capas y arma un mapa profesional en un solo paso"), "rayo", false)
        bAuto.addActionListener(ActionListener { crearAutomatico() })
        val bImportar = bienvenidaGrande(botones, Boton("Importar", "Shapefile, KML, KMZ, GPX, GeoJSON, GeoPackage, Excel o GeoTIFF (también se pueden arrastrar a la ventana)"), "archivo", false)
        bImportar.addActionListener {
            DialogosDeDatos.importar(raiz!!, { _ ->
                biblioteca.recargar()
            }, { m -> informar(m) })
        }
        val bTelefono = bienvenidaGrande(botones, Boton("Del teléfono", "Mira si hay envíos del teléfono esperando en tu cuenta"), "telefono", false)
        bTelefono.addActionListener(ActionListener { biblioteca.recibirDelTelefono() })
        val bPlantillas = bienvenidaGrande(botones, Boton("Plantillas", "Más de cien diseños: planificación forestal, forestales, topografía, ambiental, SIG y presentación"), "plantillas", false)
        bPlantillas.addActionListener(ActionListener {
            DialogosDeMapa.plantillas(raiz!!, estudio) { _ ->
                informar(Idiomas.t("Plantilla aplicada. Ahora solo faltan tus capas: impórtalas o tráelas del teléfono."))
            }
        })
        bienvenidaAgregar(p, botones)
        return p
    }

    /**
     * Read when the Importar and "Del teléfono" buttons are clicked, so it must be initialized
     * before either is used.
     */
    private lateinit var biblioteca: PanelBiblioteca

    private fun barraDeHerramientas(): JComponent {
        val barra = panelQueEnvuelve(FlowLayout.LEFT, 2, 2)
        val envoltorio = JPanel(BorderLayout())
        envoltorio.background = Tema.PANEL
        envoltorio.border = BorderFactory.createCompoundBorder(Tema.separadorInferior(), Tema.margen(3, 8, 3, 8))
        // Transparent so the envoltorio's Tema.PANEL background shows through.
        barra.isOpaque = false

        // Modo del editor
        val modos = ButtonGroup()
        for (par in arrayOf(botonHoja to "pagina", botonVistaMapa to "vista_mapa")) {
            barraDeHerramientasGrande(par.first, par.second)
            modos.add(par.first)
            barra.add(par.first)
        }
        botonHoja.toolTipText = Idiomas.t("La hoja tal como se imprime: mapa, leyenda, norte, escala y textos")
        botonVistaMapa.toolTipText = Idiomas.t("El mapa completo sobre el mapa base, como en un SIG: acercar, recorrer, identificar y medir")
        botonHoja.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                verVistaDeMapa(false)
            }
        })
        botonVistaMapa.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                verVistaDeMapa(true)
            }
        })
        barraDeHerramientasSeparador(barra)

        barraDeHerramientasB(barra, "Automatizar", "magia", "Escribe tu criterio y CartoStudio arregla las capas solo: límites, huecos, encimas, recortes", true, false) { _ ->
            abrirAutomatizar()
        }
        barraDeHerramientasB(barra, "Mapa automático", "rayo", "Analiza las capas y arma un mapa profesional en un solo paso", true, false) { _ ->
            crearAutomatico()
        }
        barraDeHerramientasB(barra, "Serie del plan", "serie", "Todos los mapas del plan de manejo o del plan operativo de un golpe, cada uno con su tema", false, false) { _ ->
            serieDelPlan()
        }
        barraDeHerramientasB(barra, "Plantillas", "plantillas", "Más de cien diseños: planificación forestal, forestales, topografía, ambiental, SIG y presentación", false, false) { _ ->
            DialogosDeMapa.plantillas(raiz!!, estudio) { _ ->
                informar(Idiomas.t("Plantilla aplicada. Ahora solo faltan tus capas: impórtalas o tráelas del teléfono."))
            }
        }
        barraDeHerramientasSeparador(barra)

        barraDeHerramientasB(barra, "Mapa", "nuevo", "Nuevo mapa, abrir uno guardado, mapa rápido, diseño inteligente, atlas", false, true) { c ->
            menuDeMapas(c)
        }
        barraDeHerramientasB(barra, "Capas", "capas", "Agregar capas al mapa, importar archivos o carpetas, recibir del teléfono o de la nube", false, true) { c ->
            menuDeCapas(c)
        }
        barraDeHerramientasB(barra, "Editar capas", "tijera", "Recortar, borrar, quitar superposiciones, rellenar huecos, ajustar bordes, franjas de protección", false, true) { c ->
            DialogosDeEdicion.menu(c, 0, c.height, estudio, panelCapas.elegida(), {
                // Any edit made from this menu is reported to the studio through marcado().
                estudio.marcado()
            }, { m ->
                informar(m)
            })
        }
        barraDeHerramientasB(barra, "Mapa base", "globo", "Imágenes satelitales, topográfico, calles o relieve de Esri, en línea", false, true) { c ->
            menuMapaBase(c)
        }
        barraDeHerramientasB(barra, "Insertar", "insertar", "Texto, leyenda, escala, norte, imagen, otro mapa, ubicación, rectángulo, línea o cuadrícula", false, true) { c ->
            menuInsertar(c)
        }
        barraDeHerramientasB(barra, "Datos del plan", "datos", "Sitio, propietario, registro, áreas, quién elaboró: se escriben una vez y salen en todos los mapas", false, false) { _ ->
            DialogosDelPlan.datosDelPlan(raiz!!, estudio) { _ -> estudio.marcado() }
        }

        barraDeHerramientasSeparador(barra)
        barraDeHerramientasB(barra, "Revisar", "revisar", "Lo que sale mal (textos que no caben, escala, norte, datos vacíos) y lo que un cartógrafo mejoraría (colores por campo, rótulos, límites, transparencia), con su motivo", false, false) { _ ->
            revisarElMapa()
        }
        barraDeHerramientasB(barra, "Exportar", "exportar", "PDF, PDF georreferenciado, GeoPDF, PNG, JPG, TIFF, GeoTIFF o SVG", true, false) { _ ->
            DialogosDeMapa.exportar(raiz!!, estudio) { m ->
                informar(m)
            }
        }

        // A la derecha: el proyecto de capas vigente y deshacer, rehacer y guardar
        val derecha = JPanel(FlowLayout(FlowLayout.RIGHT, 2, 2))
        derecha.isOpaque = false
        val bProyecto = barraDeHerramientasGrande(JButton(), "capas")
        // This wraps the icon that barraDeHerramientasGrande has just set, so it must come after
        // that call.
        bProyecto.icon = IconoConFlecha(bProyecto.icon)
        bProyecto.toolTipText = Idiomas.t("Proyecto de capas: solo los proyectos que tienen capas o mapas")
        bProyecto.addActionListener { menuDeProyectosDeCapas(bProyecto) }
        // The project button gets its label now, and again whenever Proyectos reports a change, so
        // it always names the current project.
        barraDeHerramientasRotularProyecto(bProyecto)
        Proyectos.alCambiar { barraDeHerramientasRotularProyecto(bProyecto) }
        derecha.add(bProyecto)
        derecha.add(separadorVertical(38))

        barraDeHerramientasChico(derecha, "deshacer", "Deshacer (Ctrl+Z)") { estudio.deshacer() }
        barraDeHerramientasChico(derecha, "rehacer", "Rehacer (Ctrl+Y)") { estudio.rehacer() }
        barraDeHerramientasChico(derecha, "guardar", "Guardar ahora (también se guarda solo)") {
            // The save runs before the message, so "Mapa guardado." appears only after
            // guardarAhora returns without throwing.
            estudio.guardarAhora()
            informar(Idiomas.t("Mapa guardado."))
        }

        // The wrapping toolbar takes the center and the right-hand group sits at the east edge. On
        // a narrow window the main tools wrap onto more rows, while undo, redo and save stay
        // pinned to the right.
        envoltorio.add(barra, BorderLayout.CENTER)
        envoltorio.add(derecha, BorderLayout.EAST)
        return envoltorio
    }
}
