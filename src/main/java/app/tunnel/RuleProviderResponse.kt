package app.tunnel

/** The Base64 content of one rule provider. */
data class RuleProviderResponse(val content: String)
