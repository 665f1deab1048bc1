package de.norlevo.octoapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import de.norlevo.octoapp.base.di.SharedBaseInjector
import de.norlevo.octoapp.databinding.SplashFragmentBinding

class SplashFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        SplashFragmentBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a saved printer the app starts with the sign-in
        if (SharedBaseInjector.get().printerConfigRepository.getAll().isEmpty()) findNavController().navigate(R.id.action_sign_in)
    }
}
