// Stand-in for the open-settings package (a React Native plug-in): a ReactPackage with no modules.
package com.opensettings;

import com.facebook.react.ReactPackage;

public class OpenSettingsPackage implements ReactPackage {
}
