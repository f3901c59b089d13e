/*
 * Turns an imported point into its row number as text.
 */
package com.talbetec.data.coordenadas

private object NumeroDeFila : (PuntoImportado) -> CharSequence {
    override fun invoke(punto: PuntoImportado): CharSequence = punto.fila.toString()
}
