// Stand-in for the linear-gradient package (a React Native plug-in): a ReactPackage with no modules.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
