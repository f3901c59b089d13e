package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.LibroXlsx
import java.io.File

/**
 * Exporta a Excel el cálculo de carbono: una hoja por cada orden de [HOJAS],
 * con el resultado de esa orden en forma de tabla.
 */
internal object ExportarLibroDeCarbono : (Argumentos) -> Valor {
    /**
     * The order of this list is the order of the sheets in the workbook. The first string is the
     * order run through Ejecutor and the second is the sheet title.
     */
    private val HOJAS = listOf(
        "carbono.resumen" to "Resumen",
        "carbono.por_especie" to "Por especie",
        "carbono.por_parcela" to "Por parcela",
        "carbono.por_clase" to "Por clase diamétrica",
        "carbono.incertidumbre" to "Incertidumbre",
        "carbono.metodos" to "Métodos",
        "carbono.supuestos" to "Supuestos",
        "carbono.avisos" to "Avisos"
    )

    override fun invoke(a: Argumentos): Valor {
        val (muestra, _) = a.muestraDe()

        // A qué archivo se escribe lo dice quien lo pide; si no, va a la
        // carpeta de datos con el nombre de la muestra.
        val destino = File(
            a.textoOpcional("destino")?.takeIf { it.isNotBlank() }
                ?: File(Anfitrion.carpetaDeDatos, "${muestra.nombreDeArchivo}.xlsx").absolutePath
        )

        // Los parámetros de origen y de cálculo se leen una sola vez y se pasan
        // igual a todas las órdenes.
        val comunes = LinkedHashMap<String, Valor>()
        // Only TEXTO and NUMERO parameters are forwarded. Blank text and absent values are left
        // out, so each order falls back to its own default.
        for (parametro in listOf(parametroOrigen()) +
            parametrosDeCalculo()
        ) {
            when (parametro.tipo) {
                Parametro.Tipo.TEXTO -> a.textoOpcional(parametro.nombre)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { comunes[parametro.nombre] = Valor.Texto(it) }
                Parametro.Tipo.NUMERO -> a.numeroOpcional(parametro.nombre)
                    ?.let { comunes[parametro.nombre] = Valor.Numero(it) }
                else -> Unit
            }
        }

        // Cada hoja es el resultado de una orden que ya existe.
        val hojas = mutableListOf<LibroXlsx.Hoja>()
        for ((orden, titulo) in HOJAS) {
            // Each order gets its own copy of the shared map, so changes one order makes to its
            // arguments never reach the next.
            when (val salida = Ejecutor.ejecutar(orden, LinkedHashMap(comunes))) {
                is Resultado.Bien -> {
                    val valor = salida.valor
                    // Lo que no llega como tabla se pasa a una ficha de dos
                    // columnas.
                    val tabla = (valor as? Valor.Tabla)
                        ?: comoFichaDeDosColumnas(valor)

                    if (tabla.filas.isEmpty() && orden != "carbono.avisos") {
                        // Las secciones sin filas se omiten; la de avisos va
                        // siempre.
                        continue
                    }
                    hojas += comoHoja(titulo, tabla, orden)
                }
                // Si una sección no se pudo calcular, el libro entero se cae y
                // se dice por qué.
                is Resultado.Fallo -> throw ErrorDeOrden(salida.mensaje)
            }
        }

        // The file is only written once every order has succeeded, because a Fallo throws before
        // this point.
        LibroXlsx.escribir(destino, hojas)
        val filas = hojas.sumOf { it.filas.size }
        // "bytes" is read from disk after writing.
        return Valor.registro(
            "archivo" to Valor.Texto(destino.absolutePath),
            "hojas" to Valor.de(hojas.size),
            "filas" to Valor.de(filas),
            "bytes" to Valor.de(destino.length())
        )
    }
}
