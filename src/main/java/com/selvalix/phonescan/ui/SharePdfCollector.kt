package com.selvalix.phonescan.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Abre o seletor de compartilhamento para cada PDF emitido. */
internal class SharePdfCollector(
	private val scope: CoroutineScope,
	private val context: Context
) : FlowCollector<Uri> {
	/**
	 * This is called once per emitted URI, so each PDF opens its own chooser.
	 */
	override suspend fun emit(value: Uri) {
		// concede leitura temporária do URI ao app que receber o PDF
		val chooser = Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
			type = "application/pdf"
			putExtra(Intent.EXTRA_STREAM, value)
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
		}, "PDF 공유")
		// A failed start, such as when no app can receive the PDF, is swallowed and collection
		// continues.
		runCatching { context.startActivity(chooser) }
	}
}
