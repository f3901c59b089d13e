package com.belleno.escritorio.cuenta

object Configuracion {
    /** La puerta de la cuenta. */
    const val SERVIDOR = "https://api.cuenta-ejemplo.example"

    /** El aviso de actualizacion: un anuncio con los datos de la ultima
     *  version. */
    const val ACTUALIZACIONES = "https://cuenta-ejemplo.example/escritorio/version.json"
}
