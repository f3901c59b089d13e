/*
 * Defines the catalogue of operations the assistant may call on the app, each with a JSON
 * Schema–style argument description, and checks incoming calls against it. Small builders assemble
 * schema fragments, and op wraps them into an Operacion, adding a required revision and an
 * optional simular flag to every operation that changes data. todas collects the whole list once.
 * buscar answers lookups either by exact name, returning the full schema and the tool to use, or
 * by search words over names and descriptions. validar resolves a name through exigir and rejects
 * calls that use the wrong tool, have unknown or missing keys, have wrong types, or have values
 * outside an enum.
 */
package com.talbetec.data.claude

import org.json.JSONArray
import org.json.JSONObject

/**
 * Contrato de operaciones para Claude y su validador.
 */
object OperacionesDelTelefono {
  /**
   * cambia marks operations that modify data. It decides the tool name reported by buscar and the
   * edicion flag validar demands, and it makes op add the revision fields.
   */
  data class Operacion(val nombre: String, val cambia: Boolean, val descripcion: String, val esquema: JSONObject)

  /**
   * The description key is written only when d has non-blank text, so a bare s() yields just a
   * type.
   */
  private fun s(d: String = "") = JSONObject().put("type", "string").apply { if (d.isNotBlank()) put("description", d) }
  private fun n() = JSONObject().put("type", "number")
  private fun b() = JSONObject().put("type", "boolean")
  /**
   * Arrays are always declared as lists of objects, and validar enforces this by rejecting any
   * element that is not a JSONObject.
   */
  private fun lista() = JSONObject().put("type", "array").put("items", JSONObject().put("type", "object"))
  /**
   * A string restricted to the given values. validar compares each candidate with equals, so
   * matching is exact and case-sensitive.
   */
  private fun opciones(vararg opciones: String) = s().put("enum", JSONArray(opciones))
  /**
   * Later pairs with the same key overwrite earlier ones.
   */
  private fun campos(vararg campos: Pair<String, JSONObject>) = JSONObject().apply { campos.forEach { put(it.first, it.second) } }
  /**
   * Copies keys from each object in order into a new one; when two objects share a key, the later
   * object's value wins.
   */
  private fun mezclar(vararg objetos: JSONObject) = JSONObject().apply { objetos.forEach { o -> o.keySet().forEach { put(it, o.get(it)) } } }
  /**
   * Custom getters build a fresh object on every access, so each schema that uses pagina or
   * revision gets its own instance instead of a shared one.
   */
  private val pagina: JSONObject get() = campos("desde" to n(), "cuantos" to n())
  /**
   * Merged into every operation whose cambia is true; only revision becomes required, and simular
   * stays optional.
   */
  private val revision: JSONObject get() = campos("revision" to s("Del resumen recién consultado."), "simular" to b())

  /**
   * props defaults to pagina, so calls that pass only name, flag and description, such as
   * app.historial, app.gps, ahusamiento.guardados and receta.tablas, accept desde and cuantos and
   * require nothing.
   */
  private fun op(nombre: String, cambia: Boolean, descripcion: String, props: JSONObject = pagina, vararg requeridos: String): Operacion {
    val obj = JSONObject().put("type", "object")
    val propiedades = if (cambia) mezclar(props, revision) else props
    // For example, op("x", true, d, campos("arbol" to s()), "arbol") gives properties arbol,
    // revision and simular, with required [arbol, revision]. With cambia false, the same call
    // gives only arbol, with required [arbol].
    val esquema = obj.put("properties", propiedades).put("required", JSONArray(requeridos.toList() + if (cambia) listOf("revision") else emptyList()))
    return Operacion(nombre, cambia, descripcion, esquema)
  }

  /**
   * Built once when the object is initialised, and its order is the row order of buscar's search
   * results. The names listed here are all distinct, which matters because exigir returns the
   * first match.
   */
  val todas: List<Operacion> = buildList {
    // The seven study queries below share this filter: paging plus optional species and tree ID,
    // with no required key.
    val filtro = mezclar(pagina, campos("especie" to s("Código o nombre exacto; opcional."), "arbol" to s("ID del árbol.")))
    listOf("resumen" to "Estudio en curso, parámetros, recuentos y revisión para editar.", "arboles" to "Árboles seccionados: ID, especie, DAP, altura y número de secciones.", "secciones" to "Rodajas de un árbol: índice, altura, diámetro y corteza.", "volumen" to "Volumen medido por Smalian y cono, por árbol, con avisos.", "ecuaciones" to "Ajusta ecuaciones de volumen del motor de la app; selecciona especie si están mezcladas.", "curva" to "Ajusta Max-Burkhart y muestra coeficientes, error y advertencias por especie.", "perfil" to "Diámetro y volumen acumulado a lo largo del árbol seleccionado, usando la curva del estudio.").forEach { (accion, d) -> add(op("ahusamiento.$accion", false, d, filtro)) }
    // Used by editar, where only arbol is required, so any omitted field is simply absent from
    // args.
    val arbol = campos("arbol" to s(), "especie" to s(), "codigo_especie" to s(), "dap_cm" to n(), "altura_m" to n(), "tocon_m" to n(), "secciones" to lista())
    // validar only checks that each element of arboles is an object; the fields and the limit
    // given in the description are not checked by the schema.
    add(op("ahusamiento.agregar", true, "Carga hasta 200 árboles. arboles: objetos con arbol (ID único), especie, dap_cm, altura_m, tocon_m opcional; secciones:[{altura_m,diametro_cm,con_corteza}].", campos("arboles" to lista()), "arboles"))
    add(op("ahusamiento.editar", true, "Edita un árbol sin tocar campos omitidos. secciones, si se envía, reemplaza su lista completa; para añadir usa agregar_secciones.", arbol, "arbol"))
    add(op("ahusamiento.agregar_secciones", true, "Añade rodajas sin sustituir las existentes. Rechaza alturas duplicadas para la misma corteza.", campos("arbol" to s(), "secciones" to lista()), "arbol", "secciones"))
    add(op("ahusamiento.editar_seccion", true, "Corrige una rodaja por índice (base 0, mostrado por secciones).", campos("arbol" to s(), "indice" to n(), "altura_m" to n(), "diametro_cm" to n(), "con_corteza" to b()), "arbol", "indice"))
    add(op("ahusamiento.borrar_seccion", true, "Elimina una rodaja por índice; conserva el resto del árbol.", campos("arbol" to s(), "indice" to n()), "arbol", "indice"))
    add(op("ahusamiento.borrar_arbol", true, "Elimina el árbol indicado y sus rodajas del estudio en curso.", campos("arbol" to s()), "arbol"))
    add(op("ahusamiento.configurar", true, "Cambia los parámetros del estudio sin alterar mediciones.", campos("con_corteza" to b(), "intervalo_m" to n(), "largo_troza_m" to n(), "diametro_minimo_cm" to n(), "tocon_m" to n())))
    add(op("ahusamiento.importar_tabla", true, "Carga CSV/TSV con encabezados del importador flexible. Añade árboles: nunca reemplaza IDs existentes. Ejemplo: arbol;especie;dap;altura_total;altura_seccion;diametro_seccion. Informa cualquier fila rechazada y no guarda el lote con errores.", campos("tabla" to s(), "nombre_archivo" to s(".csv o .tsv")), "tabla"))
    // Every parcelas operation includes and requires modulo, so validar rejects any value other
    // than cuadradas or circulares.
    val modulo = campos("modulo" to opciones("cuadradas", "circulares"))
    // Nine read-only queries, each accepting paging plus an optional plot number and confianza,
    // and each requiring only modulo.
    listOf("resumen" to "Inventario en curso, área real y revisión para editar.", "parcelas" to "Parcelas por número, ID, estrato, superficie y notas.", "arboles" to "Árboles paginados; permite filtrar por número de parcela.", "calcular" to "Totales y por hectárea con el mismo motor; volumen no resuelto permanece ausente.", "especies" to "Abundancia, dominancia, frecuencia, IVI y volumen por especie.", "clases" to "Distribución por clases diamétricas, densidad y volumen.", "diversidad" to "Riqueza, Shannon, Simpson y equidad de Pielou.", "estadistica" to "Error, coeficiente de variación e intervalo de confianza entre parcelas.", "validar" to "Errores de estructura y datos detectados por el validador del módulo.").forEach { (accion, d) ->
      add(op("parcelas.$accion", false, d, mezclar(modulo, pagina, campos("parcela" to n(), "confianza" to n())), "modulo")) }
    // area_m2 is required only here. parcelas.configurar below does not declare it, so validar
    // rejects an attempt to send it there as an unknown argument.
    add(op("parcelas.crear", true, "Crea el inventario en curso si no existe, sin reemplazar uno previo.", mezclar(modulo, campos("area_m2" to n())), "modulo", "area_m2"))
    add(op("parcelas.configurar", true, "Configura clases y metadatos sin cambiar el área de muestreo existente.", mezclar(modulo, campos("ancho_clase_cm" to n(), "origen_clase_cm" to n(), "sitio" to s(), "tecnico" to s(), "notas" to s())), "modulo"))
    add(op("parcelas.agregar_parcelas", true, "Añade parcelas [{numero,estrato,notas}]; rechaza números repetidos.", mezclar(modulo, campos("parcelas" to lista())), "modulo", "parcelas"))
    add(op("parcelas.agregar_arboles", true, "Añade árboles [{parcela,especie,dap_cm,altura_m,notas,subparcela}]. Altura 0 queda pendiente de estimación; no se inventan volúmenes.", mezclar(modulo, campos("arboles" to lista())), "modulo", "arboles"))
    add(op("parcelas.editar_arbol", true, "Edita por ref; conserva ecuación y campos omitidos. Cambio de especie borra la ecuación anterior para no aplicarla a otra especie.", mezclar(modulo, campos("arbol" to s(), "especie" to s(), "dap_cm" to n(), "altura_m" to n(), "notas" to s())), "modulo", "arbol"))
    add(op("parcelas.borrar_arbol", true, "Elimina solo el árbol indicado por ref.", mezclar(modulo, campos("arbol" to s())), "modulo", "arbol"))
    add(op("catalogo.especies", false, "Busca en el catálogo real por nombre o código, sin modificar favoritos.", mezclar(pagina, campos("texto" to s()))))
    add(op("catalogo.detalle", false, "Nombre científico, familia, sinónimos y procedencia del registro.", campos("codigo" to s()), "codigo"))
    add(op("mapa.medir", false, "Área o longitud WGS84 y planar del elemento seleccionado. Polígonos complejos no se simplifican en silencio.", campos("elemento" to s(), "sistema" to s()), "elemento"))
    // All four inputs are required, and the number check in validar rejects NaN and infinite
    // values for them.
    add(op("mapa.ruta", false, "Calcula un destino por azimut y metros sin dibujarlo; para guardarlo usa agregar_al_mapa.", campos("lat" to n(), "lon" to n(), "azimut" to n(), "distancia_m" to n()), "lat", "lon", "azimut", "distancia_m"))
    add(op("mapa.convertir", false, "Convierte WGS84 a un CRS explícito del motor; sin deducir hemisferios.", campos("lat" to n(), "lon" to n(), "sistema" to s()), "lat", "lon", "sistema"))
    add(op("app.historial", false, "Últimas operaciones del conector, resultado y fecha. No incluye tokens ni credenciales."))
    add(op("app.gps", false, "Última lectura almacenada, con su fecha y precisión reportada. No solicita ni inventa una posición nueva."))
    // Marked as changing data even though it exports, so it must go through editar_app and carry a
    // revision like any other change.
    add(op("ahusamiento.excel", true, "Exporta mediciones y resultados a Archivos. En estudios mixtos indica especie: nunca ajusta una curva mezclando especies.", campos("especie" to s())))
    add(op("ahusamiento.restaurar", true, "Recupera un JSON antes_de_claude_ahusamiento del proyecto. Conserva copia del estudio actual antes de reemplazarlo.", campos("archivo" to s()), "archivo"))
    add(op("parcelas.restaurar", true, "Recupera un respaldo JSON del mismo proyecto y módulo. Rechaza documentos inválidos y conserva copia del inventario actual.", mezclar(modulo, campos("archivo" to s())), "modulo", "archivo"))
    add(op("archivos.listar", false, "Archivos del proyecto: nombre, bytes y fecha; incluye Excel y respaldos para restaurar, sin acceder a otras carpetas.", mezclar(pagina, campos("texto" to s()))))
    add(op("ahusamiento.guardados", false, "Lista los estudios archivados con nombre en el proyecto actual."))
    add(op("ahusamiento.guardar", true, "Archiva una copia del estudio en curso con nombre, sin reemplazar guardados previos.", campos("nombre" to s()), "nombre"))
    add(op("ahusamiento.abrir", true, "Abre un estudio guardado (nombre o ref) sobre el trabajo en curso, conservando copia previa.", campos("nombre" to s()), "nombre"))
    add(op("parcelas.excel", true, "Exporta el inventario en curso con el escritor del módulo al apartado Archivos.", modulo, "modulo"))
    add(op("receta.tablas", false, "Tablas de datos y de resultados del motor que una receta puede traer, con sus columnas; y los pasos y funciones admitidos."))
    // Marked read-only, so it is called through consultar_app and needs no revision. Only pasos is
    // required, and each step must be an object.
    add(op("receta.ejecutar", false, "Calcula aquí una receta y devuelve solo la tabla final: pasos [{tabla, args}, {filtrar}, {calcular:[{columna,formula}]}, {agrupar:{por,medidas:[{columna,funcion,de}]}}, {unir}, {ordenar}, {columnas}, {limitar}, {guardar}, {usar}]. Solo lectura. Recetas documentadas: herramienta saber.", mezclar(pagina, campos("pasos" to lista(), "titulo" to s())), "pasos"))
  }

  /**
   * args may hold either operacion or texto; when operacion is non-blank it takes priority and
   * texto is ignored.
   */
  fun buscar(args: JSONObject): String {
    // A missing key reads as blank here, which sends the call to the search branch below.
    val exacta = args.optString("operacion")
    if (exacta.isNotBlank()) {
      // exigir throws ArgumentoInvalido for an unknown name, so this branch never builds a partial
      // answer.
      val op = exigir(exacta)
      return JSONObject().put("operacion", op.nombre).put("herramienta", if (op.cambia) "editar_app" else "consultar_app").put("descripcion", op.descripcion).put("args", op.esquema).toString()
    }
    // Both the search words and the operation text pass through TablaCompacta.normal, so they are
    // compared in the same form. Blank pieces left by repeated spaces are dropped.
    val terminos = TablaCompacta.normal(args.optString("texto")).split(' ').filter { it.isNotBlank() }
    // An operation matches only when every word occurs in its combined name and description. When
    // no words remain, all() is vacuously true and the whole list is returned.
    val encontradas = todas.filter { op -> terminos.all { TablaCompacta.normal(op.nombre + " " + op.descripcion).contains(it) } }
    // The acceso column shows editar or leer according to cambia, and args is passed on to the
    // table builder as well.
    return SalidaParaClaude.tabla("Operaciones de Android; pide operacion para argumentos exactos.", listOf("operacion", "acceso", "descripcion"), encontradas.map { listOf(it.nombre, if (it.cambia) "editar" else "leer", it.descripcion) }, args)
  }

  /**
   * Linear lookup by exact, case-sensitive name. Both buscar and validar rely on it to throw for
   * unknown names.
   */
  fun exigir(nombre: String) = todas.firstOrNull { it.nombre == nombre }
    ?: throw ArgumentoInvalido("Operación desconocida: $nombre. Busca con herramientas(texto).")

  /**
   * Checks run in a fixed order and stop at the first failure: tool match, unknown keys, required
   * keys, then type and enum for each key. The validated operation is returned so the caller can
   * dispatch it.
   */
  fun validar(nombre: String, args: JSONObject, edicion: Boolean): Operacion {
    val op = exigir(nombre)
    // edicion says which tool the call came through. For example, ahusamiento.agregar sent with
    // edicion false fails here, before any argument is examined.
    if (op.cambia != edicion) throw ArgumentoInvalido("Usa ${if (op.cambia) "editar_app" else "consultar_app"} para $nombre")
    val props = op.esquema.getJSONObject("properties")
    // Rejecting unknown keys first ensures that props.getJSONObject(clave) in the loop below finds
    // every key.
    args.keySet().firstOrNull { !props.has(it) }?.let { throw ArgumentoInvalido("Argumento desconocido $it. Consulta herramientas(operacion=$nombre).") }
    val requeridos = op.esquema.getJSONArray("required")
    // A key that is present but set to JSON null counts as missing.
    repeat(requeridos.length()) { i -> val clave = requeridos.getString(i); if (!args.has(clave) || args.isNull(clave)) throw ArgumentoInvalido("Falta $clave") }
    // Optional keys are type-checked too. An optional key sent as JSON null matches no branch
    // below and is rejected.
    args.keySet().forEach { clave ->
      val valor = args.get(clave); val p = props.getJSONObject(clave)
      val tipo = p.getString("type")
      // A number must be finite: 25 passes, while "25" fails because it is a String. An array may
      // be empty but must contain only objects, and any type not listed here fails.
      val correcto = when (tipo) {
        "number" -> valor is Number && valor.toDouble().let { !it.isInfinite() && !it.isNaN() }
        "string" -> valor is String
        "boolean" -> valor is Boolean
        "array" -> valor is JSONArray && (0 until valor.length()).all { valor.opt(it) is JSONObject }
        else -> false
      }
      if (!correcto) throw ArgumentoInvalido("$clave: se esperaba ${p.getString("type")}")
      // Only string schemas built by opciones carry enum, and the value must equal a listed entry.
      // For example, modulo "circulares" passes and "Circulares" fails.
      p.optJSONArray("enum")?.let { e -> if ((0 until e.length()).none { e.get(it) == valor }) throw ArgumentoInvalido("$clave debe ser uno de $e") }
    }
    return op
  }
}
