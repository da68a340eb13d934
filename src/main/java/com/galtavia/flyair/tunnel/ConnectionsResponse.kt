package com.galtavia.flyair.tunnel

/** Wraps the connections as a JSON string. */
data class ConnectionsResponse(val connections_json: String)
