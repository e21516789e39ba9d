/*
 * Stand-in for android.graphics.pdf.PdfDocument, which Robolectric can't render (startPage throws
 * "document is closed!"). Each page's canvas records the texts drawn on it, and writeTo writes them
 * page by page as plain text, so PdfHelper's documents are made here and their file can be read
 * back. It is listed in robolectric.properties.
 */
package com.valdavex.sales.stub

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class TextCanvas : Canvas() {
        val texts = mutableListOf<String>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
    }

    private val pages = mutableListOf<List<String>>()
    private var current: TextCanvas? = null

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = TextCanvas().also { current = it }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter(Canvas::class.java, canvas),
            ClassParameter(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        pages += current?.texts.orEmpty()
        current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        out.write(pages.mapIndexed { index, texts -> "=== Halaman ${index + 1}\n" + texts.joinToString("\n") }.joinToString("\n").toByteArray())
    }

    @Implementation
    protected fun close() {}
}
