/*
 * Formats a text as a bullet item, so "Ríos" becomes "•  Ríos".
 */
package com.belleno.escritorio.cartostudio.ui

private val ItemDeTexto: (String) -> CharSequence = { "•  $it" }
