/*
 * Lists the customers with a search box and, under each one, its earliest unfinished task. It
 * collects the customer and task flows from the repository, filters the customers by the query,
 * and maps each customer id to its earliest open task. Each card shows the name, carrier, phone
 * and that task, red when missed. The query survives recreation, and tapping a card hands that
 * customer to onOpenCustomer.
 */
package com.zenladex.care.ui.customers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.Phone
import com.zenladex.care.domain.korean
import com.zenladex.care.ui.CarrierBadge
import com.zenladex.care.ui.isMissed
import com.zenladex.care.ui.theme.Red
import java.time.LocalDate

/** 고객 목록. 이름이나 전화번호로 찾고, 누르면 상세로. */
@Composable
fun CustomersScreen(repo: CareRepository, onOpenCustomer: (CustomerEntity) -> Unit) {
    val customers by repo.customers.collectAsStateWithLifecycle(emptyList())
    val tasks by repo.tasks.collectAsStateWithLifecycle(emptyList())
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Read on each recomposition and used only to colour missed tasks.
    val today = LocalDate.now()

    // A query with digits also matches the phone number, whatever dashes either side holds.
    val digits = Phone.digits(query)
    // A blank query shows everyone; otherwise the trimmed query must occur in the name, so " 김 "
    // searches for "김", or the query's digits must occur in the phone's digits. A query with no
    // digits matches names only.
    val shown = customers.filter {
        query.isBlank() || it.name.contains(query.trim()) || (digits.isNotEmpty() && Phone.digits(it.phone).contains(digits))
    }
    // The next open task per customer; a missed one comes first because it is the earliest.
    val next = tasks.filter { !it.done }.groupBy { it.customer.id }.mapValues { (_, t) -> t.minBy { it.date } }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = searchPlaceholder,
                singleLine = true,
            )
            // The clear button appears only while there is text to clear.
            if (query.isNotEmpty()) {
                TextButton(onClick = { query = "" }, content = clearSearchButtonContent)
            }
        }
        // The count is of the filtered list, not of all customers.
        Text(
            "고객 ${shown.size}명",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by id, so each card keeps its identity when the filtered list changes.
            items(shown, key = { it.id }) { c ->
                val task = next[c.id]
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { onOpenCustomer(c) }
                        .padding(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(c.name, style = MaterialTheme.typography.titleMedium)
                        CarrierBadge(Carrier.valueOf(c.carrier))
                    }
                    Text(c.phone, style = MaterialTheme.typography.bodyLarge)
                    // Customers with no open task show no next line.
                    if (task != null) {
                        // Red when the task is missed as of today, otherwise dimmed text.
                        Text(
                            "다음: ${task.date.korean()} · ${task.title}",
                            color = if (task.isMissed(today)) Red else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            item(content = listBottomSpacer)
        }
        // Shown only when there are no customers at all; when a search hides every customer, the
        // count reads 0 instead.
        if (customers.isEmpty()) Text("아직 등록한 고객이 없어요. [+ 등록]에서 추가하세요.", style = MaterialTheme.typography.bodyLarge)
    }
}
