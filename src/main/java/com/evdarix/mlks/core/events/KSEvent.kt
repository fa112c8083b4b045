/*
 * An app event with a string-keyed data map; RSS_FEED is its only kind.
 */
package com.evdarix.mlks.core.events

class KSEvent(val event: Event, val data: Map<String, Any>) {

    enum class Event {
        RSS_FEED
    }
}
