package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geoprocesos
import com.belleno.escritorio.cartostudio.datos.OrigenDeCapa
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.GeoFeature
import org.json.JSONObject
import java.util.UUID

object Automatizacion {

    const val SUSTITUYE = "__sustituye"
    const val AUTOMATICA = "__automatica"
    const val ABSORBE = "__absorbe"

    /** Interpreta el escrito sobre las capas vectoriales, sin aplicar nada. */
    fun entender(texto: String, capas: List<CapaCarto>): Criterio.Interpretacion {
        val vectoriales = capas.filter { it.raster == null }
        // If working out the roles fails, the text is still interpreted, just with no roles.
        val papeles = runCatching {
            Preparacion.papelesCon(CapasEnMetros(vectoriales), Criterios())
        }.getOrElse { emptyList() }
        return Criterio.entender(texto, vectoriales, papeles)
    }

    /**
     * Aplica el escrito sobre las capas vectoriales.
     *
     * Las acciones se encadenan: el resultado de una es la entrada de la
     * siguiente, y cada capa resultante indica a cuál reemplaza.
     */
    fun aplicar(
        texto: String,
        capas: List<CapaCarto>,
        avisar: (String) -> Unit = {}
    ): Resultado {
        val interp = entender(texto, capas)

        val trabajo = capas.filter { it.raster == null }.toMutableList()
        val nuevas = mutableListOf<CapaCarto>()
        val sustituye = linkedMapOf<String, String>()     // capa → la que la reemplaza
        val anadidas = mutableListOf<String>()            // ver Guardado.anadidas
        val absorbidas = mutableListOf<String>()
        val absorbe = linkedMapOf<String, List<String>>() // resultado → capas que se quita
        val raiz = HashMap<String, String>()              // resultado → capa original de partida
        val renombradas = mutableListOf<CapaCarto>()
        val lineas = mutableListOf<String>()

        // Each order runs on its own: an exception adds a "No se pudo" line and the next order
        // still runs, while a layer that cannot be resolved skips the order with no line at all.
        interp.operaciones.forEach { op ->
            runCatching {
                when (op) {
                    is Criterio.Orden.Recortar -> {
                        // The limit is resolved through the chain too, so it may be the result of
                        // an earlier order rather than the layer named in the text.
                        val limite = actual(sustituye, trabajo, op.limite) ?: return@runCatching
                        op.capas.mapNotNull { actual(sustituye, trabajo, it) }.forEach { c ->
                            avisar(Idiomas.conValores("Recortando «%s»", c.nombre))
                            val r = Geoprocesos.recortar(c, limite)
                            nuevas += r.capa
                            cambiar(trabajo, sustituye, raiz, c, r.capa)
                            lineas += "«${c.nombre}»: ${r.detalle}"
                        }
                    }
                    is Criterio.Orden.Borrar -> {
                        val c = actual(sustituye, trabajo, op.capa) ?: return@runCatching
                        val b = actual(sustituye, trabajo, op.borrador) ?: return@runCatching
                        avisar(Idiomas.conValores("Quitando de «%s» lo de «%s»", c.nombre, b.nombre))
                        val r = Geoprocesos.borrar(c, b)
                        nuevas += r.capa
                        // el resultado va a ocupar la posición de la original.
                        cambiar(trabajo, sustituye, raiz, c, r.capa)
                        lineas += "«${c.nombre}»: ${r.detalle}"
                    }
                    is Criterio.Orden.Unir -> {
                        val capas = op.capas.mapNotNull { actual(sustituye, trabajo, it) }
                            .distinctBy { it.id }
                        if (capas.size < 2) return@runCatching
                        val u = unir(capas, op.nombre)
                        nuevas += u
                        // la unida ocupa el sitio de la primera; las demás salen de la cadena.
                        cambiar(trabajo, sustituye, raiz, capas.first(), u)
                        // The other layers leave the working list but get no chain entry, so
                        // `actual` returns null for them afterwards and any later order naming
                        // them is skipped.
                        capas.drop(1).forEach { c ->
                            trabajo.removeAll { it.id == c.id }
                            // Both lists use the root ids, so they point at the layers that were
                            // received, not at intermediate results.
                            absorbidas += raizDe(raiz, c.id)
                        }
                        // Keyed by the root of the first layer, the same key `finales` uses for
                        // it, so `paraGuardar` can attach the absorbed list to that layer's final
                        // result.
                        absorbe[raizDe(raiz, capas.first().id)] =
                            capas.drop(1).map { raizDe(raiz, it.id) }
                        lineas += Idiomas.conValores(
                            "%s capa(s) unidas en «%s» (%s elemento(s)).",
                            capas.size, u.nombre, u.elementos.size,
                        )
                    }
                    is Criterio.Orden.Disolver -> {
                        val c = actual(sustituye, trabajo, op.capa) ?: return@runCatching
                        val r = Geoprocesos.disolver(c, op.campo)
                        nuevas += r.capa
                        cambiar(trabajo, sustituye, raiz, c, r.capa)
                        lineas += "«${c.nombre}»: ${r.detalle}"
                    }
                    is Criterio.Orden.Franja -> {
                        val c = actual(sustituye, trabajo, op.capa) ?: return@runCatching
                        val r = Geoprocesos.franja(c, op.metros)
                        nuevas += r.capa
                        // A strip replaces nothing: it joins the working list so later orders can
                        // use it, and it is reported through `anadidas` instead of the chain.
                        trabajo += r.capa
                        anadidas += r.capa.id
                        lineas += "«${r.capa.nombre}»: ${r.detalle}"
                    }
                    is Criterio.Orden.Simplificar -> {
                        val c = actual(sustituye, trabajo, op.capa) ?: return@runCatching
                        val r = Geoprocesos.simplificar(c, op.metros)
                        nuevas += r.capa
                        cambiar(trabajo, sustituye, raiz, c, r.capa)
                        lineas += "«${c.nombre}»: ${r.detalle}"
                    }
                    is Criterio.Orden.Renombrar -> {
                        val c = actual(sustituye, trabajo, op.capa) ?: return@runCatching
                        val nombre = Biblioteca.nombreLibre(op.nombre)
                        // No se crea una capa: se rebautiza la original.
                        val r = c.copy(
                            nombre = nombre,
                            elementos = c.elementos.map { it.copy(layerName = nombre) },
                        )
                        val i = nuevas.indexOfFirst { it.id == c.id }
                        if (i >= 0) nuevas[i] = r else renombradas += r
                        cambiar(trabajo, sustituye, raiz, c, r)
                        lineas += Idiomas.conValores("«%s» ahora se llama «%s».", c.nombre, r.nombre)
                    }
                    // The criteria (tolerance, roles, limits...) are no operations: nothing runs.
                    else -> Unit
                }
            }.onFailure { e ->
                lineas += Idiomas.conValores("No se pudo: %s", e.message ?: e.javaClass.simpleName)
            }
        }

        // El resto del escrito entra en la cadena con lo ya resuelto: los ids se
        // traducen a los de la capa que las órdenes anteriores han producido.
        val prep: Preparacion.Resultado? = if (interp.prepara) {
            val c = interp.criterios()
            val traducidos = c.copy(
                recortarLineas = c.recortarLineas.mapTo(linkedSetOf()) { nuevo(sustituye, it) },
                quitarPuntosFuera = c.quitarPuntosFuera.mapTo(linkedSetOf()) { nuevo(sustituye, it) },
                sinTocar = c.sinTocar.mapTo(linkedSetOf()) { nuevo(sustituye, it) },
                papeles = c.papeles.mapKeys { (k, _) -> nuevo(sustituye, k) },
                limites = c.limites.mapKeys { (k, _) -> nuevo(sustituye, k) }
                    .mapValues { (_, v) -> nuevo(sustituye, v) },
            )
            // Preparation sees the working list after all the orders, and its own replacements
            // extend the same chain.
            val r = Preparacion.preparar(trabajo.toList(), traducidos, avisar)
            nuevas += r.nuevas
            r.sustituciones.forEach { (original, nueva) -> sustituye[original] = nueva }
            lineas += r.lineas()
            r
        } else null

        // original → última capa de su cadena.
        val finales = linkedMapOf<String, String>()
        capas.forEach { c ->
            var id = c.id
            // Follows the chain to its last link; a layer that was never replaced, or only
            // renamed, gets no entry.
            while (sustituye.containsKey(id)) id = sustituye.getValue(id)
            if (id != c.id) finales[c.id] = id
        }

        return Resultado(
            interpretacion = interp,
            nuevas = nuevas.distinctBy { it.id },
            sustituciones = finales,
            anadidas = anadidas,
            absorbidas = absorbidas,
            renombradas = renombradas.associateBy { it.id }.values.toList(),
            preparacion = prep,
            lineas = lineas,
            absorbe = absorbe,
        )
    }

    /**
     * Estas capas son las que crea el proceso automático, por oposición a las
     * que nos dan. Se reconocen por su marca.
     */
    fun esAutomatica(c: CapaCarto): Boolean = c.metadatos[AUTOMATICA] == "si"

    /** Lo que nos han dado: las vectoriales que no son automáticas. */
    fun originales(capas: List<CapaCarto>): List<CapaCarto> =
        capas.filter { it.raster == null && !esAutomatica(it) }

    /**
     * El mapa tal y como queda: lo recibido y lo automático vigente. Las
     * sustituidas y las que lo automático ha absorbido caen.
     */
    fun vigentes(capas: List<CapaCarto>): List<CapaCarto> {
        // SUSTITUYE holds the replaced layer's key, which for strips is a "franja|…" text rather
        // than an id, so strips hide nothing here.
        val sustituidas = capas.mapNotNull { it.metadatos[SUSTITUYE] }.toSet()
        val absorbidas = capas.flatMap { it.metadatos[ABSORBE]?.split(',') ?: emptyList() }.toSet()
        return capas.filter { it.id !in sustituidas && it.id !in absorbidas }
    }

    /**
     * Prepara los resultados para guardarlos: cada uno se marca con la clave de
     * la capa a la que sustituye y, si ya había una automática con esa clave,
     * hereda su id, nombre y fecha de creación, de modo que se reemplaza en vez
     * de apilarse.
     */
    fun paraGuardar(r: Resultado, existentes: List<CapaCarto>): Guardado {
        // Automatic layers with no SUSTITUYE mark are grouped under an empty key, and with a
        // repeated key the last one wins.
        val previas = existentes.filter { esAutomatica(it) }.associateBy { it.metadatos[SUSTITUYE].orEmpty() }
        val porResultado = r.nuevas.associateBy { it.id }

        val capas = mutableListOf<CapaCarto>()
        val sust = linkedMapOf<String, String>()
        // Only results present in `nuevas` are stored; renames are added separately below.
        r.sustituciones.forEach { (original, resultado) ->
            val c = porResultado[resultado] ?: return@forEach
            // las capas que esta unión se ha llevado.
            val absorbe = r.absorbe[original]?.let { mapOf(ABSORBE to it.joinToString(",")) }
                .orEmpty()
            val m = marcar(previas, c, clave = original, extra = absorbe)
            capas += m
            sust[original] = m.id
        }
        val anadidas = r.anadidas.mapNotNull { resultado ->
            val c = porResultado[resultado] ?: return@mapNotNull null
            val original = c.metadatos[Idiomas.t("Capa original")].orEmpty()
            // The key is built from the source layer and the description, so running the same
            // strip again replaces the stored one instead of adding another.
            val m = marcar(previas, c, clave = "franja|$original|${c.descripcion}")
            capas += m
            m.id
        }
        return Guardado(
            capas = capas + r.renombradas,
            sustituciones = sust,
            anadidas = anadidas,
            absorbidas = r.absorbidas,
        )
    }

    /**
     * Fusiona varias capas en una nueva de origen PROCESO; cada elemento guarda
     * en sus atributos la capa de la que viene.
     */
    fun unir(capas: List<CapaCarto>, nombre: String? = null): CapaCarto {
        val idUnion = UUID.randomUUID().toString()
        val base = nombre?.takeIf { it.isNotBlank() }
            ?: prefijoComun(capas.map { it.nombre })
            ?: capas.first().nombre
        // el nombre sale libre de la biblioteca: una unión no machaca nada.
        val nombreCapa = Biblioteca.nombreLibre(
            if (nombre.isNullOrBlank()) "$base (${Idiomas.t("unidas")})" else base
        )

        // Los ids de elemento repetidos entre capas reciben uno nuevo.
        val vistos = HashSet<String>()
        val elementos = capas.flatMap { c ->
            c.elementos.map { g ->
                val atributos = runCatching { JSONObject(g.attributesJson) }.getOrElse { JSONObject() }
                // An existing value is kept, so a union of unions still names the layer each
                // element first came from.
                if (!atributos.has("capa_original")) {
                    atributos.put("capa_original", c.nombre)
                }
                // The first occurrence of an id keeps it; later repeats get a random one.
                val id = if (vistos.add(g.id)) g.id else UUID.randomUUID().toString()
                g.copy(
                    id = id,
                    nombre = g.nombre.ifBlank { c.nombre },
                    attributesJson = atributos.toString(),
                    layerId = idUnion,
                    layerName = nombreCapa,
                )
            }
        }

        val descripcion = Idiomas.conValores(
            "Unión de %s", capas.joinToString(", ") { it.nombre }
        )
        val tipo = TipoDeCapa.deducir(elementos)
        return CapaCarto(
            id = idUnion,
            nombre = nombreCapa,
            descripcion = descripcion,
            tipo = if (tipo == TipoDeCapa.MIXTA) capas.first().tipo else tipo,
            origen = OrigenDeCapa.PROCESO,
            claveDeOrigen = "proceso|$idUnion",
            elementos = elementos,
            crsDeOrigen = capas.first().crsDeOrigen,
            crsDescripcion = capas.first().crsDescripcion,
            metadatos = mapOf(
                Idiomas.t("Proceso") to Idiomas.t("Unir capas"),
                Idiomas.t("Capas originales") to capas.joinToString(", ") { it.metadatos["gpkg_capa"] ?: it.nombre },
            ),
        )
    }

    private fun prefijoComun(nombres: List<String>): String? {
        // With fewer than two names there is no common prefix. For example, "Rodales norte" and
        // "rodales_sur" share "Rodales", spelled as in the first name.
        if (nombres.size < 2) return null
        val partes = nombres.map { it.trim().split(Regex("[\\s_]+")) }
        val comun = mutableListOf<String>()
        for (i in 0 until partes.minOf { it.size }) {
            val palabra = partes.first()[i]
            if (partes.all { it[i].equals(palabra, ignoreCase = true) }) comun.add(palabra) else break
        }
        // A prefix shorter than 3 characters counts as none.
        return comun.joinToString(" ").trim().takeIf { it.length >= 3 }
    }

    /**
     * An id with no recorded root is its own root.
     */
    private fun raizDe(raiz: Map<String, String>, id: String): String = raiz[id] ?: id

    /** Versión actual de una capa: la última nacida de ella en la cadena. */
    private fun actual(
        sustituye: Map<String, String>,
        trabajo: List<CapaCarto>,
        id: String,
    ): CapaCarto? {
        var actual = id
        // The result is null when the last id is not in the working list, which is the case for
        // layers absorbed by a union.
        while (actual in sustituye) actual = sustituye.getValue(actual)
        return trabajo.firstOrNull { it.id == actual }
    }

    /**
     * La nueva ocupa el sitio de la vieja, para que las órdenes siguientes la
     * usen. La raíz apunta a la capa original de partida, no al id del paso
     * anterior.
     */
    private fun cambiar(
        trabajo: MutableList<CapaCarto>,
        sustituye: MutableMap<String, String>,
        raiz: MutableMap<String, String>,
        vieja: CapaCarto,
        nueva: CapaCarto,
    ) {
        val i = trabajo.indexOfFirst { it.id == vieja.id }
        // A layer that is not in the list is appended, so the result is still available to later
        // orders.
        if (i >= 0) trabajo[i] = nueva else trabajo += nueva
        // When the ids are equal, as in a rename, no link is added, which keeps the chain free of
        // self-loops.
        if (vieja.id != nueva.id) {
            sustituye[vieja.id] = nueva.id
            // Chaining through `raizDe` means a third result still points at the received layer,
            // not at the step before it.
            raiz[nueva.id] = raizDe(raiz, vieja.id)
        }
    }

    /** El id de la capa en la que ha acabado convirtiéndose una capa. */
    private fun nuevo(sustituye: Map<String, String>, id: String): String {
        var actual = id
        while (actual in sustituye) actual = sustituye.getValue(actual)
        return actual
    }

    /**
     * Marca una capa como automática: toma el id, el nombre y la fecha de
     * creación de la previa con la misma clave, si la hay, y apunta sus
     * elementos a ella.
     */
    private fun marcar(
        previas: Map<String, CapaCarto>,
        c: CapaCarto,
        clave: String,
        extra: Map<String, String> = emptyMap(),
    ): CapaCarto {
        // Reusing the previous id, name and creation time makes the save overwrite the earlier
        // automatic layer; the source and the elements are then pointed at that id.
        val id = previas[clave]?.id ?: c.id
        val nombre = previas[clave]?.nombre ?: c.nombre
        val fuente = "proceso|$id"
        return c.copy(
            id = id, nombre = nombre,
            claveDeOrigen = fuente,
            elementos = c.elementos.map { it.copy(layerId = id, layerName = nombre) },
            metadatos = c.metadatos + (SUSTITUYE to clave) + (AUTOMATICA to "si") + extra,
            creadaMs = previas[clave]?.creadaMs ?: c.creadaMs,
        )
    }

    /**
     * @property anadidas ids de las capas nuevas que no sustituyen a ninguna
     *   (las franjas).
     * @property absorbidas las capas consumidas en una unión.
     */
    data class Guardado(
        val capas: List<CapaCarto>,
        val sustituciones: Map<String, String>,
        val anadidas: List<String>,
        val absorbidas: List<String>,
    )

    data class Resultado(
        val interpretacion: Criterio.Interpretacion,
        val nuevas: List<CapaCarto>,
        val sustituciones: Map<String, String>,
        val anadidas: List<String>,
        val absorbidas: List<String>,
        val renombradas: List<CapaCarto>,
        val preparacion: Preparacion.Resultado?,
        val lineas: List<String>,
        val absorbe: Map<String, List<String>> = emptyMap(),
    ) {
        /**
         * Shortcut to the interpretation's data.
         */
        val datos get() = interpretacion.datos
    }
}
