package inputs

import android.view.View
import androidx.lifecycle.ViewModel
import tv.accedo.one.app.customview.textinput.OneTextInput

/** The values typed into a form's inputs, by input key, kept while the user moves between the form's screens. */
class InputCacheViewModel : ViewModel() {
    private val values = HashMap<String, String>()

    /**
     * Only OneTextInput entries of the sequence itself are saved, not their descendants. A later
     * save of the same key overwrites the earlier one.
     */
    fun saveInputs(children: Sequence<View>?) {
        children?.filterIsInstance<OneTextInput>()?.forEach { values[it.input.key] = it.text }
    }

    fun restoreInputs(children: Sequence<View>) {
        // An input with no saved value keeps its current text.
        children.filterIsInstance<OneTextInput>().forEach { input -> values[input.input.key]?.let { input.text = it } }
    }
}
