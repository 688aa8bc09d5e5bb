package com.selvalix.phonescan.scan

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.text.Charsets

/**
 * 페이지별 JPEG를 DCTDecode(압축 그대로) 이미지로 임베드하는 멀티페이지 PDF 작성.
 *
 *  - 외부 라이브러리 없이 PDF 1.4 최소 구조 직접 작성.
 *  - 페이지 폭 = A4(595pt), 높이 = 이미지 비율 유지. JPEG 재인코딩/리샘플 없음.
 *  - traditional xref 테이블 사용.
 */
object PdfWriter {

    /** 페이지 입력: JPEG + 그 픽셀 크기. */
    class Page(val jpeg: ByteArray, val width: Int, val height: Int)

    private const val A4_WIDTH_PT = 595f

    fun write(pages: List<Page>, out: OutputStream) {
        require(pages.isNotEmpty()) { "페이지가 없습니다" }
        val buf = ByteArrayOutputStream()
        // Object 0 is the free entry, so offsets[i] holds object i+1.
        val offsets = ArrayList<Long>()   // xref 항목(번호 인덱스 i+1 = offsets[i])

        // ISO_8859_1 writes every char as one byte, so the header marker becomes bytes above 127
        // and buffer sizes match byte offsets.
        fun ascii(s: String) = buf.write(s.toByteArray(Charsets.ISO_8859_1))
        // 새 객체 시작: 현재 오프셋 기록 → 오프셋 리스트에 추가 → 객체 헤더 출력
        fun beginObj(): Int {
            offsets.add(buf.size().toLong())
            ascii("${offsets.size} 0 obj\n")
            return offsets.size
        }

        // 헤더 (바이너리 마커에 >127 바이트를 넣어 텍스트 파일로 오인식 방지)
        ascii("%PDF-1.4\n%âãÏÓ\n")

        val n = pages.size
        // 객체 번호 배치: 카탈로그=1, 페이지루트=2, 페이지i=3+3i, 이미지i=4+3i, 콘텐츠i=5+3i
        fun pageNum(i: Int) = 3 + 3 * i
        fun imgNum(i: Int) = 4 + 3 * i
        fun contNum(i: Int) = 5 + 3 * i
        val kids = (0 until n).joinToString(" ") { "${pageNum(it)} 0 R" }

        // 1. 카탈로그
        beginObj(); ascii("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n")
        // 2. 페이지 루트
        beginObj(); ascii("<< /Type /Pages /Kids [$kids] /Count $n >>\nendobj\n")

        for ((i, p) in pages.withIndex()) {
            // Keeps the image aspect ratio. For example, a 1000x1414 image gives 595 * 1414 / 1000
            // = 841.34 pt.
            val pageH = A4_WIDTH_PT * p.height / p.width
            // Each page has its own Resources dictionary, so reusing one name on every page does
            // not collide.
            val imageName = "Im0"
            // content stream: 이미지 단위 공간을 페이지 크기(W,H)로 스케일해 그림
            val content = "q ${fmt(A4_WIDTH_PT)} 0 0 ${fmt(pageH)} 0 0 cm /$imageName Do Q\n"
            val contentBytes = content.toByteArray(Charsets.ISO_8859_1)

            // 페이지 객체
            check(beginObj() == pageNum(i))
            ascii(
                "<< /Type /Page /Parent 2 0 R " +
                    "/MediaBox [0 0 ${fmt(A4_WIDTH_PT)} ${fmt(pageH)}] " +
                    "/Resources << /XObject << /$imageName ${imgNum(i)} 0 R >> >> " +
                    "/Contents ${contNum(i)} 0 R >>\n" +
                    "endobj\n"
            )

            // 이미지 XObject (JPEG 바이트 그대로, DCTDecode)
            check(beginObj() == imgNum(i))
            ascii(
                "<< /Type /XObject /Subtype /Image " +
                    "/Width ${p.width} /Height ${p.height} " +
                    "/ColorSpace /DeviceRGB /BitsPerComponent 8 " +
                    "/Filter /DCTDecode " +
                    "/Length ${p.jpeg.size} >>\nstream\n"
            )
            buf.write(p.jpeg)
            // The newline before endstream is not counted in /Length.
            ascii("\nendstream\nendobj\n")

            // 콘텐츠 스트림
            check(beginObj() == contNum(i))
            ascii("<< /Length ${contentBytes.size} >>\nstream\n")
            buf.write(contentBytes)
            ascii("\nendstream\nendobj\n")
        }

        // xref 테이블
        val xrefPos = buf.size()
        // The count includes the free object 0.
        ascii("xref\n0 ${offsets.size + 1}\n")
        // Every xref entry must be exactly 20 bytes, including the space before the newline.
        ascii("0000000000 65535 f \n")
        for (o in offsets) ascii(String.format(Locale.US, "%010d 00000 n \n", o))

        ascii("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xrefPos\n%%EOF\n")

        // Offsets are counted from the buffer start, so out must receive the document from its
        // first byte.
        buf.writeTo(out)
    }

    // PDF 수치는 로캘 무관하게 '.' 소수점을 써야 하므로 Locale.US 고정
    private fun fmt(v: Float) = String.format(Locale.US, "%.2f", v)
}
