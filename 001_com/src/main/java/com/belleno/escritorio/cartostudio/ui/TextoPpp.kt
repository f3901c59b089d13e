/*
 * Adds the ppp suffix to a resolution, so 300 becomes "300 ppp".
 */
package com.belleno.escritorio.cartostudio.ui

internal val TextoPpp: (Int) -> String = { "$it ppp" }
