package com.zenladex.care.scan

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import carestub.CareServer
import com.zenladex.care.data.CareDatabase
import com.zenladex.care.data.CareRepository
import com.zenladex.care.ui.register.RegisterViewModel
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A drawn sign-up form photographed into DocScanner's photo Uri, read by the OCR stand-in. Graphics
 * are native: the legacy shadow decodes anything, even a broken file, to a 100×100 bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocScannerTest {

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: CareServer
    private lateinit var db: CareDatabase
    private lateinit var vm: RegisterViewModel
    private val errors = mutableListOf<String>()

    @Before
    fun setUp() {
        // FileProvider keeps the roots it parsed for the first test's data folder; each test has its
        // own, so they are forgotten here.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        server = CareServer.start(CareServer.DEFAULT_PORT, File(CareServer.DEFAULT_DIR))
        ctx.deleteDatabase("care.db")
        db = CareDatabase.create(ctx)
        vm = RegisterViewModel(CareRepository(db.dao()))
    }

    @After
    fun tearDown() {
        server.stop()
        db.close()
    }

    /** Writes [lines] (label, value) as a form, the way the camera writes to the Uri it is given. */
    private fun photo(vararg lines: Pair<String, String>): Uri {
        val img = BufferedImage(2400, 1500, BufferedImage.TYPE_INT_RGB)
        val font = Font("NanumGothic", Font.PLAIN, 64)
        assertEquals("a Korean font (fonts-nanum)", "NanumGothic", font.getFamily(Locale.ENGLISH))
        img.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            color = Color.WHITE; fillRect(0, 0, img.width, img.height)
            color = Color.BLACK; this.font = font
            drawString("휴대폰 가입신청서", 800, 180)
            lines.forEachIndexed { i, (label, value) ->
                drawString(label, 200, 380 + i * 200)
                drawString(value, 900, 380 + i * 200)
            }
        }
        val uri = DocScanner.newPhotoUri(ctx)
        ctx.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(img, "jpg", it) }
        return uri
    }

    private fun recognize(uri: Uri) {
        vm.recognize(ctx, listOf(uri)) { errors += it }
        // readText runs on Dispatchers.IO; the view model resumes on the main looper.
        val until = System.currentTimeMillis() + 120_000
        while (vm.scanning && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertFalse("still scanning", vm.scanning)
    }

    @Test
    fun photographedFormIsReadByTheOcrServer() {
        val uri = photo(
            "성명" to "김민수",
            "휴대폰번호" to "010-2345-6789",
            "생년월일" to "1985.03.12",
            "통신사" to "SKT",
            "요금제" to "5G 프리미엄",
        )
        val page = runBlocking { DocScanner.readText(ctx, listOf(uri)) }.single()
        // Sent at most 2000 px on the longer side: 2400×1500 goes out as 2000×1250.
        assertEquals(listOf(2000, 1250, "tesseract"), listOf(page.width, page.height, page.engine))
        val flat = page.text.replace(" ", "")
        for (s in listOf("김민수", "SKT", "5G프리미엄")) assertTrue("$s in\n${page.text}", s in flat)
        assertTrue(page.text, "01023456789" in page.text.filter(Char::isDigit))
        assertTrue(page.text, "19850312" in page.text.filter(Char::isDigit))

        // RegisterViewModel.recognize cannot be checked with a readable form: FormParser's patterns
        // are hidden (empty) in the source, and FormParser.parse then fails on any text
        // ("No group 1"), so the view model reports its read error instead of filling the form.
        vm.addCapturedPage(uri)
        // Cancelling the capture removes the photos taken.
        vm.cancelCapture(ctx)
        assertTrue(vm.capturedPages.isEmpty())
        assertTrue(runCatching { ctx.contentResolver.openInputStream(uri) }.exceptionOrNull() is FileNotFoundException)
    }

    @Test
    fun brokenPhotoOrStoppedServerReportsTheError() {
        val broken = DocScanner.newPhotoUri(ctx)
        ctx.contentResolver.openOutputStream(broken)!!.use { it.write("not a picture".toByteArray()) }
        recognize(broken)

        server.stop()
        recognize(photo("성명" to "김민수"))

        assertEquals(2, errors.size)
        assertTrue(errors.toString(), errors.all { it.startsWith("글자를 읽지 못했습니다. 밝은 곳에서 다시 찍어 주세요.") })
        assertTrue(errors[0], "손상" in errors[0])
        assertTrue(errors[1], "서버에 연결하지 못했습니다" in errors[1])
        assertFalse(vm.scanned)
    }
}
