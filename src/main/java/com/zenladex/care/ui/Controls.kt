/*
 * Holds the large Compose controls the screens share: buttons, check rows, labels, chip rows, a
 * carrier badge and a period editor. None keeps state of its own; each shows the value it is given
 * and reports taps or edits through callbacks, so the caller owns every value. PeriodEditor is
 * built from BigChoiceRow and an OutlinedTextField, and it flags its text with periodFrom, the
 * same function callers use to turn that text into a Period.
 */
package com.zenladex.care.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.Period
import com.zenladex.care.ui.theme.Red
import com.zenladex.care.ui.theme.color

// 화면들이 함께 쓰는 큰 조작 요소. 손가락으로 누르기 쉽게 최소 높이 56~60dp.

/** 화면의 주 동작 버튼. [error]이면 빨간 버튼으로 급함을 알린다. */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    error: Boolean = false,
) {
    // A caller passing its own modifier replaces the default fillMaxWidth; the 56dp minimum height
    // is added either way.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = if (error) ButtonDefaults.buttonColors(containerColor = Red) else ButtonDefaults.buttonColors(),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** 줄 전체를 눌러 켜고 끄는 체크 줄. */
@Composable
fun CheckRow(label: String, checked: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box ignores the new value and calls onClick, so tapping the box or the row runs the
        // same toggle and the caller decides the new state.
        Checkbox(checked = checked, onCheckedChange = { onClick() })
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

/** 입력 칸 위의 이름표. 잘못된 값이면 빨갛게. */
@Composable
fun FieldLabel(text: String, isError: Boolean = false) {
    // Unspecified makes the text fall back to the style or surrounding content colour when there
    // is no error.
    Text(
        text,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        color = if (isError) MaterialTheme.colorScheme.error else Color.Unspecified,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/** 묶음 제목. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}

/** 여러 개 중 하나를 고르는 큰 칩 줄. */
@Composable
fun <T> BigChoiceRow(items: List<T>, selected: T?, label: (T) -> String, onSelect: (T) -> Unit) {
    // A chip is selected when its item equals selected, so passing null highlights none.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            FilterChip(
                selected = item == selected,
                onClick = { onSelect(item) },
                label = { Text(label(item), style = MaterialTheme.typography.bodyLarge) },
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

/** 통신사 이름표, 통신사 색. */
@Composable
fun CarrierBadge(carrier: Carrier) {
    Text(
        carrier.label,
        modifier = Modifier
            .background(carrier.color(), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** 기간 입력: 일/개월 고르기와 숫자 칸. 값은 [periodFrom]으로 읽는다. */
@Composable
fun PeriodEditor(isMonths: Boolean, value: String, onMonths: (Boolean) -> Unit, onValue: (String) -> Unit) {
    // false stands for days and true for months; the tapped Boolean goes straight to onMonths.
    BigChoiceRow(listOf(false, true), isMonths, { if (it) "개월 (M+N)" else "일" }, onMonths)
    // Input is cut to digits and then to four characters before reaching onValue, e.g. typing
    // "12a345" gives "1234"; the field shows an error while periodFrom rejects the text, such as
    // an empty or "0" entry.
    OutlinedTextField(
        value = value,
        onValueChange = { onValue(it.filter(Char::isDigit).take(4)) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyLarge,
        isError = periodFrom(isMonths, value) == null,
        suffix = { Text(if (isMonths) "개월" else "일") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** 입력 글자를 기간으로. 1 이상의 정수가 아니면 null. */
fun periodFrom(isMonths: Boolean, text: String): Period? {
    // Surrounding spaces and leading zeros are accepted, so " 007 " becomes 7, while "0" and ""
    // give null.
    val n = text.trim().toIntOrNull()?.takeIf { it > 0 } ?: return null
    return if (isMonths) Period.Months(n) else Period.Days(n)
}
