@file:JvmName("BotonKt")

package com.belleno.escritorio.ui

/** Traduce el texto en español o, si no lo hay, recurre a [siNoHay]. */
private inline fun traducido(espanol: String?, siNoHay: () -> String?): String? =
    if (espanol == null) siNoHay() else Idiomas.t(espanol)
