package com.talbetec.data.importer

/**
 * Una fila del Excel con acceso tipado a los campos.
 */
class FilaImportada(
    val numeroFila: Int,
    /** Identificación visible de la fila. */
    val etiqueta: String,
    private val textos: Map<ImportField, String>,
    private val numeros: Map<ImportField, Double>,
    /** Columnas sin slot propio: nombre del encabezado → valor. */
    val extras: Map<String, String>,
) {
    fun texto(campo: ImportField): String = textos[campo].orEmpty()

    fun numero(campo: ImportField): Double? =
        numeros[campo] ?: textos[campo]?.let { ImportText.numero(it) }

    fun entero(campo: ImportField): Int? {
        val valor = numero(campo) ?: return null
        // Only whole values inside the Int range count: 12.5 and 3e10 both give null.
        return if (valor % 1.0 == 0.0 && valor in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) {
            valor.toInt()
        } else {
            null
        }
    }

    /**
     * Identificador entero: el número del campo o, si no lo hay, los dígitos de su texto
     * ("Pto. 12" → 12).
     */
    fun identificador(campo: ImportField): Int? {
        entero(campo)?.let { return it }
        val texto = textos[campo] ?: return null
        // Joins every digit in the text, wherever it appears: "A1-2" gives 12. Too many digits
        // overflow toIntOrNull and give null.
        val digitos = texto.filter { it.isDigit() }
        return digitos.takeIf { it.isNotEmpty() }?.toIntOrNull()
    }

    fun tiene(campo: ImportField): Boolean = !textos[campo].isNullOrBlank()

    /**
     * Returns the first non-blank text in priority order, or "" if there is none.
     */
    fun especie(): String = ImportAliases.prioridadEspecie.firstNotNullOfOrNull { campo ->
        textos[campo]?.takeIf { it.isNotBlank() }
    }.orEmpty()
}
