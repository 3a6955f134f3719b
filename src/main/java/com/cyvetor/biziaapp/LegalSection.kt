/*
 * Holds one block of legal text: a heading and its body.
 */
package com.cyvetor.biziaapp

data class LegalSection(val heading: String, val body: String)
