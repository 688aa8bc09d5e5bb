package com.selvalix.phonescan.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * 묶음(여러 장) 저장소: 저장한 페이지를 앱 전용 폴더에 추가한 순서대로 JPEG 파일로 둔다.
 * 모아서 한 PDF 로 만들어 Download/PhoneScan 에 저장하거나 공유용 Uri 로 내보낸다.
 */
class BatchStore(context: Context) {

    private val app = context.applicationContext
    private val dir = File(app.filesDir, "batch")

    /** 페이지 파일, 추가한 순서 */
    fun pages(): List<File> =
        dir.listFiles { f -> f.name.endsWith(".jpg") }?.sortedBy { it.name } ?: emptyList()

    fun add(jpeg: ByteArray): File {
        dir.mkdirs()
        // Names are zero-padded sequence numbers, so name order is the order added.
        val next = (pages().lastOrNull()?.nameWithoutExtension?.toIntOrNull() ?: 0) + 1
        return File(dir, String.format(Locale.US, "%06d.jpg", next)).apply { writeBytes(jpeg) }
    }

    fun remove(file: File) { file.delete() }

    fun clear() { pages().forEach { it.delete() } }

    /** 목록용 축소 이미지. 디코딩할 수 없는 파일이면 null */
    fun thumbnail(file: File): Bitmap? {
        val size = bounds(file)
        var sample = 1
        // The sample doubles while the decoded long side stays at least THUMB_PX.
        while (max(size.outWidth, size.outHeight) / (sample * 2) >= THUMB_PX) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** 모든 페이지를 한 PDF 로 (페이지 크기는 각 JPEG의 픽셀 크기) */
    fun buildPdf(): ByteArray {
        val pages = pages().map { f ->
            val size = bounds(f)
            check(size.outWidth > 0 && size.outHeight > 0) { "페이지를 읽을 수 없습니다: ${f.name}" }
            PdfWriter.Page(f.readBytes(), size.outWidth, size.outHeight)
        }
        return ByteArrayOutputStream().also { PdfWriter.write(pages, it) }.toByteArray()
    }

    /** Download/PhoneScan 에 PDF 저장 (API 29+ MediaStore, 그 아래는 공용 폴더) */
    fun savePdfToDownloads(pdf: ByteArray): Uri {
        val name = "PhoneScan_" +
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".pdf"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return GallerySaver.saveViaMediaStore(
                app, pdf, name, MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                "application/pdf", Environment.DIRECTORY_DOWNLOADS
            )
        }
        val out = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            GallerySaver.ALBUM
        )
        if (!out.exists() && !out.mkdirs()) error("폴더 생성 실패: $out")
        return Uri.fromFile(File(out, name).apply { writeBytes(pdf) })
    }

    /** 다른 앱이 읽을 수 있는 content:// Uri 로 PDF 를 내준다 (FileProvider, 캐시 폴더) */
    fun pdfForShare(pdf: ByteArray): Uri {
        val file = File(File(app.cacheDir, "share").apply { mkdirs() }, "PhoneScan.pdf")
        file.writeBytes(pdf)
        return FileProvider.getUriForFile(app, app.packageName + ".fileprovider", file)
    }

    private fun bounds(file: File) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, this)
    }

    private companion object {
        const val THUMB_PX = 240
    }
}
