/*
 * Shows a form prefilled from a study, lets the user edit its name, note, bark mode and four
 * numeric settings, and returns a copy of the study built from those values. The fields are laid
 * out with Formulario and placed in a VentanaHerramienta window. Its accept callback runs validar
 * first and copies the text into a new EstudioAhusamiento only when validar finds nothing wrong.
 * Numbers are written with fmt and read back with numero, which accepts a comma or a dot as the
 * decimal mark. The object passed in is not changed, and a null result means no accepted copy was
 * made.
 */
package com.belleno.escritorio.modulos.ahusamiento

import com.belleno.escritorio.proyecto.EstudioAhusamiento
import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.VentanaHerramienta
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JTextField

/**
 * Pide los datos de un estudio de ahusamiento.
 *
 * Un estudio es una población: los árboles a los que quieres describirles
 * el fuste.
 */
object FichaEstudioAhusamiento {

    /**
     * @return el estudio rellenado, o null si se cerró sin guardar.
     */
    fun abrir(
        desde: Component?,
        estudio: EstudioAhusamiento,
        titulo: String,
        aceptar: String,
    ): EstudioAhusamiento? {
        val d = estudio.datos

        val nombre = JTextField(estudio.nombre)
        val nota = JTextField(estudio.nota)

        val corteza = JComboBox(arrayOf("Con corteza", "Sin corteza")).apply {
            // Index 0 is "Con corteza", so conCorteza true selects 0 and false selects 1; the
            // accept step reverses this by testing selectedIndex == 0.
            selectedIndex = if (d.conCorteza) 0 else 1
        }

        // fmt formats with the default locale, so in a comma locale 7.5 shows as "7,50"; numero
        // turns the comma back into a dot, so an untouched field reads back as 7.5.
        val largo = JTextField(fmt(d.largoTrozaM))
        val punta = JTextField(fmt(d.diametroMinimoCm))
        val tocon = JTextField(fmt(d.alturaToconM))
        val intervalo = JTextField(fmt(d.intervaloM))

        val f = Formulario()
        f.titulo("Qué población describe")

        f.campo(
            "Nombre", nombre,
            "Cómo se llama el estudio. Por ejemplo: Pino de La Esperanza.",
            2,
        )

        f.campo(
            "Nota", nota,
            "Especie, rodal, procedencia. Una curva describe la forma del " +
                "fuste de UNA población: mezclar dos especies en el mismo ajuste " +
                "da una curva que no es la de ninguna.",
            2, true,
        )

        f.titulo("Cómo se midió")

        f.campo(
            "Medición", corteza,
            "Clase de rodaja sobre la que se ajusta la curva. El motor no " +
                "mezcla las dos: si el estudio está en \"con corteza\", las rodajas " +
                "sin corteza no entran en el ajuste.",
            2, true,
        )

        f.campo(
            "Altura del tocón (m)", tocon,
            "Desde dónde se cuenta el volumen del árbol. Habitualmente 0.30 m.",
        )

        f.campo(
            "Intervalo entre rodajas (m)", intervalo,
            "Cada cuántos metros se propone medir. Solo es una sugerencia al capturar.",
        )

        f.titulo("Cómo se aprovecha")
        f.nota(
            "Estos dos NO cambian el volumen medido de ningún árbol: solo la " +
                "cuenta de trozas y el volumen comercial que se deriva de la curva."
        )

        f.campo(
            "Largo de troza (m)", largo,
            "Longitud de cada troza para calcular los surtidos.",
        )

        f.campo(
            "Punta mínima (cm)", punta,
            "Diámetro en punta delgada por debajo del cual ya no hay producto.",
        )

        // Assigned only inside the accept callback, after validation passes; it stays null if the
        // window ends any other way.
        var salida: EstudioAhusamiento? = null

        val aceptado = VentanaHerramienta.abrir(
            padre = desde,
            titulo = titulo,
            explicacion = "Lo que se escribe aquí decide que rodajas entran " +
                "en el ajuste y como se reparte el fuste en trozas.",
            contenido = f.conDesplazamiento(),
            ancho = 720,
            alto = 620,
            aceptar = aceptar,
            alAceptar = {
                validar(nombre, largo, punta, tocon, intervalo)?.let { falta ->
                    Marcas.avisar(
                        falta,
                        "Compruébalo antes de continuar.",
                        Marcas.Severidad.ATENCION,
                    )
                    // The label resolves to the lambda passed to VentanaHerramienta.abrir, not to
                    // the enclosing function, so this returns false from the callback and leaves
                    // salida unset.
                    return@abrir false
                }

                salida = estudio.copy(
                    nombre = nombre.text.trim(),
                    nota = nota.text.trim(),
                    datos = d.copy(
                        conCorteza = corteza.selectedIndex == 0,
                        largoTrozaM = numero(largo) ?: 7.5,
                        diametroMinimoCm = numero(punta) ?: 8.1,
                        alturaToconM = numero(tocon) ?: 0.30,
                        intervaloM = numero(intervalo) ?: 1.0,
                    ),
                )
                true
            },
        )

        // Even when aceptado is true, the result comes from salida, which is set only after
        // validar returned null.
        return if (aceptado) salida else null
    }

    /** El primer problema encontrado en los campos, o null si se puede guardar. */
    private fun validar(
        nombre: JTextField,
        largo: JTextField,
        punta: JTextField,
        tocon: JTextField,
        intervalo: JTextField,
    ): String? {
        // Checks run in field order and stop at the first failure, so a blank name and a length of
        // "abc" report only the name. Length and interval must be above zero; minimum top diameter
        // and stump height may be zero.
        if (nombre.text.isBlank()) return "Pon un nombre al estudio: es como se distingue de los demás."

        val l = numero(largo) ?: return "El largo de troza tiene que ser un número."
        if (l <= 0) return "El largo de troza tiene que ser mayor que cero."

        val p = numero(punta) ?: return "La punta mínima tiene que ser un número."
        if (p < 0) return "La punta mínima no puede ser negativa."

        val t = numero(tocon) ?: return "La altura del tocón tiene que ser un número."
        if (t < 0) return "La altura del tocón no puede ser negativa."

        val i = numero(intervalo) ?: return "El intervalo tiene que ser un número."
        if (i <= 0) return "El intervalo tiene que ser mayor que cero."

        return null
    }

    /**
     * Trims, then turns every comma into a dot: " 7,5 " gives 7.5, while "1.234,5" becomes
     * "1.234.5" and yields null, as does an empty field.
     */
    private fun numero(c: JTextField): Double? =
        c.text.trim().replace(',', '.').toDoubleOrNull()

    private fun fmt(v: Double) = "%.2f".format(v)
}
