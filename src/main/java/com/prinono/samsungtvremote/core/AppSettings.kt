package com.prinono.samsungtvremote.core

/** Preferências do app. */
data class AppSettings(
    val haptics: Boolean = true,
    val keepScreenOnInGame: Boolean = true,
    val darkTheme: Boolean = true,
    val voicePressEnter: Boolean = false,
    /** Hold-to-repeat do D-pad: atraso até começar a repetir (ms). */
    val repeatDelayMs: Long = 180,
    /** Hold-to-repeat do D-pad: intervalo entre repetições (ms). */
    val repeatIntervalMs: Long = 60,
    /** Zona morta do analógico do controle. */
    val stickDeadzone: Float = 0.38f,
    /** Background mode: sombra preta por cima da animação. */
    val backgroundDim: Float = 0.55f,
    /** Background mode: blur aplicado na animação. */
    val backgroundBlur: Float = 0f,
    /** Background mode: lado maior alvo da imagem exportada. */
    val backgroundLongSide: Int = 0,
    /** Background mode: URI da imagem original. */
    val backgroundSourceUri: String? = null,
    /** Background mode: já exibiu o diálogo de seleção de qualidade. */
    val backgroundQualityPrompted: Boolean = false
)
