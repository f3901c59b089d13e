/*
 * Registers three validation orders in Catalogo. validacion.ejecutar and validacion.pdf each call
 * Validacion.ejecutar themselves, so a PDF always comes from a fresh run and never reuses a result
 * shown earlier. The first turns the result into a record with counts and a comparison table. The
 * second passes the result to InformeValidacionPdf.generar. validacion.exportar delegates entirely
 * to Validacion.exportar and only converts the returned files into absolute paths.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.informes.InformeValidacionPdf
import com.belleno.escritorio.validacion.Validacion
import java.io.File

/**
 * Órdenes de validación frente a R: recalcular y comparar, guardar el documento
 * y exportar los materiales para repetirla.
 */
internal fun registrarOrdenesDeValidacion() {

    Catalogo.registrar(
        nombre = "validacion.ejecutar",
        resumen = "Recalcula con el motor de BelleNo los casos que R resolvió y compara cada magnitud.",
        argumentos = emptyList(),
        devuelve = "Registro con las magnitudes, las que coinciden y una tabla con cada comparación",
        ejemplo = "validacion.ejecutar()",
    ) {
        // The "r" field looks up the "R" entry in the programas pairs, and gives empty text if it
        // is absent. toMap keeps the last pair when keys repeat.
        val r = Validacion.ejecutar()
        Valor.registro(
            "magnitudes" to Valor.de(r.comparaciones.size),
            "coinciden" to Valor.de(r.coinciden),
            "r" to Valor.Texto(r.programas.toMap()["R"].orEmpty()),
            "comparaciones" to tabla(
                arrayOf("caso", "clave", "magnitud", "r", "belleno", "diferencia", "limite", "coincide"),
            ) {
                // One row per comparison, in the order of r.comparaciones, taking caso, clave,
                // descripcion and the R value from referencia and the rest from the comparison
                // itself.
                r.comparaciones.forEach { c ->
                    fila(
                        Valor.Texto(c.referencia.caso), Valor.Texto(c.referencia.clave),
                        Valor.Texto(c.referencia.descripcion),
                        Valor.de(c.referencia.valor), Valor.de(c.calculado), Valor.de(c.diferencia),
                        Valor.de(c.limite), Valor.de(c.coincide),
                    )
                }
            },
        )
    }

    Catalogo.registrar(
        nombre = "validacion.pdf",
        resumen = "Guarda el documento de validación frente a R, con el método, cada comparación y sus límites.",
        argumentos = listOf(Parametro("destino", Parametro.Tipo.TEXTO, "Ruta del PDF.")),
        devuelve = "Registro con la ruta del documento y las magnitudes que coinciden",
        ejemplo = "validacion.pdf(destino=\"C:/informes/validacion.pdf\")",
    ) { a ->
        val entrada = File(a.texto("destino"))
        // The extension check ignores case, so "informe.PDF" is kept as it is. "informe" becomes
        // "informe.pdf" and "informe.txt" becomes "informe.txt.pdf", both as absolute paths.
        val destino =
            if (entrada.name.lowercase().endsWith(".pdf")) entrada else File(entrada.absolutePath + ".pdf")
        // Missing parent folders are created before the PDF is written. For a bare file name
        // parentFile is null and this step is skipped.
        destino.parentFile?.mkdirs()
        val r = Validacion.ejecutar()
        InformeValidacionPdf.generar(destino, r)
        Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "magnitudes" to Valor.de(r.comparaciones.size),
            "coinciden" to Valor.de(r.coinciden),
        )
    }

    Catalogo.registrar(
        nombre = "validacion.exportar",
        resumen = "Copia el guion de R, las tablas de prueba y las referencias a una carpeta, para repetir la validación con R.",
        argumentos = listOf(Parametro("carpeta", Parametro.Tipo.TEXTO, "Carpeta de destino; se crea si no existe.")),
        devuelve = "Lista de los archivos escritos",
        ejemplo = "validacion.exportar(carpeta=\"C:/validacion\")",
    ) { a ->
        val archivos = Validacion.exportar(File(a.texto("carpeta")))
        // The absolute paths come in the order that Validacion.exportar returned the files.
        Valor.Lista(archivos.map { Valor.Texto(it.absolutePath) })
    }
}
