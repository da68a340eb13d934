/*
 * Carries the configuration string of a Tauri plugin command call, filled from the invoke
 * arguments through the @InvokeArg annotation.
 */
package com.galtavia.flyair.tunnel;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ConfigurationArgs {
    public String configuration;

    public final String getConfiguration() {
        return this.configuration;
    }

    public final void setConfiguration(String configuration) {
        this.configuration = configuration;
    }
}
