// Stand-in for the device, started by stubs/run: Robolectric hosts the app. It starts the site
// stand-in, launches the MAIN/LAUNCHER activity as a launcher would, follows the activities and
// services that the app starts, and reads commands from standard input, one a line:
//   screen | tap ID | tap "text" | type ID text | seek N VALUE | back | wait SECONDS |
//   push TOPIC TITLE URL | open N | quit
// A tap goes to the nearest clickable view at or above the one named, as a touch would; the
// system's permission request is answered as a user who taps Allow.
// It offers nothing that passes the paywall: no member can be made from here.
package standin

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val seenNotifications = mutableListOf<Notification>()
    private var toastsShown = 0
    private var screens = 0

    private val current: Activity? get() = activities.lastOrNull()?.get()

    @Test
    fun session() {
        SiteStandIn.install()
        // The device's media player takes every stream: an hour long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activities.add(Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup())
        settle()
        println("Started ${current?.javaClass?.simpleName}. Commands: screen, tap, type, seek, back, wait, push, open, quit")

        while (true) {
            print("> ")
            val line = readLine() ?: break
            val words = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            try {
                when (words.firstOrNull()) {
                    null -> continue
                    "screen" -> screen()
                    "tap" -> find(words[1]).let { found ->
                        (generateSequence(found) { it.parent as? View }.firstOrNull { it.isClickable } ?: found).performClick()
                    }
                    "type" -> (find(words[1]) as EditText).setText(words.drop(2).joinToString(" "))
                    "seek" -> seek(roots().flatMap { all(it) }.filter { it.isShown && it is SeekBar }[words[1].toInt() - 1] as SeekBar, words[2].toInt())
                    "back" -> shownDialogs().lastOrNull()?.dismiss() ?: current?.onBackPressed()
                    "wait" -> repeat(((words[1].toDouble()) * 10).toInt()) {
                        Thread.sleep(100)
                        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                        follow()
                    }
                    "push" -> if (!FirebaseMessaging.getInstance().sendToTopic(app, words[1], mapOf("title" to words[2], "url" to words.getOrElse(3) { "" }))) {
                        println("This install is not subscribed to ${words[1]}.")
                    }
                    "open" -> {
                        val notification = active()[words[1].toInt() - 1]
                        val intent = shadowOf(notification.contentIntent).savedIntent
                        app.startActivity(intent)
                    }
                    "quit" -> break
                    else -> println("Unknown command.")
                }
                settle()
                report()
            } catch (e: Exception) {
                println("Could not do that: $e")
            }
        }
        activities.reversed().forEach { it.pause().stop().destroy() }
    }

    // Lets worker threads finish and runs what they posted, following started activities.
    private fun settle() = repeat(12) {
        ShadowLooper.idleMainLooper()
        follow()
        Thread.sleep(60)
    }

    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                allow(current ?: continue)
                continue
            }
            if (intent.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                activities.forEach { it.get().finish() }
            }
            val existing = activities.lastOrNull { it.get().javaClass.name == intent.component?.className }
            // With CLEAR_TOP the existing activity always gets the intent through newIntent. On
            // Android, unless single-top applies, that activity is finished and created anew
            // instead.
            if (existing != null && intent.flags and android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
                activities.subList(activities.indexOf(existing) + 1, activities.size).forEach { it.get().finish() }
                existing.newIntent(intent)
            } else {
                current?.let { activities.last().pause().stop() }
                activities.add(Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup())
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            // A service that stopped itself is replaced by a newly built one without being
            // destroyed. On Android, an unbound service that calls stopSelf receives onDestroy.
            val controller = services[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
                ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { services[name] = it }
            // Every request is delivered with flags 0 and start id 0, whereas Android gives each
            // start request its own unique start id.
            controller.withIntent(intent).startCommand(0, 0)
        }
        val finished = activities.filter { it.get().isFinishing }
        finished.forEach { it.pause().stop().destroy() }
        activities.removeAll(finished)
        if (finished.isNotEmpty()) activities.lastOrNull()?.restart()?.resume()
    }

    // The user taps Allow on the system's permission request, and the activity gets the result.
    private fun allow(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val asked = request.requestedPermissions
        shadowOf(app).grantPermissions(*asked)
        activity.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        println("  asked for ${asked.joinToString()}: allowed")
    }

    // A drag of the seek bar to a value: tracking starts, the progress comes from the user, tracking stops.
    private fun seek(bar: SeekBar, value: Int) {
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener?.onStartTrackingTouch(bar)
        bar.performAccessibilityAction(
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id,
            Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, value.toFloat()) }
        )
        listener?.onStopTrackingTouch(bar)
    }

    // Only the front activity's dialogs belong to its screen.
    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === current }
    }

    private fun roots(): List<View> = listOfNotNull(current?.window?.decorView) + shownDialogs().mapNotNull { it.window?.decorView }

    private fun find(target: String): View {
        val id = app.resources.getIdentifier(target, "id", app.packageName)
        return roots().flatMap { all(it) }.lastOrNull { view ->
            view.isShown && ((id != 0 && view.id == id) ||
                (view is TextView && (view.text.toString() == target || view.hint?.toString() == target)))
        } ?: error("no view \"$target\" on screen")
    }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private fun active(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun screen() {
        println("== ${current?.javaClass?.simpleName ?: "no activity"}")
        roots().forEach { root ->
            all(root).filter { it.isShown }.forEach { view ->
                val name = if (view.id != View.NO_ID) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null
                val value = when (view) {
                    is CompoundButton -> "[${if (view.isChecked) "on" else "off"}] ${view.text}"
                    is EditText -> "[field] ${view.text.ifEmpty { view.hint ?: "" }}"
                    is TextView -> view.text.toString()
                    is SeekBar -> "[seek ${view.progress}/${view.max}]"
                    is WebView -> "[web ${shadowOf(view).lastLoadedUrl ?: shadowOf(view).lastLoadDataWithBaseURL?.baseUrl ?: "blank"}]"
                    else -> null
                }
                if (value != null && (value.isNotBlank() || name != null)) println("  ${name?.let { "#$it " } ?: ""}$value")
            }
        }
        active().forEachIndexed { index, n ->
            println("  notification ${index + 1}: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}")
        }
        val decor = current?.window?.decorView ?: return
        val file = File("target/screen-${++screens}.png")
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath}")
    }

    // Toasts and notifications that appeared since the last command.
    private fun report() {
        if (ShadowToast.shownToastCount() > toastsShown) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = ShadowToast.shownToastCount()
        active().filter { it !in seenNotifications }.forEach {
            println("  notification posted: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}")
            seenNotifications.add(it)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Device::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
