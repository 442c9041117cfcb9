/*
 * Shows a purchase dialog whose state lives in fields and is drawn by render: a spinner while
 * loading, then a title for success or error with a dismiss button. showState may be called before
 * or after the view exists; it always updates the fields and redraws only when a view is present,
 * so onViewCreated draws whatever was set last. Closing the dialog, by the button or otherwise,
 * calls the listener after the base dismissal.
 */
package tv.accedo.one.app.iap

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import bindings.GlobalBindingContext
import buttons.applyDesign
import com.maoritelevision.newsapp.R
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.plugins.interfaces.IapPlugin

/**
 * A purchase's progress over the plans: loading while the store and the backend work, then its
 * success, or its error with the reason. Its dismissal goes to the dismiss listener.
 */
class IAPDialogFragment : DialogFragment() {
    enum class State { LOADING, SUCCESS, ERROR }

    var state = State.LOADING
        private set
    private var isUpdatingSubscription = false
    private var error: IapPlugin.IapException? = null
    /**
     * A plain field of this instance, so a fragment recreated by the system starts without a
     * listener.
     */
    private var dismissListener: (() -> Unit)? = null

    fun setDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    /** Shows [state]; before the dialog is shown, it opens with it. */
    fun showState(state: State, isUpdatingSubscription: Boolean, error: IapPlugin.IapException? = null) {
        this.state = state
        this.isUpdatingSubscription = isUpdatingSubscription
        this.error = error
        // view is null before onCreateView and after the view is destroyed; then only the fields
        // change.
        view?.let(::render)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.iap_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.iap_dialog_button)!!.apply {
            applyDesign(ButtonComponent.Design.PRIMARY)
            text = GlobalBindingContext.translate("button.dismiss")
            setOnClickListener { dialog?.dismiss() }
        }
        render(view)
    }

    private fun render(view: View) {
        view.findViewById<View>(R.id.iap_dialog_progress)!!.isVisible = state == State.LOADING
        view.findViewById<View>(R.id.iap_dialog_button)!!.isVisible = state != State.LOADING
        view.findViewById<TextView>(R.id.iap_dialog_title)!!.text = GlobalBindingContext.translate(
            when (state) {
                State.LOADING -> "iap.purchase.loading"
                // Success picks its title key by the isUpdatingSubscription flag given to
                // showState.
                State.SUCCESS -> if (isUpdatingSubscription) "iap.purchase.updated" else "iap.purchase.success"
                State.ERROR -> "iap.purchase.error"
            }
        )
        // The message line shows the error's message only in the ERROR state and is blank
        // otherwise, including an ERROR given no exception.
        view.findViewById<TextView>(R.id.iap_dialog_message)!!.text = if (state == State.ERROR) error?.message.orEmpty() else ""
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base dismissal, whichever way the dialog was closed.
        dismissListener?.invoke()
    }
}
