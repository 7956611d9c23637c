/*
 * Bridges the JOperate analytics SDK to React Native JavaScript by starting it, returning its
 * CUID, reporting named events and setting user profile properties. Each method fetches the SDK
 * instance from the stored context. JavaScript maps are converted to JSONObject through toHashMap.
 */
package cn.jiguang.plugins.joperate;

import cn.jiguang.joperate.api.JOperateInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

public class EventAnalyzeModule extends ReactContextBaseJavaModule {

    ReactApplicationContext context;

  public EventAnalyzeModule(ReactApplicationContext reactContext) {
      super(reactContext);
      context = reactContext;
  }

  @ReactMethod
  public void init(){
      JOperateInterface.setDebug(false);
      JOperateInterface joperate = JOperateInterface.getInstance(this.context);
      joperate.init();
  }

  /**
   * isBlockingSynchronousMethod makes JavaScript get the string as a direct return value rather
   * than a promise, blocking the JS thread until it returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public String getCuid(){
      JOperateInterface joperate = JOperateInterface.getInstance(context.getApplicationContext());
      return joperate.getCuid();
  }

  @ReactMethod
  public void reportEvent(String eventName, ReadableMap data){
      // data must not be null, because toHashMap is called on it directly.
      JSONObject onData = new JSONObject(data.toHashMap());
      JOperateInterface joperate = JOperateInterface.getInstance(context.getApplicationContext());
      joperate.onEvent(eventName, onData);
  }

  /**
   * 用户属性上报
   */
  @ReactMethod
  public void profileSet(ReadableMap data, final Promise promise){
      JSONObject props = new JSONObject(data.toHashMap());
      JOperateInterface joperate = JOperateInterface.getInstance(context.getApplicationContext());
      final WritableMap params = Arguments.createMap();
      // The promise settles only when the SDK invokes this callback, always through resolve with
      // {code, msg}, so JavaScript must inspect code to detect failure.
      joperate.profileSet(props, new JOperateInterface.CallBack() {
          @Override
          public void onCallBack(int code, String msg) {
              params.putInt("code", code);
              params.putString("msg", msg);
              promise.resolve(params);
          }
      });
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this key in NativeModules.
    return "EventAnalyzeModule";
  }
}
