package com.selvalix.phonescan.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/**
 * Encerra o executor de análise da câmera quando o efeito sai da composição.
 */
internal class AnalyzerExecutorDisposable(
	private val analyzerExecutor: ExecutorService
) : DisposableEffectResult {
	/**
	 * Tasks already queued still run; no new analysis tasks are accepted.
	 */
	override fun dispose() = analyzerExecutor.shutdown()
}
