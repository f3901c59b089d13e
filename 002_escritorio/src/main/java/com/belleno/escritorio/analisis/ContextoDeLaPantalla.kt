package com.belleno.escritorio.analisis

import com.belleno.escritorio.proyecto.InventariosAhusamiento
import com.belleno.escritorio.proyecto.InventariosCenso
import com.belleno.escritorio.proyecto.InventariosCirculares
import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.LaVentana

/**
 * QUÉ MÓDULO TIENE LA ATENCIÓN Y CUÁNTO HAY EN ÉL.
 *
 * Lee el módulo visible en la ventana principal y, si es uno de inventario,
 * el nombre y los conteos del inventario abierto en él.
 */
object ContextoDeLaPantalla {

    /**
     * Los módulos que encarnan un inventario, con su clave de módulo, su prefijo
     * y su título.
     */
    enum class Ambito(val modulo: String, val prefijo: String, val titulo: String) {
        PREMUESTREO("parcelas", "inventario.", "Premuestreo"),
        CUADRADAS("cuadradas", "cuadrada.", "Parcelas cuadradas"),
        CIRCULARES("circulares", "circular.", "Parcelas circulares"),
        CENSO("censo", "censo.", "Inventario por censo"),
        AHUSAMIENTO("ahusamiento", "ahusamiento.", "Ahusamiento del fuste"),
        PRODUCTOS("productos", "trozas.", "Productos y trozas"),
        CARBONO("carbono", "carbono.", "Biomasa y carbono");

        companion object {
            fun deModulo(modulo: String?): Ambito? =
                Ambito.entries.firstOrNull {
                    // A null or blank key trims to an empty string, which no entry's key equals,
                    // so it yields null. Case is ignored.
                    it.modulo.equals(modulo.orEmpty().trim(), ignoreCase = true)
                }
        }
    }

    /**
     * @property ambito     el inventario que tiene la atención, o `null` si no se
     *   puede precisar uno – fuera de un inventario, o en varios a la vez.
     * @property vieneDeLaVentana `true` si se resolvió por el MÓDULO visible;
     *   `false` en cualquier otro caso.
     */
    data class Estado(
        val ambito: Ambito?,
        val modulo: String?,
        val tituloDelModulo: String,
        val inventario: String?,
        val conteos: Map<String, Int>,
        val vieneDeLaVentana: Boolean
    ) {
        /** Hay un inventario abierto y algún conteo mayor que cero. */
        val hayDatos: Boolean get() = inventario != null && conteos.values.any { it > 0 }

        /**
         * Resumen compacto del estado: ámbito, inventario y conteos ordenados
         * por clave.
         */
        fun sello(): String =
            "${ambito?.name ?: "SIN_MODULO"}|${inventario ?: "-"}|" +
                conteos.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }

        /**
         * The ámbito is null whenever the visible module is not an inventory one, even if a module
         * is open.
         */
        fun enUnaLinea(): String = when {
            ambito == null -> "No hay ningun modulo de inventario a la vista."
            inventario == null -> "${ambito.titulo}: no hay ningun inventario abierto."
            else -> {
                // Counts keep the map's own order, unlike sello; for example "Parcelas cuadradas ·
                // Lote (parcelas: 4, arboles: 30)".
                val detalle = conteos.entries.joinToString(", ", " (", ")") { "${it.key}: ${it.value}" }
                "${ambito.titulo} · $inventario$detalle"
            }
        }
    }

    /** La pantalla de ahora. */
    fun ahora(): Estado {
        // A failure reading the window counts as no window, which leads to the single-inventory
        // fallback.
        val ventana = runCatching { LaVentana.ventana() }.getOrNull()
        // A blank module name is treated the same as no module.
        val modulo = ventana?.moduloActual()?.takeIf { it.isNotBlank() }

        val porLaVentana = Ambito.deModulo(modulo)
        // Sin módulo visible se cae al criterio del "único con datos". Si el módulo
        // visible NO es uno de inventario, no se elige ninguno.
        val ambito = porLaVentana ?: if (modulo == null) unicoConDatos() else null

        // True only when the visible module itself resolved the scope, never through the fallback.
        return armar(ambito, modulo, deLaVentana = porLaVentana != null && modulo != null)
    }

    /** Una lectura forzada del ámbito. No mira la ventana abierta. */
    fun de(ambito: Ambito): Estado = armar(ambito, ambito.modulo, false)

    private fun armar(ambito: Ambito?, modulo: String?, deLaVentana: Boolean): Estado {
        if (ambito == null) {
            return Estado(null, modulo, tituloDe(modulo), null, emptyMap(), deLaVentana)
        }
        // With nothing open, the scope keeps its title but gets a null inventario and empty
        // counts, so hayDatos is false.
        val (inv, cont) = abiertoDe(ambito) ?: (null to emptyMap())
        // When the scope came from the fallback, modulo is null and the scope's own key is
        // reported.
        return Estado(ambito, modulo ?: ambito.modulo, ambito.titulo, inv, cont, deLaVentana)
    }

    /**
     * Nombre y conteos del inventario abierto de este ámbito, o `null` si no hay
     * uno o si la lectura falla.
     */
    private fun abiertoDe(ambito: Ambito): Pair<String, Map<String, Int>>? = runCatching {
        // Any exception thrown while reading an open inventory becomes null through getOrNull.
        when (ambito) {
            Ambito.PREMUESTREO -> Inventarios.actual?.let {
                it.nombre to mapOf("parcelas" to it.parcelas.size)
            }
            Ambito.CUADRADAS -> InventariosCuadrados.actual?.let {
                InventariosCuadrados.nombreDe(it) to
                    mapOf("parcelas" to it.plots.size, "arboles" to it.trees.size)
            }
            Ambito.CIRCULARES -> InventariosCirculares.actual?.let {
                InventariosCirculares.nombreDe(it) to
                    mapOf("parcelas" to it.plots.size, "arboles" to it.trees.size)
            }
            Ambito.CENSO -> InventariosCenso.actual?.let {
                InventariosCenso.nombreDe(it) to
                    mapOf("unidades" to it.rodales.size, "arboles" to it.arboles.size)
            }
            Ambito.AHUSAMIENTO -> InventariosAhusamiento.actual?.let {
                InventariosAhusamiento.nombreDe(it) to
                    mapOf("arboles" to it.arboles.size)
            }
            // Estos módulos no tienen un inventario abierto que contar.
            Ambito.PRODUCTOS -> null
            Ambito.CARBONO -> null
        }
    }.getOrNull()

    /**
     * Solo arma algo si hay EXACTAMENTE uno con datos – nunca inventar cuál.
     */
    private fun unicoConDatos(): Ambito? {
        // An open inventory qualifies even if all its counts are zero. PRODUCTOS and CARBONO never
        // qualify.
        val con = Ambito.entries.filter { abiertoDe(it) != null }
        // No match, or two or more, give null.
        return con.singleOrNull()
    }

    /**
     * Título de un módulo que no encarna un inventario; si no se conoce, se
     * nombra crudo.
     */
    private fun tituloDe(modulo: String?): String = when (modulo) {
        // Null means no module was visible.
        null -> "Sin ventana abierta"
        "especies" -> "Catalogo de especies"
        "inicio" -> "Inicio"
        "auditoria" -> "Auditor de expedientes"
        "consola" -> "Consolas"
        "herramientas" -> "Herramientas"
        "explorador" -> "Explorador de datos"
        else -> modulo
    }
}
