package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.PerfilDeCapa
import com.belleno.escritorio.cartostudio.analisis.PerfilesDeCapa
import com.belleno.escritorio.cartostudio.analisis.TipoDeCampo
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.RevisionDelMapa
import com.belleno.escritorio.cartostudio.composicion.Sugerencia
import com.belleno.escritorio.cartostudio.composicion.Sugerencias
import com.belleno.escritorio.cartostudio.composicion.TemaDeMapa
import com.belleno.escritorio.cartostudio.composicion.TemasDeMapa
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.ui.Idiomas

/** Cuadros de diálogo de las herramientas de diseño del mapa. */
object DialogosDeDiseno {

    /** Revisar y mejorar: lo que sale mal y las sugerencias de diseño, en un solo lugar, con
     *  casilla para cada una. Lo que se marca se aplica todo junto como un paso del historial. */
    fun revisarYMejorar(padre: java.awt.Component, estudio: Estudio, informar: (String) -> Unit) {
        val panel = PanelDeRevision(estudio.composicion)
        // With nothing to show, the window opens without an apply button and its result is
        // ignored.
        if (panel.vacio) {
            com.belleno.escritorio.ui.VentanaHerramienta.abrir(
                padre, Idiomas.t("Revisar y mejorar el mapa"),
                Idiomas.t("Lo que sale mal y lo que se puede mejorar, con su motivo."), panel,
                aceptar = null,
                ancho = 520, alto = 220)
            return
        }
        val todas = com.belleno.escritorio.ui.Boton("Marcar todas las sugerencias")
        // This only affects suggestion boxes; problem boxes keep their state.
        todas.addActionListener { panel.marcarSugerencias(true) }
        val ok = com.belleno.escritorio.ui.VentanaHerramienta.abrir(
            padre, Idiomas.t("Revisar y mejorar el mapa"),
            Idiomas.t("Lo marcado se aplica de una vez y se puede deshacer con Ctrl+Z. Nada de esto cambia las capas: solo cómo se ve este mapa."),
            javax.swing.JScrollPane(panel).apply {
                border = null
                // An 18 px wheel step scrolls by about one checkbox row instead of Swing's 1 px
                // default.
                verticalScrollBar.unitIncrement = 18
            }, aceptar = "Aplicar lo marcado",
            acciones = listOf(todas), ancho = 720, alto = 560)
        if (!ok) return
        val (p, s) = panel.elegidas()
        // When nothing is marked, no composition change is made, so no empty undo step is created.
        if (p.isEmpty() && s.isEmpty()) return
        estudio.cambiar(panel.resultado())
        informar(Idiomas.conValores(
            "Aplicado: %s arreglo(s) y %s mejora(s). Ctrl+Z lo deshace.", p.size, s.size))
    }

    /** Filas de la tabla de campos de una capa: nombre, qué es (traducido), distintos, vacíos,
     *  mínimo y máximo (con separador de miles y dos decimales). */
    fun filasDeCampos(p: PerfilDeCapa): List<Array<String>> =
        p.campos.map { c ->
            arrayOf(
                c.nombre,
                Idiomas.t(when (c.tipo) {
                    TipoDeCampo.NUMERO -> "Medida numérica"
                    TipoDeCampo.CATEGORIA -> "Clases"
                    TipoDeCampo.IDENTIFICADOR -> "Identificador"
                    TipoDeCampo.TEXTO -> "Texto libre"
                    TipoDeCampo.VACIO -> "Vacío"
                }),
                c.distintos.toString(), c.vacios.toString(),
                c.minimo?.let { "%,.2f".format(java.util.Locale.US, it) } ?: "",
                c.maximo?.let { "%,.2f".format(java.util.Locale.US, it) } ?: "") }

    /** Análisis de una sola capa: perfil del conjunto + sugerencias marcables **para esa capa**
     *  (las de Sugerencias.para cuya clave termina en el id de la capa). */
    fun analizarCapa(padre: java.awt.Component, estudio: Estudio, capaId: String, informar: (String) -> Unit) {
        val cap = Biblioteca.capa(capaId) ?: return
        val perfil = PerfilesDeCapa.de(cap)
        val p = javax.swing.JPanel().apply {
            layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
            border = com.belleno.escritorio.ui.Tema.margen(8, 16, 8, 16); isOpaque = false }
        fun linea(t: String, negrita: Boolean = false) =
            com.belleno.escritorio.ui.Etiqueta(t).apply {
                alignmentX = java.awt.Component.LEFT_ALIGNMENT
                if (negrita) font = com.belleno.escritorio.ui.Tema.fuente(12.5f, true)
                border = com.belleno.escritorio.ui.Tema.margen(2, 0, 2, 0); p.add(this) }
        linea(Idiomas.conValores("«%s»: %s elemento(s), %s campo(s).", cap.nombre, perfil.elementos, perfil.campos.size), negrita = true)
        linea(Idiomas.t("Parece:") + " " + Idiomas.t(perfil.tema.nombre))
        // "@nombre" stands for the element's own name and is shown as translated text instead of
        // as a field.
        linea(Idiomas.t("Para rotular:") + " " + (perfil.campoDeRotulo?.let { if (it == "@nombre") Idiomas.t("el nombre de cada elemento") else it } ?: Idiomas.t("ningún campo lo nombra bien")))
        linea(Idiomas.t("Para colorear por clases:") + " " + (perfil.campoDeCategorias ?: Idiomas.t("ningún campo con pocas clases")))
        linea(Idiomas.t("Para graduar por valor:") + " " + (perfil.campoNumerico ?: Idiomas.t("ninguna medida reconocida")))

        // Los campos como tabla, sin ajuste automático del ancho de las columnas.
        val t = javax.swing.JTable(
            filasDeCampos(perfil).toTypedArray(),
            arrayOf(Idiomas.t("Campo"), Idiomas.t("Qué es"), Idiomas.t("Distintos"), Idiomas.t("Vacíos"), Idiomas.t("Mínimo"), Idiomas.t("Máximo")))
        // A null default editor makes every cell read-only.
        t.setDefaultEditor(Any::class.java, null)
        com.belleno.escritorio.ui.Tema.tabla(t)
        // Automatic resizing is turned off before the columns are fitted, so fitted widths are
        // kept and wide tables scroll sideways.
        t.autoResizeMode = javax.swing.JTable.AUTO_RESIZE_OFF
        com.belleno.escritorio.ui.Tema.ajustarColumnas(t)
        val scroll = javax.swing.JScrollPane(t).apply {
            alignmentX = java.awt.Component.LEFT_ALIGNMENT
            preferredSize = java.awt.Dimension(640, 200) }
        p.add(scroll)

        // The suffix includes the colon so that an id like "b1" does not match a key ending in
        // "xb1".
        val sugerencias = Sugerencias.para(estudio.composicion).filter { it.clave.endsWith(":" + capaId) }
        val casillas = sugerencias.map { s ->
            com.belleno.escritorio.ui.Casilla(s.titulo, true).apply {
                isOpaque = false; alignmentX = java.awt.Component.LEFT_ALIGNMENT; toolTipText = s.porque } }
        if (sugerencias.isNotEmpty()) {
            linea(Idiomas.t("Sugerencias para esta capa"), negrita = true)
            casillas.forEach { p.add(it) }
        }
        val ok = com.belleno.escritorio.ui.VentanaHerramienta.abrir(
            padre, Idiomas.t("Analizar la capa"),
            Idiomas.t("Qué hay en cada campo y cómo conviene dibujar la capa. La capa no cambia: solo cómo se ve en este mapa."),
            javax.swing.JScrollPane(p).apply { border = null },
            aceptar = if (sugerencias.isNotEmpty() && estudio.composicion.capaEnMapa(capaId) != null) "Aplicar lo marcado" else null,
            ancho = 720, alto = 560)
        if (!ok) return
        // Checkboxes were built by mapping over sugerencias, so index i of both lists refers to
        // the same suggestion.
        val elegidas = sugerencias.filterIndexed { i, _ -> casillas[i].isSelected }
        if (elegidas.isEmpty()) return
        estudio.cambiar(Sugerencias.aplicar(estudio.composicion, elegidas))
        informar(Idiomas.conValores("Aplicado a «%s»: %s mejora(s). Ctrl+Z lo deshace.", cap.nombre, elegidas.size))
    }

    /** «Tema del mapa» como menú flotante con muestras: cada tema se dibuja en miniatura
     *  —fondo del cuadro, franja de título y trazos del tono—. Clicar uno lo aplica a TODA la
     *  hoja y queda bajo Ctrl+Z. */
    fun menuDeTemas(ancla: javax.swing.JComponent, x: Int, y: Int, estudio: Estudio,
                    informar: (String) -> Unit) {
        val m = javax.swing.JPopupMenu()
        // This is a disabled item used as a header, so clicking it does nothing.
        m.add(javax.swing.JMenuItem(Idiomas.t("Tema del mapa: toda la hoja con el mismo estilo")).apply { isEnabled = false })
        for (t in TemasDeMapa.TODOS) {
            val item = javax.swing.JMenuItem(Idiomas.t(t.nombre), MuestraDeTema(t))
            item.toolTipText = Idiomas.t(t.descripcion)
            item.addActionListener {
                // An empty sheet is not changed; the user only gets a message.
                if (estudio.composicion.elementos.isEmpty()) {
                    informar(Idiomas.t("Primero haz el mapa: el tema se aplica sobre la hoja."))
                } else {
                    estudio.cambiar(TemasDeMapa.aplicar(estudio.composicion, t))
                    informar(Idiomas.conValores("Tema «%s» aplicado a toda la hoja. Ctrl+Z lo deshace.", Idiomas.t(t.nombre)))
                }
            }
            m.add(item) }
        m.show(ancla, x, y)
    }

    /** Miniatura de un tema: el cuadro de CajasRapidas del mismo nombre aplicado a un recuadro
     *  blanco, del que se leen fondo y borde, y encima una franja de título y dos líneas de texto. */
    private class MuestraDeTema(private val t: TemaDeMapa) : javax.swing.Icon {
        override fun getIconWidth() = 34
        override fun getIconHeight() = 20
        override fun paintIcon(c: java.awt.Component?, graficos: java.awt.Graphics, x: Int, y: Int) {
            // Working on a copy keeps the antialiasing hint and colours from leaking into the
            // menu's Graphics. The copy is disposed at the end.
            val g = graficos.create() as java.awt.Graphics2D
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
            // The matching quick box is applied to a white box with black ink, and only its
            // background and border are read. If no box has the theme's name, r is null and the
            // fallbacks below are used.
            val r = com.belleno.escritorio.cartostudio.composicion.CajasRapidas
                .TODAS.firstOrNull { it.nombre == t.cuadro }
                ?.aplicar?.invoke(com.belleno.escritorio.cartostudio.composicion
                    .Recuadro(java.awt.Color.WHITE, borde = java.awt.Color.BLACK), "")
            // Miniatura de cuadro (34×20) con esquinas de 5 px.
            val arco = 5
            // The box is inset 1 px inside the 34×20 icon. drawRoundRect covers width+1, so the
            // outline spans x+1 to x+33 and stays inside the icon.
            val cajaX = x + 1; val cajaY = y + 1; val cajaW = 32; val cajaH = 18
            // Falling back to near-white keeps the dark check below on the light branch.
            val fondo = r?.fondo ?: java.awt.Color(250, 250, 250)
            g.color = fondo
            g.fillRoundRect(cajaX, cajaY, cajaW, cajaH, arco, arco)
            g.color = r?.borde ?: java.awt.Color(0, 0, 0, 40)
            g.drawRoundRect(cajaX, cajaY, cajaW, cajaH, arco, arco)
            // Título + dos líneas de texto: blanco si el cuadro es oscuro; si no, el color del
            // título y la tinta del tema.
            val claroSobreOscuro = com.belleno.escritorio.cartostudio.composicion
                .CajasRapidas.esOscuro(fondo)
            // The contrast choice is based on the background actually painted, including the
            // fallback.
            g.color = if (claroSobreOscuro) java.awt.Color.WHITE else t.colorTitulo
            // The title bar covers x+5 to x+23 and the text lines end at x+29, all inside the box
            // edge at x+33.
            g.fillRect(x + 5, y + 5, 18, 3)
            g.color = if (claroSobreOscuro) java.awt.Color(255, 255, 255, 160) else t.tinta
            g.fillRect(x + 5, y + 11, 24, 2)
            g.fillRect(x + 5, y + 15, 14, 2)
            g.dispose()
        }
    }

    /** Revisar y mejorar: lo que sale mal (uno por fila; marcable solo si tiene arreglo) y las
     *  sugerencias de diseño de Sugerencias.para (marcadas de entrada las automáticas), cada una
     *  con su porqué debajo. */
    class PanelDeRevision(private val c: Composicion) : javax.swing.JPanel() {
        val problemas = RevisionDelMapa.revisar(c)
        val sugerencias = Sugerencias.para(c)
        private val casillasProblema = mutableListOf<Pair<RevisionDelMapa.Problema, com.belleno.escritorio.ui.Casilla>>()
        private val casillasSugerencia = mutableListOf<Pair<Sugerencia, com.belleno.escritorio.ui.Casilla>>()

        /**
         * This block reads problemas and sugerencias, so those two properties must stay declared
         * above it to be initialised first.
         */
        init {
            layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
            border = com.belleno.escritorio.ui.Tema.margen(8, 16, 8, 16); isOpaque = false
            fun titulo(t: String) = com.belleno.escritorio.ui.Etiqueta(t).apply {
                font = com.belleno.escritorio.ui.Tema.fuente(13f, true)
                alignmentX = java.awt.Component.LEFT_ALIGNMENT
                border = com.belleno.escritorio.ui.Tema.margen(10, 0, 4, 0); this@PanelDeRevision.add(this) }
            if (problemas.isNotEmpty()) {
                titulo(Idiomas.conValores("Lo que sale mal (%s)", problemas.size))
                for (p in problemas) {
                    val casilla = com.belleno.escritorio.ui.Casilla(
                        if (p.arreglable) p.texto else "• " + p.texto, p.arreglable)
                    casilla.isEnabled = p.arreglable
                    casilla.isOpaque = false
                    casilla.alignmentX = java.awt.Component.LEFT_ALIGNMENT
                    add(casilla); casillasProblema += p to casilla }
            }
            if (sugerencias.isNotEmpty()) {
                titulo(Idiomas.conValores("Sugerencias de diseño (%s)", sugerencias.size))
                for (s in sugerencias) {
                    // Only automatic suggestions start checked.
                    val casilla = com.belleno.escritorio.ui.Casilla(s.titulo, s.automatica)
                    casilla.isOpaque = false
                    casilla.font = com.belleno.escritorio.ui.Tema.fuente(12.5f, true)
                    casilla.alignmentX = java.awt.Component.LEFT_ALIGNMENT
                    casilla.toolTipText = s.porque
                    add(casilla)
                    add(com.belleno.escritorio.ui.Parrafo(s.porque).apply {
                        foreground = com.belleno.escritorio.ui.Tema.TINTA_SUAVE
                        font = com.belleno.escritorio.ui.Tema.fuente(11.5f)
                        alignmentX = java.awt.Component.LEFT_ALIGNMENT
                        border = com.belleno.escritorio.ui.Tema.margen(0, 26, 6, 0)
                        // This caps the height so BoxLayout does not stretch the paragraph
                        // vertically, while the width stays unbounded so the text can wrap.
                        maximumSize = java.awt.Dimension(Int.MAX_VALUE, preferredSize.height + 24) })
                    casillasSugerencia += s to casilla }
            }
            // This reaches the getter below, which only depends on the two lists already built.
            if (vacio)
                add(com.belleno.escritorio.ui.Etiqueta(
                    "No se encontró nada que corregir ni mejorar: el mapa está listo para exportar.").apply {
                    alignmentX = java.awt.Component.LEFT_ALIGNMENT })
        }

        val vacio get() = problemas.isEmpty() && sugerencias.isEmpty()

        /** Marca o desmarca todas las sugerencias de diseño (los problemas no se tocan). */
        fun marcarSugerencias(si: Boolean) = casillasSugerencia.forEach { it.second.isSelected = si }

        /**
         * The arreglable filter is applied again even though non-fixable boxes start unchecked and
         * disabled. This keeps them out of the result even if their box ends up selected.
         */
        fun elegidas(): Pair<List<RevisionDelMapa.Problema>, List<Sugerencia>> =
            casillasProblema.filter { it.first.arreglable && it.second.isSelected }.map { it.first } to
                casillasSugerencia.filter { it.second.isSelected }.map { it.first }

        /** Composición resultante al Aceptar: arreglos marcados, luego sugerencias marcadas, y —si
         *  se aplicó alguna sugerencia— una segunda pasada que arregla lo arreglable del
         *  resultado, salvo la escala no redonda. */
        fun resultado(): Composicion {
            val (p, s) = elegidas()
            // With no fixes marked, the original composition goes straight to the suggestions step
            // without calling arreglar.
            var r = if (p.isEmpty()) c else RevisionDelMapa.arreglar(c, p)
            r = Sugerencias.aplicar(r, s)
            // The second pass runs only when a suggestion was applied, because a suggestion can
            // leave new fixable problems behind. A non-round scale is left alone so it is never
            // changed without being marked.
            if (s.isNotEmpty()) {
                val re = RevisionDelMapa.revisar(r).filter {
                    it.arreglable && it.tipo != RevisionDelMapa.Tipo.ESCALA_NO_REDONDA }
                r = RevisionDelMapa.arreglar(r, re)
            }
            return r
        }
    }
}
