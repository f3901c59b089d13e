package com.belleno.escritorio.cartostudio.composicion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.talbetec.data.registrarError
import com.talbetec.data.writeTextAtomically
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Los mapas son archivos JSON sueltos `.dfmapa` dentro de la carpeta de mapas de la biblioteca.
 */
object Mapas {
    /**
     * A missing folder yields an empty list. Unreadable files are logged and skipped, and results
     * come newest first.
     */
    fun listar(): List<Composicion> = Biblioteca.carpetaMapas.listFiles { f -> f.isFile && f.name.endsWith(".dfmapa") }
        ?.mapNotNull { f ->
            runCatching { Composicion.deJson(JSONObject(f.readText())) }
                .onFailure { registrarError("CartoStudio: no se pudo leer ${f.name}", it) }
                .getOrNull()
        }
        ?.sortedByDescending { it.modificadaMs }
        .orEmpty()

    fun archivoDe(id: String): File = File(Biblioteca.carpetaMapas, "$id.dfmapa")

    /** Guarda (o sobreescribe) y devuelve la composicion, ya con fecha de modificacion al dia. */
    fun guardar(c: Composicion): Composicion {
        val aGuardar = c.copy(modificadaMs = System.currentTimeMillis())
        // Creates the folder so the first save works even before it exists.
        Biblioteca.carpetaMapas.mkdirs()
        // The file name comes from the id, so saving the same id again overwrites that map.
        archivoDe(c.id).writeTextAtomically(aGuardar.aJson().toString(1))
        return aGuardar
    }

    fun abrir(id: String): Composicion? {
        val f = archivoDe(id)
        if (!f.isFile) return null
        // Unlike listar, a file that fails to parse gives null without logging.
        return runCatching { Composicion.deJson(JSONObject(f.readText())) }.getOrNull()
    }

    fun borrar(id: String) {
        archivoDe(id).delete()
    }

    fun exportar(c: Composicion, destino: File) {
        destino.writeTextAtomically(c.aJson().toString(1))
    }

    /** Lee un mapa de un archivo y le da un id nuevo para que no choque con los existentes. */
    fun importar(archivo: File): Composicion =
        Composicion.deJson(JSONObject(archivo.readText())).copy(id = UUID.randomUUID().toString())
}
