package com.belleno.escritorio.ui

import com.talbetec.data.importer.AnalisisImportacion
import com.talbetec.data.importer.FlexibleForestImporter
import com.talbetec.data.importer.ImportField
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.ProblemaFila
import com.talbetec.data.importer.Severidad
import com.talbetec.data.importer.SugerenciasDeContenido

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableModel

/** Diálogo de importación: deja revisar el mapeo campo→columna de un análisis
 *  ya calculado antes de importar. */
object DialogoDeImportacion {

    /** Abre el diálogo sobre [padre] y devuelve el análisis aceptado, o null.
     *  [resumen] lo define quien importa después: debe reflejar lo que ese flujo
     *  va a insertar y decir qué impedirá la importación (sePuedeImportar = false). */
    fun abrir(padre: Component?, titulo: String, base: AnalisisImportacion,
              resumen: (AnalisisImportacion) -> Resumen): AnalisisImportacion? {
        val v = vista(base, resumen)
        var aceptado: AnalisisImportacion? = null
        VentanaHerramienta.abrir(padre, titulo,
            "Revisa lo que BelleNo entendió del archivo antes de guardar nada.", v.panel,
            ancho = 980, alto = 760, aceptar = "Importar", alAceptar = {
                if (v.sePuedeImportar()) {
                    // aceptado is set only when the current mapping can be imported, and alAceptar
                    // then returns true. Otherwise abrir returns null.
                    aceptado = v.analisis(); true
                } else {
                    JOptionPane.showMessageDialog(padre,
                        "El archivo tiene problemas que hay que corregir antes de importar",
                        titulo, JOptionPane.WARNING_MESSAGE)
                    false
                }
            })
        return aceptado
    }

    /** Contenido reutilizable del diálogo (sin ventana): el panel con el mapeo,
     *  los avisos y las primeras filas, y el análisis vivo que hay que llevarse
     *  al pulsar «Importar». */
    fun vista(base: AnalisisImportacion,
              resumen: (AnalisisImportacion) -> Resumen): Vista {

            val sugeridas = SugerenciasDeContenido.columnas(base).associateBy { it.campo }
        // Opciones por NÚMERO de columna, no por nombre: puede haber varias
        // columnas con el mismo encabezado
        val encabezados = base.region.encabezados
        // Uses the widest of the header and any row, so data columns without a header still get an
        // option. An empty sheet gives 0 and leaves only «sin asignar».
        val anchura = maxOf(encabezados.size,
            base.filasDeLaHoja.maxOfOrNull { it.size } ?: 0)
        // «sin asignar» always comes first (index 0, indice -1). The labels are numbered from 1:
        // with anchura 3, the options have indice -1, 0, 1, 2 and read "1 · …", "2 · …", "3 · …".
        val opciones = listOf(OpcionColumna(SIN_ASIGNAR, Idiomas.t("— sin asignar —"))) +
            (0 until anchura).map { c ->
                val nombre = encabezados.getOrNull(c).orEmpty().trim()
                    .ifBlank { "${Idiomas.t("Columna")} ${c + 1}" }
                val muestra = base.muestraDeColumna(c)
                OpcionColumna(c, "${c + 1} · $nombre" +
                    if (muestra.isNotBlank()) "  (" + muestra + ")" else "")
            }
        val obligatorios = base.esquema.obligatorios.toSet()
        // La especie basta en una de sus formas: en cada grupo basta uno de sus campos
        val grupos = base.esquema.gruposObligatorios
        val enGrupo = grupos.flatten().toSet()
        // Campos que se muestran enseguida; el resto lo esconde el interruptor de abajo
        val principales = obligatorios + enGrupo + base.enlaces.keys + sugeridas.keys
        // Primero lo obligatorio, después lo ya enlazado o sugerido, y al final los huecos
        val campos = base.esquema.campos.sortedBy {
            when {
                it in obligatorios -> 0
                it in enGrupo -> 1
                it in base.enlaces -> 2
                it in sugeridas -> 3
                else -> 4
            }
        }

        val motivos = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
        val todos = JCheckBox(Idiomas.t("Mostrar también los campos opcionales sin asignar"), false)
            .apply { isOpaque = false }
        val combos = LinkedHashMap<ImportField, JComboBox<OpcionColumna>>()
        val origenes = LinkedHashMap<ImportField, Etiqueta>()
        // Campos donde la persona tocó el combo: ahí manda su elección y no vuelve
        // a salir un aviso que ella ya ha leído
        val tocados = mutableSetOf<ImportField>()
        val conversiones = LinkedHashMap<ImportField, Pair<JCheckBox, ImportText.Conversion>>()
        val avisos = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
        val lineasResumen = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
        // Tras recalcular, el análisis vivo y si ese resumen permite importar
        var actual = base
        var sePuede = false

        val unidadesPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }
        // Una fila por campo — columna elegida y qué vale — para cuadrar a simple vista
        val rejilla = JPanel(GridBagLayout()).apply { isOpaque = false }
        val g = GridBagConstraints().apply { insets = Insets(3, 0, 3, 10); anchor = GridBagConstraints.WEST }
        val filasDeCampo = LinkedHashMap<ImportField, List<JComponent>>()
        for ((fila, campo) in campos.withIndex()) {
            val combo = JComboBox(opciones.toTypedArray())
            val inicial = base.enlaces[campo]?.columna ?: sugeridas[campo]?.columna ?: SIN_ASIGNAR
            // The linked column (or, failing that, the suggested one) is preselected. If that
            // column is not among the options, indexOfFirst gives -1 and the combo falls back to
            // «sin asignar». This runs before the listeners are attached at line 235, so the
            // initial choice neither marks the field as touched nor triggers a recalculation.
            combo.selectedIndex = opciones.indexOfFirst { it.indice == inicial }.coerceAtLeast(0)
            combo.preferredSize = Dimension(330, 28)
            combos[campo] = combo
            // The asterisk marks only the required fields. Species-group fields get none, because
            // any one of them is enough.
            val nombre = Etiqueta(Idiomas.t(campo.etiqueta) + (if (campo in obligatorios) " *" else ""))
                .apply { font = Tema.fuente(12.5f, campo in obligatorios) }
            val origen = Etiqueta("").apply { font = Tema.fuente(11.5f); foreground = Tema.TINTA_SUAVE }
            origenes[campo] = origen
            g.gridy = fila
            g.gridx = 0; g.weightx = 0.0; g.fill = GridBagConstraints.NONE; rejilla.add(nombre, g)
            g.gridx = 1; rejilla.add(combo, g)
            g.gridx = 2; g.weightx = 1.0; g.fill = GridBagConstraints.HORIZONTAL; rejilla.add(origen, g)
            val componentes = listOf<JComponent>(nombre, combo, origen)
            filasDeCampo[campo] = componentes
            // Por defecto solo salen los campos principales
            if (campo !in principales) componentes.forEach { it.isVisible = false }
        }
        todos.addActionListener {
            filasDeCampo.forEach { (campo, componentes) ->
                componentes.forEach {
                    // With the switch off, a row stays visible if its field is a main one or
                    // already has a column assigned.
                    it.isVisible = todos.isSelected || campo in principales ||
                        (combos.getValue(campo).selectedItem as OpcionColumna).indice != SIN_ASIGNAR
                }
            }
            rejilla.revalidate(); rejilla.repaint()
        }

        // drop(1) skips «sin asignar», so the table has exactly anchura columns, matching the
        // cells each row fills below.
        val muestra = JTable(object : DefaultTableModel(opciones.drop(1).map {
            "${it.indice + 1} · " + encabezados.getOrNull(it.indice).orEmpty()
        }.toTypedArray(), 0) {
            override fun isCellEditable(row: Int, column: Int) = false
        })
        // Skips the header row and everything above it. With filaEncabezado = 2, the preview
        // starts at sheet row 3 and shows at most 8 rows.
        val primerasFilas = base.filasDeLaHoja.drop(base.region.filaEncabezado + 1).take(8)
        primerasFilas.forEach { fila ->
            (muestra.model as DefaultTableModel).addRow((0 until anchura).map { fila.getOrNull(it).orEmpty() }.toTypedArray())
        }
        muestra.autoResizeMode = JTable.AUTO_RESIZE_OFF
        Tema.tabla(muestra)

        fun mapeoElegido(): Map<ImportField, Int?> =
            combos.mapValues { (_, combo) ->
                (combo.selectedItem as OpcionColumna).indice.takeIf { it != SIN_ASIGNAR }
            }

        fun recalcularVista() {
            // Every recalculation starts again from base, not from actual, so unit conversions
            // never pile up. The ticked boxes are reapplied below on each pass.
            var a = FlexibleForestImporter.conMapeo(base, mapeoElegido())
            // Conversiones de unidad que delatan los valores; se ofrecen, no se imponen.
            // El DAP enlazado recibe además la suya si no tenía ya una propuesta.
            val propuestas = SugerenciasDeContenido.unidades(a).associateBy { it.campo }.toMutableMap()
            val deCruce = a.enlaces[ImportField.DAP]
            if (deCruce != null && ImportField.DAP !in propuestas) {
                SugerenciasDeContenido.unidadDelDiametro(a, deCruce.columna, deCruce.encabezado, deCruce.conversion)
                    ?.let { propuestas[ImportField.DAP] = it }
            }
            // Conserva la marca de aceptar/rechazar cada propuesta al reconstruir la lista
            conversiones.keys.retainAll(propuestas.keys)
            unidadesPanel.removeAll()
            propuestas.values.forEach { u ->
                val previa = conversiones[u.campo]
                // Solo se reutiliza la misma casilla si la propuesta no ha cambiado de conversión
                val casilla = previa?.first?.takeIf { previa.second == u.conversion } ?: JCheckBox(
                    "${Idiomas.t("Convertir")} ${Idiomas.t(u.campo.etiqueta)}: " +
                        "${u.conversion.descripcion}. ${u.motivo.replaceFirstChar { it.uppercase() }}.",
                    true
                ).apply { isOpaque = false; font = Tema.fuente(12f)
                    addActionListener { recalcularVista() } }
                conversiones[u.campo] = casilla to u.conversion
                unidadesPanel.add(casilla)
                if (casilla.isSelected) a = FlexibleForestImporter.conConversion(a, u.campo, u.conversion)
            }
            actual = a
            motivos.removeAll()
            combos.forEach { (campo, combo) ->
                val elegido = (combo.selectedItem as OpcionColumna).indice
                val enlace = a.enlaces[campo]
                // Algún grupo del campo (la especie basta en una de sus formas)
                // sin ninguna columna asignada
                val gruposSinNada = (campo in enGrupo) && grupos
                    .filter { campo in it }
                    .any { grupo ->
                        grupo.none {
                            (combos[it]?.selectedItem as? OpcionColumna)?.indice?.let { i -> i != SIN_ASIGNAR } == true
                        }
                    }
                // The value-based suggestion is shown only while the combo still holds it, the
                // person has not touched the field, and it is not the column recognised by name.
                // When the name-based link picks the same column, it wins.
                val sugerencia = sugeridas[campo]
                    ?.takeIf { it.columna == elegido && campo !in tocados && base.enlaces[campo]?.columna != elegido }
                // The branch order matters: a missing required field outranks a missing species
                // group. The conversion description is appended only when no checkbox already
                // offers a conversion for the field, so it is not said twice.
                origenes.getValue(campo).text = Idiomas.t(
                    when {
                        elegido == SIN_ASIGNAR && campo in obligatorios -> "Falta: indica la columna"
                        elegido == SIN_ASIGNAR && gruposSinNada -> "Falta la especie en alguna de sus formas"
                        elegido == SIN_ASIGNAR -> "Sin asignar"
                        campo in tocados -> "Elegida a mano"
                        base.enlaces[campo]?.columna == elegido -> "Reconocida por su nombre"
                        sugerencia != null -> "Propuesta por sus valores"
                        else -> "Elegida a mano"
                    }
                ) + (enlace?.conversion?.takeIf { conversiones[campo] == null }
                    ?.let { " · " + it.descripcion }.orEmpty())
                origenes.getValue(campo).toolTipText = sugerencia?.motivo
                if (sugerencia != null)
                    motivos.add(Texto.parrafo(
                        "${Idiomas.t(campo.etiqueta)}: ${sugerencia.motivo}.", Tema.TINTA_SUAVE, 11.5f))
            }
            avisos.removeAll()
            a.avisos.forEach { aviso ->
                avisos.add(Texto.parrafo(aviso.mensaje,
                    if (aviso.severidad == Severidad.ERROR) Tema.ERROR else Tema.AVISO, 12f))
            }
            val r = resumen(a)
            lineasResumen.removeAll()
            r.lineas.forEach { lineasResumen.add(Texto.parrafo(it, Tema.TINTA, 12.5f)) }
            // At most 8 problems are listed, with "…" when there are more. The count in brackets
            // covers all of them.
            if (r.problemas.isNotEmpty())
                lineasResumen.add(Texto.parrafo(
                    "${Idiomas.t("Filas que no entran")} (${r.problemas.size}): " +
                        r.problemas.take(8).joinToString("; ") { textoProblema(it) } +
                        if (r.problemas.size > 8) "…" else "", Tema.AVISO, 12f))
            // Además del resumen de quien importa, el propio análisis tiene que
            // estar listo para importar
            sePuede = r.sePuedeImportar && FlexibleForestImporter.listoParaImportar(a)
            listOf(avisos, lineasResumen, unidadesPanel, rejilla, motivos).forEach { it.revalidate(); it.repaint() }
        }

        // Any selection event marks the field as touched, even picking the same column again. From
        // then on its label reads «Elegida a mano» and its content suggestion is no longer listed.
        combos.forEach { (campo, combo) -> combo.addActionListener { tocados += campo; recalcularVista() } }
        // Fills labels, warnings and sePuede before the panel is shown. Until then sePuede stays
        // false.
        recalcularVista()

        val f = Formulario()
        f.nota("${Idiomas.t("Archivo")}: " +
            "${base.nombreArchivo} · ${Idiomas.t("hoja")} «${base.region.hoja}» · " +
            "${base.filasConDatos} ${Idiomas.t("filas con datos")}.", Tema.TINTA)
        f.titulo("Qué columna es cada campo")
        f.nota("Los campos con asterisco son indispensables; de la especie basta " +
            "una de sus formas: nombre, código, nombre científico o nombre común. " +
            "Cambia cualquier columna si no es la correcta.")
        f.bloque(rejilla)
        f.bloque(todos)
        f.bloque(motivos)
        f.titulo("Unidades")
        f.bloque(unidadesPanel)
        f.nota("Solo se proponen las conversiones que delatan los valores; quita la marca si no corresponden.")
        f.titulo("Lo que se importará")
        f.bloque(lineasResumen)
        f.bloque(avisos)
        f.titulo("Primeras filas del archivo")
        f.bloque(JScrollPane(muestra), 210)
        // The lambdas read actual and sePuede at call time, so the caller gets the state after the
        // last change.
        return Vista(panel = f.conDesplazamiento(), analisis = { actual },
            sePuedeImportar = { sePuede }, elegidas = ::mapeoElegido,
            conversionesMarcadas = { conversiones.mapValues { (_, par) -> par.first.isSelected } })
    }

    /** Lo que entraría y lo que no cabe. sePuedeImportar = false bloquea la importación. */
    data class Resumen(val lineas: List<String>, val problemas: List<ProblemaFila>, val sePuedeImportar: Boolean = true)

    /** Un problema del resumen: la fila como la ve el técnico y lo que le pasa. */
    private fun textoProblema(p: ProblemaFila): String = Idiomas.conValores("fila %d: %s", p.fila, p.toString())

    /** Índice de la opción «sin asignar»: campo sin columna */
    private const val SIN_ASIGNAR = -1

    /** Una columna del archivo tal como se ofrece en el combo: número + encabezado */
    private class OpcionColumna(val indice: Int, val texto: String) {
        /**
         * JComboBox's default renderer shows toString(), so this is the text the person sees.
         */
        override fun toString() = texto
    }

    /** Contenido del diálogo sin la ventana. El análisis vivo y si se puede
     *  importar se recalculan conforme cambia el mapeo. */
    class Vista(
        val panel: JComponent,
        val analisis: () -> AnalisisImportacion,
        val sePuedeImportar: () -> Boolean,
        /** Lo que la persona eligió en los combos, campo a campo (null = sin asignar). */
        internal val elegidas: () -> Map<ImportField, Int?>,
        internal val conversionesMarcadas: () -> Map<ImportField, Boolean>
    )
}
