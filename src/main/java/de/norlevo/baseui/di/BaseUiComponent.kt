package de.norlevo.baseui.di

import com.squareup.picasso.Picasso
import de.norlevo.baseui.BaseViewModelFactory
import de.norlevo.baseui.usecase.OpenEmailClientForFeedbackUseCase

/**
 * The Dagger graph of the UI, built by DaggerBaseUiComponent over the base graph at start.
 */
interface BaseUiComponent {
    fun viewModelFactory(): BaseViewModelFactory
    fun picasso(): Picasso
    fun openEmailClientForFeedbackUseCase(): OpenEmailClientForFeedbackUseCase
}
