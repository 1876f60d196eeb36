package com.torremex.d180;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * singletonList cannot be changed, so adding a module means building a new list here.
 */
public class MPosPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The only module of the app: JS reaches it as NativeModules.MPOS.
        return Collections.<NativeModule>singletonList(new MPosModule(reactContext));
    }
}
