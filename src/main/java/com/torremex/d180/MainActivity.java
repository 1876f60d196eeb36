/*
 * Hosts the React Native root component registered as "d180".
 */
package com.torremex.d180;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "d180";
    }
}
