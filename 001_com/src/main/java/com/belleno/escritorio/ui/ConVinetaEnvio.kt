package com.belleno.escritorio.ui

/** Pieza de decirQueHayEnviosDelTelefono; antepone una viñeta. */
internal object ConVinetaEnvio : (String) -> CharSequence {
    /**
     * Two spaces, a bullet, two spaces, so "x" becomes "  •  x".
     */
    override fun invoke(it: String): CharSequence = "  \u2022  $it"
}
