/*
 * Trigger hysteresis, with the caller storing held: at the defaults, 0.7 while released gives
 * true, 0.5 while held gives null, and 0.3 gives false.
 */
package com.prinono.samsungtvremote.core

/**
 * Estado das bordas dos gatilhos com histerese (press/release). Retorna true se acabou DE
 * PRESSIONAR (cruzou [pressAt] estando solto), false se acabou DE SOLTAR (caiu até [releaseAt]
 * estando pressionado), e null se nada mudou.
 */
fun triggerEdge(value: Float, held: Boolean, pressAt: Float = 0.65f, releaseAt: Float = 0.3f): Boolean? = when {
    !held && value >= pressAt -> true
    held && value <= releaseAt -> false
    else -> null
}
