// Stand-in for App Center's analytics package (a React Native plug-in): a ReactPackage with no modules.
package com.microsoft.appcenter.reactnative.analytics;

import android.app.Application;

import com.facebook.react.ReactPackage;

public class AppCenterReactNativeAnalyticsPackage implements ReactPackage {
    /**
     * Ignores both arguments, unlike App Center's package.
     */
    public AppCenterReactNativeAnalyticsPackage(Application application, String startupMode) {
    }
}
