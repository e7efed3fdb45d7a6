// Stand-in for DSBridge 3.x (wendu.dsbridge.DWebView) because it is not served here.
// A WebView with JavaScript on whose page reaches the native objects through the "_dsbridge"
// interface: call("namespace.method", "{\"data\": arg}") runs the object's @JavascriptInterface
// method taking one argument and answers {"code": 0, "data": result}, or code -1 when there is no
// such method.
package wendu.dsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {

    private static final String BRIDGE_NAME = "_dsbridge";

    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<>();

    public DWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /** A null namespace stands for the default one (""). */
    public void addJavascriptObject(Object object, String namespace) {
        javaScriptNamespaceInterfaces.put(namespace == null ? "" : namespace, object);
    }

    private class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argStr) {
            int dot = methodName.lastIndexOf('.');
            String namespace = dot < 0 ? "" : methodName.substring(0, dot);
            String name = methodName.substring(dot + 1);
            JSONObject answer = new JSONObject();
            try {
                Object target = javaScriptNamespaceInterfaces.get(namespace);
                Method method = target == null ? null : findMethod(target, name);
                if (method == null) {
                    return answer.put("code", -1).put("data", "no method " + methodName).toString();
                }
                Object arg = argStr == null ? JSONObject.NULL : new JSONObject(argStr).opt("data");
                Object result = method.invoke(target, arg == null ? JSONObject.NULL : arg);
                return answer.put("code", 0).put("data", result == null ? "" : result).toString();
            } catch (JSONException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                return "{\"code\":-1,\"data\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
        }

        private Method findMethod(Object target, String name) {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == 1
                        && method.isAnnotationPresent(JavascriptInterface.class)) {
                    return method;
                }
            }
            return null;
        }
    }
}
