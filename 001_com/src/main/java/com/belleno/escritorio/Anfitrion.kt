package com.belleno.escritorio

import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.proyecto.Preferencias
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.AlmacenDeCatalogo
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.carpetaDeErrores
import java.io.File

/**
 * Lo que el programa necesita de la máquina en la que corre: la carpeta de datos del usuario y
 * los ajustes que la cambian o que apuntan a otros servidores.
 *
 * Un ajuste se lee primero como propiedad del sistema (`-DBELLENO_DATOS=...`) y si no, como
 * variable de entorno del mismo nombre; un valor en blanco cuenta como no puesto.
 */
object Anfitrion {

    /**
     * La carpeta de datos: la que nombra `BELLENO_DATOS` o, sin ella, la del usuario
     * (`%APPDATA%\BelleNo` en Windows, `~/.belleno` en los demás). Se crea si falta.
     */
    val carpetaDeDatos: File
        get() {
            val carpeta = ajuste("BELLENO_DATOS")?.let(::File) ?: carpetaDelUsuario()
            carpeta.mkdirs()
            return carpeta
        }

    /** La dirección del servidor de la cuenta: la de `BELLENO_SERVIDOR` o [deFabrica]. */
    fun servidor(deFabrica: String): String = ajuste("BELLENO_SERVIDOR")?.trimEnd('/') ?: deFabrica

    /** La dirección del anuncio de actualizaciones: la de `BELLENO_ACTUALIZACIONES` o [deFabrica]. */
    fun actualizaciones(deFabrica: String): String = ajuste("BELLENO_ACTUALIZACIONES") ?: deFabrica

    /**
     * La preparación de una sola vez antes de cargar nada: la carpeta de datos, donde
     * `registrarError` escribe, el idioma elegido y la sesión guardada.
     */
    fun instalar() {
        carpetaDeErrores = carpetaDeDatos
        Idiomas.cargar()
        Cuenta.cargar()
    }

    private var catalogoCargado = false

    /**
     * Carga el catálogo de especies una sola vez, aunque lo pidan varios hilos a la vez. Los recientes
     * y el uso se guardan en las preferencias; el catálogo completo se lee de `/especies/catalogo.json`
     * del paquete, y si el paquete no lo trae queda la lista propia del catálogo.
     */
    @Synchronized
    fun cargarCatalogoDeEspecies() {
        if (catalogoCargado) return
        catalogoCargado = true
        val almacen = object : AlmacenDeCatalogo {
            override fun leer(clave: String): String? = Preferencias.texto("especies.$clave")
            override fun guardar(valores: Map<String, String>) =
                valores.forEach { (clave, valor) -> Preferencias.guardarTexto("especies.$clave", valor) }
        }
        CommercialSpeciesCatalog.inicializar(almacen) {
            Anfitrion::class.java.getResourceAsStream("/especies/catalogo.json")?.bufferedReader()?.use { it.readText() }
                ?: error("El paquete no trae el catálogo completo de especies")
        }
    }

    private fun carpetaDelUsuario(): File {
        val appdata = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
        return if (appdata != null) File(appdata, "BelleNo") else File(System.getProperty("user.home"), ".belleno")
    }

    private fun ajuste(nombre: String): String? =
        System.getProperty(nombre)?.takeIf { it.isNotBlank() } ?: System.getenv(nombre)?.takeIf { it.isNotBlank() }
}
