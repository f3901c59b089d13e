/*
 * Table model over the features of a layer held in a shared reference: name and type columns come
 * first, then one column per entry in campos, read from the parallel filas maps. Each edit
 * rebuilds the feature and the layer, refreshes filas, saves through Biblioteca and then notifies
 * the table.
 */
package com.belleno.escritorio.cartostudio.ui

import com.belleno.escritorio.cartostudio.datos.Biblioteca
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.ui.Idiomas
import com.talbetec.data.GeoFeature

import javax.swing.table.AbstractTableModel

import kotlin.jvm.internal.Ref

import org.json.JSONObject

// El modelo de la tabla, con columnas Nombre y Tipo primero.
class ModeloTablaCapa(
    private val capa: Ref.ObjectRef<CapaCarto>,
    private val campos: List<String>,
    private val filas: MutableList<Map<String, String>>,
    private val editar: Ref.BooleanRef,
) : AbstractTableModel() {

    override fun getRowCount() = capa.element.elementos.size
    /**
     * With two entries in campos there are four columns, and column 3 reads campos[1].
     */
    override fun getColumnCount() = 2 + campos.size
    override fun getColumnName(c: Int) = when (c) {
        0 -> Idiomas.t("Nombre")
        1 -> Idiomas.t("Tipo")
        else -> campos[c - 2]
    }

    override fun getValueAt(r: Int, c: Int): Any = when (c) {
        0 -> capa.element.elementos[r].nombre
        1 -> capa.element.elementos[r].tipo
        else -> filas[r][campos[c - 2]].orEmpty()
    }

    // El tipo no se edita.
    override fun isCellEditable(r: Int, c: Int) = editar.element && c != 1

    override fun setValueAt(v: Any?, r: Int, c: Int) {
        val f = capa.element.elementos[r]
        val nueva = if (c == 0) {
            f.copy(nombre = v.toString())
        } else {
            // If the attributes fail to parse, editing starts from an empty object.
            val attrs = runCatching { JSONObject(f.attributesJson) }.getOrElse { JSONObject() }
            attrs.put(campos[c - 2], v.toString())
            f.copy(attributesJson = attrs.toString())
        }
        // Copies the list and the layer, stamping a new modification time.
        capa.element = capa.element.copy(elementos = capa.element.elementos.toMutableList().also { it[r] = nueva },
            modificadaMs = System.currentTimeMillis())
        // Keeps filas in step, so getValueAt shows the edit.
        filas[r] = CapaCarto.camposDe(nueva)
        Biblioteca.guardar(capa.element)
        fireTableRowsUpdated(r, r)
    }
}
