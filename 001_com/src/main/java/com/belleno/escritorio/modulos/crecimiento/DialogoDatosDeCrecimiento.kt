/*
 * Edits the settings an EstudioCrecimiento needs for its growth calculation, through a form with a
 * table of plots, and returns a checked copy. editar fills text fields and a table model from the
 * study, lays them out in a Formulario and passes it to VentanaHerramienta.abrir with an accept
 * handler. The handler checks the fields in order and warns at the first bad one. Only when every
 * check passes does it store the copy in resultado, which editar returns. Plot surfaces are shown
 * in m² but stored in hectares.
 */
package com.belleno.escritorio.modulos.crecimiento

import com.belleno.escritorio.informes.Redaccion
import com.belleno.escritorio.proyecto.EstudioCrecimiento
import com.belleno.escritorio.proyecto.ParcelaDeCrecimiento
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.decimal
import com.talbetec.calc.CensoEngine

import java.awt.Component

import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel

/**
 * Los datos que el cálculo necesita y que el archivo de campo no siempre trae: diámetro mínimo, amplitud
 * de clases, edad base, periodo, periodos proyectados y el año de plantación de cada
 * parcela (sin él no hay índice de sitio).
 */
object DialogoDatosDeCrecimiento {

    /** Un número finito mayor que cero; con [vacio], un campo en blanco da null. */
    private fun numero(c: javax.swing.JTextField, vacio: Boolean = false): Double? {
        // With vacio set, a blank field gives null before any parsing.
        if (vacio && c.text.isBlank()) return null
        // Infinity, NaN, zero and negatives are rejected, so "0" or "-2" give null just like text
        // that does not parse.
        return decimal(c.text)?.takeIf { !it.isInfinite() && !it.isNaN() && it > 0 }
    }

    /**
     * The study passed in is never modified, because changes come back only through copy; the
     * result is null unless the accept handler reached its end.
     */
    fun editar(padre: Component?, e: EstudioCrecimiento): EstudioCrecimiento? {
        // If the name is cleared to blank, saving keeps the study's previous name.
        val nombre = JTextField(e.nombre, 24)
        val dapMinimo = campo(Redaccion.coeficiente(e.dapMinimoCm, 2))
        val amplitud = campo(Redaccion.coeficiente(e.amplitudClaseCm, 2))
        val edadBase = campo(Redaccion.coeficiente(e.edadBase, 1))
        // A study with no period shows an empty field, and an empty field is saved back as null.
        val periodo = campo(e.periodoAnios?.let { Redaccion.coeficiente(it, 1) } ?: "")
        val periodos = campo(e.periodosProyectados.toString())
        val ecuacion = JTextField(e.ecuacionVolumen, 30)

        // Las parcelas van en una tabla aparte del formulario: no es un solo campo, es una fila por parcela.
        val columnas = arrayOf(Idiomas.t("Parcela"),
            Idiomas.t("Superficie (m²)"), Idiomas.t("Año de plantación"))
        val modelo = object : DefaultTableModel(columnas, 0) {
            // Column 0 holds the plot id and stays read-only, so each row keeps the id it was
            // loaded with.
            override fun isCellEditable(row: Int, column: Int) = column >= 1
        }
        for (p in e.parcelas.sortedBy { it.id }) {
            // Hectares are shown as square metres, so 0.05 ha appears as 500.
            modelo.addRow(arrayOf<Any>(p.id, Redaccion.coeficiente(p.superficieHa * 10_000, 2),
                p.anioPlantacion?.let { Redaccion.coeficiente(it, 1) } ?: ""))
        }
        val tabla = JTable(modelo)
        tabla.rowHeight = 26
        // Que la celda se guarde también al salir de ella.
        tabla.putClientProperty("terminateEditOnFocusLost", true)
        Tema.tabla(tabla)

        val f = Formulario()
        f.titulo("Estudio")
        f.campo("Nombre", nombre, "Cómo se llama el estudio en la lista.", ancho = 2)
        f.campo("Diámetro mínimo (cm)", dapMinimo,
            "Por debajo de este diámetro un árbol no se cuenta; al alcanzarlo, es un ingreso.")
        f.campo("Amplitud de clase (cm)", amplitud,
            "La anchura de las clases diamétricas del incremento y de la matriz.")
        f.campo("Edad base (años)", edadBase, "La edad a la que se expresa el índice de sitio.")
        f.campo("Periodo de la matriz (años)", periodo,
            "Vacío: la mediana de los intervalos medidos.")
        f.campo("Periodos proyectados", periodos,
            "Cuántos periodos se proyecta la tabla de rodal desde la última medición.")
        f.campo("Ecuación de volumen", ecuacion,
            "Volumen del árbol en m³, con D en cm y H en m. Por defecto, factor de forma 0.45: 0.45*PI/40000*D^2*H.",
            ancho = 2)
        f.titulo("Parcelas")
        f.nota("El año de plantación de cada parcela es lo que permite calcular el índice de sitio y el rendimiento por edad.")
        f.bloque(JScrollPane(tabla), 220)

        // Stays null unless the user gets past every check.
        var resultado: EstudioCrecimiento? = null
        // The handler first commits any cell still being edited, so the model holds what was
        // typed. It returns false at the first failed check and true only after setting resultado.
        VentanaHerramienta.abrir(padre, "Datos del estudio",
            "Lo que el cálculo necesita y el archivo de campo no siempre trae.", f.conDesplazamiento(), 820, 700,
            "Guardar", alAceptar = {
                if (tabla.isEditing) tabla.cellEditor.stopCellEditing()
                val dmin = numero(dapMinimo) ?: run {
                    avisar(padre, "El diámetro mínimo tiene que ser un número mayor que cero."); return@abrir false
                }
                val amp = numero(amplitud) ?: run {
                    avisar(padre, "La amplitud de clase tiene que ser un número mayor que cero."); return@abrir false
                }
                val base = numero(edadBase) ?: run {
                    avisar(padre, "La edad base tiene que ser un número mayor que cero."); return@abrir false
                }
                val per: Double? = if (periodo.text.isBlank()) null else
                    numero(periodo) ?: run {
                        // An empty period is allowed and becomes null, but any text must be a
                        // positive number.
                        avisar(padre, "El periodo tiene que ser un número mayor que cero, o quedar vacío."); return@abrir false
                    }
                val k = periodos.text.trim().toIntOrNull()?.takeIf { it in 0..50 } ?: run {
                    // The count is parsed as a whole number after trimming, so " 3 " passes while
                    // "51", "-1" and "2.5" all end up here.
                    avisar(padre, "Los periodos proyectados van de 0 a 50."); return@abrir false
                }
                val ec = ecuacion.text.trim()
                val volumen = CensoEngine.evalFormulaConVariables(ec, 30.0, 20.0, emptyMap())
                if (volumen == null || volumen.isInfinite() || volumen.isNaN() || volumen <= 0) {
                    // The test tree has D 30 cm and H 20 m. The default form-factor formula gives
                    // 0.45*π/40000*900*20 ≈ 0.636 m³, which passes.
                    avisar(padre, "La ecuación de volumen no da un volumen positivo para un árbol de 30 cm y 20 m. Revísala."); return@abrir false
                }

                val parcelas = mutableListOf<ParcelaDeCrecimiento>()
                for (i in 0 until modelo.rowCount) {
                    // Rows were added sorted by id, so the rebuilt plot list keeps that order.
                    val id = modelo.getValueAt(i, 0).toString()
                    // A cell may hold the formatted text or the user's edit; toString covers both,
                    // and a null cell becomes empty text that fails the check.
                    val m2 = decimal(modelo.getValueAt(i, 1)?.toString() ?: "")
                    if (m2 == null || m2 <= 0) {
                        avisar(padre, "${Idiomas.t("Falta la superficie de la parcela")} $id."); return@abrir false
                    }
                    val textoPlantacion = modelo.getValueAt(i, 2)?.toString()?.trim().orEmpty()
                    // A blank year means no planting year. Otherwise the year must fall between
                    // 1800 and 2200 inclusive, with fractions allowed, so 1995 passes and 95 does
                    // not.
                    val plantada = if (textoPlantacion.isEmpty()) null
                        else decimal(textoPlantacion)?.takeIf { it in 1800.0..2200.0 }
                    if (textoPlantacion.isNotEmpty() && plantada == null) {
                        avisar(padre, "${Idiomas.t("El año de plantación de la parcela")} $id ${Idiomas.t("no es un año válido.")}"); return@abrir false
                    }
                    // Converts back to hectares, so 500 m² / 10 000 = 0.05 ha.
                    parcelas += ParcelaDeCrecimiento(id, m2 / 10_000.0, plantada)
                }

                resultado = e.copy(
                    nombre = nombre.text.trim().ifBlank { e.nombre },
                    parcelas = parcelas,
                    dapMinimoCm = dmin, amplitudClaseCm = amp, edadBase = base,
                    periodoAnios = per, periodosProyectados = k, ecuacionVolumen = ec)
                true
            })
        // Holds the copy only if the accept handler ran to completion before abrir returned;
        // otherwise it is null.
        return resultado
    }
}
