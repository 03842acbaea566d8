/*
 * Checks three form features end to end under Robolectric. The first test fills a carrier's PDF
 * with FormPdf.create and rasterizes it with FormPdf.renderPreview. It then reads forms/forms.json
 * itself to find where the name field belongs and samples pixels there. The second gives
 * FormPdf.create an asset manager built from a one-entry zip, so a carrier missing from the JSON
 * surfaces as the org.json lookup error. The third writes a small file into the cache's forms
 * folder and checks that FormPrinter.share wraps it in a chooser whose send intent carries a
 * readable FileProvider Uri.
 */
package com.zenladex.care.forms

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Color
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)   // a plain Application leaves out CareApp's start-up work
class FormsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * One request shared by every test; its fixed date keeps the filled form the same whatever day
     * the tests run.
     */
    private val request = FormRequest(
        customerName = "홍길동",
        customerBirth = "1990-01-15",
        customerPhone = "010-1234-5678",
        newPlanName = "5G 프리미어",
        addonsToTerminate = listOf("컬러링", "안심보험"),
        store = StoreInfo("행복폰", "02-123-4567", "김직원"),
        today = LocalDate.of(2025, 3, 7)
    )

    /**
     * Native graphics make drawing on the preview bitmap produce real pixels that can be sampled.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun createdFormShowsTheCustomerWhereFormsJsonPlacesTheName() {
        val file = FormPdf.create(context, Carrier.SKT, request)
        // The test expects one bitmap per entry of the carrier's pages list.
        val preview = FormPdf.renderPreview(file, 1080)

        val form = JSONObject(context.assets.open("forms/forms.json").bufferedReader().readText())
            .getJSONObject(Carrier.SKT.name)
        // A field's page number is looked up in this list, so the preview index is that number's
        // position here, not the number itself.
        val pages = form.getJSONArray("pages").let { a -> List(a.length()) { a.getInt(it) } }
        assertEquals(pages.size, preview.size)
        // single fails the test if forms.json has no field, or several fields, keyed name.
        val name = form.getJSONArray("fields").let { a -> List(a.length()) { a.getJSONObject(it) } }
            .single { it.getString("key") == "name" }
        val page = preview[pages.indexOf(name.getInt("page"))]
        // forms.json places fields in base px, 1654 across the page; the baseline is at y.
        val k = page.width / 1654.0
        val x = name.getDouble("x")
        val y = name.getDouble("y")
        val size = name.getDouble("size")
        // Counts dark pixels (channel sum under 384) in a box 2×size wide and 0.7×size tall, whose
        // top sits 0.75×size above the baseline; with size 40 and k 0.653 the box is 52 by 18 px.
        fun darkPixels(fromX: Double) = (0 until (2 * size * k).toInt()).sumOf { dx ->
            (0 until (0.7 * size * k).toInt()).count { dy ->
                val c = page.getPixel((fromX * k).toInt() + dx, ((y - 0.75 * size) * k).toInt() + dy)
                Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 128
            }
        }
        // More than 20 dark pixels means text was drawn where the name starts.
        assertTrue("the name is drawn", darkPixels(x) > 20)
        // The box ten sizes to the right must hold no dark pixel, so a page that is dark all over
        // fails.
        assertEquals("an empty spot of the name's box stays white", 0, darkPixels(x + 10 * size))
    }

    @Test
    fun carrierMissingFromFormsJsonFailsWithTheScreensError() {
        // The same code over a forms.json that holds SKT only.
        val apk = File(context.cacheDir, "forms.apk")
        // The zip is laid out like an APK, so its assets/forms/forms.json entry opens as
        // forms/forms.json through the AssetManager.
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/forms/forms.json"))
            zip.write("""{"SKT": {"file": "skt.pdf", "pages": [0], "fields": []}}""".toByteArray())
        }
        // The AssetManager constructor and addAssetPath are not public API, so both are reached by
        // reflection to build a manager that holds only this zip.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Only getAssets is overridden; FormPdf.create sees the one-carrier JSON and everything
        // else comes from the real context.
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
        // Only a header is written; the test checks that the bytes come back unchanged, not that
        // the PDF is valid.
        pdf.writeText("%PDF-1.4")
        // FormScreen shares from its activity.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, Activity::class.java))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FormPrinter.share(activity, pdf)

        // nextStartedActivity takes the one intent that share started from the shadow's queue.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.zenladex.care.fileprovider", uri.authority)
        // Without this grant the receiving app could not open the content Uri.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the ContentResolver shows that the Uri resolves back to the written
        // file.
        assertEquals("%PDF-1.4", context.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
