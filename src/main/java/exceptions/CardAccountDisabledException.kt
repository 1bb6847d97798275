package exceptions

/**
 * Thrown when the cards server answers that cards are disabled for the account.
 */
class CardAccountDisabledException : Exception("Cards are disabled for this account")
