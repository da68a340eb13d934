/*
 * Carries one subscription URL as a Tauri plugin command argument, filled through @InvokeArg.
 */
package com.galtavia.flyair.tunnel;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SubscriptionArgs {
    public String url;

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
