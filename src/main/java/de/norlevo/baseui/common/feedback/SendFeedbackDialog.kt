package de.norlevo.baseui.common.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import de.norlevo.baseui.R
import de.norlevo.baseui.databinding.SendFeedbackDialogBinding
import de.norlevo.baseui.di.BaseUiInjector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Asks for the feedback's message and whether logs go along, then opens the email client; an
 * empty message is refused in the message field.
 */
class SendFeedbackDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewModel = ViewModelProvider(this, BaseUiInjector.get().viewModelFactory())[SendFeedbackViewModel::class.java]
        val binding = SendFeedbackDialogBinding.inflate(inflater, container, false)
        binding.buttonOpenEmail.setOnClickListener {
            val message = binding.messageInput.editText?.text?.toString().orEmpty().trim()
            binding.messageInput.error = getString(R.string.feedback___error_empty_message).takeIf { message.isEmpty() }
            if (message.isNotEmpty()) {
                binding.buttonOpenEmail.isEnabled = false
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        viewModel.sendFeedback(message = message, sendLogs = binding.checkboxLogs.isChecked)
                        dismiss()
                    } catch (e: Exception) {
                        // The dialog stays open with the message, so sending can be tried again
                        if (e is CancellationException) throw e
                        binding.buttonOpenEmail.isEnabled = true
                    }
                }
            }
        }
        return binding.root
    }
}
