/*
 * Keeps the noise gate label in the settings dialog in step with the seek bar's progress.
 */
package tr.jalvodex.toganlivetranslate

import android.widget.SeekBar
import tr.jalvodex.toganlivetranslate.databinding.DialogSettingsBinding

class SettingsSeekBarListener(private val dialogBinding: DialogSettingsBinding) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // This runs for user and programmatic changes alike, with the percent sign placed before
        // the number: progress 40 shows "%40".
        dialogBinding.noiseGateValue.text = "%$progress"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
