/*
 * Passes BillingManager's state to the purchase screen and runs the transfer calls in
 * viewModelScope. Each transfer result goes into its own StateFlow, which holds null until the
 * call returns. The screen reads only the read-only views of these flows.
 */
package de.norlevo.baseui.purchase

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norlevo.octoapp.base.billing.BillingManager
import de.norlevo.octoapp.base.billing.BillingProductTransferAnnounceResult
import de.norlevo.octoapp.base.billing.BillingProductTransferRedeemResult
import de.norlevo.octoapp.base.billing.announceTransfer
import de.norlevo.octoapp.base.billing.canTransfer
import de.norlevo.octoapp.base.billing.redeemTransfer
import de.norlevo.octoapp.base.models.BillingProduct
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The store's products and the user's purchases as [BillingManager] has them; buys through the
 * store, announces a purchase for transfer to another device and redeems a transfer's link.
 */
class PurchaseViewModel : ViewModel() {

    /**
     * This is the very flow BillingManager holds, so a change made by any caller reaches the
     * screen.
     */
    val state = BillingManager.state
    /**
     * Null until announceTransfer returns. Each later call replaces the previous result.
     */
    private val mutableTransferAnnounced = MutableStateFlow<BillingProductTransferAnnounceResult?>(null)
    val transferAnnounced = mutableTransferAnnounced.asStateFlow()
    private val mutableTransferRedeemed = MutableStateFlow<BillingProductTransferRedeemResult?>(null)
    val transferRedeemed = mutableTransferRedeemed.asStateFlow()

    fun canTransfer() = BillingManager.canTransfer()

    fun purchase(activity: Activity, product: BillingProduct) = BillingManager.purchase(activity, product)

    /**
     * The call runs in viewModelScope, so it is cancelled when the view model is cleared. The
     * returned Job lets callers wait for it, though the screen ignores it.
     */
    fun announceTransfer() = viewModelScope.launch {
        mutableTransferAnnounced.value = BillingManager.announceTransfer()
    }

    /**
     * Same pattern as announceTransfer. The redeem result is published once the suspend call
     * returns.
     */
    fun redeemTransfer(transferId: String) = viewModelScope.launch {
        mutableTransferRedeemed.value = BillingManager.redeemTransfer(transferId)
    }
}
