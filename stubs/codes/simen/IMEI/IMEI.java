// Stand-in for the IMEI package (a React Native plug-in): a ReactPackage with no modules.
package codes.simen.IMEI;

import com.facebook.react.ReactPackage;

public class IMEI implements ReactPackage {
}
