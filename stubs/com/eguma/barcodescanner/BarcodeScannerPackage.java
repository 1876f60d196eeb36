// Stand-in for the barcode-scanner package (a React Native plug-in): a ReactPackage with no modules.
package com.eguma.barcodescanner;

import com.facebook.react.ReactPackage;

public class BarcodeScannerPackage implements ReactPackage {
}
