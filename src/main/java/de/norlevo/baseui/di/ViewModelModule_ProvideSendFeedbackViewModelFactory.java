package de.norlevo.baseui.di;

import androidx.lifecycle.ViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import de.norlevo.baseui.usecase.OpenEmailClientForFeedbackUseCase;
import de.norlevo.octoapp.base.usecase.CreateBugReportUseCase;

/**
 * Creates the send-feedback view model from ViewModelModule using an email-client use case and a
 * bug report use case. Both inputs come from providers resolved on each get. In the component, the
 * first provider builds a new email use case from BaseComponent objects, and the second fetches
 * the bug report use case from BaseComponent.
 */
public final class ViewModelModule_ProvideSendFeedbackViewModelFactory implements Factory<ViewModel> {
  private final ViewModelModule module;

  private final Provider<OpenEmailClientForFeedbackUseCase> sendUseCaseProvider;

  private final Provider<CreateBugReportUseCase> bugReportUseCaseProvider;

  private ViewModelModule_ProvideSendFeedbackViewModelFactory(ViewModelModule module,
      Provider<OpenEmailClientForFeedbackUseCase> sendUseCaseProvider,
      Provider<CreateBugReportUseCase> bugReportUseCaseProvider) {
    this.module = module;
    this.sendUseCaseProvider = sendUseCaseProvider;
    this.bugReportUseCaseProvider = bugReportUseCaseProvider;
  }

  @Override
  public ViewModel get() {
    // The send use case is resolved before the bug report one. If building it throws, the bug
    // report lookup is skipped and no view model is produced.
    return provideSendFeedbackViewModel(module, sendUseCaseProvider.get(), bugReportUseCaseProvider.get());
  }

  public static ViewModelModule_ProvideSendFeedbackViewModelFactory create(ViewModelModule module,
      Provider<OpenEmailClientForFeedbackUseCase> sendUseCaseProvider,
      Provider<CreateBugReportUseCase> bugReportUseCaseProvider) {
    return new ViewModelModule_ProvideSendFeedbackViewModelFactory(module, sendUseCaseProvider, bugReportUseCaseProvider);
  }

  public static ViewModel provideSendFeedbackViewModel(ViewModelModule instance,
      OpenEmailClientForFeedbackUseCase sendUseCase, CreateBugReportUseCase bugReportUseCase) {
    return Preconditions.checkNotNullFromProvides(instance.provideSendFeedbackViewModel(sendUseCase, bugReportUseCase));
  }
}
