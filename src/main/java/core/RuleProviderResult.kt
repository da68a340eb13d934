package core

/** One rule provider of a batch: its Base64 content, or null when its download failed. */
data class RuleProviderResult(val content: String?)
