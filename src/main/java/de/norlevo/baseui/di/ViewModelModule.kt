/*
 * Registers the UI's view model constructors in a Dagger multibinding map keyed by class and hands
 * that map to BaseViewModelFactory. Each @IntoMap method adds one entry under its ViewModelKey, so
 * adding one such method makes a new view model creatable through the factory.
 */
package de.norlevo.baseui.di

import android.app.Application
import androidx.lifecycle.ViewModel
import dagger.MapKey
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import de.norlevo.baseui.BaseViewModelFactory
import de.norlevo.baseui.common.NetworkStateViewModel
import de.norlevo.baseui.common.feedback.SendFeedbackViewModel
import de.norlevo.baseui.purchase.PurchaseViewModel
import de.norlevo.baseui.usecase.OpenEmailClientForFeedbackUseCase
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase
import javax.inject.Provider
import kotlin.reflect.KClass

/**
 * The UI's view models, made by the factory that [bindViewModelFactory] builds from them.
 */
@Module
class ViewModelModule {

    @Provides
    fun bindViewModelFactory(creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>) = BaseViewModelFactory(creators)

    @Provides
    @IntoMap
    @ViewModelKey(SendFeedbackViewModel::class)
    fun provideSendFeedbackViewModel(sendUseCase: OpenEmailClientForFeedbackUseCase, bugReportUseCase: CreateBugReportUseCase): ViewModel =
        SendFeedbackViewModel(sendUseCase, bugReportUseCase)

    @Provides
    @IntoMap
    @ViewModelKey(PurchaseViewModel::class)
    fun providePurchaseViewModel(): ViewModel = PurchaseViewModel()

    @Provides
    @IntoMap
    @ViewModelKey(NetworkStateViewModel::class)
    fun provideNetworkStateViewModel(application: Application): ViewModel = NetworkStateViewModel(application)
}

/**
 * The class a view model's provider is found under in the factory's map.
 */
@MapKey
annotation class ViewModelKey(val value: KClass<out ViewModel>)
