package com.belleno.escritorio.ui

/** Pieza de decirQueHayEnviosDelTelefono; antepone una viñeta a lo que faltó. */
internal object ConVinetaFaltante : (String) -> CharSequence {
    /**
     * This gives exactly the same text as ConVinetaEnvio.
     */
    override fun invoke(it: String): CharSequence = "  \u2022  $it"
}
