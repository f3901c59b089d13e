/*
 * Builds and runs the form for one inventory plot's header, and also edits the data of the stand
 * the plot falls in. crear and editar both go through ficha, which fills Swing fields from the
 * plot and keeps area and radius in step using a flag shared by two local functions. While the
 * user types, it shows the expansion factor. The plot is written only inside the accept callback,
 * after the number and the area pass their checks. guardarElRodal then merges the non-blank stand
 * values into the inventory's stand map, keyed by the trimmed stand name.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.automatizacion.AnotarDesdeLaVentana
import com.belleno.escritorio.proyecto.FormaParcela
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.Inventarios.Inventario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Tema
import com.belleno.escritorio.ui.Texto
import com.belleno.escritorio.ui.decimal
import com.talbetec.data.DatosRodal
import com.talbetec.data.ParcelaPre

import java.awt.BorderLayout

import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JPanel
import javax.swing.JTextField

/**
 * Ficha de la parcela del inventario: la cabecera de la boleta de campo y,
 * sobre todo, la superficie, porque de ella sale el factor con el que cada
 * arbol contado representa cuantos arboles hay por hectarea (10 000 / area).
 *
 * La superficie se edita por dos vias, el area en m2 y el radio, y cualquiera
 * recalcula a la otra; tambien se puede elegir una de las formas habituales
 * que se replantean en campo.
 */
object DialogoParcela {

    /** Pide los datos de una parcela nueva y la incorpora al inventario. */
    fun crear(padre: java.awt.Component?, inv: Inventario): ParcelaPre? {
        // The draft reaches inv.parcelas only after ficha returns true; if the form is cancelled,
        // this returns null before the add, save and log steps.
        val borrador = Inventarios.borradorDeParcela(inv)
        // When earlier plots exist, ficha shows the note that repeated values were copied from the
        // previous plot; this flag changes nothing else.
        val heredado = inv.parcelas.isNotEmpty()
        if (!ficha(padre, borrador, "Nueva parcela", "Crear parcela", heredado, inv)) return null
        // The plot is added, then the inventory is saved, then the creation is logged, so the log
        // sees a plot that is already in the list.
        inv.parcelas.add(borrador)
        Inventarios.guardar()
        AnotarDesdeLaVentana.parcelaCreada(inv, borrador)
        return borrador
    }

    /** Edita la cabecera de una parcela existente; true si se guardo. */
    fun editar(padre: java.awt.Component?, parcela: ParcelaPre): Boolean {
        // The owning inventory may be null; then the stand fields start empty and guardarElRodal
        // returns without touching any stand.
        val cambiada = ficha(
            padre, parcela,
            "Editar parcela ${parcela.numero}", "Guardar", heredado = false,
            inv = AnotarDesdeLaVentana.duenoDe(parcela),
        )
        // Logs only when the form was accepted and an owning inventory was found.
        if (cambiada) AnotarDesdeLaVentana.duenoDe(parcela)?.let { AnotarDesdeLaVentana.parcelaEditada(it, parcela) }
        return cambiada
    }

    /** True si se acepto; escribe los valores en [parcela]. */
    private fun ficha(
        padre: java.awt.Component?,
        parcela: ParcelaPre,
        titulo: String,
        aceptar: String,
        heredado: Boolean,
        inv: Inventario?,
    ): Boolean {
        val numero = JTextField(parcela.numero.toString())
        val estrato = JTextField(parcela.estrato)
        val rodal = JTextField(parcela.rodal)

        // The area is shown with no decimals and the radius with two, the same formats the linking
        // code below uses when it rewrites either field.
        val area = JTextField("%.0f".format(parcela.areaM2))
        val radio = JTextField("%.2f".format(FormaParcela.radioDeArea(parcela.areaM2)))
        // Index 0 is the manual option, so preset i sits at combo index i + 1; the listener below
        // subtracts 1 for this reason.
        val opciones = listOf("Escribir la superficie a mano") +
            FormaParcela.PREAJUSTES.map { it.etiqueta }
        val forma = JComboBox(DefaultComboBoxModel(opciones.toTypedArray()))
        val sitio = JTextField(parcela.sitio)
        val sendero = JTextField(parcela.numeroSendero)
        val municipio = JTextField(parcela.municipio)
        val tecnico = JTextField(parcela.tecnico)
        val fecha = JTextField(parcela.fecha)
        val distancia = JTextField(parcela.distancia)
        val datum = JTextField(parcela.datum)
        val azimut = JTextField(parcela.azimut)
        val coordenada = JTextField(parcela.coordenada)
        // El rodal de la parcela es un AGRUPADOR: la ficha real —sector,
        // superficie, calidad de sitio— vive en el inventario porque la
        // comparten todas las parcelas del rodal. Aqui se ven y se editan.
        val ficha = inv?.rodales?.get(parcela.rodal.trim())
        val sector = JTextField(ficha?.sector ?: "")
        val compartimiento = JTextField(ficha?.compartimiento ?: "")
        // Zero or negative hectares show as an empty field; on saving, an empty field leaves the
        // stored value as it is.
        val supTotal = JTextField(
            ficha?.supTotalHa?.takeIf { it > 0 }?.let { "%.2f".format(it) } ?: "")
        val supIntervenir = JTextField(
            ficha?.supIntervenirHa?.takeIf { it > 0 }?.let { "%.2f".format(it) } ?: "")
        val calidadSitio = JTextField(ficha?.sitio ?: "")

        // Lo que sale de la superficie, a la vista mientras se escribe.
        val expansion = Texto.parrafo(" ", Tema.TINTA_SUAVE, 12f)
        // Shared by desdeArea and desdeRadio; it stays true only while one of them is rewriting
        // the other field.
        var enlazando = false
        fun refrescar() = refrescarExpansion(area, expansion)

        // Enlace superficie <-> radio. La bandera evita el bucle de
        // "cambie el area, cambie el radio, cambie el area...".
        fun desdeArea() {
            // When setting the radius triggers the radius listener while the flag is set,
            // desdeRadio returns at once, so the area the user is typing is not rewritten from a
            // rounded radius.
            if (enlazando) return
            enlazando = true
            // Only a parseable, positive area updates the radius; other text leaves the radius
            // unchanged, but the factor label is still refreshed.
            decimal(area.text)?.takeIf { it > 0 }?.let { radio.text = "%.2f".format(FormaParcela.radioDeArea(it)) }
            refrescar()
            enlazando = false
        }
        fun desdeRadio() {
            if (enlazando) return
            enlazando = true
            // The area is rounded to whole m² here, so a radius typed in the field is kept, while
            // the area shows the value derived from it.
            decimal(radio.text)?.takeIf { it > 0 }?.let { area.text = "%.0f".format(FormaParcela.areaDeRadio(it)) }
            refrescar()
            enlazando = false
        }
        area.document.addDocumentListener(com.belleno.escritorio.ui.alEscribir { desdeArea() })
        radio.document.addDocumentListener(com.belleno.escritorio.ui.alEscribir { desdeRadio() })
        forma.addActionListener {
            // Choosing the manual option gives getOrNull(-1), which is null, so the typed area is
            // kept; a preset writes only the area, and the radius follows through the area
            // listener.
            FormaParcela.PREAJUSTES.getOrNull(forma.selectedIndex - 1)?.let { p ->
                area.text = "%.0f".format(p.areaM2)     // el area manda; el radio sigue por su escucha
            }
        }
        // Fills the label once for the loaded area, before any typing.
        refrescar()

        val f = com.belleno.escritorio.ui.Formulario()
        if (heredado) {
            f.nota(
                "Los datos que se repiten vienen copiados de la parcela anterior: sitio, municipio, técnico, " +
                    "fecha, estrato, rodal y superficie. Cambia solo lo que sea distinto.",
            )
        }
        f.titulo("Identificación")
        f.campo("Número", numero, "Número de la parcela dentro del inventario.")
        f.campo(
            "Estrato", estrato,
            "Nombre del estrato. Cada estrato ajusta su propia curva altura-diámetro; " +
                "déjalo vacío si no hay estratos.",
        )
        f.campo(
            "Rodal", rodal,
            "En qué rodal cayó la parcela. Hace falta para el cuadro de ordenación con fines de manejo, " +
                "que se entrega por rodal; déjalo vacío si este inventario no se ordena así.",
        )
        f.titulo("Rodal y ordenación")
        // Stand fields are shown for every plot, but they are saved only when an owning inventory
        // exists and the stand name is not blank.
        f.nota(
            "Esto es del RODAL entero, no de esta parcela: lo comparten todas las parcelas que caigan en él y " +
                "sale tal cual en el cuadro de ordenación. Sin la superficie a intervenir, la fila de ese rodal " +
                "sale en cero. Los rodales del plan donde no cayó ninguna parcela se declaran en «Rodales del plan».",
        )
        f.campo("Sector", sector, "La agrupación mayor del predio: SI, LA SUIZA II. Puede ir vacío.")
        f.campo(
            "Compartimiento", compartimiento,
            "El compartimiento dentro del sector: CA, CB. Puede ir vacío.",
        )
        f.campo(
            "Superficie total del rodal (ha)", supTotal,
            "Las hectáreas que mide el rodal en la cartografía.",
        )
        f.campo(
            "Superficie a intervenir (ha)", supIntervenir,
            "La que multiplica: el volumen y el incremento del rodal salen de ÉSTA y no de la total. " +
                "Vacía significa que se interviene todo el rodal.",
        )
        f.campo(
            "Calidad de sitio", calidadSitio,
            "Como la escriba tu normativa: I, II, III. Puede ir vacío.",
        )
        f.titulo("Geometría")
        f.campo(
            "Forma habitual", forma,
            "Rellena la superficie con una de las formas que se replantean en campo.",
            ancho = 2,
        )
        f.campo("Superficie (m²)", area, "De aquí sale el factor de expansión a la hectárea.")
        f.campo("Radio (m)", radio, "Radio de la parcela circular. Va enlazado con la superficie.")

        val panel = JPanel(BorderLayout())
        panel.background = Tema.REALCE
        panel.border = com.belleno.escritorio.ui.Tema.margen(10, 12, 10, 12)
        panel.add(expansion, BorderLayout.CENTER)
        f.bloque(panel)

        f.titulo("Ubicación")
        f.campo("Sitio", sitio, "Nombre del sitio o de la finca.")
        f.campo("Municipio", municipio, "Municipio donde cae la parcela.")
        f.campo("Sendero", sendero, "Número del sendero o de la línea de muestreo.")
        f.campo("Distancia", distancia, "Distancia recorrida hasta el centro de la parcela.")
        f.campo("Azimut", azimut, "Rumbo con el que se llego a la parcela, en grados.")
        f.campo("Datum", datum, "Sistema de referencia de la coordenada. Por defecto WGS84.")
        f.campo("Coordenada", coordenada, "Coordenada del centro de la parcela.", ancho = 2)
        f.titulo("Levantamiento")
        f.campo("Técnico", tecnico, "Quién levantó la parcela.")
        f.campo("Fecha", fecha, "Fecha del levantamiento.")

        // The accept callback returns false after a message when a check fails, and true once all
        // values are written; ficha returns the result this call gives back.
        val copiado = com.belleno.escritorio.ui.VentanaHerramienta.abrir(
            padre, titulo,
            "La cabecera de la boleta de campo. El conteo y los árboles tipo se llenan después, " +
                "cada uno en su propia ventana.",
            f.conDesplazamiento(), 760, 680, aceptar,
            alAceptar = {
                val n = numero.text.trim().toIntOrNull()
                val a = decimal(area.text)
                if (n == null || n <= 0) {
                    // The number must parse as an integer greater than zero; text like "3.5" or
                    // "0" is rejected here, before anything is written.
                    javax.swing.JOptionPane.showMessageDialog(
                        padre, Idiomas.t("El número de la parcela tiene que ser un entero mayor que cero."),
                    )
                    false
                } else if (a == null || a <= 0) {
                    // The area is read through decimal and must be greater than zero; an empty or
                    // unparseable field is rejected, the same as zero.
                    javax.swing.JOptionPane.showMessageDialog(
                        padre,
                        Idiomas.t(
                            "La superficie tiene que ser mayor que cero.\n\n" +
                                "Sin ella no hay factor de expansión y la parcela no aporta volumen.",
                        ),
                    )
                    false
                } else {
                    // All text fields are trimmed before they are stored.
                    parcela.numero = n
                    parcela.estrato = estrato.text.trim()
                    parcela.rodal = rodal.text.trim()
                    parcela.areaM2 = a
                    parcela.sitio = sitio.text.trim()
                    parcela.numeroSendero = sendero.text.trim()
                    parcela.municipio = municipio.text.trim()
                    parcela.tecnico = tecnico.text.trim()
                    parcela.fecha = fecha.text.trim()
                    parcela.distancia = distancia.text.trim()
                    // A blank datum is stored as WGS84 rather than as an empty string.
                    parcela.datum = datum.text.trim().ifBlank { "WGS84" }
                    parcela.azimut = azimut.text.trim()
                    parcela.coordenada = coordenada.text.trim()
                    // Runs after parcela.rodal and parcela.estrato are updated, because
                    // guardarElRodal reads the stand name and stratum from the plot, not from the
                    // text fields.
                    guardarElRodal(
                        inv, parcela, sector.text, compartimiento.text,
                        supTotal.text, supIntervenir.text, calidadSitio.text,
                    )
                    true
                }
            },
        )
        return copiado
    }

    /**
     * Llena los datos del RODAL a partir de lo que se escribio en la ficha.
     *
     * Si un campo viene vacio, no se borra lo que ya habia.
     */
    internal fun guardarElRodal(
        inv: Inventario?,
        parcela: ParcelaPre,
        sector: String,
        compartimiento: String,
        supTotal: String,
        supIntervenir: String,
        calidadSitio: String,
    ) {
        val nombre = parcela.rodal.trim()
        // With no inventory or a blank stand name there is no key to store under, so nothing is
        // written.
        if (inv == null || nombre.isBlank()) return
        // An existing stand record is updated in place; otherwise a new one is created with only
        // the name and filled from the form.
        val rodal = inv.rodales[nombre] ?: DatosRodal(nombre)
        // The stratum is copied from the plot only while the stand has none, so the first plot
        // saved for a stand sets it and later plots do not change it.
        if (rodal.estrato.isBlank()) rodal.estrato = parcela.estrato.trim()
        // A blank sector, compartment or site quality keeps the stored value, so these fields
        // cannot be cleared from this form.
        sector.trim().takeIf(String::isNotBlank)?.let { rodal.sector = it }
        compartimiento.trim().takeIf(String::isNotBlank)?.let { rodal.compartimiento = it }
        // Hectares must parse and be positive; "0", a negative number or text that does not parse
        // leaves the stored figure unchanged.
        decimal(supTotal)?.takeIf { it > 0 }?.let { rodal.supTotalHa = it }
        decimal(supIntervenir)?.takeIf { it > 0 }?.let { rodal.supIntervenirHa = it }
        calidadSitio.trim().takeIf(String::isNotBlank)?.let { rodal.sitio = it }
        // For a new stand this adds it to the map; for an existing one it stores the same record
        // again. No save is made here.
        inv.rodales[nombre] = rodal
    }

    private fun refrescarExpansion(area: JTextField, expansion: javax.swing.JTextArea) {
        // Unparseable text counts as 0 and gets the no-factor message. A positive area is printed
        // with the factor to one decimal and the area to none, so 500 m² appears as "10 000 /
        // 500".
        val a = decimal(area.text) ?: 0.0
        expansion.text = if (a > 0) {
            ("Factor de expansion a la hectarea: %.1f  (10 000 / %.0f m2). " +
                "Cada arbol contado en esta parcela representa ese numero de arboles por hectarea.")
                .format(FormaParcela.factorDeExpansion(a), a)
        } else {
            "Sin superficie no hay factor de expansion: esta parcela no aportaria volumen al inventario."
        }
    }
}
