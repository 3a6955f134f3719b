/*
 * Shows a shop's expenses screen: a summary card totaling the current month's entries, a
 * pull-to-refresh list of every expense, an add dialog and a delete prompt. ExpensesCloudScreen
 * reads the expense list and the loading, saving and error state from ExpensesViewModel, and sends
 * add, delete and reload requests back to it. Remembered local flags pick the visible dialog:
 * showAdd opens AddExpenseCloudDialog, and a non-null detail, set by tapping an ExpenseCloudCard,
 * opens the delete prompt. The add dialog checks its own fields and calls back only with a
 * description, a category and a positive amount, to which the screen adds a fixed "M-Pesa" payment
 * method.
 */
package com.cyvetor.biziaapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Always offered first in the category dropdown, even when no expense exists yet, so the category
 * list is never empty.
 */
val expenseCategories = listOf("Rent","Salaries","Utilities","Stock","Transport","Marketing")

@Composable
fun ExpensesCloudScreen(shopId:String,onMenu:()->Unit,bell:@Composable ()->Unit={},viewModel:ExpensesViewModel = viewModel()) {
    // At most one dialog shows at a time: detail holds the tapped expense and is reset to null on
    // any close of the delete prompt.
    var showAdd by remember { mutableStateOf(false) }; var detail by remember { mutableStateOf<ExpenseCloud?>(null) }
    // When offline, the add button shows a snackbar instead of opening the dialog, and its
    // container switches to the surface-variant color.
    val snack = remember { SnackbarHostState() }; val scope = rememberCoroutineScope(); val online by NetworkMonitor.isOnline().collectAsState()
    // The month key is remembered once, so it stays fixed for as long as the screen stays
    // composed. Only expenses whose created_at maps to that key count toward the card's total and
    // entry count, while the list below shows every expense.
    val month = remember { thisMonthKey() }; val monthly = viewModel.expenses.filter { localMonthKey(it.created_at)==month }; val total = monthly.sumOf { it.amount }
    // Defaults come first, then any category found on loaded expenses; blanks are dropped and
    // duplicates keep their first position. For example, expenses tagged "Stock" and "Fuel" give
    // the six defaults plus "Fuel" at the end. Matching is case-sensitive, so "stock" would appear
    // as its own entry.
    val categories = (expenseCategories+viewModel.expenses.map { it.category }).filter { it.isNotBlank() }.distinct()

    // The bell slot fills the top bar actions; the pull-to-refresh spinner follows
    // viewModel.loading and a pull calls load().
    Scaffold(topBar={TopAppBar(title={Text("Expenses")}, navigationIcon={IconButton(onClick=onMenu){Icon(Icons.Default.Menu,"Menu")}}, actions={bell()}, colors=TopAppBarDefaults.topAppBarColors(containerColor=MaterialTheme.colorScheme.primaryContainer))},
        snackbarHost={SnackbarHost(snack)},
        floatingActionButton={FloatingActionButton(onClick={ if(online) showAdd=true else scope.launch{snack.showSnackbar("You are offline")} }, containerColor=if(online)FloatingActionButtonDefaults.containerColor else MaterialTheme.colorScheme.surfaceVariant){Icon(Icons.Default.Add,"Add expense")}}
    ) { pad -> PullToRefreshBox(isRefreshing=viewModel.loading,onRefresh={viewModel.load()},modifier=Modifier.fillMaxSize().padding(pad)){ Column(Modifier.fillMaxSize()){
        // The total uses grouped thousands and two decimals, so 12345.5 shows as 12,345.50 in the
        // default locale.
        Card(Modifier.fillMaxWidth().padding(16.dp),shape=RoundedCornerShape(12.dp)){Row(Modifier.fillMaxWidth().padding(16.dp),verticalAlignment=Alignment.CenterVertically){Box(Modifier.size(44.dp).background(MaterialTheme.colorScheme.error.copy(alpha=.15f),CircleShape),contentAlignment=Alignment.Center){Icon(Icons.Default.Create,null,Modifier.size(22.dp),tint=MaterialTheme.colorScheme.error)};Spacer(Modifier.width(14.dp));Column(Modifier.weight(1f)){Text("This Month's Expenses",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp);Text("%,.2f".format(total),fontSize=22.sp,fontWeight=FontWeight.Bold,color=MaterialTheme.colorScheme.error)};Column(horizontalAlignment=Alignment.End){Text("Entries",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp);Text("${monthly.size}",fontSize=20.sp,fontWeight=FontWeight.Bold)}}}
        // Shown above the list whenever the view model holds an error, even when expenses are also
        // listed.
        if(viewModel.errorMessage.isNotEmpty()) Text(viewModel.errorMessage,modifier=Modifier.padding(horizontal=16.dp),color=MaterialTheme.colorScheme.error,fontSize=12.sp)
        // Branch order matters: a skeleton appears only while loading with nothing to show, so a
        // refresh of a filled list keeps the list visible. The 96dp bottom padding leaves the last
        // card clear of the floating button.
        when { viewModel.loading && viewModel.expenses.isEmpty() -> SkeletonList(rows=5); viewModel.expenses.isEmpty() -> EmptyState("No expenses yet","Tap + to record your first expense",action={Icon(Icons.Default.Add,null)}); else -> LazyColumn(contentPadding=PaddingValues(start=16.dp,top=4.dp,end=16.dp,bottom=96.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){items(viewModel.expenses){ExpenseCloudCard(it){detail=it}}} }
    } } }
    // On failure, ok is false and showAdd stays true, so the dialog stays open with its entries
    // for another try. On success it closes and a snackbar confirms the save.
    if(showAdd) AddExpenseCloudDialog(categories,viewModel.saving,{showAdd=false}){category,description,amount->viewModel.addExpense(shopId,category,description,amount,"M-Pesa"){ok->if(ok){showAdd=false;scope.launch{snack.showSnackbar("Expense saved")}}}}
    // Deletion is requested only when the expense has an id. The prompt closes straight away
    // without waiting for the view model to finish.
    detail?.let{expense->AlertDialog(onDismissRequest={detail=null},title={Text("Delete this expense?")},text={Text("\"${expense.description}\" (${"%,.2f".format(expense.amount)}) will be removed.")},confirmButton={TextButton(onClick={expense.id?.let{viewModel.deleteExpense(it)};detail=null;scope.launch{snack.showSnackbar("Expense deleted")}}){Text("Delete",color=MaterialTheme.colorScheme.error)}},dismissButton={TextButton(onClick={detail=null}){Text("Cancel")}})}
}

/**
 * Falls back to the category as the title when the description is blank, and shows the amount with
 * the same two-decimal format as the summary card.
 */
@Composable fun ExpenseCloudCard(e:ExpenseCloud,onClick:()->Unit){Card(Modifier.fillMaxWidth().clickable(onClick=onClick)){Row(Modifier.padding(16.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(e.description.ifBlank{e.category},fontWeight=FontWeight.Bold,fontSize=15.sp);Text("${e.category} • ${localPrettyDate(e.created_at)}",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp)};Text("%,.2f".format(e.amount),fontWeight=FontWeight.Bold,fontSize=16.sp,color=MaterialTheme.colorScheme.error)}}}

/**
 * The category starts at the first entry ("Rent" given the defaults) and is remembered, so later
 * changes to the list do not reset the selection.
 */
@Composable fun AddExpenseCloudDialog(categories:List<String>,saving:Boolean,onDismiss:()->Unit,onSave:(String,String,Double)->Unit){var description by remember { mutableStateOf("") }; var amount by remember { mutableStateOf("") }; var category by remember { mutableStateOf(categories.firstOrNull()?:"") }; var menu by remember { mutableStateOf(false) }; var custom by remember { mutableStateOf(false) }; var customText by remember { mutableStateOf("") }; var error by remember { mutableStateOf("") }
    fun save(){val n=amount.toDoubleOrNull();error=when{description.isBlank()->"Enter a description."; category.isBlank()->"Choose or add a category."; n==null||n<=0->"Enter a valid amount.";else->{onSave(category,description.trim(),n);""}}}
    // The transparent Box over the read-only field catches the tap and opens the menu. Custom mode
    // swaps the dropdown for a text field, and "Use" commits only non-empty trimmed text. Save is
    // disabled while a save is running, so one tap cannot send two requests.
    AlertDialog(onDismissRequest=onDismiss,title={Text("Add Expense")},text={Column(Modifier.verticalScroll(rememberScrollState()),verticalArrangement=Arrangement.spacedBy(8.dp)){OutlinedTextField(description,{description=it},label={Text("Description")},singleLine=true,modifier=Modifier.fillMaxWidth());if(custom){Row(verticalAlignment=Alignment.CenterVertically){OutlinedTextField(customText,{customText=it},label={Text("Custom category name")},singleLine=true,modifier=Modifier.weight(1f));Spacer(Modifier.width(8.dp));TextButton(onClick={custom=false;customText=""}){Text("Cancel")};OutlinedButton(onClick={val value=customText.trim();if(value.isNotEmpty()){category=value;custom=false;customText=""}}){Text("Use")}}}else{Box{OutlinedTextField(category,{},label={Text("Category")},readOnly=true,trailingIcon={Icon(Icons.Default.ArrowDropDown,null)},modifier=Modifier.fillMaxWidth());Box(Modifier.matchParentSize().clickable{menu=true});DropdownMenu(expanded=menu,onDismissRequest={menu=false}){categories.forEach{DropdownMenuItem(text={Text(it)},onClick={category=it;menu=false})};HorizontalDivider();DropdownMenuItem(text={Text("+ Custom category")},onClick={custom=true;menu=false})}}};OutlinedTextField(amount,{amount=it},label={Text("Amount (KSh)")},keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal),singleLine=true,modifier=Modifier.fillMaxWidth());Text("Payment: M-Pesa",color=MaterialTheme.colorScheme.onSurfaceVariant,fontSize=12.sp);if(error.isNotEmpty())Text(error,color=MaterialTheme.colorScheme.error,fontSize=12.sp)}},confirmButton={TextButton(onClick=::save,enabled=!saving){Text(if(saving)"Saving..." else "Save")}},dismissButton={TextButton(onClick=onDismiss){Text("Cancel")}})}
