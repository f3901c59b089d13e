/*
 * Builds the three DBF tables Censo3 reads (sale, unit and trees) as in-memory byte arrays from a
 * project snapshot and its measured trees. construir takes the selected project and the active
 * header. It fits a height-diameter model when enough trees are measured, then assembles one sale
 * row, one unit row and one row per tree, computing volumes through CensoEngine where it can. Each
 * row is a list of strings matched by position to a field list, and escribirDbf turns a field list
 * and its rows into the header, field descriptors and fixed-width records.
 */
package com.talbetec.data

import com.talbetec.calc.CensoEngine
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Locale

/**
 * Genera los .DBF de entrada de Censo3 (ventas, unidades y árboles) a partir de los datos de
 * una parcela + árboles medidos.
 *
 * Convenciones:
 *  - Campos numéricos: ASCII justificado a la derecha, rellenado con blancos.
 *  - Vacíos (null): el campo entero queda en blancos.
 *  - Unidades.Fecha = YYYYMMDD.
 */
object CensoDbfExport {

    /**
     * One field descriptor: nombre is cut to 10 characters, and largo and dec are each written as
     * a single byte, so they must stay within 0..255.
     */
    private data class Campo(val nombre: String, val tipo: Char, val largo: Int, val dec: Int = 0)

    /**
     * Rows are matched to these fields by index only, so inserting or moving a field here needs
     * the same change in filaVenta. These 22 fields give a 408-byte record and a 1000-byte header.
     */
    private val CAMPOS_VENTAS = listOf(
        Campo("VENTA_ID", 'C', 10), Campo("NOMBRE", 'C', 25), Campo("UBICACION", 'C', 30),
        Campo("AREA_TOT", 'N', 8, 1), Campo("AREA_EFEC", 'N', 8, 1),
        Campo("TENE_ID", 'C', 1),
        Campo("PROPIETA", 'C', 25), Campo("DPTO_ID", 'C', 2), Campo("MUNI_ID", 'C', 2),
        Campo("REGION_ID", 'C', 1), Campo("UNIDAD_ID", 'C', 2), Campo("CUENCA_ID", 'C', 3),
        Campo("RESPONSA", 'C', 25), Campo("PLANMAN", 'C', 25), Campo("ANOPOA", 'C', 15),
        Campo("DEFEGRAL", 'N', 4, 1), Campo("TIPODEFEC", 'N', 1),
        Campo("NOTAS", 'C', 200),
        Campo("R1", 'N', 5, 1), Campo("R2", 'N', 5, 1),
        Campo("R3", 'N', 5, 1), Campo("R4", 'N', 5, 1),
    )
    /**
     * Order must match filaUnidad value by value; FECHA expects eight digits YYYYMMDD.
     */
    private val CAMPOS_UNIDADES = listOf(
        Campo("VENTA_ID", 'C', 10), Campo("UNIDAD_ID", 'C', 10), Campo("NOMBRE", 'C', 25),
        Campo("AREA", 'N', 8, 1), Campo("SECTOR", 'C', 3), Campo("COMPART", 'C', 2),
        Campo("RODAL", 'N', 5, 1), Campo("ESTRATO_ID", 'C', 3),
        Campo("PRESCRIP", 'C', 40), Campo("METODOEXT", 'C', 15), Campo("RESPONSA", 'C', 20),
        Campo("FECHA", 'D', 8),
        Campo("ESPECIE_ID", 'C', 6),
        Campo("MODELOH", 'N', 1),
        Campo("COEFA", 'N', 15, 8), Campo("COEFB", 'N', 15, 8), Campo("COEFC", 'N', 15, 8),
        Campo("NOTAS", 'C', 200),
    )
    /**
     * Order must match the lists built per tree in construir.
     */
    private val CAMPOS_ARBOLES = listOf(
        Campo("VENTA_ID", 'C', 10), Campo("UNIDAD_ID", 'C', 10), Campo("ARBOL_ID", 'C', 10),
        Campo("ESPECIE_ID", 'C', 10), Campo("DAP", 'N', 6, 2), Campo("ALTURA", 'N', 5, 2),
        Campo("DEFECTO1", 'N', 5, 1), Campo("DEFECTO2", 'N', 5, 1), Campo("DEFECTO3", 'N', 5, 1),
        Campo("TROZA1", 'N', 2), Campo("TROZA2", 'N', 2), Campo("TROZA3", 'N', 2),
        Campo("CLASE", 'N', 1),
        Campo("ALTESTI", 'N', 4, 1),
        Campo("VOLTOT", 'N', 10, 4),
        Campo("PORCLASII", 'N', 6, 3),
        Campo("DEFECTO", 'N', 7, 3),
        Campo("VOLNETO", 'N', 10, 4),
    )

    // Valor vacío: null se escribe como un campo en blancos
    private var VACIO: String? = null

    /**
     * Writes the table header, then one descriptor per field, then the records, and returns the
     * bytes with the closing 0x1A marker.
     */
    private fun escribirDbf(campos: List<Campo>, filas: List<List<String?>>): ByteArray {
        val out = ByteArrayOutputStream()
        // The extra byte is the deletion flag that starts every record: for CAMPOS_VENTAS, 1 + 407
        // = 408.
        val largoReg = 1 + campos.sumOf { it.largo }
        // 32-byte header, 32 bytes per descriptor, the 0x0D terminator and the 263-byte link area:
        // with 22 fields, 32 + 704 + 1 + 263 = 1000.
        val largoCab = 32 + campos.size * 32 + 1 + 263
        val cal = Calendar.getInstance()
        out.write(0x30) // Visual FoxPro
        // The last-update date is stored as year minus 1900 and a 1-based month, because Calendar
        // months start at 0.
        out.write(cal.get(Calendar.YEAR) - 1900)
        out.write(cal.get(Calendar.MONTH) + 1)
        out.write(cal.get(Calendar.DAY_OF_MONTH))
        // Record count, header length and record length are stored little-endian.
        out.le32(filas.size)
        out.le16(largoCab)
        out.le16(largoReg)
        repeat(20) { out.write(0) } // reservados del encabezado
        for (c in campos) {
            val n = c.nombre.take(10).toByteArray(Charsets.US_ASCII)
            out.write(n)
            // Each name occupies 11 bytes and is zero-padded after at most 10 ASCII characters.
            repeat(11 - n.size) { out.write(0) }
            out.write(c.tipo.code)
            out.le32(0) // desplazamiento del campo (irrelevante en disco)
            out.write(c.largo)
            out.write(c.dec)
            repeat(14) { out.write(0) } // reservados del descriptor
        }
        out.write(0x0D) // fin de los descriptores de campo
        repeat(263) { out.write(0) } // reservado: enlace a DBC vacío
        for (fila in filas) {
            out.write(0x20) // registro no borrado
            for ((i, c) in campos.withIndex()) {
                // Rows shorter than the field list get blank trailing fields, and extra values are
                // ignored.
                val v = fila.getOrElse(i) { null }
                // Numbers are right-aligned and text is left-aligned. Longer values are cut from
                // the right: "1234.50" in the 6-wide DAP field becomes "1234.5".
                val txt = when {
                    v == null -> " ".repeat(c.largo)
                    c.tipo == 'N' -> v.take(c.largo).padStart(c.largo)
                    else -> v.take(c.largo).padEnd(c.largo)
                }
                // ISO-8859-1 gives one byte per character, so each field takes exactly largo
                // bytes.
                out.write(txt.toByteArray(Charsets.ISO_8859_1))
            }
        }
        out.write(0x1A) // fin de archivo
        return out.toByteArray()
    }

    /**
     * Little-endian writers; write(int) keeps only the low 8 bits of each shifted value.
     */
    private fun ByteArrayOutputStream.le16(v: Int) { write(v and 0xFF); write((v shr 8) and 0xFF) }
    private fun ByteArrayOutputStream.le32(v: Int) {
        write(v and 0xFF); write((v shr 8) and 0xFF); write((v shr 16) and 0xFF); write((v shr 24) and 0xFF)
    }

    /**
     * Formats with a dot as decimal separator whatever the device locale, so num(3.0, 1) gives
     * "3.0". Null, NaN and infinite values become blank fields.
     */
    private fun num(v: Double?, dec: Int): String? = when {
        v == null -> VACIO
        v.isInfinite() || v.isNaN() -> VACIO
        else -> "%.${dec}f".format(Locale.US, v)
    }

    /**
     * Construye los 3 DBF como map nombre→bytes listo para escribir.
     *
     * @param ventaId ID de venta en Censo3 (≤10 chars)
     * @param unidadId ID de unidad en Censo3 (≤10 chars)
     */
    fun construir(
        snapshot: AppSnapshot,
        arboles: List<InventoryTree>,
        ventaId: String = "0001",
        unidadId: String = "0001",
        resolverEspecie: (String) -> CensoEngine.Especie? = ::especiePorDefecto,
    ): Map<String, ByteArray> {
        // Without a matching project the sale name is written empty.
        val proyecto = snapshot.projects.firstOrNull { it.id == snapshot.selectedProjectId }
        val cab = snapshot.activeHeader

        // Only the ID is supplied. Its defGeneral and r1..r4 values fill DEFEGRAL and R1-R4, and
        // the same object is passed to each tree calculation.
        val venta = CensoEngine.Venta(ventaId)

        // El modelo altura-diámetro solo se ajusta con al menos 3 árboles con DAP y altura medidos
        val medidos = arboles.filter { (it.dap ?: 0.0) > 0.0 && (it.alt ?: 0.0) > 0.0 }
        // The filter guarantees non-null dap and alt for the !! below. Any exception from fitting
        // or choosing the model leaves modelo null.
        val modelo = if (medidos.size >= 3) {
            runCatching {
                CensoEngine.mejorModelo(
                    CensoEngine.ajustarModelos(
                        medidos.map { it.dap!! }.toDoubleArray(),
                        medidos.map { it.alt!! }.toDoubleArray(),
                    )
                )
            }.getOrNull()
        } else {
            null
        }

        // The unit species is the first non-blank tree species, upper-cased, or an empty string if
        // every tree lacks one.
        val especieId = arboles.firstOrNull { it.especie.isNotBlank() }?.especie.orEmpty().uppercase(Locale.ROOT)
        // Without a model the unit carries model number 0 and zero coefficients.
        val unidad = CensoEngine.Unidad(
            unidadId,
            especieId,
            modelo?.numero ?: 0,
            modelo?.a ?: 0.0,
            modelo?.b ?: 0.0,
            modelo?.c ?: 0.0,
        )

        // UNIDAD_ID is only 2 wide here, so "0001" is written as "01". AREA_TOT and AREA_EFEC stay
        // blank.
        val filaVenta = listOf(
            ventaId, proyecto?.name.orEmpty(), cab?.nombreSitio.orEmpty(),
            VACIO, VACIO,
            "P",           // TENE_ID
            "", "", "", "",
            unidadId.takeLast(2),   // UNIDAD_ID
            "",
            cab?.tecnico.orEmpty(), "", "",  // RESPONSA, PLANMAN, ANOPOA
            num(venta.defGeneral, 1),  // DEFEGRAL
            "1",           // TIPODEFEC
            "",            // NOTAS
            num(venta.r1, 1), num(venta.r2, 1),  // R1-R2
            num(venta.r3, 1), num(venta.r4, 1),  // R3-R4
        )

        // With no model, COEFC is written as "0.00000000" while MODELOH, COEFA and COEFB are
        // blank.
        val filaUnidad = listOf(
            ventaId, unidadId,
            cab?.unidadCorte?.takeIf { it.isNotBlank() } ?: "Unidad unica",
            VACIO, "", "", VACIO,  // AREA, SECTOR, COMPART, RODAL
            "",                    // ESTRATO_ID
            "",                    // PRESCRIP
            "",                    // METODOEXT
            cab?.tecnico?.take(20).orEmpty(),
            fechaDbf(cab?.fecha),
            especieId.take(6),
            modelo?.numero?.toString() ?: VACIO,
            num(modelo?.a, 8),
            num(modelo?.b, 8),
            num(modelo?.c ?: 0.0, 8),
            "",   // NOTAS
        )

        // Trees with missing or non-positive DAP are dropped, so the tree table can hold fewer
        // rows than arboles. A missing height is treated as 0.
        val filasArboles = arboles.mapNotNull { t ->
            val dap = t.dap ?: return@mapNotNull null
            if (dap <= 0.0) return@mapNotNull null
            val alturaMedida = t.alt ?: 0.0
            val esp = resolverEspecie(t.especie)
            // Volumes are computed only when the species resolves and a model was fitted; a
            // failing calculation gives null and blank volume fields.
            val calc = if (esp != null && modelo != null) {
                runCatching {
                    CensoEngine.calcularArbol(dap, alturaMedida, esp, unidad, venta)
                }.getOrNull()
            } else {
                null
            }
            // Without a calculation, the estimated height still comes from the model when one
            // exists; otherwise ALTESTI is blank.
            val altEst = if (calc != null) {
                calc.altura
            } else {
                modelo?.let { CensoEngine.alturaHD(it.numero, dap, it.a, it.b, it.c) }
            }
            // The class comes from the calculation, then the tree's own value, then
            // CensoEngine.clase applied to the DAP.
            val clase = calc?.clase ?: t.clase ?: CensoEngine.clase(dap)
            listOf(
                ventaId,
                unidadId,
                t.numero.toString().padStart(5, '0'),
                t.especie.uppercase(Locale.ROOT),
                num(dap, 2),
                num(alturaMedida, 2),
                VACIO, VACIO, VACIO,  // DEFECTO1-3
                VACIO, VACIO, VACIO,  // TROZA1-3
                clase.toString(),
                num(altEst, 1),
                num(calc?.volTotal, 4),
                VACIO,                // PORCLASII
                num(calc?.defecto ?: t.defectoPorcentaje, 3),
                num(calc?.volNeto, 4),
            )
        }

        // linkedMapOf keeps the file order ventas, unidades, arboles for whoever iterates the map.
        return linkedMapOf(
            "ventas_c.DBF" to escribirDbf(CAMPOS_VENTAS, listOf(filaVenta)),
            "unidades_c.DBF" to escribirDbf(CAMPOS_UNIDADES, listOf(filaUnidad)),
            "arboles_c.DBF" to escribirDbf(CAMPOS_ARBOLES, filasArboles),
        )
    }

    /**
     * Especie por defecto según el código: coníferas (códigos de pino) o latifoliada genérica.
     */
    fun especiePorDefecto(codigo: String): CensoEngine.Especie {
        // The code is trimmed and upper-cased first: "pinus " becomes "PINUS", which starts with
        // "PIN" and maps to PINUOO. A blank or unknown code such as "cedro" maps to
        // LATIFOLIADA_GENERICA.
        val sp = codigo.uppercase(Locale.ROOT).trim()
        val esConifera = sp.startsWith("PIN") || sp.startsWith("PINU") || sp.startsWith("CONI") ||
            sp == "POO" || sp == "PCA" || sp == "PMA" || sp == "PTE" || sp == "PINO"
        return if (esConifera) CensoEngine.PINUOO else CensoEngine.LATIFOLIADA_GENERICA
    }

    private fun fechaDbf(valor: String?): String {
        // Keeps digits only and passes any 8-digit result through unchanged, without checking the
        // order of year, month and day.
        val solo = valor?.filter { it.isDigit() }.orEmpty()
        if (solo.length == 8) return solo
        // Any other input, including null or empty, falls back to the current date as YYYYMMDD.
        val cal = Calendar.getInstance()
        return "%04d%02d%02d".format(
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
        )
    }
}
