/*
 * Runs the Swing flow that brings cloud backups into the desktop project: check the session, list
 * the backups, pick one, download it, preview its layers, save the chosen layers and optionally
 * build the project map. Control moves through chained callbacks: traer leads to elegirRespaldo,
 * then bajarYElegirCapas, then elegirCapas, and each network or disk step goes through trabajar,
 * which runs it off the event thread and hands a Result back on it. Every failure goes to fallo,
 * which either asks for sign-in again, offers a retry, or logs and shows the error. The sorting,
 * filtering and date-formatting helpers touch no UI and can be called on their own.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.MapaDelTelefono
import com.belleno.escritorio.cartostudio.datos.CapasDeLaNube
import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.modulos.queHacer
import com.belleno.escritorio.ui.Etiqueta
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Parrafo
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.alEscribir
import com.talbetec.data.registrarError

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.GridBagLayout
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.table.DefaultTableModel

/**
 * Holds no fields, so all dialog state lives in the local variables and closures of each call.
 * ultimosPorProyecto sorts newest first and distinctBy keeps the first backup for each normalized
 * project key, so the newest one survives. Null instants count as EPOCH and so lose to any dated
 * backup.
 */
object DialogosDeLaNube {

    /** Helper puro: deja el último respaldo de cada proyecto. */
    fun ultimosPorProyecto(
        lista: List<CapasDeLaNube.Respaldo>
    ): List<CapasDeLaNube.Respaldo> =
        lista.sortedByDescending { it.instante ?: Instant.EPOCH }
            .distinctBy { normal(it.proyecto) }

    /** Helper puro: filtra por proyecto o por nombre, ya normalizados.
     *  Texto en blanco no filtra. */
    fun filtrar(
        lista: List<CapasDeLaNube.Respaldo>,
        texto: String
    ): List<CapasDeLaNube.Respaldo> {
        // The query is normalized the same way as the fields it is compared with, so both sides of
        // contains use the same form.
        val q = normal(texto)
        // A query that is blank after normalizing returns the input list itself, unfiltered.
        if (q.isBlank()) return lista
        return lista.filter {
            // Substring match on either field, so a backup matches if its project or its file name
            // contains the query.
            normal(it.proyecto).contains(q) || normal(it.nombre).contains(q)
        }
    }

    /** Antigüedad en palabras (“hace 4 día(s)”, “hace 3 h”). Pura. */
    fun hace(instante: Instant?, ahora: Instant = Instant.now()): String {
        // A missing instant gives an empty cell rather than an age.
        if (instante == null) return ""
        // Instants in the future, such as from clock skew, are clamped to zero and read as "ahora"
        // instead of a negative age.
        val d = Duration.between(instante, ahora).coerceAtLeast(Duration.ZERO)
        // Each branch truncates to whole units. For example, 90 minutes gives toMinutes 90, which
        // is not under 60, so it shows "hace 1 h". Sixty days gives 60 / 30 = 2 months, and 89
        // days still gives 2 through integer division.
        return when {
            d.toMinutes() < 1 -> Idiomas.t("ahora")
            d.toMinutes() < 60 ->
                Idiomas.conValores("hace %s min", d.toMinutes())
            d.toHours() < 24 ->
                Idiomas.conValores("hace %s h", d.toHours())
            d.toDays() < 60 ->
                Idiomas.conValores("hace %s día(s)", d.toDays())
            else -> Idiomas.conValores("hace %s mes(es)", d.toDays() / 30)
        }
    }

    /** Fecha legible en la zona local. Vacío si no hay instante. Pura. */
    fun fechaLocal(
        instante: Instant?,
        zona: ZoneId = ZoneId.systemDefault()
    ): String =
        instante?.atZone(zona)
            ?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) ?: ""

    /**
     * The single normalization point shared by filtrar and ultimosPorProyecto, so search and
     * grouping agree on what counts as the same name.
     */
    private fun normal(s: String): String = ConvencionesForestales.normal(s)

    // ------------------------------------------------------------
    //  Flujo de traer
    // ------------------------------------------------------------

    /**
     * Trae los respaldos en la nube ([informar] recibe el resumen de lo
     * traído) y, si se arma el mapa del proyecto, se lo entrega a [abrir].
     */
    fun traer(
        padre: Component,
        informar: (String) -> Unit,
        abrir: (Composicion) -> Unit = {}
    ) {
        // With no session, the sign-in dialog opens and, after a successful sign-in, calls traer
        // again from the start. Cancelling ends the flow with nothing else shown.
        if (!Cuenta.estado.haySesion) {
            entrar(
                padre,
                Idiomas.t("Para traer tus respaldos de la nube, entra con la misma " +
                    "cuenta de la aplicación del teléfono."),
                despues = { traer(padre, informar, abrir) }
            )
            return
        }
        // The listing runs in the background. On success the chooser opens, and on failure the
        // retry passed to fallo restarts the whole traer flow, including the session check.
        trabajar(
            padre,
            Idiomas.t("Consultando tus respaldos"),
            { CapasDeLaNube.listar() }
        ) { r ->
            r.onSuccess { elegirRespaldo(padre, it, informar, abrir) }
            r.onFailure { e ->
                fallo(padre, e) { traer(padre, informar, abrir) }
            }
        }
    }

    /**
     * Picks the reaction by exception type: an expired session reopens sign-in with reintentar as
     * the follow-up, no connection offers a retry, and anything else is logged and shown.
     */
    private fun fallo(padre: Component, e: Throwable, reintentar: () -> Unit) {
        when (e) {
            is CapasDeLaNube.SinSesion ->
                entrar(
                    padre,
                    Idiomas.t("Tu sesión caducó. Entra otra vez con tu cuenta para " +
                        "traer tus respaldos."),
                    despues = reintentar
                )
            is CapasDeLaNube.SinConexion -> {
                val opciones = arrayOf(Idiomas.t("Reintentar"), Idiomas.t("Cerrar"))
                // The message joins the translated exception text with the motivo detail that
                // SinConexion carries.
                val r = JOptionPane.showOptionDialog(
                    padre,
                    Idiomas.t(e.message.orEmpty()) +
                        "\n\n" + Idiomas.conValores("Detalle: %s", e.motivo),
                    Idiomas.t("Respaldos de la nube"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, opciones, opciones[0]
                )
                // Only the first button, "Reintentar", at index 0, retries. "Cerrar" (1) or
                // closing the window (-1) ends the flow.
                if (r == 0) reintentar()
            }
            else -> {
                // This branch offers no retry, so reintentar is ignored for unexpected errors.
                registrarError("CartoStudio: respaldos de la nube", e)
                JOptionPane.showMessageDialog(
                    padre,
                    Idiomas.t(e.message ?: e.javaClass.simpleName),
                    Idiomas.t("Respaldos de la nube"),
                    JOptionPane.WARNING_MESSAGE
                )
            }
        }
    }

    /**
     * Diálogo para entrar con la cuenta. [despues] se ejecuta cuando la
     * entrada deja sesión; si se cancela, no se hace nada. [aviso] no vacío
     * (p. ej., tras unas credenciales rechazadas) se muestra en rojo.
     */
    fun entrar(
        padre: Component,
        porQue: String,
        aviso: String = "",
        despues: () -> Unit
    ) {
        // The email field is prefilled from the account state so a returning user only types the
        // password.
        val correo = JTextField(Cuenta.estado.correo ?: "", 26)
        val clave = JPasswordField(26)
        val panel = JPanel(GridBagLayout()).apply {
            background = Tema.PANEL
        }
        // A one-element array that acts as a mutable row counter. Each agregarFila places its
        // control at the current row and then advances, so rows stack in call order: message,
        // email, password, then the optional warning.
        val fila = intArrayOf(0)
        fun agregarFila(c: java.awt.Component, rotulo: String? = null) {
            entrarFila(panel, fila[0], c, rotulo)
            fila[0]++
        }
        // Fixes the text width at 420 px and keeps its preferred height.
        agregarFila(Parrafo(porQue).apply {
            preferredSize = java.awt.Dimension(420, preferredSize.height)
        })
        agregarFila(correo, "Correo")
        agregarFila(clave, "Contraseña")
        // The red warning row exists only on a repeated attempt that carries advice.
        if (aviso.isNotBlank()) {
            agregarFila(Parrafo(aviso).apply {
                foreground = Tema.ERROR
                preferredSize = java.awt.Dimension(420, preferredSize.height)
            })
        }
        // Foco en el primer campo vacío: si ya trae el correo (reintento
        // tras una contraseña rechazada) se escribe la contraseña directo.
        SwingUtilities.invokeLater {
            // Queued with invokeLater so it runs while the modal dialog below is showing; a focus
            // request made before the window exists would have no effect.
            if (correo.text.isBlank()) correo.requestFocusInWindow()
            else clave.requestFocusInWindow()
        }
        val opciones = arrayOf(Idiomas.t("Entrar"), Idiomas.t("Cancelar"))
        val r = JOptionPane.showOptionDialog(
            padre, panel, Idiomas.t("Entrar con tu cuenta"),
            JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
            null, opciones, opciones[0]
        )
        // "Entrar" is option 0, which equals OK_OPTION. "Cancelar" (1) or closing the dialog (-1)
        // returns without calling despues.
        if (r != JOptionPane.OK_OPTION) return
        val usuario = correo.text.trim()
        // La contraseña sale a un char[] para poder limpiarla en memoria.
        val secreto = clave.password
        // Also clears the field so the password does not stay in the form.
        clave.text = ""
        // The sign-in call runs in the background. The finally block zeroes the char array even if
        // Cuenta.entrar throws.
        trabajar(
            padre,
            Idiomas.t("Hablando con el servidor"),
            {
                try {
                    Cuenta.entrar(usuario, secreto)
                } finally {
                    secreto.fill('\u0000')
                }
            }
        ) { resultado ->
            // Si algo falló al entrar, se trata como falta de red.
            val res = resultado.getOrElse {
                Cuenta.Resultado(
                    false,
                    it.message ?: it.javaClass.simpleName,
                    Cuenta.Motivo.SIN_RED
                )
            }
            // Both the reported result and the account state must show a session before despues
            // runs. Anything else loops back into a new sign-in dialog, until the user succeeds or
            // cancels.
            if (res.bien && Cuenta.estado.haySesion) {
                despues()
            } else {
                // Se vuelve a pedir la entrada con el aviso de qué hacer.
                val que = queHacer(res, usuario)
                // The warning text comes from queHacer, which turns the result and the typed user
                // into a template and its values.
                entrar(
                    padre, porQue,
                    Idiomas.conValores(que.plantilla, *que.valores.toTypedArray()),
                    despues
                )
            }
        }
    }

    /**
     * Cuadro de elegir respaldo: tabla con buscador y la opción de ver solo
     * el último de cada proyecto; elegido uno, se bajan sus capas.
     */
    private fun elegirRespaldo(
        padre: Component,
        todos: List<CapasDeLaNube.Respaldo>,
        informar: (String) -> Unit,
        abrir: (Composicion) -> Unit
    ) {
        // An empty account stops here with guidance instead of opening an empty table.
        if (todos.isEmpty()) {
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.t("No hay respaldos en tu cuenta. En el teléfono: " +
                    "Ajustes, Cuenta, Crear respaldo."),
                Idiomas.t("Respaldos de la nube"),
                JOptionPane.INFORMATION_MESSAGE
            )
            return
        }
        val columnas = arrayOf(
            Idiomas.t("Proyecto"),
            Idiomas.t("Fecha"),
            Idiomas.t("Antigüedad"),
            Idiomas.t("Tamaño")
        )
        // A read-only model, so double-clicking a row cannot edit the listing.
        val modelo = object : DefaultTableModel(columnas, 0) {
            override fun isCellEditable(r: Int, c: Int) = false
        }
        val tabla = JTable(modelo).apply {
            Tema.tabla(this)
            // Single selection, so selectedRow maps to exactly one backup on confirm.
            selectionModel.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
        }
        val buscador = JTextField(22).apply {
            putClientProperty(
                "JTextField.placeholderText",
                Idiomas.t("Buscar un proyecto")
            )
        }
        val soloUltimos = JCheckBox(
            Idiomas.t("Solo el último de cada proyecto"), true
        ).apply { isOpaque = false }
        // Holds exactly the rows shown, in table order, so a row index maps back to its backup. It
        // must be rebuilt together with the model, as refrescar does.
        var vistos: List<CapasDeLaNube.Respaldo> = emptyList()
        fun refrescar() {
            // With the box unchecked, the full list is still sorted newest first, so both modes
            // share the same order.
            val base = if (soloUltimos.isSelected) ultimosPorProyecto(todos)
            else todos.sortedByDescending { it.instante ?: Instant.EPOCH }
            // The text filter applies after the latest-only reduction, so a search in that mode
            // only finds latest backups.
            vistos = filtrar(base, buscador.text)
            modelo.rowCount = 0
            vistos.forEach { r ->
                modelo.addRow(
                    arrayOf(
                        r.proyecto,
                        fechaLocal(r.instante).ifBlank { r.fecha },
                        hace(r.instante),
                        String.format(
                            java.util.Locale.US, "%.1f MB", r.bytes / 1_048_576.0
                        )
                    )
                )
            }
            // After each refresh the first row is selected, so confirming works without a click
            // whenever any row is visible.
            if (vistos.isNotEmpty()) tabla.setRowSelectionInterval(0, 0)
        }
        // Each keystroke and each toggle rebuilds both the table and vistos.
        buscador.document.addDocumentListener(alEscribir { refrescar() })
        soloUltimos.addActionListener { refrescar() }
        val arriba = JPanel(BorderLayout(10, 0)).apply {
            isOpaque = false
            border = Tema.margen(0, 0, 8, 0)
            add(buscador, BorderLayout.CENTER)
            add(soloUltimos, BorderLayout.EAST)
        }
        val contenido = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(arriba, BorderLayout.NORTH)
            add(
                javax.swing.JScrollPane(tabla).apply {
                    preferredSize = java.awt.Dimension(600, 300)
                },
                BorderLayout.CENTER
            )
        }
        // Fills the table once before the window opens.
        refrescar()
        val ok = VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Respaldos de la nube"),
            Idiomas.conValores(
                "%s respaldo(s) en tu cuenta (%s). Elige uno: antes de " +
                    "guardar verás qué capas trae.",
                todos.size,
                Cuenta.estado.correo ?: ""
            ),
            contenido,
            700,
            500,
            "Ver sus capas"
        )
        // A false result from the window means the user backed out, so nothing is downloaded.
        if (!ok) return
        // If no row is selected, for example because the filter emptied the table, getOrNull gives
        // null and the function returns silently. The first download attempt starts with
        // reintentado false.
        bajarYElegirCapas(
            padre,
            vistos.getOrNull(tabla.selectedRow) ?: return,
            informar, abrir, reintentado = false
        )
    }

    /**
     * Baja el respaldo y muestra la vista previa de sus capas. [reintentado]
     * limita a uno el reintento ante [CapasDeLaNube.EnlaceCaducado]: se
     * vuelve a listar y se baja otra vez el mismo respaldo. Si vuelve a
     * caducar (o si falla el nuevo listado), sale el aviso de fallo normal.
     */
    private fun bajarYElegirCapas(
        padre: Component,
        escogido: CapasDeLaNube.Respaldo,
        informar: (String) -> Unit,
        abrir: (Composicion) -> Unit,
        reintentado: Boolean
    ) {
        trabajar(
            padre,
            Idiomas.t("Bajando el respaldo"),
            {
                // Download and parsing run as one background job, so a failure in either ends up
                // in the same onFailure.
                CapasDeLaNube.leer(CapasDeLaNube.bajar(escogido), escogido.nombre)
            }
        ) { res ->
            res.onSuccess { capas ->
                // Vista previa de capas: lo escogido se muestra antes de guardar.
                elegirCapas(padre, escogido, capas, informar, abrir)
            }
            // An expired link is renewed only once per attempt: the backups are listed again and
            // the same backup is looked up by id.
            res.onFailure { e ->
                if (e is CapasDeLaNube.EnlaceCaducado && !reintentado) {
                    // Se vuelve a listar y se busca el mismo respaldo por id
                    // para bajarlo con su enlace nuevo.
                    trabajar(
                        padre,
                        Idiomas.t("Renovando el enlace de descarga"),
                        { CapasDeLaNube.listar() }
                    ) { l ->
                        val fresco = l.getOrNull()
                            ?.firstOrNull { it.id == escogido.id }
                        if (fresco != null) {
                            // The retry passes reintentado true, so a second expiry falls to the
                            // normal fallo path below.
                            bajarYElegirCapas(
                                padre, fresco, informar, abrir, reintentado = true
                            )
                        } else {
                            // Reached when the listing failed or the backup is gone. The listing
                            // error is used if there is one, otherwise an IllegalStateException,
                            // which fallo logs and shows without a retry. The traer retry only
                            // fires for SinSesion or SinConexion.
                            fallo(
                                padre,
                                l.exceptionOrNull()
                                    ?: IllegalStateException(
                                        "El respaldo ya no está en tu cuenta."
                                    )
                            ) { traer(padre, informar, abrir) }
                        }
                    }
                } else {
                    // For other failures, a user-chosen retry downloads the same backup again with
                    // the flag reset, so one more link renewal is allowed.
                    fallo(padre, e) {
                        bajarYElegirCapas(
                            padre, escogido, informar, abrir, reintentado = false
                        )
                    }
                }
            }
        }
    }

    /**
     * Vista previa de las capas del respaldo, todas marcadas por defecto
     * («Todas» marca y desmarca el resto). Las elegidas se guardan y, si se
     * pide, se arma el mapa del proyecto y se entrega a [abrir].
     */
    private fun elegirCapas(
        padre: Component,
        escogido: CapasDeLaNube.Respaldo,
        capas: List<CapasDeLaNube.CapaDelRespaldo>,
        informar: (String) -> Unit,
        abrir: (Composicion) -> Unit
    ) {
        // A backup with no usable layers stops here with a message.
        if (capas.isEmpty()) {
            JOptionPane.showMessageDialog(
                padre,
                Idiomas.t("Este respaldo no trae capas del mapa ni árboles " +
                    "con coordenadas."),
                Idiomas.t("Respaldos de la nube"),
                JOptionPane.INFORMATION_MESSAGE
            )
            return
        }
        val lista = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = Tema.PANEL
        }
        // The checkboxes keep the order of capas, so the checkbox at index i belongs to layer i.
        // The filterIndexed below relies on this, and each box is added to the list panel as it is
        // created.
        val casillas = capas.map { c ->
            JCheckBox(
                "${c.nombre}  —  " +
                    Idiomas.conValores("%s elemento(s)", c.elementos.size),
                true
            ).apply { isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT; lista.add(this) }
        }
        val todas = JCheckBox(Idiomas.t("Todas"), true).apply {
            isOpaque = false
            // "Todas" copies its own state to every box. Toggling a single box does not change
            // "Todas".
            addActionListener { casillas.forEach { it.isSelected = isSelected } }
        }
        val armar = JCheckBox(
            Idiomas.t("Armar el mapa del proyecto con lo que llegue"), true
        ).apply { isOpaque = false }
        val contenido = JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(todas, BorderLayout.NORTH)
            add(javax.swing.JScrollPane(lista).apply {
                preferredSize = java.awt.Dimension(560, 260)
            }, BorderLayout.CENTER)
            add(armar, BorderLayout.SOUTH)
        }
        // capas.first() is safe because the empty case returned above; its project names both the
        // source and the target in the message.
        val ok = VentanaHerramienta.abrir(
            padre,
            Idiomas.t("Capas del respaldo"),
            Idiomas.conValores(
                "Respaldo de «%s» del %s. Las capas que ya tenías se " +
                    "actualizan; no se duplican. Lo que traigas entra en el " +
                    "proyecto «%s».",
                capas.first().proyecto,
                fechaLocal(escogido.instante).ifBlank { escogido.fecha },
                capas.first().proyecto
            ),
            contenido,
            660,
            470,
            "Traer las elegidas"
        )
        if (!ok) return
        // Keeps the layers whose checkbox is ticked, matched by index.
        val elegidas = capas.filterIndexed { i, _ -> casillas[i].isSelected }
        // With nothing ticked, the function returns without saving or reporting.
        if (elegidas.isEmpty()) return
        trabajar(
            padre,
            Idiomas.t("Guardando las capas"),
            {
                // Saving and the optional map build share one background job.
                val t = CapasDeLaNube.guardarYDecir(elegidas, escogido.nombre)
                // The map is built only when requested and when the save produced ids. The same id
                // set is passed for both set parameters.
                val hecho = if (armar.isSelected && t.ids.isNotEmpty()) {
                    // A failure while building the map becomes null, so the saved layers are still
                    // reported.
                    runCatching {
                        MapaDelTelefono.armar(
                            t.proyectoId.ifBlank { t.proyecto },
                            t.proyecto,
                            t.ids.toSet(),
                            t.ids.toSet()
                        )
                    }.getOrNull()
                } else null
                t to hecho
            }
        ) { res ->
            res.onFailure { fallo(padre, it) {} }
            res.onSuccess { (t, hecho) ->
                informar(
                    Idiomas.conValores(
                        "Del respaldo: %s capa(s) (%s).",
                        t.resultado.total, t.resultado.resumen()
                    )
                )
                // abrir runs only when a map was actually built.
                if (hecho != null) abrir(hecho.mapa)
            }
        }
    }

    /** Corre [trabajo] fuera del hilo de pantalla con un cartelito de
     *  progreso indeterminado (no bloquea: modeless). Éxito o fallo vuelven
     *  a [alTerminar] ya en el hilo de pantalla. */
    private fun <T> trabajar(
        padre: Component,
        titulo: String,
        trabajo: () -> T,
        alTerminar: (Result<T>) -> Unit
    ) {
        // Modeless and owned by padre's window; it is shown before the work starts and does not
        // block input.
        val carta = JDialog(
            SwingUtilities.getWindowAncestor(padre), titulo,
            Dialog.ModalityType.MODELESS
        )
        carta.contentPane.add(
            JPanel(BorderLayout(0, 8)).apply {
                border = Tema.margen(16, 18, 16, 18)
                background = Tema.PANEL
                add(Etiqueta(titulo), BorderLayout.NORTH)
                add(javax.swing.JProgressBar().apply { isIndeterminate = true },
                    BorderLayout.CENTER)
            }
        )
        carta.setSize(420, 120)
        carta.setLocationRelativeTo(padre)
        carta.isVisible = true
        // doInBackground runs trabajo on a worker thread, and done runs on the event thread, which
        // is why the callbacks can open dialogs.
        object : javax.swing.SwingWorker<T, Any?>() {
            override fun doInBackground(): T = trabajo()
            override fun done() {
                // Disposed first so the progress window is gone before any follow-up dialog opens.
                carta.dispose()
                // get() wraps failures in ExecutionException. recoverCatching rethrows the cause
                // so alTerminar sees the original type, such as SinSesion or EnlaceCaducado, that
                // fallo and bajarYElegirCapas check for.
                runCatching { get() }
                    .recoverCatching {
                        throw (it as? java.util.concurrent.ExecutionException)
                            ?.cause ?: it
                    }
                    .also(alTerminar)
            }
        }.execute()
    }

    /** Grilla del diálogo de entrada: rótulo (opcional) a la izquierda, el
     *  control a la derecha; sin rótulo el control ocupa las dos columnas. */
    private fun entrarFila(
        panel: JPanel, y: Int, c: java.awt.Component, rotulo: String? = null
    ) {
        if (rotulo != null) {
            // The label goes in column 0 with a 10 px gap before the control.
            panel.add(Etiqueta(rotulo), java.awt.GridBagConstraints().apply {
                gridx = 0; gridy = y; anchor = java.awt.GridBagConstraints.WEST
                insets = java.awt.Insets(4, 0, 4, 10)
            })
        }
        panel.add(c, java.awt.GridBagConstraints().apply {
            // Without a label the control starts at column 0 and spans both columns; with one it
            // sits in column 1. Both cases fill horizontally.
            gridx = if (rotulo == null) 0 else 1; gridy = y
            gridwidth = if (rotulo == null) 2 else 1
            fill = java.awt.GridBagConstraints.HORIZONTAL; weightx = 1.0
            insets = java.awt.Insets(4, 0, 4, 0)
        })
    }
}
