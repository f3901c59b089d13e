@file:JvmName("DialogoDeAccesoKt")

package com.belleno.escritorio.modulos

import com.belleno.escritorio.cuenta.Acceso
import com.belleno.escritorio.cuenta.Cuenta
import com.belleno.escritorio.cuenta.SugerenciaDeCorreo

// Página donde se crean las cuentas.
private const val REGISTRO = "https://auth.producto.example/registro"

/**
 * Lo que hay que decirle y hacer según por dónde salió mal la cosa.
 *
 * [correo] es el que se intentó. Con él se calcula la sugerencia por dedo gordo: si
 * no vino, no hay sugerencia y el mensaje se queda como estaba.
 */
fun queHacer(r: Cuenta.Resultado, correo: String = ""): Acceso.Aviso =
    when (r.motivo) {
        // The when has no else branch, so a new Motivo value will not compile until it gets a
        // message here.
        Cuenta.Motivo.FALTAN_DATOS ->
            Acceso.Aviso("Escribe el correo y la contraseña.\nSon los mismos de la aplicación movil de BelleNo.")

        // With the default empty email no suggestion is made, and the plain message is shown.
        Cuenta.Motivo.CREDENCIALES -> {
            // Si el correo parece mal tecleado, se sugiere el que se quiso escribir.
            val sugerencia = SugerenciaDeCorreo.para(correo)
            if (sugerencia != null) {
                Acceso.Aviso(
                    "Correo o contraseña incorrectos.\n" +
                            "Revisa el correo: parece que quisiste escribir %s. Si no, vuelve " +
                            "a teclear la contraseña; el ojo del campo la enseña para poder leerla.",
                    listOf(sugerencia),
                )
            } else {
                Acceso.Aviso(
                    "Correo o contraseña incorrectos.\n" +
                            "Comprueba el correo y vuelve a escribir la contraseña; el ojo del " +
                            "campo la enseña para poder leerla. Si no la recuerdas, cambiala " +
                            "desde la aplicación movil de BelleNo.",
                )
            }
        }

        // The Reenviar button this text names is shown because the dialog sets its flag for this
        // same reason.
        Cuenta.Motivo.CORREO_SIN_VERIFICAR -> Acceso.Aviso(
            "La cuenta existe y la contraseña es correcta, pero falta verificar el correo.\n" +
                    "Busca el mensaje de BelleNo en tu bandeja -mira también en correo no " +
                    "deseado- y abre el enlace. Si no llego, pulsa Reenviar el correo de " +
                    "verificacion.",
        )

        Cuenta.Motivo.DEMASIADOS_INTENTOS -> Acceso.Aviso(
            "Demasiados intentos seguidos.\n" +
                    "El servidor está esperando antes de aceptar otro. Espera un minuto y " +
                    "vuelve a intentarlo.",
        )

        // The dialog also reports any exception thrown during a request with this reason, so the
        // text covers local failures as well as network ones.
        Cuenta.Motivo.SIN_RED -> Acceso.Aviso(
            "No se pudo hablar con el servidor de BelleNo.\n" +
                    "Comprueba la conexión a internet. Si estás en una red de oficina, puede " +
                    "que haga falta permitir api.producto.example.",
        )

        // La cuenta existe pero no tiene organización: se arregla desde el móvil.
        Cuenta.Motivo.SIN_ORGANIZACION -> Acceso.Aviso(
            "Esa cuenta no tiene ninguna organización activa.\n" +
                    "Abre la aplicación movil de BelleNo con esta misma cuenta y termina " +
                    "de crear tu organización; después vuelve aquí.",
        )

        // El plan no se vende en el escritorio: el mensaje dice dónde se compra.
        Cuenta.Motivo.SIN_PREMIUM -> Acceso.Aviso(
            "Esta cuenta no tiene Premium.\n" +
                    "El plan se compra en la aplicación movil de BelleNo, con esta misma " +
                    "cuenta. Mientras tanto, este equipo puede estrenar la prueba.",
        )

        // The server's own text fills the placeholder at the end of the message.
        Cuenta.Motivo.SERVIDOR -> Acceso.Aviso(
            "El servidor no pudo atender la petición.\n" +
                    "No es cosa de tu cuenta: vuelve a intentarlo en un momento. El servidor " +
                    "dijo: %s",
            listOf(r.mensaje),
        )

        // El mensaje ya viene hecho: aquí no se le reconstruye.
        Cuenta.Motivo.NINGUNO -> Acceso.Aviso(r.mensaje)
    }
