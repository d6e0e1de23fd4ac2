package de.telbevex.android.app2.view.studio_message

import O.Z_2
import U.g_2
import Y.O0_2
import Y.e1_2
import Y.f0_2
import Y.m0_2
import a0.f_2
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import e1.i_2
import e1.y_2
import messageform.EmailContact
import app.dalnoza.ui.DalnoZaScreen
import preview.previewAttachments
import theme.IconColors
import w0.w0_2

/**
 * Each lambda is an object property, so it is built once and the same instance is passed on every
 * use.
 */
object ComposableSingletons {
    val composableLambda1: @Composable () -> Unit = {
        val modifier = PaddingKt.j(Modifier, i_2.h(10), i_2.h(8))
        e1_2.b(P0.f_2.a(2131886617), modifier)
    }
    /**
     * Passes composableLambda1 as content, so composableLambda1 must stay declared above this
     * property; otherwise it is still unset when this initializer runs.
     */
    val composableLambda2: @Composable F.d_2.() -> Unit = {
        val backgroundColor = IconColors.accent()
        val contentColor = w0_2.b.i()
        val shape = g_2.c(i_2.h(5))
        O0_2.a(
            modifier = SizeKt.A(SizeKt.h(Modifier, 0.0f, 1, null), null, false, 3, null),
            shape = shape,
            color = backgroundColor,
            contentColor = contentColor,
            content = composableLambda1
        )
    }
    /**
     * This and the next lambdas each show one string resource with default text styling.
     */
    val composableLambda3: @Composable () -> Unit = {
        e1_2.b(P0.f_2.a(2131886868))
    }
    val composableLambda4: @Composable () -> Unit = {
        e1_2.b(P0.f_2.a(2131886685))
    }
    val composableLambda5: @Composable () -> Unit = {
        e1_2.b(P0.f_2.a(2131886436))
    }
    val composableLambda6: @Composable F.d_2.() -> Unit = {
        val label = P0.f_2.a(2131886871)
        e1_2.b(
            text = label,
            color = m0_2.a().d(),
            style = m0_2.c().m()
        )
    }
    val composableLambda7: @Composable () -> Unit = {
        e1_2.b(P0.f_2.a(2131886813))
    }
    val composableLambda8: @Composable () -> Unit = {
        e1_2.b(P0.f_2.a(2131886542))
    }
    /**
     * Draws an icon and then a 13 sp label.
     */
    val composableLambda9: @Composable Z_2.() -> Unit = {
        f0_2.a(
            f_2.a(Z.a_2.a_3.a),
            null,
            SizeKt.s(PaddingKt.k(Modifier, i_2.h(5), 0.0f, 2, null), i_2.h(20))
        )
        e1_2.b(
            text = P0.f_2.a(2131886429),
            fontSize = y_2.f(13)
        )
    }

    // Preview content filled with sample data
    val composableLambda10: @Composable () -> Unit = {
        DalnoZaScreen(
            false,
            true,
            "Jane Doe",
            {},
            EmailContact("listener@mail.example", true),
            {},
            {},
            "+10000000000",
            {},
            "Sample City, Main Street, 1",
            {},
            "Hello, guys, I just want to ask to play Elliot Moss's Slip song, I like it very much. Thanks!",
            {},
            true,
            {},
            false,
            {},
            {},
            {},
            true,
            ContactCard(previewAttachments.subList(0, 2), 3),
            {},
            {},
            FormType.Default,
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
    /**
     * Second preview state. It differs from the one above only in the two leading flags swapping
     * values, the email flag being false, and the card holding the full previewAttachments list.
     * The one above takes subList(0, 2), which throws unless previewAttachments has at least two
     * entries.
     */
    val composableLambda11: @Composable () -> Unit = {
        DalnoZaScreen(
            true,
            false,
            "Jane Doe",
            {},
            EmailContact("listener@mail.example", false),
            {},
            {},
            "+10000000000",
            {},
            "Sample City, Main Street, 1",
            {},
            "Hello, guys, I just want to ask to play Elliot Moss's Slip song, I like it very much. Thanks!",
            {},
            true,
            {},
            false,
            {},
            {},
            {},
            true,
            ContactCard(previewAttachments, 3),
            {},
            {},
            FormType.Default,
            {},
            {},
            {},
            {},
            {},
            {}
        )
    }
}
