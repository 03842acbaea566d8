/*
 * Fills in a carrier's change-request form as a PDF: spec reads that carrier's entry from
 * forms/forms.json, create copies the template PDF out of assets and renders each listed template
 * page to a bitmap, then draws that bitmap as the background of an A4-sized output page and
 * overlays values with drawField. Field positions are stored in a base space 1654 px wide and are
 * converted to page points with PAGE_W / BASE_WIDTH. renderPreview opens a finished file and turns
 * every page into bitmaps of the requested width.
 */
package com.zenladex.care.forms

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.zenladex.care.domain.Carrier
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

/**
 * 변경신청서 PDF 생성: carrier별 양식 PDF를 비트맵으로 렌더해 A4 페이지에 깔고,
 * forms.json에서 읽은 좌표에 값을 얹는다.
 */
object FormPdf {

    private const val RENDER_WIDTH = 2200      // 양식 렌더 너비(px)
    /**
     * A4 in PDF points (1/72 inch); the page width drives both the bitmap scale and the field
     * scale below.
     */
    private const val PAGE_W = 595
    private const val PAGE_H = 842

    /** forms.json 좌표 기준 px 너비. */
    private const val BASE_WIDTH = 1654f

    /** forms.json의 필드 하나(기준 px). */
    private data class Field(
        val page: Int,          // 양식 페이지 인덱스
        val type: String,       // text | dot | check
        val key: String,        // FormValues 키
        val x: Float,           // 기준 px
        val y: Float,
        val size: Float,        // 글자 크기(기준 px)
        val maxWidth: Float?    // 기준 px, 지정 시 넘치면 축소
    )

    /**
     * file is the template's asset name under forms/; pages holds template page indices in output
     * order.
     */
    private data class Spec(val file: String, val pages: List<Int>, val fields: List<Field>)

    private fun spec(context: Context, carrier: Carrier): Spec {
        val json = context.assets.open("forms/forms.json").bufferedReader().use { it.readText() }
        /**
         * getJSONObject throws JSONException when the carrier has no entry, and so do the required
         * getters below when a key is missing.
         */
        val form = JSONObject(json).getJSONObject(carrier.name)
        val pages = form.getJSONArray("pages").let { arr -> List(arr.length()) { arr.getInt(it) } }
        val fieldsArr = form.getJSONArray("fields")
        /**
         * type falls back to text and key to an empty string; page, x, y and size are required,
         * and maxWidth stays null when absent.
         */
        val fields = List(fieldsArr.length()) { i ->
            val f = fieldsArr.getJSONObject(i)
            Field(
                page = f.getInt("page"),
                type = f.optString("type", "text"),
                key = f.optString("key", ""),
                x = f.getDouble("x").toFloat(),
                y = f.getDouble("y").toFloat(),
                size = f.getDouble("size").toFloat(),
                maxWidth = if (f.has("maxWidth")) f.getDouble("maxWidth").toFloat() else null
            )
        }
        return Spec(form.getString("file"), pages, fields)
    }

    /**
     * @return 생성된 PDF 파일
     */
    fun create(context: Context, carrier: Carrier, request: FormRequest): File {
        val spec = spec(context, carrier)
        val values = FormValues.of(request)

        val dir = File(context.cacheDir, "forms").apply { mkdirs() }
        // 매 생성마다 이전 파일 정리
        dir.listFiles()?.forEach { it.delete() }
        // PdfRenderer reads through a ParcelFileDescriptor, so the asset is first copied into a
        // real file.
        val templateFile = File(dir, "template.pdf")
        context.assets.open("forms/${spec.file}").use { input ->
            templateFile.outputStream().use { input.copyTo(it) }
        }
        val outFile = File(dir, "${carrier.label}_변경신청서_${request.customerName}.pdf")
        val out = PdfDocument()

        ParcelFileDescriptor.open(templateFile, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                spec.pages.forEachIndexed { pageIdx, formPage ->
                    // 1) 양식 페이지를 고해상도 비트맵으로 렌더
                    val src = renderer.openPage(formPage)
                    // Keeps the template's aspect ratio; for example, a 612×792 pt page gives 2200
                    // × 792 / 612 = 2847 px of height.
                    val bmpH = (RENDER_WIDTH * src.height.toFloat() / src.width).toInt()
                    val bitmap = Bitmap.createBitmap(RENDER_WIDTH, bmpH, Bitmap.Config.ARGB_8888)
                    // Prefills white so any area the page does not paint stays white on the output
                    // page.
                    bitmap.eraseColor(Color.WHITE)
                    src.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    src.close()

                    // 2) A4 PDF 페이지에 배경으로 그림
                    val pageInfo = PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageIdx + 1).create()
                    val page = out.startPage(pageInfo)
                    val canvas = page.canvas
                    val m = Matrix().apply {
                        // Uniform factor 595 / 2200 ≈ 0.27, so a 2847 px bitmap becomes about 770
                        // pt tall and the rest of the 842 pt page stays blank; a taller template
                        // would be cut off at the bottom.
                        setScale(PAGE_W.toFloat() / RENDER_WIDTH, PAGE_W.toFloat() / RENDER_WIDTH)
                    }
                    canvas.drawBitmap(bitmap, m, Paint(Paint.FILTER_BITMAP_FLAG))
                    // Frees the pixel memory before the next page is rendered.
                    bitmap.recycle()

                    // 3) 양식 좌표에 따라 값 기입 (기준 px → 출력 pt)
                    val scale = PAGE_W / BASE_WIDTH
                    // Fields are matched by template page index, so a template page listed twice
                    // gets its fields on both copies; with a scale of about 0.36, base x = 827
                    // lands near 297 pt.
                    spec.fields.filter { it.page == formPage }.forEach { f ->
                        drawField(canvas, f, values, scale)
                    }
                    out.finishPage(page)
                }
            }
        }

        // The document is written only after every page is finished, then closed.
        FileOutputStream(outFile).use { out.writeTo(it) }
        out.close()
        templateFile.delete()
        return outFile
    }

    private fun drawField(canvas: Canvas, f: Field, values: Map<String, String>, scale: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textSize = f.size * scale
        }
        when (f.type) {
            "check", "dot" -> {
                // 체크/점 필드는 값과 무관하게 기호를 가운데 정렬로 그린다
                paint.textAlign = Paint.Align.CENTER
                // Moving the baseline down by 0.35 × text size roughly centres the symbol
                // vertically on y.
                canvas.drawText(if (f.type == "check") "✔" else "●",
                    f.x * scale, (f.y * scale) + paint.textSize * 0.35f, paint)
            }
            else -> {
                // A missing key or an empty value leaves the field blank.
                val text = values[f.key] ?: return
                if (text.isEmpty()) return
                // 칸(maxWidth)에 들어가도록 글자 크기를 줄인다
                f.maxWidth?.let { maxPt ->
                    val maxPx = maxPt * scale
                    // Shrinks in 0.5-unit steps until the text fits or the size is no longer above
                    // 5; maxWidth is scaled like the coordinates, so 400 base px gives about 144
                    // pt.
                    while (paint.measureText(text) > maxPx && paint.textSize > 5f) {
                        paint.textSize -= 0.5f
                    }
                }
                canvas.drawText(text, f.x * scale, f.y * scale, paint)
            }
        }
    }

    /** 생성된 PDF를 페이지별 비트맵으로 렌더(미리보기용). */
    fun renderPreview(file: File, width: Int): List<Bitmap> {
        val result = mutableListOf<Bitmap>()
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            PdfRenderer(pfd).use { renderer ->
                for (i in 0 until renderer.pageCount) {
                    // Each page is closed after rendering; the returned bitmaps belong to the
                    // caller.
                    renderer.openPage(i).use { page ->
                        val h = (width * page.height.toFloat() / page.width).toInt()
                        val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
                        bmp.eraseColor(Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        result.add(bmp)
                    }
                }
            }
        }
        return result
    }
}
