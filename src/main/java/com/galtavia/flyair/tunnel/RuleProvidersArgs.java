/*
 * Carries an array of rule provider URLs as a Tauri plugin command argument, filled through
 * @InvokeArg.
 */
package com.galtavia.flyair.tunnel;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RuleProvidersArgs {
    public String[] urls;

    public final String[] getUrls() {
        return this.urls;
    }

    public final void setUrls(String[] urls) {
        this.urls = urls;
    }
}
