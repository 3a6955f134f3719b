/*
 * Enumerates three button states: IDLE, LOADING and SUCCESS, with no failure value.
 */
package com.cyvetor.biziaapp

enum class ButtonState { IDLE, LOADING, SUCCESS }
