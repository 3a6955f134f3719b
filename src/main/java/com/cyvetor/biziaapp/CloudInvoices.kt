/*
 * The shop's invoices: a pull-to-refresh list of InvoiceCards (status and balance), a form that
 * creates an invoice with its lines, discount, deposit, due date, notes and status, and the opened
 * invoice with its items, totals and payments, from which it is edited, paid, re-statused, deleted
 * or shared as text or as a PDF. Everything is read from and sent to InvoicesViewModel; a tap on a
 * card goes through InvoiceItemContent and LoadAndOpenInvoice, which load the lines and payments
 * and set openInvoice.
 */
package com.cyvetor.biziaapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// 1500.0 fills a field as "1500", 12.5 as "12.5".
private fun plain(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoicesCloudScreen(openDrawer: () -> Unit, bell: @Composable () -> Unit, vm: InvoicesViewModel) {
    val openInvoice = remember { mutableStateOf<InvoiceCloud?>(null) }; var showCreate by remember { mutableStateOf(false) }
    // The snackbar host and scope live here so a message sent while the invoice view closes (after a
    // delete) still shows on the list.
    val snack = remember { SnackbarHostState() }; val scope = rememberCoroutineScope(); val online by NetworkMonitor.isOnline().collectAsState()
    val notify: (String) -> Unit = { scope.launch { snack.showSnackbar(it) } }
    val needsNet: (() -> Unit) -> Unit = { action -> if (online) action() else notify("You are offline") }
    openInvoice.value?.let { opened ->
        // Every change reloads the list, so the fresh row (new balance, status) replaces the one tapped.
        InvoiceView(vm.invoices.find { it.id == opened.id } ?: opened, vm, snack, notify, needsNet) { openInvoice.value = null }
        return
    }
    Scaffold(topBar={TopAppBar(title={Text("Invoices")}, navigationIcon={IconButton(onClick=openDrawer){Icon(Icons.Default.Menu,"Menu")}}, actions={bell()}, colors=TopAppBarDefaults.topAppBarColors(containerColor=MaterialTheme.colorScheme.primaryContainer))},
        snackbarHost={SnackbarHost(snack)},
        floatingActionButton={FloatingActionButton(onClick={needsNet{showCreate=true}}){Icon(Icons.Default.Add,"New invoice")}}
    ) { pad -> PullToRefreshBox(isRefreshing=vm.loading,onRefresh={vm.load()},modifier=Modifier.fillMaxSize().padding(pad)){ Column(Modifier.fillMaxSize()){
        vm.offlineNotice?.let { Text(it,modifier=Modifier.padding(horizontal=16.dp,vertical=8.dp),color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp) }
        if(vm.errorMessage.isNotEmpty()) Text(vm.errorMessage,modifier=Modifier.padding(horizontal=16.dp),color=MaterialTheme.colorScheme.error,fontSize=12.sp)
        val list = vm.invoices
        when { vm.loading && list.isEmpty() -> SkeletonList(rows=5); list.isEmpty() -> EmptyState("No invoices yet","Tap + to create your first invoice",action={Icon(Icons.Default.Add,null)})
            else -> LazyColumn(contentPadding=PaddingValues(start=16.dp,top=8.dp,end=16.dp,bottom=96.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
                items(list.size, key={list[it].id}){ i -> InvoiceItemContent(list, vm, openInvoice)(this, i) } } }
    } } }
    // The form stays open with its entries when the server refuses it; the refusal shows in it.
    if(showCreate) InvoiceFormDialog("New Invoice", null, emptyList(), vm.saving, vm.errorMessage, {showCreate=false}){ d, lines ->
        vm.createInvoice(d.customer_name, d.customer_phone, d.status, d.due_date, d.discount, d.deposit, d.notes, lines){ ok -> if(ok){ showCreate=false; notify("Invoice created") } } }
}

@Composable
fun InvoiceCard(inv: InvoiceCloud, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick=onClick)){Row(Modifier.padding(16.dp),verticalAlignment=Alignment.CenterVertically){
        Column(Modifier.weight(1f)){Text(inv.invoice_no,fontWeight=FontWeight.Bold,fontSize=15.sp);Text(inv.customer_name,fontSize=14.sp)
            Text(listOfNotNull(prettyDate(inv.created_at), inv.due_date?.let{"Due ${prettyDate(it)}"}).joinToString(" • "),color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp)}
        Column(horizontalAlignment=Alignment.End){Text("Balance ${money(inv.total)}",fontWeight=FontWeight.Bold,fontSize=15.sp);StatusLabel(inv.status)}
    }}
}

@Composable
private fun StatusLabel(status: String) =
    Text(status.uppercase(), color=if(status=="paid") Color(0xFF2E7D32) else Color(0xFFF57C00), fontWeight=FontWeight.Bold, fontSize=12.sp)

@Composable
private fun TotalRow(label: String, value: String, bold: Boolean = false) =
    Row(Modifier.fillMaxWidth()){Text(label,Modifier.weight(1f),fontWeight=if(bold)FontWeight.Bold else null);Text(value,fontWeight=if(bold)FontWeight.Bold else null)}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InvoiceView(inv: InvoiceCloud, vm: InvoicesViewModel, snack: SnackbarHostState, notify: (String) -> Unit, needsNet: (() -> Unit) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf(false) }; var paying by remember { mutableStateOf(false) }; var deleting by remember { mutableStateOf(false) }
    // Handed to createAndShareInvoicePdf, which closes the choice once the PDF is shared and clears
    // the progress flag either way.
    val showShareChoice = remember { mutableStateOf(false) }; val generatingPdf = remember { mutableStateOf(false) }
    val paid = inv.status == "paid"
    BackHandler(onBack=onBack)
    // Reloaded whenever the invoice row changes, so another member's payment or edit shows up.
    LaunchedEffect(inv) { vm.loadItems(inv.id); vm.loadPayments(inv.id) }
    Scaffold(topBar={TopAppBar(title={Text(inv.invoice_no)}, navigationIcon={IconButton(onClick=onBack){Icon(Icons.AutoMirrored.Filled.ArrowBack,"Back")}}, colors=TopAppBarDefaults.topAppBarColors(containerColor=MaterialTheme.colorScheme.primaryContainer),
        actions={IconButton(onClick={showShareChoice.value=true}){Icon(Icons.Default.Share,"Share")};IconButton(onClick={needsNet{editing=true}}){Icon(Icons.Default.Edit,"Edit")};IconButton(onClick={needsNet{deleting=true}}){Icon(Icons.Default.Delete,"Delete")}})},
        snackbarHost={SnackbarHost(snack)}
    ) { pad -> Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
        if(vm.errorMessage.isNotEmpty()) Text(vm.errorMessage,color=MaterialTheme.colorScheme.error,fontSize=12.sp)
        Text(inv.customer_name,fontWeight=FontWeight.Bold,fontSize=18.sp); if(inv.customer_phone.isNotBlank()) Text(inv.customer_phone)
        Text("Date: ${prettyDate(inv.created_at)}"+(inv.due_date?.let{" • Due: ${prettyDate(it)}"}?:""),color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=13.sp)
        Row(verticalAlignment=Alignment.CenterVertically){StatusLabel(inv.status);Spacer(Modifier.weight(1f))
            OutlinedButton(onClick={needsNet{vm.setStatus(inv.id, if(paid)"unpaid" else "paid"){ok->if(ok)notify("Status changed")}}}){Text(if(paid)"Mark as unpaid" else "Mark as paid")}}
        HorizontalDivider(); Text("Items",fontWeight=FontWeight.Bold)
        vm.items.forEach{Row(verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(it.description);Text("${it.quantity} x ${money(it.unit_price)}",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp)};Text(money(it.line_total))}}
        HorizontalDivider()
        TotalRow("Subtotal",money(inv.subtotal)); if(inv.discount>0) TotalRow("Discount","-${money(inv.discount)}"); if(inv.deposit>0) TotalRow("Deposit paid","-${money(inv.deposit)}")
        TotalRow("Balance due",money(inv.total),bold=true)
        if(inv.notes.isNotBlank()) Text(inv.notes,color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=13.sp)
        HorizontalDivider()
        Row(verticalAlignment=Alignment.CenterVertically){Text("Payments",fontWeight=FontWeight.Bold,modifier=Modifier.weight(1f));Button(onClick={needsNet{paying=true}},enabled=inv.total>0){Text("Record payment")}}
        if(vm.payments.isEmpty()) Text("No payments yet",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=13.sp)
        vm.payments.forEach{Row{Column(Modifier.weight(1f)){Text(prettyDate(it.created_at));if(it.notes.isNotBlank())Text(it.notes,fontSize=12.sp)};Text(money(it.amount),fontWeight=FontWeight.Bold)}}
    } }
    if(showShareChoice.value) AlertDialog(onDismissRequest={if(!generatingPdf.value)showShareChoice.value=false},title={Text("Share invoice")},
        text={Column{if(generatingPdf.value)Row(verticalAlignment=Alignment.CenterVertically){CircularProgressIndicator(Modifier.size(20.dp));Spacer(Modifier.width(12.dp));Text("Generating PDF...")}
            else{TextButton(onClick={showShareChoice.value=false;shareInvoiceText(context,buildInvoiceText(vm.shop,inv,vm.items))}){Text("Share as text")}
                TextButton(onClick={generatingPdf.value=true;scope.launch{createAndShareInvoicePdf(vm.shop,context,inv,vm.items,showShareChoice,generatingPdf)}}){Text("Share as PDF")}}}},
        confirmButton={TextButton(onClick={showShareChoice.value=false},enabled=!generatingPdf.value){Text("Cancel")}})
    // A refused edit (a paid invoice, or bad entries) shows the view model's editBlockedMessage in the form.
    if(editing) InvoiceFormDialog("Edit Invoice", inv, vm.items, vm.saving, vm.editBlockedMessage ?: vm.errorMessage, {editing=false;vm.clearEditBlockedMessage()}){ d, lines ->
        vm.updateInvoice(inv.id, d.customer_name, d.customer_phone, d.due_date, d.discount, d.notes, lines){ ok -> if(ok){ editing=false; notify("Invoice updated") } } }
    if(paying) PaymentDialog(inv.total, vm.saving, vm.errorMessage, {paying=false}){ amount, notes -> vm.recordPayment(inv.id, amount, notes){ ok -> if(ok){ paying=false; notify("Payment recorded") } } }
    if(deleting) AlertDialog(onDismissRequest={deleting=false},title={Text("Delete this invoice?")},text={Text("${inv.invoice_no} for ${inv.customer_name} will be removed.")},
        confirmButton={TextButton(onClick={deleting=false;vm.delete(inv.id){ok->if(ok){onBack();notify("Invoice deleted")}}}){Text("Delete",color=MaterialTheme.colorScheme.error)}},dismissButton={TextButton(onClick={deleting=false}){Text("Cancel")}})
}

/**
 * Create (start == null: with deposit and status) or edit form. Refuses, before sending, what the
 * server would refuse: a blank customer, a line without a description, a quantity below 1 (blank or
 * unreadable quantities go out as 1, as the view model sends them), a due date not in yyyy-MM-dd,
 * a negative or unreadable discount or deposit. The draft goes back as an InvoiceCloud.
 */
@Composable
private fun InvoiceFormDialog(title: String, start: InvoiceCloud?, startLines: List<InvoiceItemCloud>, saving: Boolean, serverError: String, onDismiss: () -> Unit, onSave: (InvoiceCloud, List<DraftItem>) -> Unit) {
    var name by remember { mutableStateOf(start?.customer_name ?: "") }; var phone by remember { mutableStateOf(start?.customer_phone ?: "") }
    var due by remember { mutableStateOf(start?.due_date ?: "") }; var notes by remember { mutableStateOf(start?.notes ?: "") }
    var discount by remember { mutableStateOf(start?.discount?.takeIf{it>0}?.let(::plain) ?: "") }; var deposit by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("unpaid") }; var error by remember { mutableStateOf("") }
    val lines = remember { startLines.map { DraftItem(it.description, it.quantity.toString(), plain(it.unit_price)) }.ifEmpty { listOf(DraftItem()) }.toMutableStateList() }
    fun save(){ val disc = discount.ifBlank{"0"}.toDoubleOrNull(); val dep = deposit.ifBlank{"0"}.toDoubleOrNull()
        error = when { name.isBlank() -> "Enter the customer's name."; lines.any{it.description.isBlank()} -> "Every item needs a description."
            lines.any{(it.quantity.toIntOrNull() ?: 1) < 1} -> "Every item needs a quantity of at least 1."
            due.isNotBlank() && !Regex("\\d{4}-\\d{2}-\\d{2}").matches(due.trim()) -> "Enter the due date as yyyy-MM-dd."
            disc == null || disc < 0 || dep == null || dep < 0 -> "Discount and deposit must be numbers of 0 or more."
            else -> { onSave(InvoiceCloud(customer_name=name.trim(), customer_phone=phone.trim(), status=status, due_date=due.trim(), notes=notes.trim(), discount=disc, deposit=dep), lines.toList()); "" } } }
    val decimal = KeyboardOptions(keyboardType=KeyboardType.Decimal)
    AlertDialog(onDismissRequest=onDismiss,title={Text(title)},text={Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(8.dp)){
        OutlinedTextField(name,{name=it},label={Text("Customer name")},singleLine=true,modifier=Modifier.fillMaxWidth())
        OutlinedTextField(phone,{phone=it},label={Text("Customer phone")},singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Phone),modifier=Modifier.fillMaxWidth())
        OutlinedTextField(due,{due=it},label={Text("Due date (yyyy-MM-dd)")},singleLine=true,modifier=Modifier.fillMaxWidth())
        Text("Items",fontWeight=FontWeight.Bold)
        lines.forEachIndexed{ i, ln ->
            Row(verticalAlignment=Alignment.CenterVertically){OutlinedTextField(ln.description,{lines[i]=ln.copy(description=it)},label={Text("Item ${i+1}")},singleLine=true,modifier=Modifier.weight(1f))
                if(lines.size>1) IconButton(onClick={lines.removeAt(i)}){Icon(Icons.Default.Close,"Remove item ${i+1}")}}
            Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){OutlinedTextField(ln.quantity,{lines[i]=ln.copy(quantity=it)},label={Text("Qty")},singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Number),modifier=Modifier.weight(1f))
                OutlinedTextField(ln.unitPrice,{lines[i]=ln.copy(unitPrice=it)},label={Text("Unit price")},singleLine=true,keyboardOptions=decimal,modifier=Modifier.weight(1.5f))}
        }
        TextButton(onClick={lines.add(DraftItem())}){Icon(Icons.Default.Add,null);Text("Add item")}
        OutlinedTextField(discount,{discount=it},label={Text("Discount")},singleLine=true,keyboardOptions=decimal,modifier=Modifier.fillMaxWidth())
        if(start==null){ OutlinedTextField(deposit,{deposit=it},label={Text("Deposit")},singleLine=true,keyboardOptions=decimal,modifier=Modifier.fillMaxWidth())
            Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){listOf("unpaid","paid").forEach{s->FilterChip(selected=status==s,onClick={status=s},label={Text(s.replaceFirstChar{it.uppercase()})})}} }
        OutlinedTextField(notes,{notes=it},label={Text("Notes")},modifier=Modifier.fillMaxWidth())
        error.ifEmpty{serverError}.takeIf{it.isNotEmpty()}?.let{Text(it,color=MaterialTheme.colorScheme.error,fontSize=12.sp)}
    }},confirmButton={TextButton(onClick=::save,enabled=!saving){Text(if(saving)"Saving..." else "Save")}},dismissButton={TextButton(onClick=onDismiss){Text("Cancel")}})
}

/** The amount starts at the balance due, so one tap pays the invoice in full. */
@Composable
private fun PaymentDialog(balance: Double, saving: Boolean, serverError: String, onDismiss: () -> Unit, onSave: (Double, String) -> Unit) {
    var amount by remember { mutableStateOf(plain(balance)) }; var notes by remember { mutableStateOf("") }; var error by remember { mutableStateOf("") }
    fun save(){ val n = amount.toDoubleOrNull(); error = if(n==null||n<=0) "Enter an amount greater than zero." else { onSave(n, notes.trim()); "" } }
    AlertDialog(onDismissRequest=onDismiss,title={Text("Record Payment")},text={Column(verticalArrangement=Arrangement.spacedBy(8.dp)){
        Text("Balance due: ${money(balance)}",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=13.sp)
        OutlinedTextField(amount,{amount=it},label={Text("Amount")},singleLine=true,keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal),modifier=Modifier.fillMaxWidth())
        OutlinedTextField(notes,{notes=it},label={Text("Notes")},singleLine=true,modifier=Modifier.fillMaxWidth())
        error.ifEmpty{serverError}.takeIf{it.isNotEmpty()}?.let{Text(it,color=MaterialTheme.colorScheme.error,fontSize=12.sp)}
    }},confirmButton={TextButton(onClick=::save,enabled=!saving){Text(if(saving)"Saving..." else "Save")}},dismissButton={TextButton(onClick=onDismiss){Text("Cancel")}})
}
