package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.EstudiosDeCrecimiento
import com.talbetec.data.RemedicionImport
import java.io.File

/**
 * Añade al estudio las mediciones leídas de un archivo de remedición. La superficie
 * de las parcelas que no la tengan puede indicarse aparte, en m².
 */
internal object OrdenRemedicion : (Argumentos) -> Valor {

  override fun invoke(args: Argumentos): Valor {
    val estudio = estudioDe(args)
    val archivo = File(args.texto("archivo"))
    // Fails before reading anything if the path is missing or is not a regular file, such as a
    // directory.
    if (!archivo.isFile) throw ErrorDeOrden("No existe el archivo ${archivo.absolutePath}.")

    val analisis =
        RemedicionImport.analizar(archivo.readBytes(), archivo.name, true)
    val leido = RemedicionImport.construir(analisis)
    // The error message includes at most the first three problem reasons. With no problems
    // recorded, only the first sentence is shown.
    if (leido.mediciones.isEmpty()) {
      throw ErrorDeOrden(
          "No se leyó ninguna medición. " +
              leido.problemas.take(3).joinToString(" ") { it.mensaje },
      )
    }

    // Llega en m²; el estudio la guarda en hectáreas.
    val superficieHa = args.numeroOpcional("superficie_m2")?.takeIf { it > 0 }?.let { it / 10_000.0 }

    // Keys are distinct (parcela, arbol, anio) triples. Rows that repeat a triple collapse into
    // one key.
    val parcelasDelArchivo =
        leido.mediciones.map { Triple(it.parcela, it.arbol, it.anio) }.toSet()
    // superficieSiFalta is null when the argument is absent or not positive. For example, 2500 m²
    // arrives as 0.25 ha.
    val actualizado =
        EstudiosDeCrecimiento.actualizar(
            estudio,
            EstudioActualizado(
                leido,
                parcelasDelArchivo,
                superficieHa,
            ),
        )

    // mediciones_añadidas counts every row read, including repeated keys. parcelas_sin_superficie
    // counts plots whose area is still zero or negative after the update.
    return Valor.registro(
        "estudio" to Valor.Texto(actualizado.nombre),
        "mediciones_añadidas" to Valor.de(leido.mediciones.size),
        "parcelas" to Valor.de(actualizado.parcelas.size),
        "parcelas_sin_superficie" to Valor.de(actualizado.parcelas.count { it.superficieHa <= 0.0 }),
        "filas_que_no_entraron" to Valor.de(leido.problemas.size),
    )
  }
}
