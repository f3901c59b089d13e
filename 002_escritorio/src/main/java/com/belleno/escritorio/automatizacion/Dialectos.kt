/*
 * Picks DialectoR when the trimmed name is r in any case, otherwise DialectoJson.
 */
package com.belleno.escritorio.automatizacion

import java.util.Locale

fun dialecto(nombre: String): Dialecto =
    if (nombre.trim().lowercase(Locale.ROOT) == "r") DialectoR else DialectoJson
