/*
 * Shows a standard-size banner ad as a full-width Compose element by hosting a classic AdView
 * inside a FrameLayout through AndroidView.
 */
package com.selvalix.phonescan.ui

import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

private const val TEST_BANNER = "ca-app-pub-3940256099942544/6300978111"
private const val REAL_BANNER = "ca-app-pub-0000000000000000/0000000000"

/**
 * Banner AdMob na largura toda, montado dentro de um FrameLayout.
 */
@Composable
fun AdmobBanner(modifier: Modifier = Modifier) {
	// The factory runs only when the view is first created, so the ad is requested once per
	// creation and not on each recomposition.
	AndroidView(
		modifier = modifier.fillMaxWidth(),
		factory = { context ->
			FrameLayout(context).apply {
				addView(AdView(context).apply {
					setAdSize(AdSize.BANNER)
					adUnitId = REAL_BANNER
					loadAd(AdRequest.Builder().build())
				})
			}
		}
	)
}
