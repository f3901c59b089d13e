package com.talbetec.data.exportacion

import com.talbetec.data.SistemasNacionales
import com.talbetec.data.esGtm
import com.talbetec.data.geodesicAreaHa
import com.talbetec.data.lineLengthMeters
import com.talbetec.data.polygonPerimeterMeters
import com.talbetec.data.projectForCrs
import com.talbetec.data.utmZoneOfCrs
import java.text.Normalizer

/**
 * Escribe un GeoPackage mediante un hueco SQL ([Sql]), sin tocar Android.
 *
 * Escribe la cabecera (`application_id`, `user_version`), las tablas de
 * metadatos `gpkg_spatial_ref_sys`, `gpkg_contents` y `gpkg_geometry_columns`,
 * y una tabla de entidades por capa con su columna `geom`.
 *
 * Las coordenadas se escriben proyectadas al SRS que corresponde al CRS pedido
 * (GTM, un sistema nacional, una zona UTM WGS 84 o WGS 84), y ese SRS se define
 * en WKT dentro del propio fichero.
 */
object EscritorGeoPackage {

    /** Operaciones SQL que este escritor necesita. */
    interface Sql {
        fun ejecutar(sql: String)
        fun insertar(sql: String, valores: List<Any?>)
    }

    data class Resultado(val capas: Int, val entidades: Int, val srsId: Int)

    /** WKT del sistema geográfico WGS 84 (EPSG:4326). */
    private const val WGS84_WKT =
        "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AXIS[\"Latitude\",NORTH],AXIS[\"Longitude\",EAST],AUTHORITY[\"EPSG\",\"4326\"]]"

    /** WKT de la Guatemala Transversal de Mercator (ESRI:103598). */
    val GTM_WKT: String = "PROJCS[\"GTM\"," +
            WGS84_WKT.replace(",AXIS[\"Latitude\",NORTH],AXIS[\"Longitude\",EAST]", "") +
            ",PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",-90.5]," +
            "PARAMETER[\"scale_factor\",0.9998],PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",0]," +
            "UNIT[\"metre\",1,AUTHORITY[\"EPSG\",\"9001\"]],AXIS[\"Easting\",EAST],AXIS[\"Northing\",NORTH],AUTHORITY[\"ESRI\",\"103598\"]]"

    /** Columnas fijas de toda tabla de entidades. */
    private val FIJAS = listOf("fid", "geom", "nombre", "descripcion", "area_ha", "perimetro_m", "longitud_m")

    /** WKT de una zona UTM WGS 84. */
    fun wktUtm(zona: Int, norte: Boolean): String {
        // For zone 16 north this gives code 32616 and central meridian 16*6-183 = -87.
        val codigo = (if (norte) 32600 else 32700) + zona
        val meridiano = zona * 6 - 183
        return "PROJCS[\"WGS 84 / UTM zone $zona${if (norte) "N" else "S"}\"," +
                WGS84_WKT.replace(",AXIS[\"Latitude\",NORTH],AXIS[\"Longitude\",EAST]", "") +
                ",PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",$meridiano]," +
                "PARAMETER[\"scale_factor\",0.9996],PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",${if (norte) 0 else 10000000}]," +
                "UNIT[\"metre\",1,AUTHORITY[\"EPSG\",\"9001\"]],AXIS[\"Easting\",EAST],AXIS[\"Northing\",NORTH],AUTHORITY[\"EPSG\",\"$codigo\"]]"
    }

    /**
     * Identificador de SRS para un código de CRS: GTM (103598), el EPSG de un
     * sistema nacional, el EPSG de la zona UTM WGS 84 o, si no, WGS 84 (4326).
     */
    fun srsPara(crs: String): Int = when {
        // GTM is checked before the national systems. A code matching both resolves to 103598.
        esGtm(crs) -> 103598
        SistemasNacionales.porCodigo(crs) != null -> SistemasNacionales.porCodigo(crs)!!.epsg
        else -> utmZoneOfCrs(crs)?.let {
            (if (it.second) 32600 else 32700) + it.first
        } ?: 4326
    }

    /** Escribe el GeoPackage en el hueco recibido y describe lo escrito. */
    fun escribir(
        sql: Sql,
        entidades: List<EntidadExportable>,
        crs: String,
    ): Resultado {
        val srs = srsPara(crs)
        // CRS al que se proyectan las coordenadas que se escriben.
        val crsSalida = when {
            // GTM is the only output system under the ESRI authority. Every other srs is an EPSG
            // code.
            srs == 103598 -> "ESRI:103598"
            else -> "EPSG:$srs"
        }

        // --- Cabecera y tablas de metadatos ---------------------------------
        sql.ejecutar("PRAGMA application_id = 1196444487")
        sql.ejecutar("PRAGMA user_version = 10200")

        // gpkg_spatial_ref_sys is created first because both later tables reference its srs_id.
        sql.ejecutar(
            "CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER NOT NULL PRIMARY KEY, " +
                "organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)")
        sql.ejecutar(
            "CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL, " +
                "identifier TEXT UNIQUE, description TEXT DEFAULT '', last_change DATETIME NOT NULL DEFAULT " +
                "(strftime('%Y-%m-%dT%H:%M:%fZ','now')), min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, " +
                "srs_id INTEGER, CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))")
        sql.ejecutar(
            "CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL, " +
                "geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, " +
                "CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name), CONSTRAINT uk_gc_table_name UNIQUE (table_name), " +
                "CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name), " +
                "CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))")

        // SRS autocontenidos: cada uno se define en WKT. Los dos primeros son
        // los indefinidos (cartesiano y geográfico) del estándar.
        val srsInsert = "INSERT INTO gpkg_spatial_ref_sys (srs_name, srs_id, organization, organization_coordsys_id, definition, description) VALUES (?, ?, ?, ?, ?, ?)"
        sql.insertar(srsInsert, listOf("Undefined cartesian SRS", -1L, "NONE", -1L, "undefined", "undefined cartesian coordinate reference system"))
        sql.insertar(srsInsert, listOf("Undefined geographic SRS", 0L, "NONE", 0L, "undefined", "undefined geographic coordinate reference system"))
        sql.insertar(srsInsert, listOf("WGS 84 geodetic", 4326L, "EPSG", 4326L, WGS84_WKT, "longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid"))
        // SRS de salida distinto de WGS84: se define en WKT como los demás.
        val nacional = SistemasNacionales.porEpsg(srs)
        if (srs == 103598) {
            sql.insertar(srsInsert, listOf("GTM", 103598L, "ESRI", 103598L, GTM_WKT, "Guatemala Transversal de Mercator"))
        } else if (nacional != null) {
            sql.insertar(srsInsert, listOf(nacional.nombre, srs.toLong(), "EPSG", srs.toLong(), nacional.wktEsri, null))
        } else if (srs != 4326) {
            // The UTM branch is reached only when srsPara took its UTM route, so crsSalida is
            // "EPSG:326zz" or "EPSG:327zz" and the zone lookup is expected to succeed.
            val (zona, norte) = utmZoneOfCrs(crsSalida)!!
            sql.insertar(srsInsert, listOf("WGS 84 / UTM zone $zona${if (norte) "N" else "S"}", srs.toLong(), "EPSG", srs.toLong(), wktUtm(zona, norte), null))
        }

        // --- Una tabla de entidades por capa --------------------------------
        val capas = CapaExportable.agrupar(entidades)
        // Table names are derived by nombreDeTabla and limited to 60 characters.
        val tablas = NombresUnicos(60, ::nombreDeTabla)
        var totalEntidades = 0
        for (capa in capas) {
            val tabla = tablas.para(capa.nombre)
            val tipoGeom = when (capa.tipo) {
                "Point" -> "POINT"
                "LineString" -> "LINESTRING"
                else -> "POLYGON"
            }

            // Columnas derivadas, sin chocar con las fijas ni entre sí.
            val columnas = NombresUnicos(60) { it }
            // The fixed columns are registered before any field, so they are claimed first.
            for (fija in FIJAS) columnas.para(fija)
            // The comparison ignores case. A field called "Nombre" becomes "campo_Nombre" instead
            // of clashing with the nombre column.
            val campos = capa.campos.map { it to columnas.para(if (it.nombre.lowercase() in FIJAS) "campo_${it.nombre}" else it.nombre) }

            val ddl = buildString {
                append("CREATE TABLE ").append(quoteIdentifier(tabla)).append(" (fid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, geom ").append(tipoGeom)
                append(", nombre TEXT, descripcion TEXT")
                // The optional columns here must follow the same conditions as columnasFila and
                // the args below, or the INSERT will not match the table.
                if (capa.tipo == "Polygon") append(", area_ha REAL, perimetro_m REAL")
                if (capa.tipo == "LineString") append(", longitud_m REAL")
                for ((camo, col) in campos) append(", ").append(quoteIdentifier(col)).append(' ').append(
                    when (camo.tipo) { TipoDeValor.ENTERO -> "INTEGER"; TipoDeValor.DECIMAL -> "REAL"; TipoDeValor.TEXTO -> "TEXT" })
                append(")")
            }
            sql.ejecutar(ddl)

            // Geometría proyectada al CRS de salida, y su límite.
            val anillos = capa.entidades.map { ent -> ent.anillos.map { anillo -> anillo.map { projectForCrs(it, crsSalida).let { it2 -> doubleArrayOf(it2.x, it2.y) } } } }
            val todos = anillos.flatten().flatten()
            // minOf and maxOf throw on an empty list. A layer whose entities have no points at all
            // stops the export here.
            val minX = todos.minOf { it[0] }; val minY = todos.minOf { it[1] }
            val maxX = todos.maxOf { it[0] }; val maxY = todos.maxOf { it[1] }
            // This must run before the gpkg_geometry_columns insert, because that table's foreign
            // key references gpkg_contents.table_name. identifier keeps the original layer name,
            // and table_name holds the sanitized one.
            sql.insertar("INSERT INTO gpkg_contents (table_name, data_type, identifier, description, min_x, min_y, max_x, max_y, srs_id) VALUES (?, 'features', ?, '', ?, ?, ?, ?, ?)",
                listOf(tabla, capa.nombre, minX, minY, maxX, maxY, srs.toLong()))
            sql.insertar("INSERT INTO gpkg_geometry_columns (table_name, column_name, geometry_type_name, srs_id, z, m) VALUES (?, 'geom', ?, ?, 0, 0)",
                listOf(tabla, tipoGeom, srs.toLong()))

            // Filas: una por entidad, con la geometría en el CRS de salida.
            val columnasFila = buildList { add("geom"); add("nombre"); add("descripcion")
                if (capa.tipo == "Polygon") { add("area_ha"); add("perimetro_m") }
                if (capa.tipo == "LineString") add("longitud_m")
                campos.forEach { add(it.second) } }
            val insert = "INSERT INTO ${quoteIdentifier(tabla)} (${columnasFila.joinToString(", ") { quoteIdentifier(it) }}) VALUES (${columnasFila.joinToString(", ") { "?" }})"
            capa.entidades.forEachIndexed { i, ent ->
                val args = buildList {
                    // anillos was built from capa.entidades in the same order, so index i selects
                    // this entity's projected rings.
                    add(GeometriaGeoPackage.blob(capa.tipo, anillos[i], srs))
                    // A blank description is stored as NULL, not as an empty string.
                    add(ent.nombre); add(ent.descripcion.ifBlank { null })
                    if (capa.tipo == "Polygon") {
                        // A closed ring repeats its first point at the end. That point is dropped
                        // before the area and perimeter are computed, so the closing vertex is not
                        // counted twice. A single point is kept as it is.
                        val aro = if (ent.puntos.size > 1 && ent.puntos.first() == ent.puntos.last()) ent.puntos.dropLast(1) else ent.puntos
                        add(geodesicAreaHa(aro)); add(polygonPerimeterMeters(aro))
                    }
                    if (capa.tipo == "LineString") add(lineLengthMeters(ent.puntos))
                    for ((camo, _) in campos) {
                        val v = ent.campos[camo.nombre]?.trim().orEmpty()
                        add(when {
                            v.isEmpty() -> null
                            camo.tipo == TipoDeValor.ENTERO -> v.toLong()
                            camo.tipo == TipoDeValor.DECIMAL -> v.toDouble()
                            else -> v
                        })
                    }
                }
                sql.insertar(insert, args)
                totalEntidades++
            }
        }
        return Resultado(capas.size, totalEntidades, srs)
    }

    /** Identificador de tabla SQL seguro (minúsculas, guion bajo, sin tildes). */
    fun nombreDeTabla(nombre: String): String {
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // removed. "Árbol" becomes "Arbol".
        var s = Normalizer.normalize(nombre, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        // Runs of any other characters collapse to one underscore. "Zona 3 - Norte" becomes
        // "zona_3_norte".
        s = s.lowercase().replace(Regex("[^a-z0-9_]+"), "_").trim('_')
        // A name that does not start with a letter is prefixed. "3 pinos" becomes "capa_3_pinos",
        // and a name with no usable characters becomes "capa".
        if (s.firstOrNull()?.isLetter() != true) s = ("capa_$s").trimEnd('_')
        return s
    }

    /** Entrecomillado de identificador SQL. */
    internal fun quoteIdentifier(nombre: String) = "\"${nombre.replace("\"", "\"\"")}\""
}
