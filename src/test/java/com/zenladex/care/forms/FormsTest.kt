package com.zenladex.care.forms

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.zenladex.care.domain.Carrier
import com.zenladex.care.domain.StoreInfo
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * FormPdf.create cannot run to the end here: under Robolectric 4.18.1 (SDK 35) PdfRenderer fails in
 * ParcelFileDescriptor.detachFd (NoSuchMethodError FileDescriptor.getOwnerId$) and
 * PdfDocument.startPage throws "document is closed!" (no native document), in LEGACY and NATIVE
 * graphics. So what create would write is checked through forms.json and FormValues.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)   // CareApp is not in the build yet
class FormsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    private val request = FormRequest(
        customerName = "홍길동",
        customerBirth = "1990-01-15",
        customerPhone = "010-1234-5678",
        newPlanName = "5G 프리미어",
        addonsToTerminate = listOf("컬러링", "안심보험"),
        store = StoreInfo("행복폰", "02-123-4567", "김직원"),
        today = LocalDate.of(2025, 3, 7)
    )

    @Test
    fun everyCarrierFormPlacesTheRequestOnItsPage() {
        val forms = JSONObject(context.assets.open("forms/forms.json").bufferedReader().readText())
        val values = FormValues.of(request)
        for (carrier in Carrier.entries) {
            val form = forms.getJSONObject(carrier.name)
            val head = context.assets.open("forms/" + form.getString("file")).use { String(it.readNBytes(5)) }
            assertEquals("$carrier file", "%PDF-", head)
            val pages = form.getJSONArray("pages").let { a -> List(a.length()) { a.getInt(it) } }
            val fields = form.getJSONArray("fields").let { a -> List(a.length()) { a.getJSONObject(it) } }
            val drawn = fields.map { f ->
                val key = f.getString("key")
                val x = f.getDouble("x")
                val y = f.getDouble("y")
                // Base px: 1654 across the A4 page, so about 2339 down.
                assertTrue("$carrier $key key", key in values)
                assertTrue("$carrier $key page", f.getInt("page") in pages)
                assertTrue("$carrier $key place", x >= 0 && x + f.optDouble("maxWidth", 0.0) <= 1654 &&
                        y > f.getDouble("size") && y <= 2339)
                values.getValue(key)
            }
            for (text in listOf("홍길동", "1990-01-15", "010-1234-5678", "5G 프리미어", "2025")) {
                assertTrue("$carrier: $text", text in drawn)
            }
            assertTrue("$carrier add-ons", drawn.any { "컬러링" in it && "안심보험" in it })
        }
    }

    @Test
    fun carrierMissingFromFormsJsonFailsWithTheScreensError() {
        // The same code over a forms.json that holds SKT only.
        val apk = File(context.cacheDir, "forms.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/forms/forms.json"))
            zip.write("""{"SKT": {"file": "skt.pdf", "pages": [0], "fields": []}}""".toByteArray())
        }
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val onlySkt = object : ContextWrapper(context) {
            override fun getAssets(): AssetManager = assets
        }
        val e = assertThrows(JSONException::class.java) { FormPdf.create(onlySkt, Carrier.KT, request) }
        // FormScreen shows "신청서를 만들지 못했습니다: " + this message.
        assertEquals("No value for KT", e.message)
    }

    @Test
    fun shareHandsThePdfToAnotherAppThroughTheFileProvider() {
        val pdf = File(context.cacheDir, "forms/KT_변경신청서_홍길동.pdf")
        pdf.parentFile!!.mkdirs()
        pdf.writeText("%PDF-1.4")
        // FormScreen shares from its activity.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, Activity::class.java))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FormPrinter.share(activity, pdf)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.zenladex.care.fileprovider", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("%PDF-1.4", context.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
