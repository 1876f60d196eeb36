// Stand-in for React Native's PromiseImpl: keeps the outcome for the JS side to read.
package com.facebook.react.bridge;

/**
 * Only stores the outcome; React Native's calls JS callbacks.
 */
public class PromiseImpl implements Promise {
    public boolean resolved, rejected;
    public Object value;
    public String code;
    public Throwable error;

    @Override
    public void resolve(Object value) {
        resolved = true;
        this.value = value;
    }

    @Override
    public void reject(Throwable throwable) {
        rejected = true;
        error = throwable;
    }

    @Override
    public void reject(String code) {
        rejected = true;
        this.code = code;
    }

    @Override
    public String toString() {
        return resolved ? "resolved " + value : rejected ? "rejected " + (error != null ? error : "\"" + code + "\"") : "pending";
    }
}
