/*
 * Renders the monetization part of the settings screen and a first-run audience prompt, both
 * reading a MonetizationController supplied through LocalMonetization. Each composable collects
 * the controller's ad state (and, in settings, its billing state) and derives which buttons and
 * texts to show from the audience, ownership and shop flags. User choices flow back only through
 * controller calls: chooseAudience, billing.refresh, billing.buy and privacyOptions. When no
 * controller is provided, the prompt renders nothing and settings show only the divider and the
 * privacy policy link.
 */
package pl.telnenex.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.telnenex.R
import pl.telnenex.monetization.MonetizationController
import pl.telnenex.monetization.TableAudience

private const val PRIVACY_POLICY_URL = "https://timer.example/privacy/"

/**
 * Defaults to null so screens without a provider render no monetization UI; being static,
 * replacing the provided value recomposes the whole subtree rather than only the readers.
 */
val LocalMonetization = staticCompositionLocalOf<MonetizationController?> { null }

@Composable
fun MonetizationAudiencePrompt() {
    val controller = LocalMonetization.current ?: return
    val ads by controller.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps a "later" dismissal across configuration changes, so rotating does
    // not bring the prompt back; the flag resets once this composable leaves composition.
    var dismissed by rememberSaveable { mutableStateOf(false) }
    // Only UNKNOWN triggers the prompt, so as soon as a chosen audience reaches controller state
    // the dialog disappears even without a dismissal.
    if (ads.audience == TableAudience.UNKNOWN && !dismissed) {
        AudienceDialog(onDismiss = { dismissed = true }, onChoose = controller::chooseAudience)
    }
}

@Composable
private fun AudienceDialog(onDismiss: () -> Unit, onChoose: (TableAudience) -> Unit) {
    // Tapping outside or on the confirm button only dismisses; each audience button calls onChoose
    // first and then onDismiss, so the choice is sent before the caller's visibility flag is
    // cleared.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.audience_later)) } },
        title = { Text(stringResource(R.string.table_audience)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.table_audience_body))
                OutlinedButton(
                    onClick = { onChoose(TableAudience.ADULTS); onDismiss() },
                    modifier = Modifier.fillMaxWidth().testTag("audience-adults"),
                ) { Text(stringResource(R.string.audience_adults)) }
                OutlinedButton(
                    onClick = { onChoose(TableAudience.MIXED); onDismiss() },
                    modifier = Modifier.fillMaxWidth().testTag("audience-mixed"),
                ) { Text(stringResource(R.string.audience_mixed)) }
            }
        },
    )
}

@Composable
fun MonetizationSettings() {
    val context = LocalContext.current
    val controller = LocalMonetization.current
    // Plain remember here, unlike the prompt: open dialogs and the link error are lost on
    // rotation.
    var showAudience by remember { mutableStateOf(false) }
    var showPurchase by remember { mutableStateOf(false) }
    var linkError by remember { mutableStateOf(false) }
    HorizontalDivider()
    // All monetization-specific controls live inside this block.
    controller?.let { shared ->
        val ads by shared.state.collectAsStateWithLifecycle()
        val shop by shared.billing.state.collectAsStateWithLifecycle()
        Text(stringResource(R.string.ads_and_purchase), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.ads_same_features), style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(
                when {
                    // Ownership wins over audience: an owned purchase reports ads removed whatever
                    // the audience; otherwise every audience except ADULTS, UNKNOWN included,
                    // reads as family mode.
                    shop.owned -> R.string.ads_removed
                    ads.audience != TableAudience.ADULTS -> R.string.ads_family_mode
                    else -> R.string.ads_round_breaks
                },
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedButton(
            onClick = { showAudience = true },
            modifier = Modifier.fillMaxWidth().testTag("audience-settings"),
        ) { Text(stringResource(R.string.table_audience)) }
        // Purchase and restore controls appear only for ADULTS; for MIXED or UNKNOWN nothing about
        // buying is shown.
        if (ads.audience == TableAudience.ADULTS) {
            if (!shop.owned) {
                // Enabled only when a price is known, ownership has been checked, and nothing is
                // busy or pending; for example a loaded price with ownershipChecked still false
                // keeps it disabled, so a buy cannot start before ownership is known.
                Button(
                    onClick = { showPurchase = true },
                    modifier = Modifier.fillMaxWidth().testTag("remove-ads"),
                    enabled = shop.price != null && shop.ownershipChecked && !shop.busy && !shop.pending,
                ) {
                    Text(shop.price?.let { stringResource(R.string.remove_ads_price, it) } ?: stringResource(R.string.remove_ads))
                }
                // A null price leaves the button on its plain label and disabled, and this note
                // explains why.
                if (shop.price == null) Text(stringResource(R.string.shop_unavailable), style = MaterialTheme.typography.bodySmall)
            }
            // Restore is gated only by busy, so it stays usable while a purchase is pending, and
            // it remains visible even when the purchase is already owned.
            OutlinedButton(
                onClick = shared.billing::refresh,
                modifier = Modifier.fillMaxWidth().testTag("restore-purchase"),
                enabled = !shop.busy,
            ) { Text(stringResource(R.string.restore_purchase)) }
            // message holds a string resource id, resolved to text here.
            shop.message?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
        }
        // Shown only when the controller reports privacy options as required, and disabled while
        // ads.presenting is true.
        if (ads.privacyOptionsRequired) {
            OutlinedButton(
                onClick = shared::privacyOptions,
                modifier = Modifier.fillMaxWidth().testTag("ad-privacy"),
                enabled = !ads.presenting,
            ) { Text(stringResource(R.string.ad_privacy_choices)) }
        }
        if (showAudience) {
            AudienceDialog(onDismiss = { showAudience = false }, onChoose = shared::chooseAudience)
        }
        if (showPurchase) {
            // The confirm action re-checks the audience at click time and buys only when an
            // Activity can be found from the context; otherwise the tap just closes the dialog.
            AlertDialog(
                onDismissRequest = { showPurchase = false },
                confirmButton = {
                    TextButton(onClick = {
                        showPurchase = false
                        if (ads.audience == TableAudience.ADULTS) activity(context)?.let { shared.billing.buy(it) }
                    }) {
                        Text(
                            shop.price?.let { stringResource(R.string.remove_ads_price, it) }
                                ?: stringResource(R.string.remove_ads),
                        )
                    }
                },
                dismissButton = { TextButton(onClick = { showPurchase = false }) { Text(stringResource(R.string.cancel_play)) } },
                title = { Text(stringResource(R.string.one_time_purchase)) },
                text = { Text(stringResource(R.string.remove_ads_body)) },
            )
        }
    }
    TextButton(
        onClick = {
            linkError = runCatching {
                // runCatching turns a failed launch, such as ActivityNotFoundException when no app
                // can open the link, into linkError = true; a later successful launch clears it
                // again.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)))
            }.isFailure
        },
        modifier = Modifier.fillMaxWidth().testTag("privacy-policy"),
    ) { Text(stringResource(R.string.privacy_policy)) }
    // Fallback that shows the address as text so the user can open it another way.
    if (linkError) Text(PRIVACY_POLICY_URL, style = MaterialTheme.typography.bodySmall)
}

// Walks the ContextWrapper chain to find the hosting Activity.
private fun activity(context: Context): Activity? =
    when (context) {
        is Activity -> context
        is ContextWrapper -> context.baseContext.takeIf { it !== context }?.let(::activity)
        else -> null
    }
