/*
 * Inflates both layouts through their generated bindings under the app theme and checks that R
 * constants point at the expected resources. It also checks that bind() on a tree missing a
 * required view throws a NullPointerException naming that view's full id.
 */
package tr.jalvodex.toganlivetranslate

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tr.jalvodex.toganlivetranslate.databinding.ActivityMainBinding
import tr.jalvodex.toganlivetranslate.databinding.DialogSettingsBinding

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * Inflates with the app theme because Material components refuse to inflate without a Material
     * theme.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ToganLiveTranslate)
    private val inflater = LayoutInflater.from(context)

    @Test
    fun bothScreensInflateThroughTheirBindingsWithRJavasIds() {
        val main = ActivityMainBinding.inflate(inflater)
        assertSame(main.root, main.getRoot())
        assertEquals(R.id.volumeSeek, main.volumeSeek.id)
        val settings = DialogSettingsBinding.inflate(inflater)
        assertEquals(R.id.noiseGateValue, settings.noiseGateValue.id)
        val resources = context.resources
        // Each assertion checks that an R constant resolves to the named resource in the app's
        // package.
        assertEquals("tr.jalvodex.toganlivetranslate:layout/activity_main", resources.getResourceName(R.layout.activity_main))
        assertEquals("Theme.ToganLiveTranslate", resources.getResourceEntryName(R.style.Theme_ToganLiveTranslate))
        assertEquals("warning", resources.getResourceEntryName(R.color.warning))
        assertEquals("togan_lingo_logo", resources.getResourceEntryName(R.drawable.togan_lingo_logo))
        assertEquals("file_paths", resources.getResourceEntryName(R.xml.file_paths))
        assertEquals("app_name", resources.getResourceEntryName(R.string.app_name))
    }

    @Test
    fun aTreeLackingAViewFailsBindWithItsName() {
        // Inflated without a binding, so one view can be removed before bind() looks it up.
        val tree = inflater.inflate(R.layout.activity_main, null)
        val seek = tree.findViewById<android.view.View>(R.id.volumeSeek)!!
        (seek.parent as ViewGroup).removeView(seek)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(tree) }
        assertEquals("Missing required view with ID: tr.jalvodex.toganlivetranslate:id/volumeSeek", error.message)
    }
}
