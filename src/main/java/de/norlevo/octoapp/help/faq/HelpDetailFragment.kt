/*
 * Shows one help article, loaded by the id in its arguments. The article is fetched once per view,
 * in a coroutine tied to the view's lifecycle, and the result is written into the view binding.
 */
package de.norlevo.octoapp.help.faq

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import de.norlevo.baseui.di.BaseUiInjector
import de.norlevo.baseui.ext.open
import de.norlevo.octoapp.help.R
import de.norlevo.octoapp.help.databinding.HelpDetailFragmentBinding
import de.norlevo.octoapp.sharedexternalapis.faq.FaqApi
import io.github.aakira.napier.Napier
import kotlinx.coroutines.launch

/**
 * One help article, by the id of its arguments: title, content and, when it has a video, the
 * video's thumbnail that opens it. A failed load shows in the status.
 */
class HelpDetailFragment : Fragment() {

    /**
     * The binding is set in onCreateView and used only after that.
     */
    private lateinit var binding: HelpDetailFragmentBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        HelpDetailFragmentBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val faqId = HelpDetailFragmentArgs.fromBundle(requireArguments()).faqId
        // The coroutine is cancelled when the view is destroyed, so no binding writes happen after
        // that point.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A missing id throws IllegalArgumentException, which the catch below reports as a
                // load error.
                val faq = FaqApi().getFaq(requireNotNull(faqId) { "No FAQ id" })
                binding.title.text = faq.title
                binding.content.text = faq.content
                binding.videoThumbnailContainer.isVisible = faq.youtubeUrl != null
                // The listener is set even without a video. Tapping it then does nothing, and the
                // container is hidden anyway.
                binding.videoThumbnailContainer.setOnClickListener { faq.youtubeUrl?.let { Uri.parse(it).open() } }
                faq.youtubeThumbnailUrl?.let { BaseUiInjector.get().picasso().load(it).into(binding.videoThumbnail) }
            } catch (e: Exception) {
                Napier.e(tag = "HelpDetailFragment", message = "Failed to load FAQ $faqId", throwable = e)
                binding.status.setText(R.string.help___faq_load_error)
                binding.status.isVisible = true
            } finally {
                // The progress indicator is hidden after both success and failure.
                binding.progress.isVisible = false
            }
        }
    }
}
