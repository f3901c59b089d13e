package com.belleno.escritorio.cartostudio.analisis

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.datos.TipoDeCapa
import com.belleno.escritorio.cartostudio.etiquetas.Expresion
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import kotlin.math.floor

/**
 * Lee una capa del proyecto y devuelve su [PerfilDeCapa]. Las heurísticas (tipo de campo, tema,
 * campo de rótulo) son reglas simples sobre los datos reales.
 */
object PerfilesDeCapa {

    // Pistas por nombre, en orden de prioridad: lo primero en la lista gana.
    private val PISTAS_DE_ROTULO = listOf(
        "nombre", "name", "rodal", "parcela", "numero", "num", "no",
        "codigo", "cod", "clave", "uc", "estrato", "id"
    )

    // Atributos categóricos: los que distinguen grupos de elementos.
    private val PISTAS_DE_CATEGORIA = listOf(
        "estrato", "uso", "cobertura", "cober", "tipo", "clase", "categoria", "cat",
        "zona", "tema", "estado", "especie", "bosque", "rodal", "tratamiento", "manejo",
        "proteccion", "condicion", "calidad", "sitio", "descrip"
    )

    // Atributos numéricos con significado forestal, para colorear a gradiente.
    private val PISTAS_NUMERICAS = listOf(
        "pend", "slope", "vol", "area", "ha", "sup", "dap", "diam", "alt", "alti", "elev",
        "densidad", "dens", "edad", "g", "ab", "biomasa", "carbono", "incremento", "ima",
        "arboles", "n"
    )

    // Nombres de identificadores genéricos.
    private val IDS = setOf(
        "id", "fid", "objectid", "oid", "gid", "ogc fid", "shape leng", "shape area",
        "shape length", "orig fid"
    )

    /**
     * Normaliza un nombre de campo para compararlo con las pistas: además de [Expresion.normal],
     * convierte `_` a espacio.
     */
    private fun normalizarNombre(s: String): String =
        Expresion.normal(s).replace('_', ' ')

    fun de(capa: CapaCarto): PerfilDeCapa {
        val filas = capa.elementos.map { CapaCarto.camposDe(it) }
        val nombres = CapaCarto.camposDeLaCapa(capa.elementos)
        // A feature without the attribute counts as an empty value, so it adds to that field's
        // empty count.
        val campos = nombres.map { n -> perfilDeCampo(n, filas.map { (it[n] ?: "").trim() }) }
        // Any failure while parsing or combining the geometries leaves the class as null, so the
        // theme then comes only from the layer's type, name and fields.
        val clase = runCatching {
            Geometria.claseComun(capa.elementos.map { Geometria.claseDe(Geometria.deGeoJson(it.geometryJson)) })
        }.getOrNull()

        // With no label attribute, the object name is used when at least 80% of features have one.
        // For example, 8 of 10.
        return PerfilDeCapa(
            capaId = capa.id,
            nombre = capa.nombre,
            clase = clase,
            elementos = capa.elementos.size,
            campos = campos,
            tema = temaDe(capa, clase, campos),
            campoDeRotulo = campoDeRotulo(campos, capa.elementos.size)
                // Sin atributo de etiqueta pero con la mayoría de los elementos con nombre: se
                // rotula por el nombre del objeto.
                ?: if (capa.elementos.isNotEmpty() &&
                    capa.elementos.count { it.nombre.isNotBlank() } >= capa.elementos.size * 0.8
                ) "@nombre" else null,
            campoDeCategorias = campoDeCategorias(campos, capa.elementos.size),
            campoNumerico = campoNumerico(campos)
        )
    }

    /** Clasifica UN campo mirando sus valores. */
    fun perfilDeCampo(nombre: String, valores: List<String>): PerfilDeCampo {
        val valoresLlenos = valores.filter { it.isNotEmpty() }
        val vacios = valores.size - valoresLlenos.size
        if (valoresLlenos.isEmpty()) {
            return PerfilDeCampo(nombre, TipoDeCampo.VACIO, 0, vacios)
        }

        val distintos = valoresLlenos.distinct().size
        val numeros = valoresLlenos.mapNotNull { Simbologia.numero(it) }
        val largoMedio = valoresLlenos.sumOf { it.length }.toDouble() / valoresLlenos.size
        val n = normalizarNombre(nombre)

        val tipo = when {
            // Casi todo numérico → número… salvo que parezca un identificador.
            numeros.size >= valoresLlenos.size * 0.95 -> {
                when {
                    // A numeric field is an identifier if its normalized name is an exact entry in
                    // IDS, or if every value is unique and they form a consecutive run, such as 3,
                    // 1, 2.
                    n in IDS || (distintos == valoresLlenos.size && esCorrelativo(numeros)) -> TipoDeCampo.IDENTIFICADOR
                    // Numérico con pocos valores distintos y nombre de categoría → categorías.
                    distintos <= 12 -> if (PISTAS_DE_CATEGORIA.any { pista(n, it) }) TipoDeCampo.CATEGORIA
                    else TipoDeCampo.NUMERO
                    else -> TipoDeCampo.NUMERO
                }
            }
            // Every value must be unique and there must be more than 12 filled values. Twelve or
            // fewer unique text values still count as categories.
            distintos == valoresLlenos.size && valoresLlenos.size > 12 ->
                if (largoMedio <= 24) TipoDeCampo.IDENTIFICADOR else TipoDeCampo.TEXTO
            largoMedio > 60 -> TipoDeCampo.TEXTO
            else -> TipoDeCampo.CATEGORIA
        }

        return PerfilDeCampo(
            nombre, tipo, distintos, vacios,
            minimo = numeros.minOrNull(), maximo = numeros.maxOrNull(),
            largoMedio = largoMedio
        )
    }

    /** ¿Los números van 1, 2, 3…? Entonces es un id, no un gradiente real. */
    private fun esCorrelativo(v: List<Double>): Boolean {
        if (v.size < 3) return false
        // A fractional value such as 1.5 means the field is never treated as consecutive.
        if (v.any { it != floor(it) }) return false
        val o = v.sorted()
        // Each sorted step must be exactly 1.0. A duplicate gives a step of 0, so the field fails.
        return o.zipWithNext().all { (a, b) -> b - a == 1.0 }
    }

    /**
     * ¿Este nombre de campo contiene la pista? La palabra entera, no cualquier subcadena, salvo
     * para pistas de 3+ letras donde un prefijo de palabra también vale. El nombre se corta en
     * palabras por espacios, guiones y puntos.
     */
    private fun pista(campo: String, p: String): Boolean {
        if (campo == p) return true
        val palabras = campo.split(' ', '-', '.').filter { it.isNotBlank() }
        if (palabras.any { it == p }) return true
        // Prefijo de palabra, solo para pistas de 3+ letras
        if (p.length >= 3 && palabras.any { it.startsWith(p) }) return true
        return false
    }

    /**
     * El campo que mejor sirve como rótulo: corto, mayormente lleno y con valores que distinguen
     * a cada elemento. Si ninguno se le parece de verdad, no se rotula nada por defecto.
     */
    private fun campoDeRotulo(campos: List<PerfilDeCampo>, total: Int): String? {
        // An empty layer returns early, which also keeps the uniqueness ratio below free of
        // division by zero.
        if (total == 0) return null
        return campos
            .asSequence()
            .filter { it.tipo != TipoDeCampo.VACIO && it.tipo != TipoDeCampo.TEXTO }
            .filter { it.largoMedio <= 24 }
            .filter { it.vacios <= total * 0.20 }
            .filterNot { normalizarNombre(it.nombre) in setOf("fid", "objectid", "oid", "gid", "shape leng", "shape area") }
            .map { c ->
                val n = normalizarNombre(c.nombre)
                // 99 sorts after every real hint index. Fields are ranked first by hint position,
                // then by the higher share of distinct values.
                val pistaNombre = PISTAS_DE_ROTULO.indexOfFirst { pista(n, it) }.let { if (it < 0) 99 else it }
                val unico = c.distintos.toDouble() / total
                Triple(c, pistaNombre, unico)
            }
            .filter { (_, pistaNombre, unico) -> pistaNombre < 99 || unico >= 0.90 }
            .sortedWith(compareBy({ it.second }, { -it.third }))
            .firstOrNull()?.first?.nombre
    }

    /**
     * El campo para clasificar por CATEGORÍAS ("color único por valor"). Gana por nombre; con el
     * mismo peso, el de menos categorías —entre 2 y 12—.
     */
    private fun campoDeCategorias(campos: List<PerfilDeCampo>, total: Int): String? {
        // With fewer than 2 features, no field can have between 2 and 12 values while also having
        // fewer values than features.
        if (total < 2) return null
        return campos
            .asSequence()
            .filter { it.tipo == TipoDeCampo.CATEGORIA && it.distintos in 2..12 && it.distintos < total }
            .filter { it.vacios <= total * 0.30 }
            .map { c ->
                val p = PISTAS_DE_CATEGORIA.indexOfFirst { pista(normalizarNombre(c.nombre), it) }.let { if (it < 0) 99 else it }
                // A field with no name hint stays eligible with weight 99, so it ranks after every
                // hinted field.
                c to p
            }
            .sortedWith(compareBy({ it.second }, { it.first.distintos }))
            .firstOrNull()?.first?.nombre
    }

    /**
     * El campo para clasificar a GRADIENTE (por rango de valores). Solo los números cuyo nombre
     * tiene una pista forestal; si ninguno la tiene, no hay campo numérico.
     */
    private fun campoNumerico(campos: List<PerfilDeCampo>): String? =
        campos
            .asSequence()
            .filter { it.tipo == TipoDeCampo.NUMERO && it.distintos >= 4 && (it.maximo ?: 0.0) > (it.minimo ?: 0.0) }
            .map { c ->
                val n = normalizarNombre(c.nombre)
                // indexOfFirst returns -1 when no hint matches; the next filter drops those
                // fields.
                c to (PISTAS_NUMERICAS.indexOfFirst { pista(n, it) })
            }
            .filter { it.second >= 0 }
            .sortedBy { it.second }
            .firstOrNull()?.first?.nombre

    /**
     * El tema, por el tipo y el NOMBRE de la capa primero y por la geometría y los campos después.
     */
    fun temaDe(capa: CapaCarto, clase: Geometria.Clase?, campos: List<PerfilDeCampo> = emptyList()): TemaDeCapa {
        val t = normalizarNombre(capa.nombre)
        // The first matching branch wins, so order matters. A name containing both "parcela" and
        // "rodal" is PARCELAS. Names with "arbol" only give ARBOLES for point layers.
        return when {
            capa.tipo == TipoDeCapa.ARBOLES -> TemaDeCapa.ARBOLES
            contieneAlguna(t, "arbol", "censo", "semiller", "remanente") && clase == Geometria.Clase.PUNTO -> TemaDeCapa.ARBOLES
            capa.tipo == TipoDeCapa.PARCELAS || contieneAlguna(t, "parcela", "muestreo") -> TemaDeCapa.PARCELAS
            contieneAlguna(t, "limite", "lindero", "perimetro", "predio", "finca", "propiedad", "polígono general", "área de manejo", "área total") -> TemaDeCapa.LIMITE
            contieneAlguna(t, "pendiente", "slope") -> TemaDeCapa.PENDIENTES
            contieneAlguna(t, "curva", "contour", "isolinea") -> TemaDeCapa.CURVAS
            contieneAlguna(t, "rio", "quebrada", "arroyo", "hidro", "drenaje", "cauce", "cuenca", "agua", "laguna") -> TemaDeCapa.HIDROGRAFIA
            // "via " needs a following space, so a name ending in "via" does not match it. Because
            // underscores become spaces, "via_x" does match.
            contieneAlguna(t, "camino", "vial", "carretera", "brecha", "sendero", "arrastre", "via ", "vias", "ruta") -> TemaDeCapa.VIAS
            contieneAlguna(t, "proteccion", "protegid", "reserva", "zona de amortigu", "servidumbre", "franja") -> TemaDeCapa.PROTECCION
            contieneAlguna(t, "corta", "aprovechamiento", "unidad de corta", "uc ", "área anual") -> TemaDeCapa.CORTA
            contieneAlguna(t, "uso", "cobertura", "vegetacion") -> TemaDeCapa.USO_DEL_SUELO
            contieneAlguna(t, "rodal", "estrato", "compartimiento", "lote") -> TemaDeCapa.RODALES
            clase == Geometria.Clase.PUNTO -> TemaDeCapa.PUNTOS
            // Polígonos con un campo de estrato o rodal: son rodales.
            campos.any { pista(normalizarNombre(it.nombre), "estrato") || pista(normalizarNombre(it.nombre), "rodal") } &&
                clase == Geometria.Clase.POLIGONO -> TemaDeCapa.RODALES
            else -> TemaDeCapa.OTRO
        }
    }

    /**
     * This is a plain substring test without word boundaries: "rio" matches anywhere inside the
     * name.
     */
    private fun contieneAlguna(t: String, vararg p: String) = p.any { t.contains(it) }
}
