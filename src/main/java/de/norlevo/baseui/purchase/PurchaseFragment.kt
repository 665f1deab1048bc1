/*
 * Shows the purchase screen in Compose. The fragment gets its view model through the UI Dagger
 * factory, may redeem a transfer on first creation, and then renders PurchaseScreen. The screen
 * collects three flows from PurchaseViewModel: the billing state with its products and purchases,
 * the announce result and the redeem result. It redraws on each change. Its buttons call back into
 * the view model to buy a product with the hosting activity, or to announce a transfer whose link
 * is then shown.
 */
package de.norlevo.baseui.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.framework.components.OctoButton
import de.norlevo.baseui.compose.framework.components.OctoText
import de.norlevo.baseui.compose.framework.helpers.ComposeContentWithoutOctoPrint
import de.norlevo.baseui.compose.framework.modifiers.octoAppInsetsTopPadding
import de.norlevo.baseui.compose.screens.ComposeScreenFragment
import de.norlevo.baseui.compose.theme.LocalOctoActivity
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.di.BaseUiInjector
import de.norlevo.octoapp.base.billing.BillingProductTransferAnnounceResult
import de.norlevo.octoapp.base.billing.BillingProductTransferRedeemResult

/**
 * The purchase screen: the store's products with their prices to buy, and the transfer of a
 * purchase to another device. Opened with a transfer's id (the link of an announced transfer), it
 * redeems that transfer.
 */
class PurchaseFragment : ComposeScreenFragment() {

    /**
     * Lazy, so the view model is looked up only after the fragment exists. Because
     * ViewModelProvider is keyed on this fragment, it returns the same instance after a
     * configuration change.
     */
    private val viewModel by lazy { ViewModelProvider(this, BaseUiInjector.get().viewModelFactory())[PurchaseViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start. After recreation savedInstanceState is non-null, so the same
        // transferId argument is not redeemed a second time.
        if (savedInstanceState == null) arguments?.getString("transferId")?.let(viewModel::redeemTransfer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeContentWithoutOctoPrint(this, composeInsets) {
            PurchaseScreen(viewModel)
        }
}

/**
 * The whole screen scrolls as one column with margin1 gaps, so a long product list can grow past
 * the screen height.
 */
@Composable
private fun PurchaseScreen(viewModel: PurchaseViewModel) = Column(
    modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .octoAppInsetsTopPadding()
        .padding(OctoAppTheme.dimens.margin2),
    verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1),
) {
    // collectAsState makes each of these reads trigger recomposition. A new billing state,
    // announce result or redeem result redraws the screen.
    val state by viewModel.state.collectAsState()
    val announced by viewModel.transferAnnounced.collectAsState()
    val redeemed by viewModel.transferRedeemed.collectAsState()
    // Null in previews, where LocalOctoActivity keeps its default. The buy buttons then do
    // nothing.
    val activity = LocalOctoActivity.current

    OctoText(text = stringResource(R.string.purchase___title), style = OctoAppTheme.typography.title)
    // Shown only once a redeem has finished. A failure shows its exception message, or empty text
    // if the message is null.
    redeemed?.let {
        OctoText(
            text = when (it) {
                is BillingProductTransferRedeemResult.Success -> stringResource(R.string.purchase___transfer_received, it.product.productName)
                is BillingProductTransferRedeemResult.Error -> it.exception.message.orEmpty()
            },
            modifier = Modifier.testTag("purchase:redeemed"),
        )
    }

    // With no products the hint appears, and the loop below draws no rows.
    if (state.products.isEmpty()) {
        OctoText(text = stringResource(R.string.purchase___no_products), color = OctoAppTheme.colors.lightText)
    }
    // Rows are sorted ascending by priceOrder. For example, products with priceOrder 2, 0, 1 are
    // drawn in the order 0, 1, 2.
    state.products.sortedBy { it.priceOrder }.forEach { product ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name and price all the width the button leaves, which pushes
            // the button to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                OctoText(text = product.productName, style = OctoAppTheme.typography.subtitle)
                OctoText(text = product.price, style = OctoAppTheme.typography.label)
            }
            // Each buy button's test tag carries the product id, so UI tests can tap one chosen
            // product.
            OctoButton(
                text = stringResource(R.string.purchase___buy),
                small = true,
                modifier = Modifier.testTag("purchase:buy:${product.productId}"),
            ) {
                // The purchase call takes an Activity. Without one the tap is ignored.
                activity?.let { viewModel.purchase(it, product) }
            }
        }
    }

    // Read from the state collected above, so the button follows the purchases
    if (state.purchases.isNotEmpty() && viewModel.canTransfer()) {
        // The button appears only when there is at least one purchase and BillingManager allows a
        // transfer.
        OctoButton(text = stringResource(R.string.purchase___transfer), modifier = Modifier.testTag("purchase:transfer")) {
            viewModel.announceTransfer()
        }
    }
    // Shown once an announce has finished. Success shows the link text built from the result's
    // url, and failure shows the exception message or empty text.
    announced?.let {
        OctoText(
            text = when (it) {
                is BillingProductTransferAnnounceResult.Success -> stringResource(R.string.purchase___transfer_link, it.url)
                is BillingProductTransferAnnounceResult.Error -> it.exception.message.orEmpty()
            },
            modifier = Modifier.testTag("purchase:transfer-link"),
        )
    }
}
