package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.analisis.Seleccion
import com.belleno.escritorio.cartostudio.composicion.Composicion
import com.belleno.escritorio.cartostudio.composicion.Elemento
import com.belleno.escritorio.cartostudio.composicion.Historial
import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.composicion.Pagina
import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.cartostudio.render.VistaDeMarco
import com.talbetec.data.registrarError
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.SwingUtilities
import javax.swing.Timer

/** [Estudio] es el estado único de la app (composición, historial,
 *  selección, herramienta, guardado). La interfaz lo consume y se refresca
 *  por sus eventos. */

class Estudio {
    val historial = Historial(Composicion())
    val composicion: Composicion get() = historial.actual

    /** Selección por ids de elemento. Reemplazarla con [seleccionar]
     *  dispara SELECCION. */
    var seleccion: List<String> = emptyList()
        private set

    /** Subselección dentro de la capa. */
    var elementosElegidos: Seleccion = Seleccion()
        private set

    /** Capa seleccionada: cada asignación dispara `Cambio.SELECCION`. */
    var capaElegida: String? = null
        set(v) { field = v; avisar(Cambio.SELECCION) }

    /** Herramienta activa del lienzo; por defecto SELECCIONAR. */
    var herramienta = Herramienta.SELECCIONAR
        set(v) { field = v; avisar(Cambio.HERRAMIENTA) }

    var ajustarAObjetos = true   // ajuste a objetos y a la cuadrícula
    var ajustarACuadricula = false
    var mostrarGuias = true

    /** Elementos copiados. */
    var portapapeles: List<Elemento> = emptyList()
        private set

    /** Instante del último guardado correcto. */
    var guardadoMs = 0L
        private set

    /**
     * A copy-on-write list lets a listener add or remove listeners while avisar is iterating.
     */
    private val oyentes = CopyOnWriteArrayList<(Cambio) -> Unit>()

    /** Guardado automático con retardo: cada cambio reinicia la cuenta y el
     *  mapa se escribe tras 2 s sin actividad. */
    private val guardarLuego = Timer(2000) { guardarAhora() }.apply { isRepeats = false }

    /** Clave del último cambio y su instante: cambios seguidos con la misma
     *  clave se colapsan en una entrada de historial. */
    private var ultimaClave: String? = null
    private var ultimaVez = 0L

    /** Cambia la subselección y avisa ELEMENTOS. */
    fun elegirElementos(s: Seleccion) {
        // An equal subselection is ignored, so no redundant ELEMENTOS event is sent.
        if (s == elementosElegidos) return
        elementosElegidos = s
        avisar(Cambio.ELEMENTOS)
    }

    fun alCambiar(o: (Cambio) -> Unit) { oyentes.add(o) }
    fun dejarDeOir(o: (Cambio) -> Unit) { oyentes.remove(o) }

    /**
     * A failing listener is logged and the remaining listeners still run.
     */
    private fun avisar(c: Cambio) = oyentes.forEach {
        try { it(c) } catch (t: Throwable) { registrarError("CartoStudio: fallo al refrescar tras $c", t) }
    }

    /** Guarda el mapa sin esperar el retardo; una composición vacía no se
     *  guarda. */
    fun guardarAhora() {
        // The pending timer is stopped even when nothing is written, so a delayed save cannot fire
        // later.
        guardarLuego.stop()
        val c = composicion
        if (c.elementos.isEmpty() && c.capas.isEmpty()) return
        runCatching { Mapas.guardar(c) }
            .onSuccess {
                guardadoMs = System.currentTimeMillis()
                avisar(Cambio.VISTA)   // avisa que hay un guardado nuevo
            }
            .onFailure { registrarError("CartoStudio: no se pudo guardar el mapa ${c.nombre}", it) }
    }

    /** Aplica una composición nueva (entra al historial) y agenda el guardado.
     *  [clave] colapsa ráfagas del mismo control en menos de 1,5 s. */
    fun cambiar(nueva: Composicion, clave: String? = null) {
        val ahora = System.currentTimeMillis()
        // A change with the same non-null key within 1500 ms overwrites the current entry instead
        // of adding one. For example, keys "mover:a" at t=0, 800 and 2400 ms produce two entries.
        // A null key always adds a new entry.
        if (clave != null && clave == ultimaClave && ahora - ultimaVez < 1500) historial.reemplazar(nueva)
        else historial.hacer(nueva)
        ultimaClave = clave
        ultimaVez = ahora
        // Ids of removed elements are dropped from the selection. It is assigned directly, so
        // listeners get only COMPOSICION here, not SELECCION.
        seleccion = seleccion.filter { id -> nueva.elementos.any { it.id == id } }
        guardarLuego.restart()
        avisar(Cambio.COMPOSICION)
    }

    /** Muestra una composición sin añadir entrada al historial; el gesto se
     *  cierra con [confirmarArrastre]. */
    fun previsualizar(nueva: Composicion) { historial.reemplazar(nueva); avisar(Cambio.COMPOSICION) }

    /** Cierra el gesto de arrastre: la entrada actual vuelve a [antes] y la
     *  posición final entra como paso nuevo, así un deshacer vuelve al estado
     *  previo al arrastre. */
    fun confirmarArrastre(antes: Composicion) {
        val final = composicion
        // The in-progress preview entry is reset to the pre-drag state and the final position is
        // then pushed as a new step. Undo therefore lands on the state before the drag, not on
        // some intermediate preview frame.
        historial.reemplazar(antes)
        historial.hacer(final)
        ultimaClave = null   // el siguiente gesto no se colapsa con este
        guardarLuego.restart()
        avisar(Cambio.COMPOSICION)
    }

    /**
     * The key is cleared so the next keyed change cannot collapse into, and overwrite, the entry
     * reached by undo or redo.
     */
    fun deshacer() { if (historial.deshacer()) { ultimaClave = null; guardarLuego.restart(); avisar(Cambio.COMPOSICION) } }
    fun rehacer() { if (historial.rehacer()) { ultimaClave = null; guardarLuego.restart(); avisar(Cambio.COMPOSICION) } }

    /** Abre una composición: guarda la anterior y limpia el estado. */
    fun abrir(c: Composicion) {
        // The outgoing composition must be saved before the history is reset, or the new one would
        // be the one written.
        guardarAhora()
        historial.reiniciar(c)
        seleccion = emptyList()
        elementosElegidos = Seleccion()
        capaElegida = null
        ultimaClave = null
        avisar(Cambio.ABIERTA)
    }

    /**
     * Duplicate ids are removed, so each element appears at most once.
     */
    fun seleccionar(ids: List<String>) { seleccion = ids.distinct(); avisar(Cambio.SELECCION) }

    // --- operaciones de alto nivel (todas pasan por cambiar → historial+guardado) ---

    val elementosSeleccionados: List<Elemento> get() =
        composicion.elementos.filter { it.id in seleccion }

    fun cambiarElemento(e: Elemento, clave: String? = null) = cambiar(composicion.con(e), clave)

    fun agregar(e: Elemento, seleccionarlo: Boolean = true) {
        cambiar(composicion.copy(elementos = composicion.elementos + e))
        if (seleccionarlo) seleccionar(listOf(e.id))
    }

    fun borrarSeleccion() {
        // Locked elements are not removed, but the whole selection is still cleared afterwards.
        val quitar = elementosSeleccionados.filter { !it.bloqueado }.map { it.id }.toSet()
        if (quitar.isEmpty()) return
        cambiar(composicion.copy(elementos = composicion.elementos.filterNot { it.id in quitar }))
        seleccionar(emptyList())
    }

    fun copiar() { portapapeles = elementosSeleccionados }

    fun pegar() {
        if (portapapeles.isEmpty()) return
        val nuevos = portapapeles.map { it.copia() }
        cambiar(composicion.copy(elementos = composicion.elementos + nuevos))
        portapapeles = nuevos   // el siguiente pegado copia desde los recién pegados
        seleccionar(nuevos.map { it.id })
    }

    fun duplicar() {
        val nuevos = elementosSeleccionados.map { it.copia() }
        if (nuevos.isEmpty()) return
        cambiar(composicion.copy(elementos = composicion.elementos + nuevos))
        seleccionar(nuevos.map { it.id })
    }

    fun bloquear(si: Boolean) {
        val ids = seleccion.toSet()
        cambiar(composicion.copy(elementos = composicion.elementos.map {
            if (it.id in ids) it.conBase(bloqueado = si) else it
        }))
    }

    fun ordenar(alFrente: Boolean) {
        val ids = seleccion.toSet()
        val sel = composicion.elementos.filter { it.id in ids }
        val resto = composicion.elementos.filterNot { it.id in ids }
        // Selected and unselected elements each keep their relative order. alFrente moves the
        // selection to the end of the list.
        cambiar(composicion.copy(elementos = if (alFrente) resto + sel else sel + resto))
    }

    /** Mueve lo seleccionado no bloqueado con clave colapsable: una ráfaga
     *  de movimientos es una entrada de historial. */
    fun moverSeleccion(dx: Double, dy: Double) {
        val ids = seleccion.toSet()
        if (ids.isEmpty()) return
        val nuevos = composicion.elementos.map {
            if (it.id in ids && !it.bloqueado) it.enCaja(it.x + dx, it.y + dy, it.ancho, it.alto) else it
        }
        // The ids are part of the key, so moving a different selection starts a new history entry.
        cambiar(composicion.copy(elementos = nuevos), clave = "mover:${ids.joinToString()}")
    }

    /** «Alinear»: alinea la selección entre sí; con un solo elemento, lo
     *  acomoda en la página completa. Bloqueados intactos. Un solo paso de
     *  historial. */
    enum class Alineacion { IZQUIERDA, CENTRO_H, DERECHA, ARRIBA, CENTRO_V, ABAJO }

    enum class Cambio { COMPOSICION, SELECCION, HERRAMIENTA, VISTA, ABIERTA, ELEMENTOS }

    fun alinear(a: Alineacion) {
        val sel = elementosSeleccionados.filter { !it.bloqueado }
        if (sel.isEmpty()) return
        val pag = composicion.pagina
        // With one element, the target box is the whole page, from 0,0 to anchoMm,altoMm.
        val (x0, y0, x1, y1) = if (sel.size == 1) listOf(0.0, 0.0, pag.anchoMm, pag.altoMm)
            else listOf(sel.minOf { it.x }, sel.minOf { it.y },
                sel.maxOf { it.x + it.ancho }, sel.maxOf { it.y + it.alto })
        val ids = sel.map { it.id }.toSet()
        cambiar(composicion.copy(elementos = composicion.elementos.map { e ->
            if (e.id !in ids) e else when (a) {
                Alineacion.IZQUIERDA -> e.enCaja(x0, e.y, e.ancho, e.alto)
                Alineacion.CENTRO_H -> e.enCaja((x0 + x1) / 2 - e.ancho / 2, e.y, e.ancho, e.alto)
                Alineacion.DERECHA -> e.enCaja(x1 - e.ancho, e.y, e.ancho, e.alto)
                Alineacion.ARRIBA -> e.enCaja(e.x, y0, e.ancho, e.alto)
                Alineacion.CENTRO_V -> e.enCaja(e.x, (y0 + y1) / 2 - e.alto / 2, e.ancho, e.alto)
                Alineacion.ABAJO -> e.enCaja(e.x, y1 - e.alto, e.ancho, e.alto)
            }
        }))
    }

    /** «Distribuir»: con 3+ elementos reparte huecos iguales en el eje
     *  (horizontal = por el eje X). Con menos de tres elementos no hace
     *  nada; bloqueados intactos. */
    fun distribuir(horizontal: Boolean) {
        val sel = elementosSeleccionados.filter { !it.bloqueado }
        if (sel.size < 3) return
        // Elements are sorted by position, so the first and last ones anchor the span.
        val orden = if (horizontal) sel.sortedBy { it.x } else sel.sortedBy { it.y }
        val total = if (horizontal) orden.last().x + orden.last().ancho - orden.first().x
            else orden.last().y + orden.last().alto - orden.first().y
        val ocupado = orden.sumOf { if (horizontal) it.ancho else it.alto }
        // Gaps are equal and both outer edges stay put. For example, x=0/w=10, x=30/w=10 and
        // x=90/w=20 give total 110 and occupied 40, so the gap is 35 and the new x values are 0,
        // 45 and 90. If the elements overlap, the gap is negative.
        val hueco = (total - ocupado) / (orden.size - 1)
        var pos = if (horizontal) orden.first().x else orden.first().y
        val nuevas = orden.associate { e ->
            val n = if (horizontal) e.enCaja(pos, e.y, e.ancho, e.alto)
                else e.enCaja(e.x, pos, e.ancho, e.alto)
            pos += (if (horizontal) e.ancho else e.alto) + hueco
            e.id to n
        }
        cambiar(composicion.copy(elementos = composicion.elementos.map { nuevas[it.id] ?: it }))
    }

    /** Cambia el papel y reescala todo proporcionalmente; los marcos de
     *  escala fija ajustan su escala al nuevo tamaño. Un solo paso de
     *  historial. */
    fun cambiarPagina(p: Pagina) {
        val vieja = composicion.pagina
        val nx = p.anchoMm / vieja.anchoMm
        val ny = p.altoMm / vieja.altoMm
        val elementos = composicion.elementos.map { e ->
            val n = e.enCaja(e.x * nx, e.y * ny, e.ancho * nx, e.alto * ny)
            if (n is Elemento.MarcoDeMapa && e is Elemento.MarcoDeMapa && n.escalaFija)
                // Using the smaller factor keeps a fixed-scale frame's content fitting its new
                // box. For example, nx=2 and ny=1.5 turn a scale of 10000 into about 6667.
                n.copy(escala = e.escala / Math.min(nx, ny)) else n
        }
        cambiar(composicion.copy(pagina = p, elementos = elementos))
    }

    /** Resuelve las variables del texto con la composición actual. */
    fun resolver(t: String): String = Variables.resolver(t, composicion)

    fun escalaDelMarco(m: Elemento.MarcoDeMapa, escala: Double) =
        cambiarElemento(m.copy(escala = escala), "escala:${m.id}")

    private fun vista(m: Elemento.MarcoDeMapa) = VistaDeMarco(m)

    companion object {
        /** Ejecuta [bloque] en el hilo de eventos de Swing. */
        fun enLaVentana(bloque: () -> Unit) {
            // On the event thread the block runs immediately. Anywhere else it is queued.
            if (SwingUtilities.isEventDispatchThread()) bloque()
            else SwingUtilities.invokeLater { bloque() }
        }
    }

}
