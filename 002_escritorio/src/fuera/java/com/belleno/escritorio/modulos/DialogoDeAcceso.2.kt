/*
 * Turns an account result into the notice shown to the user, choosing its text by the result's
 * failure reason. Most branches return fixed text. The credentials branch asks the
 * email-suggestion helper about the typed address, while the server and fallback branches carry
 * the result's own message, either as a value for a %s placeholder or as the whole text.
 */
package com.belleno.escritorio.modulos

import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.SugerenciaDeCorreo

private const val REGISTRO = "https://auth.bosqueapp.example/registro"

/**
 * Traduce el [Cuenta.Resultado] a lo que el usuario debe leer, según el motivo
 * por el que falló el acceso.
 */
fun queHacer(r: Cuenta.Resultado, correo: String = ""): Acceso.Aviso = when (r.motivo) {
    // The when is the function's expression body, so the notice built by the matching branch is
    // the return value.
    Cuenta.Motivo.FALTAN_DATOS -> Acceso.Aviso(
        "Escribe el correo y la contrasena.\n" +
            "Son los mismos de la aplicacion movil de BelleNo."
    )
    Cuenta.Motivo.CREDENCIALES -> {
        // Si el correo parece mal escrito, se sugiere la forma corregida.
        val sugerido = SugerenciaDeCorreo.para(correo)
        // With a suggestion, the text keeps a %s placeholder and the suggested address goes in as
        // its single value instead of being joined into the string.
        if (sugerido != null) {
            Acceso.Aviso(
                "Correo o contrasena incorrectos.\n" +
                    "Revisa el correo: parece que quisiste escribir %s." +
                    " Si no, vuelve a teclear la contrasena;" +
                    " el ojo del campo la ensena para poder leerla.",
                listOf(sugerido),
            )
        } else {
            // Without a suggestion, the notice is fixed text with no placeholders and no value
            // list.
            Acceso.Aviso(
                "Correo o contrasena incorrectos.\n" +
                    "Comprueba el correo y vuelve a escribir la contrasena;" +
                    " el ojo del campo la ensena para poder leerla." +
                    " Si no la recuerdas, cambiala desde la aplicacion movil de BelleNo."
            )
        }
    }
    Cuenta.Motivo.CORREO_SIN_VERIFICAR -> Acceso.Aviso(
        "La cuenta existe y la contrasena es correcta," +
            " pero falta verificar el correo.\n" +
            "Busca el mensaje de BelleNo en tu bandeja" +
            " -mira tambien en correo no deseado- y abre el enlace." +
            " Si no llego, pulsa Reenviar el correo de verificacion."
    )
    Cuenta.Motivo.DEMASIADOS_INTENTOS -> Acceso.Aviso(
        "Demasiados intentos seguidos.\n" +
            "El servidor esta esperando antes de aceptar otro." +
            " Espera un minuto y vuelve a intentarlo."
    )
    Cuenta.Motivo.SIN_RED -> Acceso.Aviso(
        "No se pudo hablar con el servidor de BelleNo.\n" +
            "Comprueba la conexion a internet. Si estas en una red de oficina," +
            " puede que haga falta permitir api.bosqueapp.example."
    )
    Cuenta.Motivo.SIN_ORGANIZACION -> Acceso.Aviso(
        "Esa cuenta no tiene ninguna organizacion activa.\n" +
            "Abre la aplicacion movil de BelleNo con esta misma cuenta" +
            " y termina de crear tu organizacion; despues vuelve aqui."
    )
    Cuenta.Motivo.SIN_PREMIUM -> Acceso.Aviso(
        "Esta cuenta no tiene Premium.\n" +
            "El plan se compra en la aplicacion movil de BelleNo," +
            " con esta misma cuenta. Mientras tanto," +
            " este equipo puede estrenar la prueba."
    )
    // The server's own message fills the %s, so it appears after the generic explanation.
    Cuenta.Motivo.SERVIDOR -> Acceso.Aviso(
        "El servidor no pudo atender la peticion.\n" +
            "No es cosa de tu cuenta: vuelve a intentarlo en un momento." +
            " El servidor dijo: %s",
        listOf(r.mensaje),
    )
    // NINGUNO shows the result's message on its own as the whole notice text.
    Cuenta.Motivo.NINGUNO -> Acceso.Aviso(r.mensaje)
}
