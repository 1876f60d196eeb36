// Stand-in for CodePush (a React Native plug-in): a ReactPackage with no modules and no updates, so the
// bundle is always the packaged one.
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;

public class CodePush implements ReactPackage {
    /**
     * Ignores all three arguments, unlike CodePush.
     */
    public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
    }

    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
