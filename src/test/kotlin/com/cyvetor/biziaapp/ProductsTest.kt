/*
 * Exercises the inventory screen and compares what it shows with product rows read straight from
 * the backend. InventoryTest provides helpers that click by semantics action, assert absence,
 * retype fields and fetch the products table. ProductsTest builds a style of two colours by two
 * sizes, then checks validation, restock, set quantity and delete with undo, including two
 * deletions in a row. It also checks a gallery photo that lands on one colour's variants.
 * ProductsAssistantTest seeds one variant before launch and runs with the ASSISTANT role to check
 * that only restocking is offered.
 */
package com.cyvetor.biziaapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

abstract class InventoryTest : BiziaTest() {
    /**
     * Waits until at least i + 1 nodes match, then sends OnClick to the i-th.
     */
    fun tap(m: SemanticsMatcher, i: Int = 0) { compose.waitUntil(20_000) { compose.onAllNodes(m).fetchSemanticsNodes().size > i }; compose.onAllNodes(m)[i].performSemanticsAction(SemanticsActions.OnClick) }
    fun tap(text: String, i: Int = 0) = tap(hasText(text), i)
    fun icon(d: String) = tap(hasContentDescription(d))
    /**
     * Asserts at once without waiting, so callers first wait for text showing the screen has
     * loaded.
     */
    fun none(m: SemanticsMatcher) = assertEquals(0, compose.onAllNodes(m).fetchSemanticsNodes().size)
    /**
     * Clears the field first, as it may already hold an earlier entry or the current quantity.
     */
    fun retype(label: String, v: String) { compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance(); type(label, v) }
    fun rows() = runBlocking { supabase.postgrest["products"].select().decodeList<ProductCloud>() }
    fun openInventory() { icon("Menu"); tap(hasText("Inventory") and hasClickAction()) }
}

class ProductsTest : InventoryTest() {
    /**
     * Keys by colour and size; two rows with the same pair would leave only the last.
     */
    fun qty() = rows().associate { "${it.color} ${it.size}" to it.quantity }

    // Inventory: add a style, restock, set quantity, delete with undo, colour photo; refusals.
    @Test fun stylesVariantsStockAndPhotos() {
        openInventory(); waitForText("No products yet"); icon("Add style")
        // A product name alone is refused before colours and sizes exist.
        type("Product", "Tee"); tap("Save"); waitForText("Add at least one colour and one size.")
        type("Category", "Shirts"); type("Design", "Plain"); type("Selling price", "500"); type("Cost price", "300"); type("Minimum stock", "2")
        type("Colours (comma separated)", "Red, Blue"); type("Sizes (comma separated)", "M, L")
        type("Red M quantity", "-1"); type("Red L quantity", "1"); type("Blue M quantity", "3")
        tap("Save"); waitForText("Quantity cannot be negative."); retype("Red M quantity", "5"); tap("Save")
        // 2 colours × 2 sizes = 4 variants, and 5 + 1 + 3 + 0 = 9 with Blue L left blank. Red L at
        // 1 and Blue L at 0 are under the minimum of 2.
        waitForText("4 variants • 9 in stock"); waitForText("2 low")
        assertEquals(mapOf("Red M" to 5, "Red L" to 1, "Blue M" to 3, "Blue L" to 0), qty())
        tap("Tee"); waitForText("Total stock: 9"); waitForText("2 variants low on stock")
        icon("Restock Red L"); type("Quantity to add", "0"); tap("Save"); waitForText("Enter a quantity greater than zero.")
        // 9 + 4 = 13.
        retype("Quantity to add", "4"); tap("Save"); waitForText("Total stock: 13")
        icon("Set quantity Blue L"); retype("Quantity", "-2"); tap("Save"); waitForText("Quantity cannot be negative.")
        // Blue L goes from 0 to 7: 13 + 7 = 20.
        retype("Quantity", "7"); tap("Save"); waitForText("Total stock: 20")
        assertEquals(mapOf("Red M" to 5, "Red L" to 5, "Blue M" to 3, "Blue L" to 7), qty())
        val vm = ViewModelProvider(compose.activity)["products-${me.id}", ProductsViewModel::class.java]
        // Undo restores the variant under a new id, so the old id tells the two apart.
        val old = vm.products.first { it.color == "Blue" && it.size == "M" }.id
        icon("Delete Blue M"); waitForText("Delete this variant?"); tap("Delete"); waitForText("Variant removed"); tap("Undo")
        waitForText("Variant restored"); await("restored") { vm.products.any { it.color == "Blue" && it.size == "M" && it.id != old } }
        waitForText("Total stock: 20"); assertEquals(3, qty()["Blue M"])
        // A second removal while the first one's snackbar shows: after the first times out, the second's Undo restores.
        icon("Delete Blue M"); tap("Delete"); waitForText("Variant removed"); icon("Delete Red L"); tap("Delete"); waitForText("Total stock: 12")
        // Advancing the clock 4.5 seconds lets the first snackbar expire, so Undo restores only
        // Red L: 12 + 5 = 17. Blue M stays deleted.
        compose.mainClock.advanceTimeBy(4_500); tap("Undo"); waitForText("Variant restored"); waitForText("Total stock: 17"); await("deleted") { "Blue M" !in qty() }
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=")
        val file = File(compose.activity.cacheDir, "red.png").apply { writeBytes(png) }
        // The second Photo control is used; the checks below show the photo lands on both Red
        // variants.
        tap("Photo", 1); tap("Choose from gallery")
        // peekNextStartedActivityForResult reads the gallery request without consuming it, and
        // receiveResult answers that request with the file's URI.
        val act = shadowOf(compose.activity); val req = act.peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_GET_CONTENT, req.action)
        act.receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitForText("Photo saved")
        val photos = rows().associate { "${it.color} ${it.size}" to it.photo_url }
        // Both Red variants share one URL, while Blue L keeps an empty photo_url.
        val url = photos.getValue("Red M"); assertEquals(url, photos["Red L"]); assertEquals("", photos["Blue L"])
        // The uploaded photo read back from its URL must equal the bytes written to the file.
        assertArrayEquals(png, URL(url).readBytes())
        compose.onNodeWithContentDescription("Back").performClick(); waitForText("3 variants • 17 in stock")
    }
}

class ProductsAssistantTest : InventoryTest() {
    override val role = "ASSISTANT"
    override fun beforeLaunch() {
        var ok: Boolean? = null
        ProductsViewModel().addVariants("Cap", "", "", 100.0, 50.0, 0, "", listOf(Triple("Black", "S", 2)), emptyMap()) { ok = it }
        await("add") { ok != null }; check(ok == true)
    }

    // Inventory: an ASSISTANT may restock but sees no add, edit, quantity, photo or delete controls.
    @Test fun assistantOnlyRestocks() {
        // The absence checks follow the loaded list, so a screen still loading cannot pass them.
        openInventory(); waitForText("1 variants • 2 in stock"); none(hasContentDescription("Add style"))
        tap("Cap"); waitForText("Total stock: 2"); compose.onNodeWithContentDescription("Restock Black S").assertExists()
        listOf("Set quantity Black S", "Edit Black S", "Delete Black S").forEach { none(hasContentDescription(it)) }
        listOf("Photo", "Edit style").forEach { none(hasText(it)) }; none(hasText("Cost:", substring = true))
        // 2 + 3 = 5.
        icon("Restock Black S"); type("Quantity to add", "3"); tap("Save"); waitForText("Total stock: 5")
    }
}
