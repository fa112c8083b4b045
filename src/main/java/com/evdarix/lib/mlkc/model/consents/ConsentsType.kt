package com.evdarix.lib.mlkc.model.consents

/**
 * The consents that the GDPR banner asks for.
 */
enum class ConsentsType {
    /**
     * Each banner answer is sent once for every value here.
     */
    ANALYTICS,
    ADVERTISING
}
