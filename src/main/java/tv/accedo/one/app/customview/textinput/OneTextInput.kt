/*
 * Builds a vertical text field from a form input: the hint is the translated label, the keyboard
 * type follows the input's type, and a hidden error line sits below. Every edit recomputes the
 * validation state into a live data the form can observe, and hides any error shown earlier. The
 * value is reported as the input's key paired with the field's current text.
 */
package tv.accedo.one.app.customview.textinput

import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import bindings.GlobalBindingContext
import com.maoritelevision.newsapp.R
import il.color
import kotlinx.serialization.json.JsonPrimitive
import tv.accedo.one.core.model.components.complex.FormResponse

/** A text field of a backend-described form ([input]), with the field's error below it. */
class OneTextInput(context: Context, val input: FormResponse.Input) : LinearLayout(context), OneInput {
    private val editText = EditText(context)
    private val error = TextView(context)
    /**
     * Seeded with the state of the still-empty field, so a required field starts EMPTY and an
     * optional one VALID; it is declared after editText because state() reads its text.
     */
    private val validator = MutableLiveData(state())

    init {
        orientation = VERTICAL
        editText.hint = GlobalBindingContext.translate(input.label)
        // Any type other than password or email, including an unknown one, gets plain text input.
        editText.inputType = when (input.type) {
            "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else -> InputType.TYPE_CLASS_TEXT
        }
        editText.setTextColor(color(R.color.pageTitleForeground))
        editText.setHintTextColor(color(R.color.pageParagraphForeground))
        error.setTextColor(color(R.color.inputErrorForeground))
        error.visibility = GONE
        addView(editText)
        addView(error)
        // An error set by showError lasts only until the next edit, which also pushes the new
        // state to observers.
        editText.doAfterTextChanged {
            validator.value = state()
            showError(null)
        }
    }

    var text: String
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    /** Shows [message] below the field; null hides it. */
    fun showError(message: String?) {
        error.text = message
        error.visibility = if (message == null) GONE else VISIBLE
    }

    override fun getInputValue(): Pair<String, JsonPrimitive> = input.key to JsonPrimitive(text)

    override fun isValid(): Boolean = state() == OneInput.ValidationState.VALID

    override fun getValidatorLiveData(): LiveData<OneInput.ValidationState> = validator

    /**
     * Only required inputs check content: a required field is EMPTY while its text is empty, but a
     * single space already counts as VALID; an optional field is always VALID.
     */
    private fun state(): OneInput.ValidationState =
        if (input.required && text.isEmpty()) OneInput.ValidationState.EMPTY else OneInput.ValidationState.VALID
}
