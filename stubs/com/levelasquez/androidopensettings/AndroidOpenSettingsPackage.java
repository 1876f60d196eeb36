// Stand-in for the android-open-settings package (a React Native plug-in): a ReactPackage with no modules.
package com.levelasquez.androidopensettings;

import com.facebook.react.ReactPackage;

public class AndroidOpenSettingsPackage implements ReactPackage {
}
