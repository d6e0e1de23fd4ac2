package app.ui

import O.Z_2
import P0.f_2
import Y.e0_2
import Y.e1_2
import Y.f0_2
import Y.m0_2
import Z.a_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import e1.i_2
import t0.p_2
import w0.w0_2

/**
 * The navigation button always calls onClose, whichever icon showBack picks; actions defaults to
 * an empty slot, so callers without actions can omit it.
 */
@Composable
fun BasicTopBar(
    titleRes: Int,
    showBack: Boolean,
    actions: @Composable Z_2.() -> Unit = BasicTopBarSingletons.previewContent,
    onClose: () -> Unit,
) {
    androidx.compose.material3.a_2.c(
        title = { e1_2.b(
            text = f_2.a(titleRes),
            style = m0_2.a.c().j(),
            fontWeight = X0.z_2.q.g(),
        )
        },
        navigationIcon = {
            e0_2.a(
                onClick = onClose,
            ) {
                // Icon and content description switch together on showBack, so the spoken label
                // always matches the drawn icon.
                f0_2.a(
                    imageVector = if (showBack) a0.e_2.a(a_2.a_3.a) else a0.b_2.a(a_2.a_3.a),
                    contentDescription = if (showBack) f_2.a(2131886336) else f_2.a(2131886150),
                )
            }
        },
        actions = actions,
        colors = androidx.compose.material3.A_2.a.b(
            containerColor = m0_2.a.a().n(),
            titleContentColor = m0_2.a.a().i(),
        ),
        modifier = p_2.b(Modifier, i_2.h(5), spotColor = w0_2.b.c())
    )
}
