/*
 * Assigns each vector layer a role (Papel) from how its metric geometry overlaps one chosen
 * boundary layer, along with a translated reason. deducir works in a fixed order of passes: roles
 * fixed by the technician, then the main boundary, then annual inner boundaries, simple coverages,
 * coverages completed by a smaller zone, the remaining polygon zones, and finally lines, points
 * and mixed layers. A pass only fills layers that are not yet in salida, so earlier passes win.
 * Area ratios divide by coerceAtLeast(1e-9), so an empty area never divides by zero.
 */
package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.composicion.Variables
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.simbologia.ConvencionesForestales
import com.belleno.escritorio.ui.Idiomas
import org.locationtech.jts.geom.Geometry
import java.util.Locale

object Papeles {

    /**
     * A simple coverage needs at least this share in both directions: how much of the boundary it
     * fills, and how much of the layer lies inside the boundary.
     */
    const val CUBRE_COBERTURA = 0.90
    /**
     * Above this share outside the boundary a layer is regional; the zone-completion pass also
     * uses it as the minimum fill of the boundary.
     */
    const val FUERA_REGIONAL = 0.50
    /**
     * This is the minimum intersection-over-union for copiaDe to treat two polygons as the same
     * element.
     */
    const val MISMO_ELEMENTO = 0.98
    /**
     * Only technician-fixed roles in this set get dentroDe filled in by the last pass of deducir.
     */
    private val CON_LIMITE = setOf(
        Papel.LIMITE_INTERIOR, Papel.COBERTURA, Papel.ZONA, Papel.REGIONAL,
        Papel.LINEA_DE_BORDE, Papel.LINEAS, Papel.PUNTOS
    )

    private fun normal(s: String) = ConvencionesForestales.normal(s)

    // Busca cada palabra como palabra completa dentro del nombre normalizado de la capa.
    private fun nombreDice(capa: CapaCarto, vararg palabras: String): Boolean {
        // Spaces pad the name and underscores become spaces, so "area_limite" still matches
        // "limite" as a whole word.
        val n = " ${normal(capa.nombre).replace('_', ' ')} "
        return palabras.any { Regex("(^|[^a-z0-9])" + Regex.escape(normal(it)) + "([^a-z0-9]|$)").containsMatchIn(n) }
    }

    private fun esNombreDeLimite(capa: CapaCarto) =
        nombreDice(capa, "limite", "limites", "lindero", "linderos", "perimetro", "predio", "contorno")

    fun deducir(
        m: CapasEnMetros,
        fijados: Map<String, Papel> = emptyMap()
    ): List<PapelDeCapa> {
        // Raster layers and layers with no elements get no role and are left out of the result.
        val ids = m.capas.filter { it.raster == null && m.elementos[it.id]?.isNotEmpty() == true }.map { it.id }
        val poligonos = ids.filter { m.esDePoligonos(it) }
        val salida = LinkedHashMap<String, PapelDeCapa>()

        for ((id, p) in fijados) {
            // A fixed role for a layer outside ids is ignored.
            if (id in ids) salida[id] = PapelDeCapa(id, p, Idiomas.t("Lo decidiste tú."), porElTecnico = true)
        }

        // A layer fixed as LIMITE overrides detection; if several are fixed that way, the first
        // map entry is used.
        val limite = fijados.entries.firstOrNull { it.value == Papel.LIMITE }?.key ?: limiteDeManejo(m, poligonos)
        if (limite != null && limite !in salida) {
            salida[limite] = PapelDeCapa(limite, Papel.LIMITE,
                if (esNombreDeLimite(m.capa(limite))) Idiomas.t("Su nombre lo dice y contiene a las demás capas.")
                else Idiomas.t("Es la capa más pequeña que contiene a casi todas las demás."))
        }

        val interiores = mutableListOf<String>()
        for (id in fijados.filterValues { it == Papel.LIMITE_INTERIOR }.keys.filter { it in ids }) interiores += id
        if (limite != null) {
            for (id in poligonos.filter { it !in salida && it != limite }) {
                val c = m.capa(id)
                // An inner boundary needs both a boundary-like name and an annual-area name.
                if (!esNombreDeLimite(c) || !Variables.esCapaDelAreaAnual(c.nombre)) continue
                val dentro = m.areaComun(id, limite) / m.area(id).coerceAtLeast(1e-9)
                // At least 95% must lie inside the main boundary, and it must be smaller by more
                // than 0.1%, so a near-identical copy is not treated as inner.
                if (!(dentro >= 0.95 && m.area(id) < m.area(limite) * 0.999)) continue
                interiores += id
                salida[id] = PapelDeCapa(id, Papel.LIMITE_INTERIOR,
                    Idiomas.conValores("Su nombre dice que es el área anual y está dentro de «%s».", m.capa(limite).nombre),
                    dentroDe = limite)
            }
        }

        val limites = listOfNotNull(limite) + interiores
        // Boundaries are sorted from smallest area to largest, so the later loops try tighter
        // containers first.
        val porTamano = limites.sortedBy { m.area(it) }
        val pendientes = poligonos.filter { it !in salida }
        val copias = pendientes.associateWith { id -> copiaDe(m, id, poligonos.filter { it != id }) }

        val coberturasSimples = mutableMapOf<String, String>()
        for (id in pendientes) {
            if (limite == null) continue
            val area = m.area(id).coerceAtLeast(1e-9)
            val fuera = 1.0 - m.areaComun(id, limite) / area
            // A layer of area 200 that shares 80 with the boundary has fuera 0.6, which is over
            // 0.5, so it becomes regional.
            if (area > 3.0 * m.area(limite) || fuera > FUERA_REGIONAL) { salida[id] = porRegional(m, id, limite); continue }
            val candidatos = porTamano.mapNotNull { l ->
                val comun = m.areaComun(id, l)
                val cubre = comun / m.area(l).coerceAtLeast(1e-9)
                val dentro = comun / area
                // The third value is the symmetric difference. For area 100, boundary 95 and
                // common 92, that gives cubre 0.968, dentro 0.92 and a mismatch of 11.
                if (cubre >= CUBRE_COBERTURA && dentro >= CUBRE_COBERTURA) Triple(l, cubre, area + m.area(l) - 2 * comun)
                else null
            }
            // With no candidate, the layer is left for the later passes.
            val mejor = candidatos.minByOrNull { it.third } ?: continue
            coberturasSimples[id] = mejor.first
            salida[id] = PapelDeCapa(id, Papel.COBERTURA,
                Idiomas.conValores("Llena el %s %% de «%s».", pct(mejor.second), m.capa(mejor.first).nombre) + nota(m, copias[id]),
                dentroDe = mejor.first, cubre = mejor.second, copiaDe = copias[id])
        }

        // Coberturas que llenan un límite junto con otra capa que ocupa el hueco restante.
        for (id in pendientes.filter { it !in salida && limite != null }) {
            val area = m.area(id).coerceAtLeast(1e-9)
            for (l in porTamano) {
                val comun = m.areaComun(id, l)
                // The layer must lie mostly inside l and fill at least half of it.
                if (comun / area < CUBRE_COBERTURA) continue
                if (comun / m.area(l).coerceAtLeast(1e-9) < FUERA_REGIONAL) continue
                // A partner zone must be smaller, not a simple coverage and not regional.
                val candidatas = pendientes.filter {
                    it != id && it !in coberturasSimples && salida[it]?.papel != Papel.REGIONAL &&
                        m.area(it) < area
                }
                // Only the first zone in pendientes order is taken. It must barely overlap the
                // layer (at most 2%), and together the two must fill at least 95% of l.
                val zona = candidatas.firstOrNull { z ->
                    m.areaComun(id, z) <= 0.02 * area &&
                        (comun + m.areaComun(z, l)) / m.area(l).coerceAtLeast(1e-9) >= 0.95
                } ?: continue
                val cubre = comun / m.area(l).coerceAtLeast(1e-9)
                salida[id] = PapelDeCapa(id, Papel.COBERTURA,
                    Idiomas.conValores("Llena «%s» salvo lo que ocupa «%s».", m.capa(l).nombre, m.capa(zona).nombre) + nota(m, copias[id]),
                    dentroDe = l, excepto = zona, cubre = cubre, copiaDe = copias[id])
                // The search stops at the smallest boundary that works.
                break
            }
        }

        // Without a boundary, sinLimite decides between coverage and zone. Otherwise the layer is
        // a zone, and cubre is its share of the boundary.
        for (id in pendientes.filter { it !in salida }) {
            salida[id] = if (limite == null) sinLimite(m, id)
            else PapelDeCapa(id, Papel.ZONA,
                Idiomas.conValores("Está dentro de «%s» y cubre el %s %%.", m.capa(limite).nombre,
                    pct(m.areaComun(id, limite) / m.area(limite).coerceAtLeast(1e-9))) + nota(m, copias[id]),
                dentroDe = limite, cubre = m.areaComun(id, limite) / m.area(limite).coerceAtLeast(1e-9),
                copiaDe = copias[id])
        }

        // By now every polygon layer has a role, so only lines, points and mixed layers are left.
        for (id in ids.filter { it !in salida }) {
            val c = m.capa(id)
            salida[id] = when (m.clase(id)) {
                Geometria.Clase.LINEA -> {
                    // The line to compare against is the outline of the union of the boundary
                    // layer.
                    val borde = limite?.let { m.union(it).boundary }
                    val sobre = borde?.let { fraccionSobre(m.geometrias(id), it, 10.0) } ?: 0.0
                    // Firebreak or fence names only need 30% of their length near the boundary
                    // instead of 70%.
                    val regional = nombreDice(c, "ronda", "rondas", "cortafuego", "cortafuegos", "cerca", "cercas") && sobre >= 0.30
                    if (borde != null && (sobre >= 0.70 || regional))
                        PapelDeCapa(id, Papel.LINEA_DE_BORDE,
                            Idiomas.conValores("El %s %% de su largo va a menos de 10 m del lindero.", pct(sobre)),
                            dentroDe = limite)
                    else PapelDeCapa(id, Papel.LINEAS,
                        Idiomas.t("Líneas sueltas: solo se pegan al lindero los extremos que llegan a él."),
                        dentroDe = limite)
                }
                Geometria.Clase.PUNTO -> PapelDeCapa(id, Papel.PUNTOS, Idiomas.t("Puntos: se comprueba que caen dentro del límite."),
                    dentroDe = limite)
                else -> PapelDeCapa(id, Papel.SIN_TOCAR, Idiomas.t("Mezcla puntos, líneas y polígonos: se deja como está."))
            }
        }

        // Los papeles fijados a mano reciben el límite más pequeño que los contiene.
        for (p in salida.values.filter { it.porElTecnico && it.dentroDe == null && it.papel in CON_LIMITE }) {
            // The smallest boundary that contains the layer is used, excluding the layer itself,
            // and the main boundary is the fallback.
            val s = porTamano.firstOrNull { it != p.capaId && contiene(m, it, p.capaId) }
                ?: limite?.takeIf { it != p.capaId }
            salida[p.capaId] = p.copy(dentroDe = s)
        }

        // The result keeps the input layer order.
        return ids.mapNotNull { salida[it] }
    }

    /**
     * The text starts with a space so it can be appended to a reason; it is empty when there is no
     * copy.
     */
    private fun nota(m: CapasEnMetros, copia: String?): String =
        copia?.let { " " + Idiomas.conValores("Sus elementos ya están en «%s».", m.capa(it).nombre) }.orEmpty()

    private fun contiene(m: CapasEnMetros, l: String, id: String): Boolean {
        val u = m.union(l)
        if (u.isEmpty) return false
        val geos = m.geometrias(id)
        return when (m.clase(id)) {
            // Integer test for at least 90% of points covered: 9 out of 10 passes, because 90 >=
            // 90.
            Geometria.Clase.PUNTO -> geos.count { u.covers(it) } * 10 >= geos.size * 9
            Geometria.Clase.POLIGONO -> m.areaComun(id, l) >= 0.9 * m.area(id)
            else -> {
                // Line length inside the union is summed, and a failed intersection counts as
                // zero.
                val d = geos.sumOf { g -> runCatching { Metrico.interseccion(g, u).let(Metrico::lineal).length }.getOrDefault(0.0) }
                d >= 0.9 * geos.sumOf { it.length }
            }
        }
    }

    fun limiteDeManejo(m: CapasEnMetros, poligonos: List<String>): String? {
        // Candidates are layers with one to five elements and a positive area.
        val pocos = poligonos.filter { (m.elementos[it]?.size ?: 0) <= 5 && m.area(it) > 0 }
        val porNombre = pocos.filter { esNombreDeLimite(m.capa(it)) && Variables.esCapaDelAreaDeManejo(m.capa(it).nombre) }
        // The others are the remaining layers, or all of them if none remain.
        val otras = (poligonos - pocos.toSet()).ifEmpty { poligonos }
        if (porNombre.isNotEmpty())
            // Names containing "pmf" or "manejo" are preferred, and among them the largest area
            // wins.
            return porNombre.filter { nombreDice(m.capa(it), "pmf", "manejo") }.ifEmpty { porNombre }.maxByOrNull { m.area(it) }
        if (poligonos.size < 2) return null
        // Otherwise the smallest candidate that holds at least half of the others is chosen. With
        // 5 others, 2 must lie 95% inside it, because 2*2 >= 4.
        return pocos.filter { id ->
            otras.count { it != id && m.areaComun(it, id) >= 0.95 * m.area(it) } * 2 >= (otras.size - 1).coerceAtLeast(1)
        }.minByOrNull { m.area(it) }
    }

    private fun copiaDe(m: CapasEnMetros, id: String, otras: List<String>): String? {
        // Only areal parts are compared.
        val propias = m.geometrias(id).filter { it.dimension == 2 }
        if (propias.isEmpty()) return null
        return otras.firstOrNull { otra ->
            val ajenas = m.geometrias(otra).filter { it.dimension == 2 }
            // The other layer needs strictly more polygons, plus a near-identical match for each
            // of ours. The envelope test is a cheap filter before the area comparison.
            ajenas.size > propias.size && propias.all { p ->
                ajenas.any { a -> a.envelopeInternal.intersects(p.envelopeInternal) && parecido(p, a) >= MISMO_ELEMENTO }
            }
        }
    }

    fun parecido(a: Geometry, b: Geometry): Double {
        // This is intersection over union, and a failed intersection gives 0. Two unit squares
        // overlapping by 0.5 give 0.5/1.5 = 0.33.
        val i = runCatching { Metrico.interseccion(a, b).area }.getOrDefault(0.0)
        val u = a.area + b.area - i
        return if (u <= 0) 0.0 else i / u
    }

    private fun sinLimite(m: CapasEnMetros, id: String): PapelDeCapa {
        val n = m.geometrias(id).size
        val bloques = m.union(id).numGeometries
        // Few merged pieces compared with the polygon count mean the polygons touch. With n=7
        // there must be at most 3 pieces; with n=2 there must be exactly 1.
        val toca = n >= 2 && bloques * 3 <= n + 2
        return if (toca)
            PapelDeCapa(id, Papel.COBERTURA,
                Idiomas.t("Sus polígonos se tocan entre sí: se arreglan los huecos y encimas entre ellos."))
        else PapelDeCapa(id, Papel.ZONA, Idiomas.t("Polígonos sueltos, sin límite con que compararlos."))
    }

    private fun fraccionSobre(lineas: List<Geometry>, borde: Geometry, metros: Double): Double {
        val total = lineas.sumOf { it.length }
        if (total <= 0) return 0.0
        // The band extends metros on each side of the boundary, with 4 segments per quarter
        // circle.
        val franja = borde.buffer(metros, 4)
        val cerca = lineas.sumOf {
            runCatching { Metrico.interseccion(it, franja!!).let(Metrico::lineal).length }.getOrDefault(0.0)
        }
        return cerca / total
    }

    private fun porRegional(m: CapasEnMetros, id: String, limite: String) =
        PapelDeCapa(id, Papel.REGIONAL,
            Idiomas.conValores("El %s %% de la capa cae fuera de «%s».", pct(1 - m.areaComun(id, limite) / m.area(id).coerceAtLeast(1e-9)), m.capa(limite).nombre),
            dentroDe = limite)

    /**
     * The fraction becomes a whole-number percent, clamped to 0..100. Locale.US fixes the number
     * format.
     */
    private fun pct(f: Double) = String.format(Locale.US, "%.0f", (f * 100).coerceIn(0.0, 100.0))
}
