package de.norlevo.octoapp

import android.os.Bundle
import androidx.navigation.fragment.NavHostFragment
import de.norlevo.baseui.OctoActivity
import de.norlevo.octoapp.databinding.MainActivityBinding

class MainActivity : OctoActivity() {

    private lateinit var binding: MainActivityBinding

    override val navController
        get() = (supportFragmentManager.findFragmentById(R.id.mainNavController) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
