package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.VentanaHerramienta
import com.talbetec.data.AhusamientoProjectData
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JOptionPane
import javax.swing.JTextField

/**
 * Ventana para dar de alta o corregir un ESTUDIO de ahusamiento.
 *
 * Separa lo que **condiciona el ajuste** (medición) de lo que sólo
 * **cambia cómo se corta** la madera (aprovechamiento).
 *
 *  - **Mezclar dos poblaciones.** La nota del estudio lo recuerda.
 *
 *  - **Mezclar con y sin corteza.** Por eso la medición es una combo.
 *
 *  - El largo de troza y la punta mínima no cambian el volumen medido de
 *    ningún árbol: sólo la cuenta de trozas y el volumen comercial.
 *
 * Devuelve un **nuevo** [EstudioAhusamiento] con los cambios, o null si canceló.
 */
object FichaEstudioAhusamiento {

    /**
     * Returns a copy of estudio built from the form, or null when the window is closed without a
     * successful accept. The original object is never modified.
     */
    fun abrir(
        desde: Component?,
        estudio: EstudioAhusamiento,
        titulo: String,
        aceptar: String,
    ): EstudioAhusamiento? {
        // d.arboles is carried unchanged into the new data. Only the settings edited here are
        // replaced.
        val d = estudio.datos

        // ---- lo único obligatorio + la nota --------------------------------
        val nombre = JTextField(estudio.nombre)
        val nota = JTextField(estudio.nota)

        // ---- condiciona el ajuste (medición) --------------------------------
        val corteza = JComboBox(arrayOf("Con corteza", "Sin corteza"))
        // Index 0 means with bark. The copy below relies on the same mapping via selectedIndex ==
        // 0.
        corteza.selectedIndex = if (d.conCorteza) 0 else 1

        // ---- sólo cambia cómo se corta --------------------------------------
        val largo = JTextField(fmt(d.largoTrozaM))
        val punta = JTextField(fmt(d.diametroMinimoCm))
        // Altura del tocón: desde donde se cuenta el volumen.
        val tocon = JTextField(fmt(d.alturaToconM))
        // Intervalo entre rodajas: sólo una sugerencia al capturar.
        val intervalo = JTextField(fmt(d.intervaloM))

        val f = Formulario()

        f.titulo("Que poblacion describe")
        f.campo(
            "Nombre",
            nombre,
            "Como se llama el estudio. Por ejemplo: Pino de La Esperanza.",
            anchoColumnas = 2,
        )
        f.campo(
            "Nota",
            nota,
            "Especie, rodal, procedencia. Una curva describe la forma del fuste de UNA " +
                "poblacion: mezclar dos especies en el mismo ajuste da una curva que no es " +
                "la de ninguna.",
            anchoColumnas = 2,
            opcional = true,
        )

        f.titulo("Como se midio")
        f.campo(
            "Medicion",
            corteza,
            "Clase de rodaja sobre la que se ajusta la curva. El motor no mezcla las dos: " +
                "si el estudio esta en \"con corteza\", las rodajas sin corteza no entran en " +
                "el ajuste.",
            anchoColumnas = 2,
            opcional = true,
        )
        f.campo(
            "Altura del tocon (m)",
            tocon,
            "Desde donde se cuenta el volumen del arbol. Habitualmente 0.30 m.",
        )
        f.campo(
            "Intervalo entre rodajas (m)",
            intervalo,
            "Cada cuantos metros se propone medir. Solo es una sugerencia al capturar.",
        )

        f.titulo("Como se aprovecha")
        f.nota(
            "Estos dos NO cambian el volumen medido de ningun arbol: solo la cuenta de " +
                "trozas y el volumen comercial que se deriva de la curva.",
        )
        f.campo(
            "Largo de troza (m)",
            largo,
            "Longitud de cada troza para calcular los surtidos.",
        )
        f.campo(
            "Punta minima (cm)",
            punta,
            "Diametro en punta delgada por debajo del cual ya no hay producto.",
        )

        var salida: EstudioAhusamiento? = null
        val ok = VentanaHerramienta.abrir(
            desde = desde,
            titulo = titulo,
            descripcion = "Lo que se escribe aqui decide que rodajas entran en el ajuste y " +
                "como se reparte el fuste en trozas.",
            contenido = f.conDesplazamiento(),
            ancho = 720,
            alto = 620,
            textoAceptar = aceptar,
            alAceptar = {
                val problema = validar(nombre, largo, punta, tocon, intervalo)
                if (problema != null) {
                    // validar rejects any field that numero cannot parse. So when the
                    // numero(...)!! calls below run, every field already holds parseable text.
                    JOptionPane.showMessageDialog(desde, problema, Idiomas.t("Revisa"), JOptionPane.WARNING_MESSAGE)
                    // On invalid input salida stays null and no copy is built.
                    false
                } else {
                    // `copy` sólo cambia nombre, nota y datos; los árboles
                    // medidos se conservan.
                    salida = estudio.copy(
                        nombre = nombre.text.trim(),
                        nota = nota.text.trim(),
                        datos = AhusamientoProjectData(
                            d.arboles,
                            corteza.selectedIndex == 0,
                            numero(intervalo)!!,
                            numero(largo)!!,
                            numero(punta)!!,
                            numero(tocon)!!,
                        ),
                    )
                    true
                }
            },
        )
        // salida is only assigned inside alAceptar after validation passes, so ok alone is not
        // enough. Both must hold for a result.
        return if (ok) salida else null
    }

    /** null si todo está bien; si no, el mensaje al usuario. */
    private fun validar(
        nombre: JTextField,
        largo: JTextField,
        punta: JTextField,
        tocon: JTextField,
        intervalo: JTextField,
    ): String? {
        // Checks run in this order and only the first problem is reported. Largo and intervalo
        // must be > 0; punta and tocon may be 0 but not negative.
        if (nombre.text.isBlank()) return "Pon un nombre al estudio: es como se distingue de los demas."
        val l = numero(largo) ?: return "El largo de troza tiene que ser un numero."
        if (l <= 0) return "El largo de troza tiene que ser mayor que cero."
        val p = numero(punta) ?: return "La punta minima tiene que ser un numero."
        if (p < 0) return "La punta minima no puede ser negativa."
        val t = numero(tocon) ?: return "La altura del tocon tiene que ser un numero."
        if (t < 0) return "La altura del tocon no puede ser negativa."
        val i = numero(intervalo) ?: return "El intervalo tiene que ser un numero."
        if (i <= 0) return "El intervalo tiene que ser mayor que cero."
        return null
    }

    /**
     * A decimal comma is accepted, so "2,5" becomes 2.5. A thousands separator is not: "1.234,5"
     * becomes "1.234.5", which fails to parse and returns null.
     */
    private fun numero(c: JTextField): Double? =
        c.text.trim().replace(',', '.').toDoubleOrNull()

    /**
     * This uses the default locale, which may write "0,30" instead of "0.30"; numero reads both
     * back. Values are rounded to two decimals, so 0.125 shows as "0.13", and accepting the form
     * unchanged stores 0.13.
     */
    private fun fmt(v: Double): String = "%.2f".format(v)
}
