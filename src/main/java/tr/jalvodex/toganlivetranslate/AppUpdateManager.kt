/*
 * Checks a remote endpoint for a newer Android build and offers to download its APK. check
 * launches a coroutine in the activity's lifecycle scope. fetchRelease runs the blocking HTTP call
 * on the IO dispatcher and turns the JSON reply into a validated Release. If that release is newer
 * than BuildConfig.VERSION_CODE, showUpdate asks the user, and its button hands the release to
 * download.
 */
package tr.jalvodex.toganlivetranslate

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class AppUpdateManager(private val activity: AppCompatActivity) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    fun check(silent: Boolean = true) {
        activity.lifecycleScope.launch {
            // A cancellation is rethrown so the coroutine stops with the activity. Any other
            // failure, whether network, HTTP status, JSON or validation, becomes null.
            val release = runCatching { fetchRelease() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            // An equal version code counts as current: a server code of 42 against a build code of
            // 42 shows no update dialog.
            if (release != null && release.versionCode > BuildConfig.VERSION_CODE) {
                showUpdate(release)
            } else if (!silent) {
                // Only non-silent checks reach here, and they tell an unreachable server apart
                // from an app that is already current.
                val message = if (release == null) "Güncelleme sunucusuna şu anda ulaşılamıyor."
                else "TOGAN LINGO güncel: v1.6.0-test"
                MaterialAlertDialogBuilder(activity)
                    .setTitle("Güncelleme kontrolü")
                    .setMessage(message)
                    .setPositiveButton("Tamam", null)
                    .show()
            }
        }
    }

    private suspend fun fetchRelease(): Release = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://updates.example/api/update.php?platform=android")
            .header("Accept", "application/json")
            .header("User-Agent", "TOGAN-LINGO-Android/1.6.0-test")
            .build()
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            // An absent body becomes empty text, which JSONObject rejects by throwing.
            val json = JSONObject(response.body?.string().orEmpty())
            // optString and optInt fall back to empty text and 0 for missing keys. The require
            // then throws when the version code is missing or the URL is not https.
            Release(
                versionName = json.optString("version_name"),
                versionCode = json.optInt("version_code"),
                downloadUrl = json.optString("download_url"),
                releaseNotes = json.optString("release_notes")
            ).also { require(it.versionCode > 0 && it.downloadUrl.startsWith("https://")) }
        }
    }

    private fun showUpdate(release: Release) {
        // Blank notes are replaced with the fallback text.
        val notes = release.releaseNotes.ifBlank { "Performans, kararlılık ve güvenlik geliştirmeleri." }
        MaterialAlertDialogBuilder(activity)
            .setTitle("TOGAN LINGO v${release.versionName} hazır")
            .setMessage("$notes\n\nAPK indirildikten sonra Android kurulum onayı isteyecektir.")
            .setNegativeButton("Daha sonra", null)
            .setPositiveButton("Güncellemeyi indir") { _, _ -> download(release) }
            .show()
    }

    private fun download(release: Release) {
        val request = DownloadManager.Request(Uri.parse(release.downloadUrl))
            .setTitle("TOGAN LINGO v${release.versionName}")
            .setDescription("Güncelleme paketi indiriliyor")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "TOGAN_LINGO_v${release.versionName}.apk"
            )
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The system service carries out the transfer in the background. The downloads screen
        // opens at once, before the file has finished downloading.
        manager.enqueue(request)
        activity.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
    }

    data class Release(
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String,
        val releaseNotes: String
    )
}
