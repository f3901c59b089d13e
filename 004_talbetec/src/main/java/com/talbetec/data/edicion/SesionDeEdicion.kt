package com.talbetec.data.edicion

import com.talbetec.data.GeoPoint

import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min

/**
 * La sesión de edición: la geometría con sus vértices, su selección y el
 * historial de deshacer/rehacer.
 *
 * Aquí nada es persistente: [geometria] devuelve el resultado.
 *
 * Los anillos de un polígono se guardan **sin el extremo repetido**: el último
 * tramo vuelve al primer vértice.
 */
class SesionDeEdicion(private val original: GeometriaEditable) {

    /** Los vértices tal como están ahora. */
    private var actual: List<VerticeEditable> = original.vertices

    /**
     * Snapshots share their lists. Every edit builds a new list and never mutates one in place, so
     * a stored list stays as it was.
     */
    private data class Estado(
        val vertices: List<VerticeEditable>,
        val seleccionado: Int?
    )

    // Historial: los estados anteriores y los deshechos.
    private val pasado = ArrayDeque<Estado>()
    private val futuro = ArrayDeque<Estado>()

    /** Lo que había al coger un vértice. Si alguien lo suelta donde estaba, no deja rastro. */
    private var enArrastre: Estado? = null

    var seleccionado: Int? = null
        private set

    val tipo: TipoEditable get() = original.tipo

    val vertices: List<GeoPoint> get() = actual.map { it.punto }

    val cantidad: Int get() = actual.size

    val puedeDeshacer: Boolean get() = pasado.isNotEmpty()
    val puedeRehacer: Boolean get() = futuro.isNotEmpty()
    /**
     * This compares by content, so undoing back to the start makes it false again.
     */
    val hayCambios: Boolean get() = actual != original.vertices

    fun geometria(): GeometriaEditable = original.con(actual)

    /**
     * Selecciona por índice. Nulo, o un índice fuera de rango, deselecciona.
     */
    fun seleccionar(indice: Int?) {
        seleccionado = indice?.takeIf { it in actual.indices }
    }

    // ---- Historial ----

    private fun guardarEstado() {
        pasado.addLast(Estado(actual, seleccionado))
        while (pasado.size > MAXIMO_HISTORIA) pasado.removeFirst()
        // Any new change discards the redo stack.
        futuro.clear()
    }

    private fun cambiar(nuevos: List<VerticeEditable>, nuevoSeleccionado: Int?) {
        guardarEstado()
        actual = nuevos
        // An out-of-range selection becomes null.
        seleccionado = nuevoSeleccionado?.takeIf { it in nuevos.indices }
    }

    fun deshacer(): Boolean {
        val anterior = pasado.removeLastOrNull() ?: return false
        // Undo and redo move one entry between the two stacks. Every other push trims pasado and
        // clears futuro, so together they never hold more than MAXIMO_HISTORIA.
        futuro.addLast(Estado(actual, seleccionado))
        actual = anterior.vertices
        seleccionado = anterior.seleccionado?.takeIf { it in actual.indices }
        return true
    }

    fun rehacer(): Boolean {
        val siguiente = futuro.removeLastOrNull() ?: return false
        pasado.addLast(Estado(actual, seleccionado))
        actual = siguiente.vertices
        seleccionado = siguiente.seleccionado?.takeIf { it in actual.indices }
        return true
    }

    // ---- Mover vértices ----

    fun mover(indice: Int, destino: GeoPoint): Boolean {
        if (indice !in actual.indices) return false
        // Moving a vertex to its own position returns false and records nothing.
        if (actual[indice].punto == destino) return false
        val lista = actual.toMutableList()
        lista[indice] = VerticeEditable(destino)
        cambiar(lista, indice)
        return true
    }

    /**
     * Arrastre en dos tiempos. Con [mover] cada posición sería una entrada
     * del historial; aquí toda la pasada es un solo paso.
     */
    fun empezarArrastre(indice: Int): Boolean {
        if (indice !in actual.indices) return false
        enArrastre = Estado(actual, seleccionado)
        seleccionado = indice  // en el sitio, sin pasar por cambiar(): no debe haber entrada de historial todavía
        return true
    }

    fun arrastrar(destino: GeoPoint) {
        val indice = seleccionado ?: return
        // Outside a drag this does nothing and leaves no history entry.
        if (enArrastre == null || indice !in actual.indices) return
        val lista = actual.toMutableList()
        lista[indice] = VerticeEditable(destino)
        actual = lista
    }

    fun terminarArrastre() {
        val antes = enArrastre ?: return
        enArrastre = null
        if (antes.vertices != actual) {
            // Pushes the snapshot taken when the vertex was grabbed, not guardarEstado(), which
            // would record the already moved vertices. Undo therefore also restores the selection
            // from before the grab.
            pasado.addLast(antes)
            while (pasado.size > MAXIMO_HISTORIA) pasado.removeFirst()
            futuro.clear()
        }
    }

    fun cancelarArrastre() {
        val antes = enArrastre ?: return
        enArrastre = null
        actual = antes.vertices
    }

    // ---- Añadir y borrar ----

    /** Inserta antes del vértice `indice`, acotado a la lista. */
    fun insertar(indice: Int, punto: GeoPoint): Int {
        if (tipo == TipoEditable.PUNTO) return -1
        // Clamps the index: with 4 vertices, 9 appends at 4 and -2 inserts at 0.
        val i = indice.coerceIn(0, actual.size)
        val lista = actual.toMutableList()
        lista.add(i, VerticeEditable(punto))
        cambiar(lista, i)
        return i
    }

    /** Parte un tramo por su punto medio, calculado en el plano local. */
    fun insertarEnMedio(tramo: Int): Int {
        val (a, b) = extremosDeTramo(tramo) ?: return -1
        val plano = PlanoLocal(a)
        // Halving b's coordinates gives the midpoint only because a is the origin of this plane.
        val medio = plano.punto(plano.x(b) / 2, plano.y(b) / 2)
        // For a polygon's last segment, tramo + 1 equals size. The point is appended, which places
        // it between the last and first vertices of the closed ring.
        return insertar(tramo + 1, medio)
    }

    /** Inserta el punto en el hueco que da [posicionParaInsertar]. */
    fun insertarDonde(punto: GeoPoint): Int {
        if (tipo == TipoEditable.PUNTO) return -1
        return insertar(posicionParaInsertar(punto), punto)
    }

    /**
     * El índice donde insertar [punto]: tras el tramo que menos se alarga al
     * pasar por él. En una línea también cuentan los extremos, si quedan más
     * cerca que cualquier desvío.
     */
    fun posicionParaInsertar(punto: GeoPoint): Int {
        val plano = PlanoLocal(punto)
        var mejor = actual.size
        var coste = Double.MAX_VALUE
        for (t in tramos()) {
            val (a, b) = extremosDeTramo(t)!!
            // Lo que se alarga el tramo si pasa por el punto.
            val desvio = plano.distancia(a, punto) + plano.distancia(punto, b) -
                    plano.distancia(a, b)
            if (desvio < coste) {
                coste = desvio
                mejor = t + 1
            }
        }
        if (tipo == TipoEditable.LINEA) {
            // Estirar por un extremo cuando está más a mano que cualquier tramo.
            val alInicio = plano.distancia(punto, actual.first().punto)
            val alFinal = plano.distancia(actual.last().punto, punto)
            // Strict < means a segment wins a tie with an end. A tie between the two ends goes to
            // the start.
            if (alInicio < coste && alInicio <= alFinal) return 0
            if (alFinal < coste) return actual.size
        }
        return mejor
    }

    /** Estira la línea por un extremo. */
    fun prolongar(punto: GeoPoint, alPrincipio: Boolean): Int {
        if (tipo != TipoEditable.LINEA) return -1
        return insertar(if (alPrincipio) 0 else actual.size, punto)
    }

    val puedeBorrar: Boolean get() = actual.size > tipo.minimo

    /**
     * Borra un vértice. Se para en el mínimo de cada tipo.
     */
    fun borrar(indice: Int): Boolean {
        if (!puedeBorrar || indice !in actual.indices) return false
        val nuevos = actual.toMutableList()
        nuevos.removeAt(indice)
        val siguiente = when {
            nuevos.isEmpty() -> null
            else -> indice.coerceAtMost(nuevos.lastIndex)
        }
        cambiar(nuevos, siguiente)
        return true
    }

    /**
     * Desplaza la geometría entera, en metros (este, norte) sobre el plano
     * local de su centro.
     */
    fun desplazar(este: Double, norte: Double): Boolean {
        // A zero shift adds no history entry.
        if (este == 0.0 && norte == 0.0) return false
        val plano = PlanoLocal(centro())
        val nuevos = actual.map {
            VerticeEditable(plano.punto(plano.x(it.punto) + este, plano.y(it.punto) + norte))
        }
        cambiar(nuevos, seleccionado)
        return true
    }

    /** Desplaza la geometría lo que va de [ancla] a [destino]. */
    fun llevarA(ancla: GeoPoint, destino: GeoPoint): Boolean {
        val plano = PlanoLocal(ancla)
        // The offset is measured in the anchor's plane and applied again in the centre's plane.
        return desplazar(plano.x(destino), plano.y(destino))
    }

    /**
     * Invierte el orden de los vértices. El índice seleccionado se refleja
     * para seguir señalando el mismo vértice.
     */
    fun invertir(): Boolean {
        if (tipo == TipoEditable.PUNTO || actual.size < 2) return false
        val nuevos = actual.reversed()
        // Mirrors the index: with 5 vertices, 1 becomes 3.
        val nuevoSeleccionado = seleccionado?.let { actual.lastIndex - it }
        cambiar(nuevos, nuevoSeleccionado)
        return true
    }

    /**
     * Corta la línea por un vértice interior; el vértice queda en las dos
     * mitades. La sesión no cambia.
     */
    fun dividirEn(indice: Int): Pair<GeometriaEditable, GeometriaEditable>? {
        // Only interior vertices are allowed. With 5 vertices that means 1 to 3, so each half
        // keeps at least two vertices.
        if (tipo != TipoEditable.LINEA || indice <= 0 || indice >= actual.lastIndex) return null
        // toList() copies each half, so neither stays a view over actual.
        return original.con(actual.subList(0, indice + 1).toList()) to
                original.con(actual.subList(indice, actual.size).toList())
    }

    // ---- Lo que subraya el mapa ----

    /**
     * Los tramos, numerados por el vértice `i` donde empiezan. En un polígono
     * hay un tramo por vértice (el último vuelve al primero); en una línea,
     * uno menos que vértices; en un punto, ninguno.
     */
    fun tramos(): IntRange = when {
        tipo == TipoEditable.PUNTO -> IntRange.EMPTY
        tipo == TipoEditable.POLIGONO -> actual.indices
        else -> 0 until actual.lastIndex
    }

    fun extremosDeTramo(tramo: Int): Pair<GeoPoint, GeoPoint>? {
        if (tramo !in tramos()) return null
        // The modulo wraps only for a polygon's last segment. For a line, tramo + 1 is at most
        // lastIndex.
        return actual[tramo].punto to actual[(tramo + 1) % actual.size].punto
    }

    fun centro(): GeoPoint {
        val lat = actual.map { it.punto.lat }
        val lon = actual.map { it.punto.lon }
        // This is the centre of the bounding box, not the mean. min() throws on an empty list.
        return GeoPoint((lat.min() + lat.max()) / 2, (lon.min() + lon.max()) / 2)
    }

    /** Si el polígono se cruza a sí mismo. */
    fun seCruza(): Boolean =
        tipo == TipoEditable.POLIGONO && anilloSeCruza(vertices)

    /**
     * Dos vértices seguidos en el mismo sitio. En un polígono también el
     * primero con el último, porque el anillo se cierra sin repetirlo.
     */
    fun hayVerticesRepetidos(): Boolean {
        if (actual.size < 2) return false
        val pares = actual.zipWithNext().any { (a, b) -> a.punto == b.punto }
        return pares || (tipo == TipoEditable.POLIGONO &&
                actual.first().punto == actual.last().punto)
    }

    /** Los vértices que no son [salvo]. */
    fun verticesPropios(salvo: Int?): List<GeoPoint> =
        actual.indices
            .filter { it != salvo }
            .map { actual[it].punto }

    companion object {
        const val MAXIMO_HISTORIA = 200

        /**
         * Si algún par de tramos de un anillo se cruza. Los pares de tramos
         * contiguos (que comparten vértice) se saltan.
         */
        fun anilloSeCruza(anillo: List<GeoPoint>): Boolean {
            val n = anillo.size
            // In a triangle every pair of segments is adjacent, so there is nothing to test.
            if (n < 4) return false
            val plano = PlanoLocal(anillo.first())
            val x = DoubleArray(n) { plano.x(anillo[it]) }
            val y = DoubleArray(n) { plano.y(anillo[it]) }
            for (i in 0 until n) {
                val i2 = (i + 1) % n
                for (j in i + 1 until n) {
                    val j2 = (j + 1) % n
                    // Skips adjacent pairs. j2 == i catches the closing segment against segment 0,
                    // for example i = 0 and j = n - 1.
                    if (j == i2 || j2 == i) continue
                    if (seCortan(x[i], y[i], x[i2], y[i2], x[j], y[j], x[j2], y[j2])) return true
                }
            }
            return false
        }

        private fun orientacion(ax: Double, ay: Double, bx: Double, by: Double, cx: Double, cy: Double): Double =
            (bx - ax) * (cy - ay) - (by - ay) * (cx - ax)

        private fun enTramo(ax: Double, ay: Double, bx: Double, by: Double, cx: Double, cy: Double): Boolean =
            min(ax, bx) <= cx && cx <= max(ax, bx) &&
                    min(ay, by) <= cy && cy <= max(ay, by)

        internal fun seCortan(
            ax: Double, ay: Double, bx: Double, by: Double,
            cx: Double, cy: Double, dx: Double, dy: Double
        ): Boolean {
            val o1 = orientacion(ax, ay, bx, by, cx, cy)
            val o2 = orientacion(ax, ay, bx, by, dx, dy)
            val o3 = orientacion(cx, cy, dx, dy, ax, ay)
            val o4 = orientacion(cx, cy, dx, dy, bx, by)
            // Strictly opposite signs on both sides mean a proper crossing. The zero cases are
            // handled below.
            if (((o1 > 0 && o2 < 0) || (o1 < 0 && o2 > 0)) &&
                ((o3 > 0 && o4 < 0) || (o3 < 0 && o4 > 0))) return true
            // Collinear touching counts as crossing, including a shared endpoint or an overlap
            // between non-adjacent segments.
            if (o1 == 0.0 && enTramo(ax, ay, bx, by, cx, cy)) return true
            if (o2 == 0.0 && enTramo(ax, ay, bx, by, dx, dy)) return true
            if (o3 == 0.0 && enTramo(cx, cy, dx, dy, ax, ay)) return true
            if (o4 == 0.0 && enTramo(cx, cy, dx, dy, bx, by)) return true
            return false
        }
    }
}
