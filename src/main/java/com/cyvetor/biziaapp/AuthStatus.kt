/*
 * Enumerates the three values an authentication status can take, starting with LOADING.
 */
package com.cyvetor.biziaapp

enum class AuthStatus { LOADING, LOGGED_OUT, LOGGED_IN }
