package com.belleno.escritorio.modulos.censo

import com.belleno.escritorio.proyecto.InventariosCenso
import java.io.File

/** El archivo donde se guardan los inventarios del censo. */
internal object AlmacenRuta : () -> File {
    /**
     * A new File is built on every call from the current value of rutaDelArchivo.
     */
    override fun invoke(): File = File(InventariosCenso.rutaDelArchivo())
}
