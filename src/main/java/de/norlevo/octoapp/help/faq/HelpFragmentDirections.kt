/*
 * Builds the navigation action to the FAQ screen: actionShowFaq wraps an optional faqId in a
 * private NavDirections tied to R.id.action_show_faq, whose arguments Bundle is rebuilt on every
 * read and always holds "faqId", even when null.
 */
package de.norlevo.octoapp.help.faq

import android.os.Bundle
import androidx.navigation.NavDirections

import de.norlevo.octoapp.help.R

class HelpFragmentDirections private constructor() {
  private data class ActionShowFaq(
    val faqId: String? = null
  ) : NavDirections {
    override val actionId: Int = R.id.action_show_faq

    @Suppress("CAST_NEVER_SUCCEEDS")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("faqId", this.faqId)
        return result
      }
  }

  companion object {
    fun actionShowFaq(faqId: String? = null): NavDirections = ActionShowFaq(faqId)
  }
}
