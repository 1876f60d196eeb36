// Stand-in for App Center's crashes package (a React Native plug-in): a ReactPackage with no modules.
package com.microsoft.appcenter.reactnative.crashes;

import android.app.Application;

import com.facebook.react.ReactPackage;

public class AppCenterReactNativeCrashesPackage implements ReactPackage {
    /**
     * Ignores both arguments, unlike App Center's package.
     */
    public AppCenterReactNativeCrashesPackage(Application application, String startupMode) {
    }
}
