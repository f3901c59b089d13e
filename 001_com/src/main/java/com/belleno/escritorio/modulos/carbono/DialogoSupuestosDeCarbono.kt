/*
 * Opens a dialog to edit the carbon calculation values and the Monte Carlo uncertainty settings,
 * and returns an edited copy or null. editar fills text fields and a confidence combo box from the
 * current Valores, lays them out in a scrollable Formulario under three headings, and hands the
 * form to VentanaHerramienta.abrir. The accept callback reads the fields in order through leer,
 * stops at the first one that fails, checks ranges, and only then writes resultado. The result is
 * returned after abrir, so it is non-null only if that callback succeeded before abrir returned.
 */
package com.belleno.escritorio.modulos.carbono

import com.belleno.escritorio.ui.Formulario
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.VentanaHerramienta

import java.awt.Component

import javax.swing.JComboBox
import javax.swing.JOptionPane
import javax.swing.JTextField

/** Los valores que usa el cálculo y la incertidumbre que el Monte Carlo les
 *  asigna. */
object DialogoSupuestosDeCarbono {

    /**
     * v itself is not modified; the result is built with copy, so fields the dialog does not show
     * are carried over unchanged.
     */
    fun editar(padre: Component?, v: AjustesDeCarbono.Valores): AjustesDeCarbono.Valores? {
        val u = v.incertidumbres
        val conifera       = campo(texto(v.densidadConifera))
        val latifoliada    = campo(texto(v.densidadLatifoliada))
        val expansion      = campo(texto(v.factorDeExpansion))
        val fraccion       = campo(texto(v.fraccionDeCarbono))
        val razon          = campo(texto(v.razonRaizVastago))
        val incGrupo       = campo(texto(u.densidadGrupoPct))
        val incPropia      = campo(texto(u.densidadPropiaPct))
        val incExpansion   = campo(texto(u.factorExpansionPct))
        val incFraccion    = campo(texto(u.fraccionCarbonoPct))
        val incRaices      = campo(texto(u.raicesPct))
        val confianza      = JComboBox(arrayOf("80 %", "90 %", "95 %"))
        // Snaps the stored confidence to the nearest option using midpoints: 0.88 is not below
        // 0.85 but is below 0.925, so 90 % is selected. On save the index maps back, so 0.88 is
        // stored as 0.90.
        confianza.selectedIndex = when {
            u.confianza < 0.85 -> 0; u.confianza < 0.925 -> 1; else -> 2
        }
        // The iteration count is shown as a plain integer rather than through texto.
        val iteraciones    = campo(u.iteraciones.toString())

        val f = Formulario()
        f.titulo("Valores")
        f.campo("Densidad de coníferas (t/m³)", conifera,
            "Densidad básica por defecto de las coníferas. IPCC (2006): 0.45.")
        f.campo("Densidad de latifoliadas (t/m³)", latifoliada,
            "Densidad básica por defecto de las latifoliadas. IPCC (2006): 0.60.")
        f.campo("Factor de expansión de biomasa", expansion,
            "Del fuste al árbol aéreo completo. Solo se usa en la ruta por volumen.")
        f.campo("Fracción de carbono", fraccion,
            "Toneladas de carbono por tonelada de materia seca. IPCC (2006): 0.47.")
        f.campo("Razón raíz-vástago", razon,
            "Solo se usa con el método de raíces «Razón raíz-vástago». Vacía, no se estima.", ancho = 2)
        f.titulo("Incertidumbre de cada supuesto (coeficiente de variación, %)")
        f.campo("Densidad por grupo", incGrupo,
            "La de un valor por defecto: se aparta mucho de la de una especie concreta.")
        f.campo("Densidad propia", incPropia,
            "La de una densidad medida o tomada de una base de datos por especie.")
        f.campo("Factor de expansión", incExpansion, "Incertidumbre del factor de expansión de biomasa.")
        f.campo("Fracción de carbono", incFraccion, "Incertidumbre de la fracción de carbono.")
        f.campo("Raíces", incRaices, "Incertidumbre de la biomasa subterránea estimada.")
        f.titulo("Monte Carlo")
        f.campo("Confianza del intervalo", confianza, "El nivel del intervalo y de la estimación conservadora.")
        f.campo("Iteraciones", iteraciones, "Entre 200 y 20 000. Con 2000 el intervalo ya es estable.")
        f.nota("La estimación conservadora es el límite inferior del intervalo a esta confianza. La semilla es fija: el mismo inventario da siempre el mismo intervalo.")

        var resultado: AjustesDeCarbono.Valores? = null
        // Required fields never pass vacioVale, so a null here means leer has already shown its
        // warning.
        fun num(c: JTextField, nombre: String): Double? = leer(padre, c, nombre).second
        // Fields are read top to bottom, so only the first invalid one is reported. Any failure
        // makes the callback return false and leaves resultado null.
        VentanaHerramienta.abrir(padre, "Supuestos del carbono",
            "Los valores del cálculo y la incertidumbre que el Monte Carlo les asigna.",
            f.conDesplazamiento(), ancho = 760, alto = 640, aceptar = "Guardar", alAceptar = {
            val dc = num(conifera, "Densidad de coníferas (t/m³)") ?: return@abrir false
            val dl = num(latifoliada, "Densidad de latifoliadas (t/m³)") ?: return@abrir false
            val fe = num(expansion, "Factor de expansión de biomasa") ?: return@abrir false
            val fc = num(fraccion, "Fracción de carbono") ?: return@abrir false
            val (rzOk, rz) = leer(padre, razon, "Razón raíz-vástago", vacioVale = true)
            if (!rzOk) return@abrir false
            val ig = num(incGrupo, "Densidad por grupo") ?: return@abrir false
            val ip = num(incPropia, "Densidad propia") ?: return@abrir false
            val ie = num(incExpansion, "Factor de expansión") ?: return@abrir false
            val ifr = num(incFraccion, "Fracción de carbono") ?: return@abrir false
            val ir = num(incRaices, "Raíces") ?: return@abrir false
            val itr = num(iteraciones, "Iteraciones") ?: return@abrir false
            if (dc <= 0 || dl <= 0 || fe <= 0 || fc <= 0 || fc > 1) {
                // leer already rejects negatives; this adds the stricter limits. Zero densities or
                // a zero expansion factor fail, and a carbon fraction of 1.2 fails while 1.0
                // passes.
                JOptionPane.showMessageDialog(padre,
                    Idiomas.t("Las densidades y el factor de expansión tienen que ser mayores que cero, " +
                        "y la fracción de carbono estar entre 0 y 1."),
                    Idiomas.t("Biomasa y carbono"), JOptionPane.WARNING_MESSAGE)
                return@abrir false
            }
            resultado = v.copy(
                densidadConifera = dc, densidadLatifoliada = dl,
                factorDeExpansion = fe, fraccionDeCarbono = fc,
                razonRaizVastago = rz?.takeIf { it > 0 },
                incertidumbres = u.copy(
                    densidadGrupoPct = ig, densidadPropiaPct = ip, factorExpansionPct = ie,
                    fraccionCarbonoPct = ifr, raicesPct = ir,
                    confianza = doubleArrayOf(0.80, 0.90, 0.95)[confianza.selectedIndex],
                    iteraciones = itr.toInt().coerceIn(200, 20_000))
            )
            true
        })
        // Null when the window is closed without a successful save. A blank or zero root-to-shoot
        // ratio is stored as null, and iterations are truncated and clamped, so 50 becomes 200 and
        // 2500.7 becomes 2500.
        return resultado
    }
}
