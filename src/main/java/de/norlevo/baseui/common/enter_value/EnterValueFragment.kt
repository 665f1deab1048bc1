/*
 * Shows an input dialog with up to three fields and hands each value back as a fragment result,
 * keyed by that field's result id. The suspending request shows the dialog on the current activity
 * and awaits each result key in turn. `onCreateDialog` builds the inputs from the args, and its
 * positive button validates the values and delivers them. `onCancel` delivers null for every used
 * id. The companion also turns compose input configs into args, wrapping each caller's check in a
 * validator that lives only in this process.
 */
package de.norlevo.baseui.common.enter_value

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.LifecycleOwner
import de.norlevo.baseui.OctoActivity
import de.norlevo.baseui.compose.framework.components.EnterValueDialogInputConfig
import de.norlevo.baseui.compose.framework.components.EnterValueProvider
import de.norlevo.baseui.databinding.ViewOctoInputLayoutBinding
import de.norlevo.octoapp.menu.InputMenuItem
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Asks for up to three values, as [EnterValueFragmentArgs] describe them. Each value is checked by
 * its field's [ValueValidator]; once all pass, each is handed back to the parent fragment manager
 * under its field's result id. Cancelled, the results carry no value.
 */
class EnterValueFragment : DialogFragment() {

    /**
     * Set by the first delivery, so a later confirm or cancel sends nothing more.
     */
    private var delivered = false

    /**
     * Checks a typed value: returns the error to show, or null when the value is fine.
     */
    interface ValueValidator : Parcelable {
        fun validate(context: Context, input: String): String?
    }

    /**
     * The settings for one input; a result id of -1 marks an unused slot.
     */
    private class Field(val hint: String, val inputType: Int, val maxLines: Int, val value: String?, val validator: ValueValidator?, val resultId: Int)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = EnterValueFragmentArgs.fromBundle(requireArguments())
        /**
         * Slots with result id -1 are dropped, so args with only the first two ids set produce two
         * inputs.
         */
        val fields = listOf(
            Field(args.hint, args.inputType, args.maxLines, args.value, args.validator, args.resultId),
            Field(args.hint2, args.inputType2, args.maxLines2, args.value2, args.validator2, args.resultId2),
            Field(args.hint3, args.inputType3, args.maxLines3, args.value3, args.validator3, args.resultId3),
        ).filter { it.resultId != -1 }
        val content = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        /**
         * The optional description goes above the inputs; its padding is in pixels.
         */
        args.description?.let { content.addView(TextView(requireContext()).apply { text = it; setPadding(64, 0, 64, 0) }) }
        val inputs = fields.map { field ->
            ViewOctoInputLayoutBinding.inflate(layoutInflater, content, true).also {
                it.label.text = field.hint
                // An empty hint hides the label rather than leaving a blank row.
                it.label.isVisible = field.hint.isNotEmpty()
                it.input.inputType = field.inputType
                it.input.maxLines = field.maxLines
                it.input.setText(field.value)
                // `selectAll` applies to every input, after its text is set.
                if (args.selectAll) it.input.selectAll()
            }
        }

        /**
         * The positive button gets no listener here because a builder listener would close the
         * dialog on every click. It is replaced once the dialog shows.
         */
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(args.title)
            .setView(content)
            .setPositiveButton(args.action ?: getString(android.R.string.ok), null)
            .setNegativeButton(android.R.string.cancel) { d, _ -> d.cancel() }
            .create()
        // The button checks the values first; the dialog stays open while one is refused
        dialog.setOnShowListener {
            // `getButton` returns the button only after the dialog has been shown, which is why
            // this happens in the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val values = inputs.map { it.input.text?.toString().orEmpty() }
                // Fields without a validator always pass. All errors are set at once, and a null
                // clears an earlier error.
                val errors = fields.zip(values) { field, value -> field.validator?.validate(requireContext(), value) }
                inputs.zip(errors) { input, error -> input.input.error = error }
                if (errors.all { it == null }) {
                    // Values go out in field order, each matched to the result id at the same
                    // index.
                    deliver(fields.map { it.resultId }, values)
                    dismiss()
                }
            }
        }
        return dialog
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        val args = EnterValueFragmentArgs.fromBundle(requireArguments())
        // Sends a null value under each used id, so a waiting request ends with null.
        deliver(listOf(args.resultId, args.resultId2, args.resultId3).filter { it != -1 }, null)
    }

    private fun deliver(resultIds: List<Int>, values: List<String>?) {
        if (delivered) return
        delivered = true
        // Each field's result key is its id as a string, holding the value, or null, under the
        // value key.
        resultIds.forEachIndexed { i, id -> setFragmentResult(id.toString(), bundleOf(ResultValue to values?.get(i))) }
    }

    /**
     * Asks for values from the current activity through the dialog.
     */
    companion object : EnterValueProvider {
        private const val ResultValue = "value"
        private const val ResultIdBase = 0x7e5700

        /**
         * Shows the dialog and waits for its values, in the order of its fields; null when cancelled.
         */
        suspend fun request(args: EnterValueFragmentArgs): List<String>? {
            // Without a live activity, nothing is shown and null is returned.
            val activity = OctoActivity.current.get() ?: return null
            val manager = activity.supportFragmentManager
            // Results are awaited one key at a time. A result set before its listener exists is
            // kept by the fragment manager until a listener is registered.
            EnterValueFragment().apply { arguments = args.toBundle() }.show(manager, "enter-value")
            return listOf(args.resultId, args.resultId2, args.resultId3).filter { it != -1 }.map {
                // A null result, as sent on cancel, returns null from `request` at once, without
                // waiting for the remaining keys.
                manager.awaitResult(activity, it.toString()) ?: return null
            }
        }

        override suspend fun requestEnterValues(title: String, confirm: String, inputs: List<EnterValueDialogInputConfig>): List<String>? {
            fun field(i: Int) = inputs.getOrNull(i)
            // Ids are the base plus the slot index, or -1 where the caller gave fewer inputs. For
            // example, two inputs give base, base + 1 and -1.
            fun resultId(i: Int) = if (field(i) == null) -1 else ResultIdBase + i
            return request(
                EnterValueFragmentArgs(
                    resultId = resultId(0), title = title, action = confirm,
                    hint = field(0)?.hint.orEmpty(), inputType = field(0).inputType(), value = field(0)?.value, validator = field(0)?.let { InProcessValidator(it.validator) },
                    hint2 = field(1)?.hint.orEmpty(), inputType2 = field(1).inputType(), value2 = field(1)?.value, validator2 = field(1)?.let { InProcessValidator(it.validator) }, resultId2 = resultId(1),
                    hint3 = field(2)?.hint.orEmpty(), inputType3 = field(2).inputType(), value3 = field(2)?.value, validator3 = field(2)?.let { InProcessValidator(it.validator) }, resultId3 = resultId(2),
                )
            )
        }

        /**
         * Missing or unmatched keyboard types fall back to plain text. The number types allow
         * decimals, and the negative variant also allows a sign.
         */
        private fun EnterValueDialogInputConfig?.inputType() = when (this?.keyboardType) {
            InputMenuItem.KeyboardType.Url -> android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            InputMenuItem.KeyboardType.Numbers -> android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
            InputMenuItem.KeyboardType.NumbersNegative -> android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
            else -> android.text.InputType.TYPE_CLASS_TEXT
        }

        /**
         * The listener removes itself after the first result, so each await consumes exactly one
         * result.
         */
        private suspend fun FragmentManager.awaitResult(owner: LifecycleOwner, key: String): String? = suspendCancellableCoroutine { continuation ->
            setFragmentResultListener(key, owner) { _, bundle ->
                clearFragmentResultListener(key)
                continuation.resume(bundle.getString(ResultValue))
            }
        }
    }

    /**
     * A caller's check, kept for this process only: it is not written to the parcel, and read back from one it accepts anything.
     */
    private class InProcessValidator(private val check: (String) -> String?) : ValueValidator {
        override fun validate(context: Context, input: String) = check(input)
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = Unit

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<InProcessValidator> {
                override fun createFromParcel(parcel: Parcel) = InProcessValidator { null }
                override fun newArray(size: Int) = arrayOfNulls<InProcessValidator?>(size)
            }
        }
    }
}
