package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cuenta.Funcion
import com.belleno.escritorio.cuenta.Funciones
import com.belleno.escritorio.proyecto.Preferencias
import com.talbetec.data.registrarError

/**
 * Un clic para que Claude y el programa se encuentren: se apunta en Claude,
 * abre su ventana y enciende el puente si hace falta para que pueda
 * contestarle.
 */
object ConexionConClaude {

    data class Resultado(
        /** Si falla, un renglón en claro con lo que hay que arreglar. */
        val problema: String?,
        /** Si acaba de escribir el registro (y hay que reiniciar para que se note). */
        val cambio: Boolean,
        val claudeAbierto: Boolean,
        val puenteEncendido: Boolean,
        /** Si el puente no se pudo encender (sin plan, por ejemplo). */
        val avisoPuente: String? = null
    ) {
        /**
         * A Claude opened by this call reads the new registration by itself. A restart only helps
         * if Claude was already open.
         */
        val hayQueReiniciar: Boolean get() = problema == null && cambio && claudeAbierto
    }

    /**
     * Se apunta, abre Claude y enciende el puente.
     *
     * @param abrirClaude si es verdad, abre Claude cuando no hay ya una
     *   ventana suya abierta.
     */
    fun conectar(abrirClaude: Boolean = true): Resultado {
        // Saved first, so alArrancar will sign up again on the next start even if something below
        // fails.
        Preferencias.guardarClaudeAutomatico(true)
        val registro = RegistroEnClaude.apuntarseDiciendo()

        // El puente se enciende si no lo estaba y el plan lo permite.
        var avisoPuente: String? = null
        if (!Servidor.abierto) {
            avisoPuente = Funciones.mensajeSiNoSePuede(Funcion.AUTOMATIZACION)
            if (avisoPuente == null) {
                // Any failure is only logged. puenteEncendido reports the real state afterwards.
                // The orders are installed before the server opens, and the preference is saved
                // only if opening did not throw.
                runCatching {
                    Catalogo.instalar()
                    Servidor.abrir()
                    Preferencias.guardarConexionClaude(true)
                }.onFailure { registrarError("No se pudo abrir el puente para Claude", it) }
            }
        }

        val estabaAbierto = LanzadorDeClaude.abierto()
        var problema = registro.problema
        // Claude is opened only when signing up had no problem. A failure to open becomes the
        // problem.
        if (problema == null && abrirClaude && !estabaAbierto) {
            problema = LanzadorDeClaude.abrir()
        }

        return Resultado(
            problema = problema,
            cambio = registro.cambio,
            claudeAbierto = estabaAbierto,
            puenteEncendido = Servidor.abierto,
            avisoPuente = avisoPuente
        )
    }

    /**
     * Al arrancar, vuelve a apuntarse si se había conectado antes y Claude
     * está instalado. Sin ventana ni aviso; solo devuelve algo si el
     * registro cambió.
     */
    fun alArrancar(): Resultado? {
        if (!Preferencias.claudeAutomatico()) return null
        if (RegistroEnClaude.consolaDeEstaInstalacion() == null) return null
        if (!RegistroEnClaude.claudeInstalado()) return null
        // Any exception here gives null, so startup never fails because of this.
        val registro = runCatching { RegistroEnClaude.apuntarseDiciendo() }.getOrNull() ?: return null
        return if (registro.problema == null && registro.cambio) Resultado(
            problema = null,
            cambio = true,
            claudeAbierto = LanzadorDeClaude.abierto(),
            puenteEncendido = Servidor.abierto
        ) else null
    }

    /** Se borra del registro de Claude y recuerda que no hay que volver a apuntarse. */
    fun desconectar(): String? {
        // Cleared before erasing, so startup does not sign up again even if erasing reports a
        // problem.
        Preferencias.guardarClaudeAutomatico(false)
        return RegistroEnClaude.borrarse()
    }
}
