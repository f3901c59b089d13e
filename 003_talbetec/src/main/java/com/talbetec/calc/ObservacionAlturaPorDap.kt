/*
 * File-private comparator that orders LocalizedVolumeEngine.ObservacionAltura values by their dap
 * field, smallest first.
 */
package com.talbetec.calc

private class ObservacionAlturaPorDap : Comparator<LocalizedVolumeEngine.ObservacionAltura> {
    override fun compare(a: LocalizedVolumeEngine.ObservacionAltura, b: LocalizedVolumeEngine.ObservacionAltura): Int =
        compareValues(a.dap, b.dap)
}
