package tr.jalvodex.toganlivetranslate

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tr.jalvodex.toganlivetranslate.standin.StandInCredentialProvider
import tr.jalvodex.toganlivetranslate.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsAndAccountTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server, and start() points this JVM's HTTPS proxy and
     * trust store at it. stopStandIn clears both after every test, so tests don't share a server.
     */
    private val standIn = StandInServer().start()
    private lateinit var activity: MainActivity

    @After
    fun stopStandIn() = standIn.close()

    /**
     * The sign-in and microphone hooks and the RECORD_AUDIO grant come before buildActivity,
     * because setup() runs the activity's creation and start-up with them already in place.
     */
    private fun launch() {
        registerStandInSignIn()
        feedMicrophone(8_000)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun openSettings(): AlertDialog {
        activity.findViewById<android.view.View>(R.id.settingsButton)!!.performClick()
        // The dialog shown most recently is the one the settings click just opened.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.edit(id: Int, value: String) = findViewById<TextView>(id)!!.setText(value)

    private fun AlertDialog.save() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the save posted, so later reads see the saved
        // state.
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun savedSettingsComeBackAndReachTheSession() {
        launch()
        var dialog = openSettings()
        dialog.edit(R.id.apiKeyEdit, "anahtar")
        dialog.findViewById<CheckBox>(R.id.echoTargetCheck)!!.isChecked = true
        dialog.findViewById<SeekBar>(R.id.noiseGateSeek)!!.progress = 40
        // Moving the SeekBar updates its label at once, in the form %40.
        assertEquals("%40", dialog.findViewById<TextView>(R.id.noiseGateValue)!!.text.toString())
        // The guide button must start a view intent for BuildConfig.API_GUIDE_URL rather than open
        // anything inside the app.
        dialog.findViewById<android.view.View>(R.id.apiGuideButton)!!.performClick()
        val guide = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, guide.action)
        assertEquals(BuildConfig.API_GUIDE_URL, guide.dataString)
        dialog.save()

        // Reopening the dialog reads the settings back, so each value saved above must reappear.
        dialog = openSettings()
        assertEquals("anahtar", dialog.findViewById<TextView>(R.id.apiKeyEdit)!!.text.toString())
        assertTrue(dialog.findViewById<CheckBox>(R.id.echoTargetCheck)!!.isChecked)
        assertEquals("%40", dialog.findViewById<TextView>(R.id.noiseGateValue)!!.text.toString())
        dialog.dismiss()

        activity.findViewById<android.view.View>(R.id.startButton)!!.performClick()
        waitUntil("the setup") { standIn.setups.isNotEmpty() }
        // The echo checkbox must reach the first setup message as
        // generationConfig.translationConfig.echoTargetLanguage.
        assertTrue(standIn.setups[0].getJSONObject("generationConfig").getJSONObject("translationConfig").getBoolean("echoTargetLanguage"))
    }

    @Test
    fun aGoogleAccountSignsInStartsASessionThroughAMintedTokenAndSignsOut() {
        launch()
        val dialog = openSettings()
        dialog.findViewById<android.widget.RadioButton>(R.id.googleModeRadio)!!.isChecked = true
        dialog.edit(R.id.googleWebClientIdEdit, "web-istemci")
        dialog.findViewById<android.view.View>(R.id.googleSignInButton)!!.performClick()
        // StandInCredentialProvider answers with one fixed account, and the account button then
        // shows its email.
        waitUntil("the account") { text(R.id.accountButton) == StandInCredentialProvider.EMAIL }
        assertEquals("${StandInCredentialProvider.NAME} (${StandInCredentialProvider.EMAIL})", dialog.findViewById<TextView>(R.id.googleAccountText)!!.text.toString())
        dialog.save()
        assertEquals("Kimlik: Google hesabı (${StandInCredentialProvider.EMAIL})", text(R.id.authStatus))

        activity.findViewById<android.view.View>(R.id.startButton)!!.performClick()
        waitUntil("a translation") { text(R.id.translationText).isNotEmpty() }
        // The second click on the start button stops the running session.
        activity.findViewById<android.view.View>(R.id.startButton)!!.performClick()

        activity.findViewById<android.view.View>(R.id.accountButton)!!.performClick()
        waitUntil("the sign-out") { text(R.id.accountButton) == "Giriş" }
        // After sign-out, a start in Google mode is refused before connecting, so only the first
        // session's socket exists.
        activity.findViewById<android.view.View>(R.id.startButton)!!.performClick()
        assertEquals("Google modunda başlatmak için önce Google ile giriş yapın.", text(R.id.statusText))
        assertEquals(1, standIn.sockets.size)
    }

    @Test
    fun signInAndTokenFailuresShowTheirMessagesAndConnectNothing() {
        launch()
        val dialog = openSettings()
        // No client ID is set yet, so sign-in stops with a message in the dialog.
        dialog.findViewById<android.view.View>(R.id.googleSignInButton)!!.performClick()
        waitUntil("the message") { dialog.findViewById<TextView>(R.id.googleAccountText)!!.text.toString() == "Google Web Client ID ayarlanmamış." }

        dialog.findViewById<android.widget.RadioButton>(R.id.googleModeRadio)!!.isChecked = true
        dialog.edit(R.id.googleWebClientIdEdit, "web-istemci")
        dialog.edit(R.id.tokenEndpointEdit, "https://service.example/api/yok.php")
        dialog.findViewById<android.view.View>(R.id.googleSignInButton)!!.performClick()
        waitUntil("the account") { text(R.id.accountButton) == StandInCredentialProvider.EMAIL }
        dialog.save()
        activity.findViewById<android.view.View>(R.id.startButton)!!.performClick()
        waitUntil("the endpoint's failure") { text(R.id.statusText) == "Oturum anahtarı alınamadı: HTTP 404" }
        // The failed token request must end the start before any live socket opens.
        assertTrue(standIn.sockets.isEmpty())
    }
}
