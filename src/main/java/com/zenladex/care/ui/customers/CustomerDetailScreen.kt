/*
 * Shows one customer: stored details, a management schedule worked out on each composition, and
 * buttons to call, text, edit, make the change form or delete. The schedule joins
 * ScheduleBuilder's items for the activation date, target plan, plan-change result and the
 * repository's month mode with one ADDON_CANCEL item per add-on, all sorted by date. Done marks
 * come from matching each item title against the titles of done add-ons and the plan-change flag.
 * Delete goes through a confirmation dialog and runs in the app-wide scope.
 */
package com.zenladex.care.ui.customers

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.CareApp
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerAddonEntity
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.MonthMode
import com.zenladex.care.domain.PlanChangeResult
import com.zenladex.care.domain.ScheduleBuilder
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.SupportType
import com.zenladex.care.domain.korean
import com.zenladex.care.domain.message
import com.zenladex.care.domain.won
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.CarrierBadge
import com.zenladex.care.ui.SectionTitle
import com.zenladex.care.ui.dial
import com.zenladex.care.ui.openSms
import com.zenladex.care.ui.theme.Green
import kotlinx.coroutines.launch

/** 고객 상세: 정보, 관리 일정, 전화·문자, 수정, 삭제, 변경신청서. */
@Composable
fun CustomerDetailScreen(
    repository: CareRepository,
    customer: CustomerEntity,
    addons: List<CustomerAddonEntity>,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onOpenForm: () -> Unit,
) {
    val context = LocalContext.current
    // The app's scope: the delete must go on after onBack closes this screen.
    val scope = (context.applicationContext as CareApp).appScope
    // Until the repository emits, the schedule is built with AFTER_MONTH_END, and it is rebuilt
    // when the stored mode arrives.
    val mode by repository.monthMode.collectAsStateWithLifecycle(MonthMode.AFTER_MONTH_END)
    var confirmDelete by remember { mutableStateOf(false) }
    // The system back gesture leaves the same way as the back button.
    BackHandler(onBack = onBack)

    val c = customer
    // Kind.valueOf here, and Carrier.valueOf and SupportType.valueOf below, need the stored
    // strings to match a constant name exactly; any other string throws.
    val plan = PlanChangeResult(c.planChangeDate, PlanChangeResult.Kind.valueOf(c.planChangeKind), c.selectiveDate, c.subsidyDiff)
    // The add-on rows keep the due dates saved with the customer, so they join the schedule as they are.
    val schedule = (ScheduleBuilder.build(c.activationDate, c.targetPlan, plan, emptyList(), mode) +
        addons.map { ScheduleItem(it.dueDate, ScheduleItem.Type.ADDON_CANCEL, "${it.name} 해지 가능") })
        .sortedBy { it.date }
    // The add-on titles are built exactly like the schedule items above, and a finished plan
    // change adds the prefix "요금제 변경".
    val doneTitles = addons.filter { it.done }.map { "${it.name} 해지 가능" } +
        if (c.planChangeDone) listOf("요금제 변경") else emptyList()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        TextButton(onClick = onBack, content = backToListButtonContent)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(c.name, style = MaterialTheme.typography.headlineMedium)
            CarrierBadge(Carrier.valueOf(c.carrier))
        }
        Text(c.phone, style = MaterialTheme.typography.titleMedium)
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { dial(context, c.phone) }, Modifier.weight(1f).height(56.dp), content = callButtonContent)
            OutlinedButton(onClick = { openSms(context, c.phone, "") }, Modifier.weight(1f).height(56.dp), content = messageButtonContent)
            OutlinedButton(onClick = onEdit, Modifier.weight(1f).height(56.dp), content = editButtonContent)
        }

        SectionTitle("고객 정보")
        // Optional text fields are left out when empty, and a null subsidy difference hides its
        // row.
        if (c.birthDate.isNotEmpty()) Line("생년월일", c.birthDate)
        Line("개통일", c.activationDate.korean())
        Line("약정", SupportType.valueOf(c.supportType).label + if (c.extraSupport) " · 추가지원금" else "")
        if (c.openPlan.isNotEmpty()) Line("개통 요금제", c.openPlan)
        if (c.targetPlan.isNotEmpty()) Line("바꿀 요금제", c.targetPlan)
        c.subsidyDiff?.let { Line("공시 차액", it.won()) }
        Line("문자 수신", if (c.smsConsent) "동의" else "미동의")
        if (c.memo.isNotEmpty()) Line("메모", c.memo)
        // The plan-change explanation appears only when the result says a change is needed.
        if (plan.needed) Text(plan.message(), style = MaterialTheme.typography.bodyMedium)

        SectionTitle("관리 일정")
        // An item counts as done when its title starts with a done title, and THANKS items never
        // do; e.g. a done add-on named "A" marks "A 해지 가능" but not "AB 해지 가능".
        schedule.forEach { item ->
            val done = item.type != ScheduleItem.Type.THANKS && doneTitles.any { item.title.startsWith(it) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(10.dp),
            ) {
                // The date takes 45% of the row and the title the other 55%, with a ✔ and green
                // text when done.
                Text(item.date.korean(), Modifier.weight(0.45f), style = MaterialTheme.typography.bodyLarge)
                Text(
                    item.title + if (done) " ✔" else "",
                    Modifier.weight(0.55f),
                    color = if (done) Green else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }

        SectionTitle("서류")
        BigButton("📄 변경신청서 만들기", onOpenForm)
        // This only opens the confirmation dialog; nothing is deleted until it is confirmed.
        OutlinedButton(
            onClick = { confirmDelete = true },
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp).height(56.dp),
            content = deleteButtonContent,
        )
    }

    if (confirmDelete) {
        // Confirming closes the dialog, starts the delete and leaves the screen at once, without
        // waiting for the delete to finish; dismissing just closes the dialog.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("${c.name} 고객을 삭제할까요?") },
            text = deleteConfirmText,
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch { repository.deleteCustomer(c.id) }
                    onBack()
                }, content = confirmDeleteButtonContent)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = cancelButtonContent) },
        )
    }
}

/**
 * One label-value row: the label takes 35% of the width in a 60%-alpha colour, and the value takes
 * the rest.
 */
@Composable
private fun Line(label: String, value: String) {
    Row(Modifier.padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(0.35f), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyLarge)
        Text(value, Modifier.weight(0.65f), style = MaterialTheme.typography.bodyLarge)
    }
}
