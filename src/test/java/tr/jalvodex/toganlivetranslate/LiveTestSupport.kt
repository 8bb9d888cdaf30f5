package tr.jalvodex.toganlivetranslate

import android.content.Context
import android.content.pm.ServiceInfo
import android.media.IAudioService
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy
import tr.jalvodex.toganlivetranslate.standin.StandInCredentialProvider

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun waitUntil(what: String, detail: () -> Any = { "" }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out waiting for $what ${detail()}", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Feeds the microphone 100 ms blocks of a square wave of this amplitude, at about real-time pace.
 * Robolectric's audio service answers no active recording configurations (null), which
 * AudioRecord.getActiveRecordingConfiguration can't iterate: an audio service with an empty list
 * stands in for it.
 */
fun feedMicrophone(amplitude: Int, pace: Long = 100) {
    val audioService = Proxy.newProxyInstance(IAudioService::class.java.classLoader, arrayOf(IAudioService::class.java)) { _, method, _ ->
        when (method.returnType) {
            List::class.java -> emptyList<Any>()
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Float::class.javaPrimitiveType -> 0f
            else -> null
        }
    } as IAudioService
    ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService::class.java, audioService)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(pace)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (if (i % 20 < 10) amplitude else -amplitude).toShort()
            return sizeInShorts
        }
    })
}

/** Makes CredentialManager find StandInCredentialProvider the way it finds an installed provider. */
fun registerStandInSignIn() {
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    val app = RuntimeEnvironment.getApplication()
    val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    packageInfo.services = arrayOf(ServiceInfo().apply {
        name = "StandInSignIn"
        packageName = app.packageName
        applicationInfo = app.applicationInfo
        metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StandInCredentialProvider::class.java.name) }
    })
}
