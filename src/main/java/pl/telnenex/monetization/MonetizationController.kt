/*
 * Decides when interstitial ads may load and show, combining the stored audience choice, the
 * ad-removal billing state, the consent flow and an AdBreakPolicy of round counters. Billing
 * updates, resumes and audience choices call prepare, which updates consent info once, shows a
 * required consent form, then initializeAndLoad initializes MobileAds once and load caches a
 * single ad. onFreshRoundSaved records each round and shows the cached ad when policy and state
 * allow. The presenting flag in ui blocks overlapping forms and ads, and generation invalidates
 * pending loads. After close nothing further loads or shows.
 */
package pl.telnenex.monetization

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.telnenex.BuildConfig

class MonetizationController(
    private val activity: Activity,
    val billing: RemoveAdsBilling,
    private val canPresentConsent: () -> Boolean,
    private val canShowRoundAd: () -> Boolean,
) {
    private val preferences = activity.getSharedPreferences("monetization", Context.MODE_PRIVATE)
    /**
     * A stored name that no longer matches an enum constant makes valueOf throw, which runCatching
     * turns into UNKNOWN.
     */
    private val ui = MutableStateFlow(
        AdsUiState(runCatching {
            TableAudience.valueOf(preferences.getString("audience", TableAudience.UNKNOWN.name)!!)
        }.getOrDefault(TableAudience.UNKNOWN))
    )
    val state: StateFlow<AdsUiState> = ui.asStateFlow()
    private val consent: ConsentInformation by lazy { UserMessagingPlatform.getConsentInformation(activity) }
    /**
     * Coroutines run on the main thread, so the flags below are only touched there; SupervisorJob
     * keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * installedAt is written once, on the first run where the stored value is missing or 0, and
     * reused afterwards.
     */
    private val policy = AdBreakPolicy(
        preferences.getLong("installedAt", 0L).takeIf { it > 0L } ?: System.currentTimeMillis().also {
            preferences.edit().putLong("installedAt", it).apply()
        },
        preferences.getInt("roundsSinceAd", 0),
        preferences.getLong("lastAdAt", 0L),
        preferences.getString("lastRoundId", "")!!,
    )
    private var ad: InterstitialAd? = null
    private var loading = false
    private var loadedAt = 0L
    /**
     * Incremented by discardAd so that a load callback from an earlier request no longer matches
     * and is ignored.
     */
    private var generation = 0
    /**
     * Elapsed-realtime stamp of the last load request, used to throttle retries.
     */
    private var lastLoadAttempt = 0L
    private var initializing = false
    private var initialized = false
    private var consentUpdating = false
    private var consentUpdated = false
    private var consentFormLoading = false
    private var closed = false

    init {
        updatePrivacyEntry()
        // StateFlow delivers its current value first, so prepare also runs at construction;
        // ownership drops any cached ad.
        scope.launch { billing.state.collect { if (it.owned) discardAd() else prepare() } }
    }

    private fun adults() = !closed && ui.value.audience == TableAudience.ADULTS
    /**
     * Requires the billing state to show no owned, pending or busy purchase.
     */
    private fun eligibleOwner() = !billing.state.value.owned && !billing.state.value.pending && !billing.state.value.busy &&
        (billing.state.value.ownershipChecked || BuildConfig.DEBUG &&
            "".isBlank())

    /**
     * The cached ad is dropped before the change, so an ad loaded under the previous audience is
     * never shown.
     */
    fun chooseAudience(value: TableAudience) {
        preferences.edit().putString("audience", value.name).apply()
        discardAd()
        ui.update { it.copy(audience = value) }
        if (value == TableAudience.ADULTS) { billing.refresh(); prepare() }
    }

    /**
     * prepare runs even when the audience is not ADULTS, but then returns at its first check.
     */
    fun resumed() { if (adults()) billing.refresh(); prepare() }

    fun prepare() {
        if (!adults() || !eligibleOwner() || !canPresentConsent() || ui.value.presenting) return
        // Consent info is requested once per controller; consentUpdated stays true even after a
        // failed request.
        if (!consentUpdated) {
            if (consentUpdating) return
            consentUpdating = true
            consent.requestConsentInfoUpdate(
                activity, ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build(),
                { consentUpdating = false; consentUpdated = true; updatePrivacyEntry(); prepare() },
                { consentUpdating = false; consentUpdated = true; updatePrivacyEntry(); if (consent.canRequestAds()) initializeAndLoad() },
            )
            return
        }
        if (consent.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            if (consentFormLoading) return
            consentFormLoading = true
            UserMessagingPlatform.loadConsentForm(
                activity,
                { form ->
                    consentFormLoading = false
                    // Conditions are re-checked because they may have changed while the form
                    // loaded.
                    if (adults() && eligibleOwner() && canPresentConsent()) {
                        ui.update { it.copy(presenting = true) }
                        form.show(activity) { ui.update { current -> current.copy(presenting = false) }; updatePrivacyEntry(); if (consent.canRequestAds()) initializeAndLoad() }
                    }
                },
                { consentFormLoading = false },
            )
        } else if (consent.canRequestAds()) initializeAndLoad()
    }

    private fun updatePrivacyEntry() {
        if (!closed) ui.update {
            it.copy(privacyOptionsRequired = consent.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
        }
    }

    /**
     * Any cached ad is discarded and presenting set before the form opens, keeping round ads from
     * appearing over it.
     */
    fun privacyOptions() {
        if (closed || !canPresentConsent() || ui.value.presenting) return
        discardAd(); ui.update { it.copy(presenting = true) }
        UserMessagingPlatform.showPrivacyOptionsForm(activity) {
            ui.update { it.copy(presenting = false) }; updatePrivacyEntry()
            if (consent.canRequestAds()) initializeAndLoad()
        }
    }

    private fun initializeAndLoad() {
        val ready = adults() && eligibleOwner() && consent.canRequestAds()
        if (!ready) return
        if (initialized) return load()
        // Calls arriving while initialization is running return here; the completion handler calls
        // load itself.
        if (initializing) return
        initializing = true
        // G-rated ads, not tagged as child-directed or under the age of consent.
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder()
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                .build()
        )
        // Initialization runs on IO, and its completion is posted back to the main scope before
        // the flags change.
        scope.launch(Dispatchers.IO) { MobileAds.initialize(activity.applicationContext) {
            scope.launch { initializing = false; initialized = true; load() }
        } }
    }

    private fun load() {
        val current = adults() && eligibleOwner() && consent.canRequestAds()
        if (!current || ad != null || loading) return; val now = SystemClock.elapsedRealtime()
        // At most one request per 60 seconds: an attempt at 10,000 ms blocks new ones until 70,000
        // ms.
        if (lastLoadAttempt != 0L && now - lastLoadAttempt < 60_000L) return
        lastLoadAttempt = now; loading = true; val requestedGeneration = generation
        // The npa extra asks the AdMob adapter for non-personalized ads.
        val extras = Bundle().apply { putString("npa", "1") }
        val request = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
        InterstitialAd.load(activity.applicationContext, BuildConfig.INTERSTITIAL_AD_UNIT, request, object : InterstitialAdLoadCallback() {
            // The eligibility check is repeated because audience, billing or consent may have
            // changed during the load.
            override fun onAdLoaded(value: InterstitialAd) { if (requestedGeneration == generation && !closed) { loading = false; if (adults() && eligibleOwner() && consent.canRequestAds()) { ad = value; loadedAt = SystemClock.elapsedRealtime() } } }
            // The failed attempt still counts toward the 60-second throttle.
            override fun onAdFailedToLoad(error: LoadAdError) { if (requestedGeneration == generation) { loading = false; ad = null } }
        })
    }

    fun onFreshRoundSaved(id: String) {
        // When recordRound returns false nothing is persisted or shown; otherwise the updated
        // counters are saved first.
        if (!policy.recordRound(id)) return; persistPolicy()
        val current = adults() && eligibleOwner() && consent.canRequestAds()
        if (!current || !canShowRoundAd() || ui.value.presenting || !policy.eligible(System.currentTimeMillis())) return
        val selectedAd = ad ?: return
        // Ads loaded 55 minutes ago or earlier are discarded instead of shown.
        val now = SystemClock.elapsedRealtime(); if (now - loadedAt >= 55 * 60_000L) return discardAd()
        // The field is cleared before showing so the same ad cannot be shown twice.
        ad = null; ui.update { it.copy(presenting = true) }
        selectedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            // The break is recorded only once the ad is actually on screen.
            override fun onAdShowedFullScreenContent() { policy.shown(System.currentTimeMillis()); persistPolicy() }
            // Dismissal triggers prepare so the next ad starts loading.
            override fun onAdDismissedFullScreenContent() { ui.update { it.copy(presenting = false) }; prepare() }
            override fun onAdFailedToShowFullScreenContent(error: AdError) { ui.update { it.copy(presenting = false) } }
        }
        selectedAd.show(activity)
    }

    /**
     * Saves exactly the keys read when the policy is rebuilt at construction.
     */
    private fun persistPolicy() { preferences.edit().putInt("roundsSinceAd", policy.roundsSinceAd)
        .putLong("lastAdAt", policy.lastAdAt).putString("lastRoundId", policy.lastRoundId).apply() }

    private fun discardAd() { generation++; ad = null; loading = false }

    /**
     * Once closed, adults() is false and updatePrivacyEntry does nothing; cancelling the scope
     * stops the billing collection.
     */
    fun close() { closed = true; discardAd(); scope.cancel() }
}
