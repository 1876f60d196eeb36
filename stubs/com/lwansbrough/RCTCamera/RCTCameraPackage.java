// Stand-in for the camera package (a React Native plug-in): a ReactPackage with no modules.
package com.lwansbrough.RCTCamera;

import com.facebook.react.ReactPackage;

public class RCTCameraPackage implements ReactPackage {
}
