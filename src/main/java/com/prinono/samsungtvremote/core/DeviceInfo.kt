package com.prinono.samsungtvremote.core

/** Metadados da TV (nome, modelo, MAC). */
data class DeviceInfo(val name: String?, val model: String?, val mac: String?)
