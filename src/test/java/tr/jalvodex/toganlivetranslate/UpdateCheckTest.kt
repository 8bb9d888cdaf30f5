/*
 * Runs MainActivity against a StandInServer whose update endpoint serves a chosen release. A newer
 * release is offered at start and its APK is downloaded. The version label answers up to date or
 * unreachable, while the check at start shows nothing in those cases. A manual check that is still
 * running when the activity is destroyed shows no dialog.
 */
package tr.jalvodex.toganlivetranslate

import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Environment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tr.jalvodex.toganlivetranslate.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val standIn = StandInServer().start()

    @After
    fun stopStandIn() = standIn.close()

    /**
     * Builds the release JSON that the update endpoint returns, with version_name, version_code,
     * download_url and release_notes.
     */
    private fun release(code: Int, name: String) = JSONObject().put("version_name", name).put("version_code", code)
        .put("download_url", "https://updates.example/TOGAN_LINGO_$name.apk").put("release_notes", "Yeni dil seçenekleri")

    private fun shownMessage(): String? {
        // Returns null when no dialog has been shown; android.R.id.message is the AlertDialog's
        // message view.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog? ?: return null
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun aNewerReleaseIsOfferedAtStartAndItsApkDownloaded() {
        standIn.release = release(170, "1.7.0")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The check at start must offer version code 170, showing its release notes first in the
        // message.
        waitUntil("the update dialog") { shownMessage()?.startsWith("Yeni dil seçenekleri") == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the download that the button posted before the shadow is read.
        shadowOf(activity.mainLooper).idle()

        val downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // Request ids 0 and 1 are both tried, so the test holds whichever id the shadow gave.
        val request = shadowOf((0L..1L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals("https://updates.example/TOGAN_LINGO_1.7.0.apk", request.uri.toString())
        // The saved file is named from version_name with a v prefix, not from the download URL's
        // file name.
        assertTrue(request.destination.path!!.endsWith("${Environment.DIRECTORY_DOWNLOADS}/TOGAN_LINGO_v1.7.0.apk"))
        // After the download is enqueued, the system downloads view is opened.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun theVersionLabelTellsUpToDateOrUnreachableWhileTheSilentCheckShowsNothing() {
        standIn.release = release(160, "1.6.0-test")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The wait lets the check at start finish in the background, and idling delivers its
        // result; that check shows no dialog when nothing is newer.
        Thread.sleep(1_000)
        shadowOf(activity.mainLooper).idle()
        assertNull(ShadowDialog.getLatestDialog())

        // A tap on the version label starts a manual check, which does show a dialog when the app
        // is up to date.
        activity.findViewById<TextView>(R.id.appVersionLabel)!!.performClick()
        waitUntil("the up-to-date dialog") { shownMessage() == "TOGAN LINGO güncel: v1.6.0-test" }

        standIn.release = null
        activity.findViewById<TextView>(R.id.appVersionLabel)!!.performClick()
        waitUntil("the unreachable dialog") { shownMessage() == "Güncelleme sunucusuna şu anda ulaşılamıyor." }
    }

    @Test
    fun aManualCheckStillRunningWhenTheActivityIsDestroyedShowsNoDialog() {
        standIn.release = release(160, "1.6.0-test")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<TextView>(R.id.appVersionLabel)!!.performClick()
        // The activity is destroyed while the manual check is still running.
        controller.pause().stop().destroy()
        Thread.sleep(1_000)
        shadowOf(controller.get().mainLooper).idle()
        // The late result must not show a dialog for the destroyed activity.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
