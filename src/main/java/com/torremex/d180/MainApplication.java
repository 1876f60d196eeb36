/*
 * Sets up the React Native host for the app. It lists the native packages whose modules JavaScript
 * can call, including MPosPackage, and loads the JavaScript bundle from the path CodePush
 * supplies. At process start, onCreate initialises the native-library loader and switches layouts
 * to right-to-left.
 */
package com.torremex.d180;

import android.app.Application;

import codes.simen.IMEI.IMEI;

import com.BV.LinearGradient.LinearGradientPackage;
import com.eguma.barcodescanner.BarcodeScannerPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.i18nmanager.I18nUtil;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.levelasquez.androidopensettings.AndroidOpenSettingsPackage;
import com.lwansbrough.RCTCamera.RCTCameraPackage;
import com.lynxit.contactswrapper.ContactsWrapperPackage;
import com.microsoft.appcenter.reactnative.analytics.AppCenterReactNativeAnalyticsPackage;
import com.microsoft.appcenter.reactnative.appcenter.AppCenterReactNativePackage;
import com.microsoft.appcenter.reactnative.crashes.AppCenterReactNativeCrashesPackage;
import com.microsoft.codepush.react.CodePush;
import com.opensettings.OpenSettingsPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

   private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected String getJSBundleFile() {
        // CodePush picks the bundle file, so an update it has downloaded takes the place of the
        // bundle shipped with the app.
        return CodePush.getJSBundleFile();
        }
       @Override
       public boolean getUseDeveloperSupport() {
        // Developer support is off, so at runtime there is no dev menu and no connection to a
        // packager.
        return false;
        }

       @Override
       protected List<ReactPackage> getPackages() {
           // Each package adds its native modules or views to the bridge. The AppCenter packages
           // and CodePush read their settings (when to enable analytics, when to send crashes, the
           // deployment key) from string resources, so those values are changed in the resources.
           return Arrays.<ReactPackage>asList(
              new MainReactPackage(),
              new AppCenterReactNativeAnalyticsPackage(MainApplication.this, getResources().getString(R.string.appCenterAnalytics_whenToEnableAnalytics)),
              new AppCenterReactNativeCrashesPackage(MainApplication.this, getResources().getString(R.string.appCenterCrashes_whenToSendCrashes)),
              new AppCenterReactNativePackage(MainApplication.this),
                new AndroidOpenSettingsPackage(),
                new OpenSettingsPackage(),
                 new IMEI(),
                   new CodePush(getResources().getString(R.string.reactNativeCodePush_androidDeploymentKey), MainApplication.this.getApplicationContext(), false),
              new LinearGradientPackage(),
              new MPosPackage(),
              new ContactsWrapperPackage(),
              new BarcodeScannerPackage(),
              new RCTCameraPackage()
           );
       }

       @Override
       protected String getJSMainModuleName() {
           // Name of the JavaScript entry module that the bundle is built from.
           return "index";
       }
   };

   @Override
   public ReactNativeHost getReactNativeHost() {
       return mReactNativeHost;
   }

   @Override
   public void onCreate() {
       super.onCreate();
       // SoLoader has to be initialised before React loads its native libraries, so this call
       // comes right after super.onCreate.
       SoLoader.init(this, /* native exopackage */ false);
       final I18nUtil sharedI18nUtilInstance = I18nUtil.getInstance();
       // forceRTL sets layouts to right-to-left whatever the device locale is, and allowRTL
       // permits right-to-left as well.
       sharedI18nUtilInstance.forceRTL(this, true);
       sharedI18nUtilInstance.allowRTL(this, true);
   }
}
