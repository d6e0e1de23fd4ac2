/*
 * Draws a fixed-height banner with an end-aligned ad above a thin divider. In inspection mode it
 * draws a gray placeholder box instead of the ad. The live ad is an inflated layout wrapped in
 * AndroidView, and its factory hands that view to an ad manager through initWebView. The manager
 * is attached as an observer of the host lifecycle while the composable is present.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.view.LayoutInflater
import androidx.compose.material.Divider
import de.telbevex.android.app2.R
import de.telbevex.android.app2.repo.ads.AdManager
import theme.IconColors

/**
 * Total height shared by the ad row and the divider; the row's weight gives it whatever height the
 * 0.5 dp divider leaves.
 */
val BANNER_HEIGHT = 51.dp

@Composable
fun AdBanner() {
	Column(
		modifier = Modifier
			.fillMaxWidth()
			.height(BANNER_HEIGHT)
	) {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.weight(1f),
			horizontalArrangement = Arrangement.End
		) {
			// Previews skip the real ad, so no manager or web view is created there.
			if (LocalInspectionMode.current) {
				// Placeholder in inspection mode
				Box(
					modifier = Modifier
						.fillMaxSize()
						.padding(horizontal = 60.dp)
						.background(Color.LightGray)
				)
			} else {
				AdBannerInternal()
			}
		}

		Divider(
			modifier = Modifier.fillMaxWidth(),
			color = IconColors.divider,
			thickness = 0.5.dp
		)
	}
}

@Composable
private fun AdBannerInternal() {
	val context = LocalContext.current
	// remember keeps one manager across recompositions, so the observer added below is the same
	// object that onDispose removes.
	val adManager by remember { mutableStateOf(AdManager(context)) }
	val lifecycle = LocalLifecycleOwner.current.lifecycle
	DisposableEffect(lifecycle) {
		lifecycle.addObserver(adManager)

		onDispose {
			lifecycle.removeObserver(adManager)
		}
	}

	AndroidView(
		factory = {
			val adView = LayoutInflater.from(context).inflate(R.layout.ad_banner_layout, null)
			adManager.initWebView(adView)

			adView
		},
		modifier = Modifier
			.wrapContentWidth()
			.fillMaxHeight(),
	)
}
