// Stand-in for App Center's core package (a React Native plug-in): a ReactPackage with no modules.
package com.microsoft.appcenter.reactnative.appcenter;

import android.app.Application;

import com.facebook.react.ReactPackage;

public class AppCenterReactNativePackage implements ReactPackage {
    /**
     * Ignores the application, unlike App Center's package.
     */
    public AppCenterReactNativePackage(Application application) {
    }
}
