package com.selvalix.phonescan.scan

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 갤러리(공용 MediaStore 사진)에 JPEG 저장 후 "보기"용 Uri 반환.
 *
 *  - API 29+: MediaStore + RELATIVE_PATH = Pictures/PhoneScan.
 *  - API 28 이하: 공용 디렉토리에 직접 기록 → MediaScannerConnection 스캔 후 Uri 확정.
 */
object GallerySaver {

    /** 갤러리에서 묶어 보일 앨범 이름 */
    const val ALBUM = "PhoneScan"

    /** Bitmap → JPEG 바이트. 고품질(95). */
    private const val JPEG_QUALITY = 95

    fun encode(bitmap: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        // compress returns false on failure; check turns that into an IllegalStateException rather
        // than returning empty bytes.
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos)) { "JPEG 인코딩 실패" }
        return baos.toByteArray()
    }

    /** JPEG 바이트를 갤러리에 저장하고 Uri 반환. */
    suspend fun save(context: Context, jpeg: ByteArray): Uri {
        // The name has one-second resolution, so two saves in the same second get the same name;
        // on the legacy path the later write overwrites the earlier file.
        val name = "PhoneScan_" +
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveViaMediaStore(context, jpeg, name)
        } else {
            saveLegacy(context, jpeg, name)
        }
    }

    /** [collection]의 [dir]/PhoneScan 에 [bytes]를 쓴다 (API 29+). 기본값은 갤러리 사진. */
    internal fun saveViaMediaStore(
        context: Context,
        bytes: ByteArray,
        name: String,
        collection: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        mime: String = "image/jpeg",
        dir: String = Environment.DIRECTORY_PICTURES
    ): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                dir + File.separator + ALBUM
            )
            put(MediaStore.Images.Media.IS_PENDING, 1)   // 쓰는 중 가시성 차단
        }
        val uri = resolver.insert(collection, values)
            ?: error("MediaStore insert 실패")
        try {
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: error("출력 스트림 열기 실패")
            // Cleared so the update changes only IS_PENDING and does not resend the name and path.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0) // 완료 → 갤러리에 노출
            resolver.update(uri, values, null, null)
            return uri
        } catch (e: Exception) {
            // The error is rethrown after cleanup, so the caller sees the original failure.
            resolver.delete(uri, null, null) // 실패 시 고아 항목 제거
            throw e
        }
    }

    private suspend fun saveLegacy(context: Context, jpeg: ByteArray, name: String): Uri {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            ALBUM
        )
        // The exists check comes first because mkdirs also returns false when the directory is
        // already there.
        if (!dir.exists() && !dir.mkdirs()) error("폴더 생성 실패: $dir")
        val file = File(dir, name)
        FileOutputStream(file).use { it.write(jpeg) }

        // scanFile reports through an asynchronous callback; suspendCoroutine waits for it, and
        // the callback resumes exactly once.
        return suspendCoroutine { cont ->
            MediaScannerConnection.scanFile(
                context,
                arrayOf(file.absolutePath),
                arrayOf("image/jpeg")
            ) { _, uri ->
                // 스캔 결과 Uri가 없으면 파일 Uri로 대체
                cont.resume(uri ?: Uri.fromFile(file))
            }
        }
    }
}
