package com.galtavia.flyair.tunnel

/** Wraps the content of a subscription. */
data class SubscriptionResponse(val content: String)
