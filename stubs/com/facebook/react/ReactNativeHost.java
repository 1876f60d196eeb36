// Stand-in for React Native's ReactNativeHost: the packages and bundle settings of an application.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    /**
     * Ignores application, unlike React Native's.
     */
    protected ReactNativeHost(Application application) {
    }

    protected String getJSBundleFile() {
        return null;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
