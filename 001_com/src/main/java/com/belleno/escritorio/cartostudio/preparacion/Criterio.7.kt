package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto

object Criterio {

    /**
     * Resolutor de capas: convierte lo que se cita en una orden —casi siempre en
     * lenguaje natural, vago o incompleto— en las capas reales del mapa.
     *
     * Encadena varias jugadas, en este orden:
     *
     *   1. Si lo citado acarrea la idea del conjunto, se devuelve el conjunto: todas,
     *      coberturas, zonas, líneas, puntos o polígonos.
     *   2. Si se habla de "el límite" (o de los límites de un PMF/POA), se responde con
     *      las capas de límite.
     *   3. Si no, se puntúa nombre a nombre: cada palabra da un tanto si su raíz
     *      coincide con una del nombre de la capa, se premia la frase compuesta que
     *      encaja entera, las raíces que se tocan, el nombre completo y que la primera
     *      palabra coincida con la primera del nombre; los sinónimos traen también sus
     *      nombres. Se quedan las capas cercanas a la mejor puntuación.
     */
    class ResolutorDeCapas(
        private val capas: List<CapaCarto>,
        private val papelPorId: Map<String, Papel>,
        private val VACIAS: Set<String>,
        private val SINONIMOS: List<Pair<List<String>, List<String>>>,
    ) {
        /**
         * Strips "es" first, then "s": "zonas" becomes "zona" and "poligonos" becomes "poligono",
         * while "limites" becomes "limit" and so differs from "limite".
         */
        private fun raiz(p: String): String = p.removeSuffix("es").removeSuffix("s")

        fun buscar(fragmento: String, tipo: Papel? = null): List<CapaCarto> {
            // Quotes are removed before the blank check, so a fragment of only quotes returns
            // nothing.
            val n = normal(fragmento).replace(Regex("[«»\"']"), "").trim()
            if (n.isBlank()) return emptyList()
            val palabras = n.split(' ').filter { it.isNotBlank() && it !in VACIAS }

            // — el conjunto: "todas las capas" ——————————————————————
            if (n.matches(Regex("^(todas|todos|todo)( las| los)?( capas)?$")) || n == "todas las capas")
                return capas

            // — el conjunto por su papel ——————————————————————————
            if (n.matches(Regex("^(las )?coberturas?$"))) return porPapel(Papel.COBERTURA)
            if (n.matches(Regex("^(las )?zonas?$"))) return porPapel(Papel.ZONA)
            if (n.matches(Regex("^(las )?lineas?$")))
                return porPapel(Papel.LINEAS) + porPapel(Papel.LINEA_DE_BORDE)
            if (n.matches(Regex("^(los )?puntos?$"))) return porPapel(Papel.PUNTOS)
            if (n.matches(Regex("^(los )?poligonos$")))
                return capas.filter { papelPorId[it.id] in setOf(Papel.COBERTURA, Papel.ZONA, Papel.REGIONAL) }

            // — el límite ——————————————————————————————————————
            val esLimite = palabras.any { it in setOf("limite", "limites", "lindero", "linderos", "perimetro", "predio") }
                || (tipo == Papel.LIMITE && palabras.any { it in setOf("pmf", "manejo", "poa", "anual", "operativo") })
            if (esLimite) {
                val interior = palabras.any { it in setOf("poa", "anual", "operativo", "corta") }
                // Capas puntuadas que son de límite o LLEVAN la palabra en el nombre…
                val porNombre = puntuar(palabras).filter { (c, _) ->
                    papelPorId[c.id] in setOf(Papel.LIMITE, Papel.LIMITE_INTERIOR)
                        || normal(c.nombre).contains("limite")
                }
                // Scored names take precedence over the role fallback. If both are empty, name
                // scoring runs below.
                if (porNombre.isNotEmpty()) return mejores(porNombre)
                val lim = porPapel(if (interior) Papel.LIMITE_INTERIOR else Papel.LIMITE)
                if (lim.isNotEmpty()) return lim
            }

            // — por nombre: palabras + sus sinónimos ——————————————
            val ampliadas = palabras.toMutableSet()
            SINONIMOS.forEach { (dichas, enNombres) ->
                if (dichas.any { n.contains(it) }) ampliadas.addAll(enNombres)
            }
            var conPuntos = puntuar(ampliadas.toList())

            // — y si acaso el papel ayuda, se privilegia, sin expulsar a los demás ——
            if (tipo != null) {
                // With LIMITE every scored layer passes. If no layer has the requested role, the
                // unfiltered scores stay.
                val del = conPuntos.filter { (c, _) -> papelPorId[c.id] == tipo || tipo == Papel.LIMITE }
                if (del.isNotEmpty()) conPuntos = del
            }
            return mejores(conPuntos)
        }

        private fun puntuar(palabras: List<String>): List<Pair<CapaCarto, Double>> =
            capas.mapNotNull { c ->
                val nombre = normal(c.nombre)
                val delNombre = nombre.split(' ').filter { it.isNotBlank() }.map { raiz(it) }.toSet()
                var p = 0.0
                palabras.forEach { w ->
                    val r = raiz(w)
                    when {
                        // acierta una raíz del nombre (las de una letra solo si son cifras)
                        (r.length >= 2 || r.all { it.isDigit() }) && r in delNombre -> p += 1.0
                        // es una frase (nombre compuesto): si encaja entera, premio
                        w.contains(' ') && nombre.contains(w) -> p += 1.5
                        // raíces que se tocan
                        r.length >= 4 && delNombre.any { it.startsWith(r) || (r.startsWith(it) && it.length >= 4) } -> p += 0.7
                    }
                }
                // coincidencia TOTAL del nombre …
                if (palabras.isNotEmpty() && nombre == palabras.joinToString(" ")) p += 2.0
                // … y premio si la primera palabra coincide con la primera del nombre
                nombre.split(' ').firstOrNull { it.isNotBlank() }?.let(::raiz)?.let { pf ->
                    if (p > 0 && palabras.firstOrNull()?.let(::raiz) == pf) p += 0.5
                }
                if (p > 0) c to p else null
            }

        private fun mejores(l: List<Pair<CapaCarto, Double>>): List<CapaCarto> {
            // An empty scoring gives an empty result.
            val tope = l.maxOfOrNull { it.second } ?: return emptyList()
            // Keeps every layer within 0.4 of the best score. With a top of 2.5, a 2.2 stays and a
            // 2.0 is dropped.
            return l.filter { it.second >= tope - 0.4 }.map { it.first }
        }
    }
}
