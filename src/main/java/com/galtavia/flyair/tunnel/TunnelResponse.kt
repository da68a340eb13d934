/*
 * Carries a tunnel state, a permission-required flag and a nullable error code.
 */
package com.galtavia.flyair.tunnel

data class TunnelResponse(
    val state: String,
    val permission_required: Boolean,
    val error_code: String?,
)
