/*
 * Registers the bridge with React Native: each createNativeModules call builds one
 * EventAnalyzeModule bound to the given context.
 */
package cn.jiguang.plugins.joperate;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventAnalyzePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext){
    return Arrays.<NativeModule>asList(new EventAnalyzeModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext){
      // The module draws no UI, so no view managers are provided.
      return Collections.emptyList();
  }
}
