/*
 * Mutable draft line item holding quantity and unit price as strings, with quantity starting at
 * "1".
 */
package com.cyvetor.biziaapp

data class DraftItem(var description: String = "", var quantity: String = "1", var unitPrice: String = "")
