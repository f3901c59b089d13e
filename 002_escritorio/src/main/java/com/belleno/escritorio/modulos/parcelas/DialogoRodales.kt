/*
 * Builds a scrollable Swing form with one block of fields per stand in the inventory's plan, and a
 * last field for adding a stand by name. The block's fields are prefilled from the stand's saved
 * record; a blank saved stratum falls back to the one that occurs most often among that stand's
 * plots. Each field is kept in a map keyed by stand name. When the form is accepted, the callback
 * reads those maps, rewrites every listed stand's record, adds the new name if given, and saves
 * the inventories.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.VentanaHerramienta
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.DatosRodal

import java.awt.Component

import javax.swing.JTextField

/** Edita los rodales del plan: sector, compartimiento, estrato, superficies y calidad de sitio de cada uno. */
object DialogoRodales {

    fun editar(padre: Component?, inv: Inventarios.Inventario): Boolean {
        // The stand names are copied once, so the save callback walks exactly the stands that were
        // shown in the form.
        val nombres = inv.rodalesDelPlan.toMutableList()
        val estratos = inv.estratos

        val f = Formulario()
        // The hint text changes with whether the plan has any stands yet.
        if (nombres.isEmpty()) {
            f.nota("Todavía no hay ningún rodal. Escríbelo en la ficha de cada parcela -campo Rodal- " +
                "o añade aquí abajo los que cubre el plan aunque no tengan parcela propia.")
        } else {
            f.nota("Los valores por hectárea del cuadro -volumen, área basal, árboles, DAP, altura y " +
                "edad- salen del ESTRATO de cada rodal, al procesar sus parcelas. Aquí solo se declara " +
                "lo que es del terreno: su superficie, dónde está y su calidad de sitio.")
        }

        // The six maps share the keys from nombres and are filled in the same loop. The save
        // callback looks each field up by name in these maps.
        val sector = LinkedHashMap<String, JTextField>()
        val compartimiento = LinkedHashMap<String, JTextField>()
        val estrato = LinkedHashMap<String, JTextField>()
        val total = LinkedHashMap<String, JTextField>()
        val intervenir = LinkedHashMap<String, JTextField>()
        val sitio = LinkedHashMap<String, JTextField>()

        // Estrato más repetido entre las parcelas de cada rodal, como propuesta
        val deLasParcelas = inv.parcelas.filter { it.rodal.isNotBlank() }
            .groupBy { it.rodal.trim() }
            .mapValues { (_, ps) ->
                ps.map { it.estrato.trim() }.filter { it.isNotBlank() }
                    .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: ""
            }

        // ya is null for a stand that has no saved record yet, and every field then starts empty.
        // The stratum proposal counts only non-blank strata. For example, plots of R1 with strata
        // A, A, B and a blank one propose A. If all of its plots are blank, the proposal is "".
        nombres.forEach { nombre ->
            val ya = inv.rodales[nombre]
            f.titulo("Rodal $nombre")
            sector[nombre] = JTextField(ya?.sector ?: "").also {
                f.campo("Sector", it, "La agrupación mayor del predio: SI, LA SUIZA II. Puede ir vacío.")
            }
            compartimiento[nombre] = JTextField(ya?.compartimiento ?: "").also {
                f.campo("Compartimiento", it, "El compartimiento dentro del sector: CA, CB. Puede ir vacío.")
            }
            // Se precarga el estrato ya guardado o, si no lo hay, el más repetido en sus parcelas.
            val propuesto = ya?.estrato?.takeIf { it.isNotBlank() } ?: deLasParcelas[nombre] ?: ""
            // A saved non-blank stratum wins over the plot proposal. With neither available, the
            // field starts as "".
            estrato[nombre] = JTextField(propuesto).also {
                f.campo(
                    "Estrato", it,
                    "De aquí salen sus valores por hectárea. " +
                        if (estratos.isEmpty()) "Este inventario todavía no tiene estratos."
                        else "Los del inventario: ${estratos.joinToString(", ")}."
                )
            }
            // Areas are shown with two decimals only when above zero, so 12.5 shows as 12.50, and
            // a stored 0.0 shows as an empty field. The decimal separator follows the default
            // locale of String.format.
            total[nombre] = JTextField(ya?.supTotalHa?.takeIf { it > 0 }?.let { "%.2f".format(it) } ?: "").also {
                f.campo("Superficie total (ha)", it, "Las hectáreas que mide el rodal en la cartografía.")
            }
            // An empty field here is saved as 0.0, the same as an area that was never filled in.
            intervenir[nombre] = JTextField(ya?.supIntervenirHa?.takeIf { it > 0 }?.let { "%.2f".format(it) } ?: "").also {
                f.campo(
                    "Superficie a intervenir (ha)", it,
                    "La que multiplica: el volumen y el incremento del rodal salen de ÉSTA. " +
                        "Vacía significa que se interviene todo el rodal."
                )
            }
            sitio[nombre] = JTextField(ya?.sitio ?: "").also {
                f.campo("Calidad de sitio", it, "Como la escriba tu normativa: I, II, III. Puede ir vacío.")
            }
        }

        f.titulo("Añadir un rodal")
        // This field is not linked to any map. Only the save callback reads it.
        val nuevo = JTextField()
        f.campo(
            "Nombre del rodal", nuevo,
            "Para los rodales del plan donde no cayó ninguna parcela. Se añade al aceptar y luego se rellena.",
            2, true
        )

        // On accept, each listed stand's record is replaced with a fresh DatosRodal made from the
        // trimmed fields. An area that decimal cannot parse, or that is not positive, becomes 0.0.
        return VentanaHerramienta.abrir(
            padre, "Rodales del plan",
            "Lo que el cuadro de ordenación con fines de manejo necesita de cada rodal.",
            f.conDesplazamiento(), 760, 620, "Guardar",
            alAceptar = {
                nombres.forEach { nombre ->
                    inv.rodales[nombre] = DatosRodal(
                        nombre,
                        estrato = estrato[nombre]?.text?.trim().orEmpty(),
                        sector = sector[nombre]?.text?.trim().orEmpty(),
                        compartimiento = compartimiento[nombre]?.text?.trim().orEmpty(),
                        supTotalHa = decimal(total[nombre]?.text.orEmpty())?.takeIf { it > 0 } ?: 0.0,
                        supIntervenirHa = decimal(intervenir[nombre]?.text.orEmpty())?.takeIf { it > 0 } ?: 0.0,
                        sitio = sitio[nombre]?.text?.trim().orEmpty()
                    )
                }
                val nuevoNombre = nuevo.text.trim()
                if (nuevoNombre.isNotBlank() && !inv.rodales.containsKey(nuevoNombre)) {
                    // The name is added only if it is not blank and not already a key, so an
                    // existing stand's record is never reset. Every other field keeps the
                    // DatosRodal default.
                    inv.rodales[nuevoNombre] = DatosRodal(nuevoNombre)
                }
                Inventarios.guardar()
                true
            }
        )
    }
}
