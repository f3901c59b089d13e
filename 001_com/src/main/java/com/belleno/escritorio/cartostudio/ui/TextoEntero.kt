/*
 * Renders an Int as plain decimal text, so 300 becomes "300".
 */
package com.belleno.escritorio.cartostudio.ui

private val TextoEntero: (Int) -> String = { it.toString() }
