/*
 * Builds a carrier change request form for one customer as a PDF, shows page previews and lets
 * staff print or share it. Two user choices are kept in remembered state: whether to change the
 * plan and which add-on ids to terminate. Each recomposition builds a FormRequest from those
 * choices plus store info. A LaunchedEffect keyed on that request regenerates the PDF and preview
 * bitmaps off the main thread. Print and share read the latest pdf and act only while busy is
 * false.
 */
package com.zenladex.care.ui.forms

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenladex.care.data.CareRepository
import com.zenladex.care.data.CustomerAddonEntity
import com.zenladex.care.data.CustomerEntity
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.StoreInfo
import com.zenladex.care.domain.korean
import com.zenladex.care.forms.FormPdf
import com.zenladex.care.forms.FormPrinter
import com.zenladex.care.forms.FormRequest
import com.zenladex.care.ui.BigButton
import com.zenladex.care.ui.CheckRow
import com.zenladex.care.ui.SectionTitle
import com.zenladex.care.ui.theme.Orange as orange
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 통신사 변경 신청서 화면.
 * 고객 정보와 선택한 요금제 변경·부가서비스 해지 항목으로 PDF를 만들고,
 * 미리보기를 보여 주며 인쇄하거나 다른 앱으로 공유한다.
 */
@Composable
fun FormScreen(
  repo: CareRepository,
  customer: CustomerEntity,
  addons: List<CustomerAddonEntity>,
  onEditCustomer: () -> Unit,
  onClose: () -> Unit
) {
  BackHandler(onBack = onClose)
  val context = LocalContext.current
  val store by repo.storeInfo.collectAsStateWithLifecycle(StoreInfo())
  // valueOf throws IllegalArgumentException when customer.carrier is not the exact name of a
  // Carrier constant, so the screen fails before any UI is drawn.
  val carrier = Carrier.valueOf(customer.carrier)
  // Read on every recomposition; it drives both the default add-on selection and the date written
  // into the request.
  val today = LocalDate.now()

  // Defaults to checked only when the customer has a target plan; with an empty target plan the
  // toggle row is never shown, so this stays false.
  var changePlan by remember { mutableStateOf(customer.targetPlan.isNotEmpty()) }
  // Pre-selects unfinished add-ons whose due date is today or earlier, e.g. due today is selected,
  // due tomorrow is not. Because remember has no keys, later changes to addons do not reset the
  // user's selection.
  var selected by remember {
    mutableStateOf(
      addons.filter { !it.done && !it.dueDate.isAfter(today) }.map { it.id }.toSet()
    )
  }

  // 사용자가 선택한 내용이 바뀌면 요청도 바뀌고, PDF를 다시 만든다
  val request = FormRequest(
    customerName = customer.name,
    customerBirth = customer.birthDate,
    customerPhone = customer.phone,
    newPlanName = if (changePlan) customer.targetPlan else "",
    addonsToTerminate = addons.filter { it.id in selected }.map { it.name },
    store = store,
    today = today
  )

  var pdf by remember { mutableStateOf<File?>(null) }
  var pages by remember { mutableStateOf<List<Bitmap>>(emptyList()) }
  // Starts true so the print and share buttons refuse to act until the first build finishes.
  var busy by remember { mutableStateOf(true) }
  var error by remember { mutableStateOf<String?>(null) }

  // LaunchedEffect compares keys with equals; when the request changes, the running build is
  // cancelled and a new one starts.
  LaunchedEffect(request) {
    busy = true; error = null
    try {
      // Creating the file and rendering its pages happen together on Dispatchers.Default. Both are
      // returned as a pair, so pdf and pages are assigned together after the switch back.
      val made = withContext(Dispatchers.Default) {
        val f = FormPdf.create(context, carrier, request)
        f to FormPdf.renderPreview(f, 1080)
      }
      pdf = made.first
      pages = made.second
    } catch (e: CancellationException) {
      // A newer request replaced this build; that build owns busy and error now.
      throw e
    } catch (e: Exception) {
      // pdf and pages are not cleared here, so the preview from the previous successful build
      // stays on screen under the message.
      error = "신청서를 만들지 못했습니다: ${e.message}"
    }
    // Reached after both success and ordinary failure, but not after cancellation, which rethrows
    // above and leaves busy to the newer build.
    busy = false
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp, vertical = 12.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        "${carrier.label} 변경신청서",
        style = MaterialTheme.typography.headlineMedium,
        modifier = Modifier.weight(1f)
      )
      OutlinedButton(onClick = onClose, content = closeButtonLabel)
    }
    Text(
      "${customer.name} · ${customer.phone}",
      style = MaterialTheme.typography.bodyLarge
    )

    // 신청서에 빈칸으로 나갈 정보를 눈에 띄게 표시
    val missing = buildList {
      // Birth date is checked with isEmpty, while the store fields use isBlank, so whitespace-only
      // store values also count as missing.
      if (customer.birthDate.isEmpty()) add("고객 생년월일")
      if (store.name.isBlank()) add("매장명(설정)")
      if (store.phone.isBlank()) add("매장 번호(설정)")
      if (store.staff.isBlank()) add("담당 직원 이름(설정)")
    }
    if (missing.isNotEmpty()) {
      Spacer(Modifier.height(8.dp))
      Column(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(12.dp))
          .background(Color(0xFFFFF3E0))
          .padding(12.dp)
      ) {
        Text(
          "빈칸으로 나가는 항목: ${missing.joinToString(", ")}",
          style = MaterialTheme.typography.bodyMedium,
          color = orange
        )
        // Only the birth date belongs to the customer record; the other missing items come from
        // store settings, so only this one gets an edit shortcut.
        if (customer.birthDate.isEmpty()) {
          OutlinedButton(onClick = onEditCustomer, modifier = Modifier.padding(top = 6.dp), content = birthdateHintLabel)
        }
      }
    }

    SectionTitle("신청할 내용")
    if (customer.targetPlan.isNotEmpty()) {
      CheckRow(
        label = "요금제 변경 → ${customer.targetPlan}",
        checked = changePlan,
        onClick = { changePlan = !changePlan }
      )
    } else {
      Text(
        "변경할 요금제가 비어 있습니다 (고객 수정에서 입력)",
        style = MaterialTheme.typography.bodyMedium
      )
    }
    // Every add-on is listed, including finished ones, which are marked as done but can still be
    // checked.
    addons.forEach { a ->
      val label = "${a.name} 해지 (${a.dueDate.korean()}부터 가능" +
        (if (a.done) " · 처리 완료" else "") + ")"
      CheckRow(label, a.id in selected) {
        // Toggles membership of this id. The new set changes the request and triggers a rebuild.
        selected = if (a.id in selected) selected - a.id else selected + a.id
      }
    }

    Spacer(Modifier.height(16.dp))
    // Prints only when a file exists and no build is running; otherwise a toast asks the user to
    // wait.
    BigButton("🖨 인쇄하기", onClick = {
      val f = pdf
      if (f != null && !busy) FormPrinter.print(context, f, "${carrier.label} 변경신청서 ${customer.name}")
      else Toast.makeText(context, "신청서를 만드는 중입니다. 잠시만요", Toast.LENGTH_SHORT).show()
    })
    Spacer(Modifier.height(8.dp))
    // Unlike print, share does nothing and shows no message when the file is missing or a build is
    // running.
    OutlinedButton(
      onClick = { pdf?.takeIf { !busy }?.let { FormPrinter.share(context, it) } },
      modifier = Modifier
        .fillMaxWidth()
        .height(56.dp),
      shape = RoundedCornerShape(14.dp),
      content = pdfExportLabel
    )
    Text(
      "PDF 파일에는 고객 개인정보가 들어 있습니다. 매장 PC로만 보내고, 인쇄 후 지워 주세요.",
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
      modifier = Modifier.padding(top = 6.dp)
    )

    SectionTitle("미리보기")
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The spinner appears above the existing preview, since pages keep the last rendered bitmaps
    // while a rebuild runs.
    if (busy) {
      Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
      }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // Draws one bordered, full-width image for each rendered page, scaled to the screen width.
      pages.forEach { bmp ->
        Image(
          bitmap = bmp.asImageBitmap(),
          contentDescription = "신청서 미리보기",
          contentScale = ContentScale.FillWidth,
          modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.LightGray)
        )
      }
    }
    Spacer(Modifier.height(24.dp))
  }
}
