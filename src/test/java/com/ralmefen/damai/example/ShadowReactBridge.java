/*
 * Stand-in for the loading of React Native's native libraries (.so), which don't load here.
 */
package com.ralmefen.damai.example;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
    @Implementation
    protected static void staticInit() {
    }
}
