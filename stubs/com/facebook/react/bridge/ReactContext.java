// Stand-in for React Native's ReactContext and its bridge: native modules by name, the current activity,
// activity results, @ReactMethod calls from the JS side and the events sent to it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<>());
    private volatile Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        modules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        listeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostPause() {
        // React Native keeps the current activity until the host is destroyed, while this stub
        // drops it on pause, so getCurrentActivity gives null between pause and resume.
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        // This stub returns an event-recording emitter whatever interface is asked for, where
        // React Native returns a proxy for that JS module, so any interface but
        // RCTDeviceEventEmitter fails this cast.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> events.add(new Object[] {name, data});
        return jsInterface.cast(emitter);
    }

    /** Each event sent to JS, {eventName, params}, in order. */
    public List<Object[]> getEmittedEvents() {
        return events;
    }

    /** Calls the module's @ReactMethod as the bridge does; returns the Promise it appended, or null. */
    public PromiseImpl callNativeMethod(String module, String method, Object... args) {
        NativeModule target = modules.get(module);
        if (target == null) {
            throw new IllegalArgumentException("no native module " + module);
        }
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            PromiseImpl promise = types.length > 0 && types[types.length - 1] == Promise.class ? new PromiseImpl() : null;
            Object[] all = Arrays.copyOf(args, args.length + (promise == null ? 0 : 1));
            if (promise != null) {
                all[args.length] = promise;
            }
            m.setAccessible(true);
            try {
                m.invoke(target, all);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                if (e.getCause() instanceof Error) throw (Error) e.getCause();
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return promise;
        }
        throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
    }
}
