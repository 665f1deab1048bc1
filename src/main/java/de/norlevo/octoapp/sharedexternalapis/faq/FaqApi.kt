package de.norlevo.octoapp.sharedexternalapis.faq

import de.norlevo.octoapp.sharedexternalapis.faq.model.Faq
import de.norlevo.octoapp.sharedexternalapis.http.ExternalApiHttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * The app's help articles: the list of all and each by its id. An unknown id fails with the
 * service's 404.
 */
class FaqApi {

    companion object {
        /**
         * The help service; the system property octoapp.faqUrl points it elsewhere.
         */
        val baseUrl get() = System.getProperty("octoapp.faqUrl") ?: "https://app.example/help/faq"
    }

    private val httpClient by lazy { ExternalApiHttpClient() }

    suspend fun getFaqs(): List<Faq> = httpClient.get(baseUrl.trimEnd('/')).body()

    suspend fun getFaq(id: String): Faq = httpClient.get("${baseUrl.trimEnd('/')}/$id").body()
}
