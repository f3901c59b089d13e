package com.belleno.escritorio.proyecto

import com.belleno.escritorio.cartostudio.composicion.Mapas
import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.OrigenDeCapa
import com.talbetec.data.registrarError
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Limpiar datos.
 *
 * Borra datos que ya cumplieron su ciclo SIN tocar lo que da valor:
 *  - Se ofrece borrar SOLO lo de CartoStudio: capas, resultados de geoprocesos y
 *    mapas. Los inventarios (premuestreos, censos y parcelas de todo tipo) no se
 *    tocan aquí.
 *  - Cuántos y cuáles según el proyecto dado, o todos si no hay proyecto.
 *  - Hace UN respaldo ZIP de CartoStudio antes de borrar.
 *
 * Reusa el `borrar` de CartoStudio/inventarios. El filtro por proyecto se calcula con `Proyectos`.
 */
object LimpiezaDeDatos {

    enum class Que(val nombre: String) {
        PREMUESTREO("Premuestreos"),
        CENSO("Inventarios por censo"),
        CUADRADAS("Parcelas cuadradas"),
        CIRCULARES("Parcelas circulares"),
        AHUSAMIENTO("Estudios de ahusamiento"),
        CAPAS("Capas de CartoStudio"),
        RESULTADOS("Resultados de geoprocesos"),
        MAPAS("Mapas de CartoStudio")
    }

    /** Una cosa borrable: a qué grupo pertenece, su ref universal y cómo se llama hoy. */
    data class Cosa(val que: Que, val ref: String, val nombre: String)

    /** El recorte mínimo: solo CartoStudio. Los inventarios no son borrables por aquí. */
    val DE_CARTOSTUDIO = setOf(Que.CAPAS, Que.RESULTADOS, Que.MAPAS)

    /** Resultado de un borrado: cuántos se borraron por grupo y dónde quedó el respaldo. */
    data class Resultado(val borrados: Map<Que, Int>, val respaldo: List<String>) {
        /**
         * Sums every group, e.g. {CAPAS=3, MAPAS=2} gives 5.
         */
        val total get() = borrados.values.sum()
    }

    /** Carga los inventarios que aún no estén en memoria. */
    private fun asegurarCargados() {
        // Loading only happens on an empty list, so an inventory that is truly empty is reloaded
        // on every call.
        if (Inventarios.lista.isEmpty()) Inventarios.cargar()
        if (InventariosCenso.lista.isEmpty()) InventariosCenso.cargar()
        if (InventariosCuadrados.lista.isEmpty()) InventariosCuadrados.cargar()
        if (InventariosCirculares.lista.isEmpty()) InventariosCirculares.cargar()
        if (InventariosAhusamiento.lista.isEmpty()) InventariosAhusamiento.cargar()
    }

    /**
     * Las refs de un grupo que caen en el proyecto dado. Las capas/resultados/mapas
     * salen de la Biblioteca y de los mapas guardados.
     */
    private fun refs(que: Que, proyecto: Proyectos.Proyecto?): List<String> {
        asegurarCargados()
        val todas = when (que) {
            Que.PREMUESTREO -> Inventarios.lista.map { Proyectos.ref("premuestreo", it.nombre) }
            Que.CENSO -> InventariosCenso.lista.map { Proyectos.ref("censo", it.id) }
            Que.CUADRADAS -> InventariosCuadrados.lista.map { Proyectos.ref("cuadradas", it.id) }
            Que.CIRCULARES -> InventariosCirculares.lista.map { Proyectos.ref("circulares", it.id) }
            Que.AHUSAMIENTO -> InventariosAhusamiento.lista.map { Proyectos.ref("ahusamiento", it.id) }
            // Layers with origin REFERENCIA fall into neither CAPAS nor RESULTADOS, so they are
            // never counted or deleted here.
            Que.CAPAS -> Biblioteca.capas()
                .filter { it.origen != OrigenDeCapa.PROCESO && it.origen != OrigenDeCapa.REFERENCIA }
                .map { Proyectos.ref("capa", it.id) }
            Que.RESULTADOS -> Biblioteca.capas().filter { it.origen == OrigenDeCapa.PROCESO }.map { Proyectos.ref("capa", it.id) }
            Que.MAPAS -> Mapas.listar().map { Proyectos.ref("mapa", it.id) }
        }
        // A null project means every ref of the group. Otherwise only refs listed in
        // proyecto.miembros are kept.
        return if (proyecto == null) todas else todas.filter { it in proyecto.miembros }
    }

    /** Todo lo borrable, con su ref y su nombre. */
    fun todo(): List<Cosa> {
        asegurarCargados()
        return Inventarios.lista.map { Cosa(Que.PREMUESTREO, Proyectos.ref("premuestreo", it.nombre), it.nombre) } +
            InventariosCenso.lista.map { Cosa(Que.CENSO, Proyectos.ref("censo", it.id), InventariosCenso.nombreDe(it)) } +
            InventariosCuadrados.lista.map { Cosa(Que.CUADRADAS, Proyectos.ref("cuadradas", it.id), it.projectId) } +
            InventariosCirculares.lista.map { Cosa(Que.CIRCULARES, Proyectos.ref("circulares", it.id), it.projectId) } +
            InventariosAhusamiento.lista.map { Cosa(Que.AHUSAMIENTO, Proyectos.ref("ahusamiento", it.id), InventariosAhusamiento.nombreDe(it)) } +
            Biblioteca.capas().map {
                Cosa(if (it.origen == OrigenDeCapa.PROCESO) Que.RESULTADOS else Que.CAPAS, Proyectos.ref("capa", it.id), it.nombre)
            } +
            Mapas.listar().map { Cosa(Que.MAPAS, Proyectos.ref("mapa", it.id), it.nombre) }
    }

    /** Cuántos elementos de un grupo caen en el proyecto; 0 si no se pueden contar. */
    fun cuantos(que: Que, proyecto: Proyectos.Proyecto?): Int =
        runCatching { refs(que, proyecto).size }.getOrDefault(0)

    /**
     * Borra lo elegido (solo CartoStudio: capas/resultados/mapas) según el alcance:
     * un proyecto (`proyecto` distinto de null) o todos (`null`). Respalda ZIP
     * primero; un fallo al borrar UNO no frena los demás. Devuelve borrados y respaldo.
     */
    fun limpiar(que: Set<Que>, proyecto: Proyectos.Proyecto?, carpetaDeRespaldo: File? = null): Resultado {
        // Any group outside DE_CARTOSTUDIO throws IllegalArgumentException before the backup or
        // any deletion, so the inventory branches of the when below are never reached from here.
        require(que.all { it in DE_CARTOSTUDIO }) { "Limpiar datos solo borra lo de CartoStudio (capas, resultados y mapas); los inventarios no se tocan." }
        // The backup runs before anything is deleted. If it throws, nothing is deleted. If the
        // Biblioteca folder is missing, it returns an empty list and deletion still goes ahead.
        val respaldo = respaldar(carpetaDeRespaldo)
        val borrados = mutableMapOf<Que, Int>()
        val olvidadas = mutableListOf<String>()
        for (q in que) {
            var n = 0
            // refs is recomputed per group, after earlier groups have already been deleted.
            for (ref in refs(q, proyecto)) {
                // The id is everything after the first ':' only, so an id that itself contains ':'
                // is kept whole. A ref with no ':' is used unchanged.
                val id = ref.substringAfter(':')
                val ok = runCatching {
                    when (q) {
                        Que.PREMUESTREO -> Inventarios.lista.firstOrNull { it.nombre == id }?.let { Inventarios.borrar(it) }
                        Que.CENSO -> InventariosCenso.lista.firstOrNull { it.id == id }?.let { InventariosCenso.borrar(it) }
                        Que.CUADRADAS -> InventariosCuadrados.lista.firstOrNull { it.id == id }?.let { InventariosCuadrados.borrar(it) }
                        Que.CIRCULARES -> InventariosCirculares.lista.firstOrNull { it.id == id }?.let { InventariosCirculares.borrar(it) }
                        Que.AHUSAMIENTO -> InventariosAhusamiento.lista.firstOrNull { it.id == id }?.let { InventariosAhusamiento.borrar(it) }
                        Que.CAPAS, Que.RESULTADOS -> Biblioteca.borrar(id)
                        Que.MAPAS -> Mapas.borrar(id)
                    }
                }.onFailure { registrarError("Limpiar datos: no se pudo borrar $ref", it) }
                // Only refs whose deletion did not throw are counted and removed from projects.
                // Failed ones stay as project members.
                if (ok.isSuccess) { n++; olvidadas += ref }
            }
            // A group with no matches still gets an entry with 0.
            borrados[q] = n
        }
        // Quitar las borradas de los proyectos también, para que no queden miembros fantasma.
        Proyectos.olvidar(olvidadas)
        return Resultado(borrados, respaldo)
    }

    /**
     * Respalda CartoStudio en UN ZIP: los archivos de la carpeta de la Biblioteca
     * más sus subcarpetas capas/mapas/plantillas. Sin carpeta dada, usa
     * `respaldos/` junto al archivo de inventarios.
     */
    fun respaldar(carpeta: File? = null): List<String> {
        // By default this is the respaldos folder beside the inventories file.
        val destino = carpeta ?: File(File(Inventarios.rutaDelArchivo()).parentFile, "respaldos")
        destino.mkdirs()
        val copias = mutableListOf<String>()
        // The milliseconds in the stamp keep two backups taken in the same second from sharing a
        // file name.
        val sello = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"))

        // Archivos sueltos de la Biblioteca en la raíz del ZIP; los de cada subcarpeta bajo su nombre.
        val origen = Biblioteca.carpeta
        if (origen.isDirectory) {
            val zip = File(destino, "cartostudio_$sello.zip")
            // use closes the stream even if a copy fails. A partial ZIP can remain, and the
            // exception reaches limpiar before any deletion.
            ZipOutputStream(zip.outputStream().buffered()).use { z ->
                origen.listFiles()?.filter { it.isFile }?.forEach { f ->
                    z.putNextEntry(ZipEntry(f.name)); f.inputStream().use { it.copyTo(z) }; z.closeEntry()
                }
                // Only plain files directly inside these three subfolders are included. A missing
                // subfolder adds nothing.
                listOf("capas", "mapas", "plantillas").forEach { sub ->
                    (File(origen, sub).listFiles()?.filter { it.isFile } ?: emptyList()).forEach { f ->
                        z.putNextEntry(ZipEntry("$sub/${f.name}")); f.inputStream().use { it.copyTo(z) }; z.closeEntry()
                    }
                }
            }
            copias += zip.absolutePath
        }
        return copias
    }
}
