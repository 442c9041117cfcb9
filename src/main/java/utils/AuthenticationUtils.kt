package utils

import bindings.GlobalBindingContext
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionNavigateExternalLink
import tv.accedo.one.core.model.config.FeatureConfig
import tv.accedo.one.core.model.config.GenericFeatureConfig
import tv.accedo.one.core.model.config.S3Config

/**
 * Only the authentication config's forgot-password switch decides.
 */
fun FeatureConfig.Authentication.isForgotPasswordEnabled(): Boolean = forgotPassword.enabled

/**
 * Only the authentication config's register switch decides.
 */
fun FeatureConfig.Authentication.isRegisterEnabled(): Boolean = register.enabled

/** Whether an in-app purchase feature is enabled. */
fun S3Config.isIapEnabled(): Boolean = features.iap.any { it.enabled }

/** The enabled in-app purchase feature, or null. */
fun getIapFeatureConfig(config: S3Config): GenericFeatureConfig? = config.features.iap.firstOrNull { it.enabled }

/** The action that opens the web link named by this key (the dictionary's `webLinks.<key>`). */
fun String.toWebLinkAction(): OneAction =
    OneActionNavigateExternalLink(OneActionNavigateExternalLink.Parameters(GlobalBindingContext.translate("webLinks.$this")))
