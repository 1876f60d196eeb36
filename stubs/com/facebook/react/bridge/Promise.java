// Stand-in for React Native's Promise: the resolve and reject forms the modules call.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code);
}
