package de.norlevo.baseui.di

import android.app.Application
import androidx.lifecycle.ViewModel
import dagger.Module
import dagger.Provides
import de.norlevo.baseui.BaseViewModelFactory
import de.norlevo.baseui.common.NetworkStateViewModel
import de.norlevo.baseui.common.feedback.SendFeedbackViewModel
import de.norlevo.baseui.purchase.PurchaseViewModel
import de.norlevo.baseui.usecase.OpenEmailClientForFeedbackUseCase
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import javax.inject.Provider

/**
 * The UI's view models, made by the factory that [bindViewModelFactory] builds from them.
 */
@Module
class ViewModelModule {

    @Provides
    fun bindViewModelFactory(creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>) = BaseViewModelFactory(creators)

    @Provides
    fun provideSendFeedbackViewModel(sendUseCase: OpenEmailClientForFeedbackUseCase, bugReportUseCase: CreateBugReportUseCase): ViewModel =
        SendFeedbackViewModel(sendUseCase, bugReportUseCase)

    @Provides
    fun providePurchaseViewModel(): ViewModel = PurchaseViewModel()

    @Provides
    fun provideNetworkStateViewModel(application: Application): ViewModel = NetworkStateViewModel(application)
}
