package com.talbetec.data.gnss

/** Cómo se habla con el GNSS: por Bluetooth, por Wifi o por USB. */
enum class Conexion(
    val etiqueta: String,
) {
    BLUETOOTH("Bluetooth"),
    /**
     * Classic Bluetooth and Bluetooth LE are separate entries, each with its own label.
     */
    BLUETOOTH_LE("Bluetooth LE"),
    WIFI("Wifi (TCP)"),
    USB("USB"),
}
