package app.tunnel

import core.RuleProviderResult

/** The rule providers of a batch, in the order of the requested urls. */
data class RuleProvidersResponse(val providers: List<RuleProviderResult>)
