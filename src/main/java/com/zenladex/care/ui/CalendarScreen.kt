/*
 * Shows a month calendar of contact tasks from the repository, with per-day badges counting
 * plan-change and add-on cancellation items, and below it the tasks of the selected day.
 * CalendarScreen collects the task and store-info flows, groups tasks by date, and lays out a
 * Sunday-first grid of DayCell composables. Tapping a cell writes the selected date, and that date
 * picks which tasks are shown through TaskCard. The month and selection are kept as ISO strings in
 * rememberSaveable, so they survive recreation and are parsed back on every recomposition.
 */
package com.zenladex.care.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.Task
import com.zenladex.care.domain.ScheduleItem
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.ui.theme.Blue as blue
import com.zenladex.care.ui.theme.Orange as orange
import com.zenladex.care.ui.theme.Red as red
import java.time.LocalDate
import java.time.YearMonth

/**
 * Sunday-first labels; index i matches dayOfWeek.value % 7, so Monday (1) maps to 1 and Sunday (7)
 * maps to 0.
 */
private val WEEKDAYS = listOf("일", "월", "화", "수", "목", "금", "토")

@Composable
fun CalendarScreen(repo: CareRepository) {
    val tasks by repo.tasks.collectAsStateWithLifecycle(emptyList())
    val info by repo.storeInfo.collectAsStateWithLifecycle(StoreInfo())
    val grouped = tasks.groupBy { it.date }
    // Compose compares remember keys with equals, so the lambda is rebuilt only when the grouped
    // contents change. A date with no tasks gives zero counts, and task types other than these two
    // are not counted.
    val countsFor: (LocalDate) -> DayCounts = remember(grouped) {
        { d: LocalDate ->
            val list = grouped[d].orEmpty()
            // Arguments are positional, so their order must follow DayCounts' constructor, which
            // DayCell reads as planChange then addonCancel.
            DayCounts(
                list.count { it.type == ScheduleItem.Type.PLAN_CHANGE },
                list.count { it.type == ScheduleItem.Type.ADDON_CANCEL },
            )
        }
    }

    val today = LocalDate.now()
    // YearMonth and LocalDate are stored as their toString forms because strings save into the
    // Bundle directly; the parse calls just below turn them back.
    var month by rememberSaveable { mutableStateOf(YearMonth.from(today).toString()) }
    var selected by rememberSaveable { mutableStateOf(today.toString()) }
    val ym = YearMonth.parse(month)
    val selectedDate = LocalDate.parse(selected)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // minusMonths and plusMonths roll over the year, so going back from January gives
            // December of the previous year; the selected date stays where it was.
            TextButton(onClick = { month = ym.minusMonths(1).toString() }) { Text("◀") }
            Text(
                text = "${ym.year}년 ${ym.monthValue}월",
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )
            TextButton(onClick = { month = ym.plusMonths(1).toString() }) { Text("▶") }
        }
        // Resets both the shown month and the selection, so today's tasks are listed even after
        // paging away.
        TextButton(
            onClick = {
                month = YearMonth.from(today).toString()
                selected = today.toString()
            },
            modifier = Modifier.align(Alignment.End),
        ) { Text("오늘") }

        Row(Modifier.fillMaxWidth()) {
            WEEKDAYS.forEachIndexed { i, wd ->
                Text(
                    text = wd,
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                    color = weekdayColor(i),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // Number of blank cells before day 1: a month starting on Monday (value 1) gets one blank,
        // and one starting on Sunday (value 7) gets none.
        val lead = ym.atDay(1).dayOfWeek.value % 7
        // Ceiling of (blanks + days) / 7. A 31-day month starting on Saturday gives (6 + 31 + 6) /
        // 7 = 6 rows, and a 28-day month starting on Sunday gives 34 / 7 = 4 rows.
        val weeks = (lead + ym.lengthOfMonth() + 6) / 7
        for (week in 0 until weeks) {
            Row(Modifier.fillMaxWidth()) {
                for (col in 0 until 7) {
                    // Day of month for this cell. With lead 3, week 0 col 3 gives 1. Values below
                    // 1 or past the month's length become empty cells.
                    val day = week * 7 + col - lead + 1
                    // The Box is laid out even for blank cells so every row keeps seven
                    // equal-weight columns aligned under the weekday header.
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(0.65f).padding(2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (day in 1..ym.lengthOfMonth()) {
                            val d = ym.atDay(day)
                            DayCell(
                                date = d,
                                column = col,
                                isToday = d == today,
                                isSelected = d == selectedDate,
                                counts = countsFor(d),
                                onClick = { selected = d.toString() },
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Legend(blue, "요금제 변경")
            Legend(orange, "부가·보험 해지")
        }

        Spacer(Modifier.height(16.dp))
        // Uses the same % 7 index as the header, so the label matches the column the date sits in.
        Text(
            text = "${selectedDate.monthValue}월 ${selectedDate.dayOfMonth}일 (${WEEKDAYS[selectedDate.dayOfWeek.value % 7]}) " +
                "연락할 고객",
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(8.dp))
        // Reuses the grouped map; groupBy keeps the repository's order inside each day.
        val dayTasks = grouped[selectedDate].orEmpty()
        if (dayTasks.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(20.dp),
            ) {
                Text(
                    "이 날은 연락할 고객이 없습니다",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // Each task gets its own card with the store info and repository, plus a flag from
        // isMissed evaluated against today's date.
        dayTasks.forEach { t ->
            TaskCard(t, info, repo, t.isMissed(today))
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Selection tints the background and today gets a border and bold number; both can apply to the
 * same cell.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    column: Int,
    isToday: Boolean,
    isSelected: Boolean,
    counts: DayCounts,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(10.dp)
    // clip comes before background and clickable, so the tint and ripple follow the rounded shape.
    // The padding comes after clickable, so the whole cell stays tappable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(if (isSelected) blue.copy(alpha = .15f) else MaterialTheme.colorScheme.surface)
            .then(if (isToday) Modifier.border(2.dp, blue, shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(top = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = date.dayOfMonth.toString(),
            fontSize = 20.sp,
            fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            color = weekdayColor(column),
        )
        Spacer(Modifier.height(4.dp))
        // Each badge is drawn only for a nonzero count, so a day with no matching tasks shows just
        // its number.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            if (counts.planChange > 0) CountBadge(blue, counts.planChange)
            if (counts.addonCancel > 0) CountBadge(orange, counts.addonCancel)
        }
    }
}

/**
 * Pill-shaped badge showing the count in bold white text on the given colour.
 */
@Composable
private fun CountBadge(color: Color, count: Int) {
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(color)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(count.toString(), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Colour dot and label explaining what each badge colour means; the colours match those passed to
 * CountBadge in DayCell.
 */
@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(color))
        Spacer(Modifier.size(6.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

// Sunday (column 0) is red, Saturday (column 6) is blue.
@Composable
private fun weekdayColor(column: Int): Color = when (column) {
    0 -> red
    6 -> blue
    else -> MaterialTheme.colorScheme.onSurface
}
