package com.prinono.samsungtvremote.core

/** Direção do D-pad. */
enum class Direction { Up, Down, Left, Right }
