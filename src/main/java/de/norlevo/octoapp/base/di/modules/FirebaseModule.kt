package de.norlevo.octoapp.base.di.modules

import dagger.Module

/**
 * Firebase gives the graph nothing; the builder of the base graph takes this module and drops it.
 */
@Module
class FirebaseModule
