package com.prinono.samsungtvremote.core

/** Metadados lidos do device description XML do TV (descoberta). */
data class DescribedDevice(
    val friendlyName: String?,
    val manufacturer: String?,
    val modelName: String?
)
