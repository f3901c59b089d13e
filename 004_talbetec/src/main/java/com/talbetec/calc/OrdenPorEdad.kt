/*
 * Orders observations by edad, smallest first, using compareValues on the two edad values.
 */
package com.talbetec.calc

class OrdenPorEdad : Comparator<IndiceDeSitio.Observacion> {
    override fun compare(a: IndiceDeSitio.Observacion, b: IndiceDeSitio.Observacion): Int {
        return compareValues(a.edad, b.edad)
    }
}
