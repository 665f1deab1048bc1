/*
 * Exceptions of the purchase-transfer flow, one per reason for refusing. All extend
 * IllegalStateException, so callers can catch them together.
 */
package de.norlevo.octoapp.base.billing

/**
 * Subscriptions, tips and earlier transfers can't be transferred.
 */
class UnableToTransferSubscriptionException : IllegalStateException("Only a one-time purchase can be transferred")

class PurchaseAlreadyTransferredException : IllegalStateException("The purchase was already transferred")

class PurchaseMustBeTransferredToOtherPlatformException : IllegalStateException("The purchase must be transferred to another platform")

/**
 * Keeps the underlying failure as its cause.
 */
class PurchaseTransferFailedException(cause: Throwable) : IllegalStateException("The purchase transfer failed", cause)
