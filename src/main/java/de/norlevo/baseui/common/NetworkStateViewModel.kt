package de.norlevo.baseui.common

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * The view model of the network state, bound in the UI graph.
 */
class NetworkStateViewModel(application: Application) : AndroidViewModel(application)
