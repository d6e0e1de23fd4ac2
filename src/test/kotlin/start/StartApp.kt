/*
 * Builds the launch Intent from the manifest and the system properties. The activity is set up
 * with Choreographer frames paused, and the main looper is then moved on by 2.5 s. The window's
 * decor view is walked next: printView prints each visible view and, at a Compose host, hands over
 * to printNode for its semantics tree. Finally the decor view is drawn into a bitmap and saved as
 * PNG. A cast device provider is added to the MediaRouter before launch, and the server is stopped
 * at the end.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.core.app.ApplicationProvider
import de.telbevex.android.stubs.CastDevices
import de.telbevex.android.stubs.ItunesSearch
import de.telbevex.android.stubs.StationServer
import androidx.mediarouter.media.MediaRouter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command: AMSApp, then the launcher activity or the one named by -Dactivity
 * (with -Ddata=<uri> and -Dextras=key=value,...), run under Robolectric with the local stand-in
 * server; prints the view tree and the Compose semantics and saves target/start-<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StationServer.start()
        System.setProperty("itunes.search.url", StationServer.baseUrl + ItunesSearch.PATH)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Added before the activity is built, so the MediaRouter already has this provider while
        // the activity is set up.
        MediaRouter.getInstance(app).addProvider(CastDevices(app))
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // -Dactivity wins over the launcher. With neither, the run stops at once with the message
        // below.
        val name = System.getProperty("activity") ?: launcher?.component?.className
            ?: error("No launcher activity in the manifest yet: name one with -Dactivity=<class>")
        // The launcher intent keeps its action and categories; setClassName then targets the
        // chosen activity, even one other than the launcher.
        val intent = (launcher ?: Intent()).setClassName(app, name)
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        // Each comma-separated piece is split at its first '=' and put as a string extra, and
        // pieces without '=' are skipped. For example, -Dextras=id=7,a=b=c,x gives "id" = "7" and
        // "a" = "b=c".
        System.getProperty("extras")?.split(',')?.filter { '=' in it }?.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        // frames run as the clock goes on, so a running animation (e.g. a loading bar) ends with the 2.5 s below
        ShadowChoreographer.setPaused(true)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
        // With frames paused, this runs the posted tasks and the frames that fall due within 2.5 s
        // of clock time.
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS)
        val root = activity.window.decorView
        println("== view tree of $name")
        printView(root, "")
        // The file is named after the class's simple name, e.g. start-MainActivity.png. The path
        // is relative to the working directory.
        val png = File("target/start-${name.substringAfterLast('.')}.png")
        // The bitmap takes the laid-out size of the decor view; NATIVE graphics mode makes draw
        // render real pixels into it.
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply {
            root.draw(Canvas(this))
            png.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== screenshot: ${png.absolutePath}")
        StationServer.stop()
    }

    private fun printView(view: View, indent: String) {
        // Views that are invisible or gone are skipped together with their subtrees.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are looked up, and an id whose resource entry name cannot be found
        // prints no name.
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        // Only a TextView with non-empty text adds its quoted text.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val description = view.contentDescription?.let { " [$it]" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text$description")
        // A Compose host is a View and a ViewRootForTest at once: its semantics print under it
        // before its child views.
        if (view is ViewRootForTest) {
            println("$indent  == Compose semantics")
            // The unmerged tree lists every semantics node, not only the merged ones that test
            // finders usually match.
            printNode(view.semanticsOwner.unmergedRootSemanticsNode, "$indent  ")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        // Accessibility actions and the Shape entry are left out; every other entry prints as
        // name=value.
        val properties = node.config.filter { (key, value) -> value !is AccessibilityAction<*> && key.name != "Shape" }
            .joinToString(", ") { (key, value) -> "${key.name}=$value" }
        // Bounds in root pixels, rounded: left,top then width x height, e.g. [0,48 720x96].
        println("$indent${node.boundsInRoot.let { "[%.0f,%.0f %.0fx%.0f]".format(it.left, it.top, it.width, it.height) }} $properties")
        node.children.forEach { printNode(it, "$indent  ") }
    }
}
