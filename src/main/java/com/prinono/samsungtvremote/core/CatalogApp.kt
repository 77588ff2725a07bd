package com.prinono.samsungtvremote.core

/** App do catálogo (nome, IDs, cor). */
data class CatalogApp(
    val name: String,
    val ids: List<String>,
    val color: Long
)
