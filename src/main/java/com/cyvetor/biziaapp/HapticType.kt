/*
 * Four named haptic feedback kinds, with no data attached.
 */
package com.cyvetor.biziaapp

enum class HapticType { LIGHT, SUCCESS, ERROR, HEAVY }
