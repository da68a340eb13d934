package com.galtavia.flyair.tunnel

/** Wraps a configuration string, which may be null. */
data class ConfigurationResponse(val configuration: String?)
