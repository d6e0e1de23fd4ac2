/*
 * Builds the about-us social buttons from one private composable: each public function hands its
 * drawable and service name to SocialIcon, which stacks the image over a small centred caption.
 */
package app.settings

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import de.telbevex.android.app2.R

/** The social buttons of the about-us page: a mark in the service's colour over its name. */
@Composable
fun WhatsupIcon() = SocialIcon(R.drawable.ic_whatsapp, "WhatsApp")

@Composable
fun FacebookLogoIcon() = SocialIcon(R.drawable.ic_facebook, "Facebook")

@Composable
fun InstagramLogoIcon() = SocialIcon(R.drawable.ic_instagram, "Instagram")

@Composable
private fun SocialIcon(@DrawableRes icon: Int, name: String) = Column(horizontalAlignment = Alignment.CenterHorizontally) {
    // The image carries no content description because the caption below already names the service
    // for accessibility.
    Image(painterResource(icon), contentDescription = null)
    Text(name, fontSize = 9.sp)
}
