// Host-side stand-in: the Flutter app's Dart side. It sends a call on the app's channel the way
// invokeMethod does (arguments as StandardMessageCodec hands them over: HashMap, ArrayList,
// Integer or Long, Double, String, Boolean) and waits for the reply, turning the main looper.
package terminal;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class Dart {
    public static final String CHANNEL = "samples.flutter.sammi/Printer";

    private Dart() {
    }

    /** One reply of the channel. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean replied, implemented = true, failed;
        public volatile Object value, details;
        public volatile String code, message;

        @Override
        public void success(Object result) {
            value = result;
            replied = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            failed = true;
            replied = true;
        }

        @Override
        public void notImplemented() {
            implemented = false;
            replied = true;
        }

        @Override
        public String toString() {
            if (!replied) return "no reply";
            if (!implemented) return "not implemented";
            if (failed) return "error " + code + ": " + message + (details == null ? "" : " (" + details + ")");
            return "success: " + value;
        }
    }

    public static Reply call(FlutterActivity activity, String method, Object arguments) {
        return call(activity, method, arguments, 30000);
    }

    public static Reply call(FlutterActivity activity, String method, Object arguments, long timeoutMillis) {
        Reply reply = new Reply();
        if (!activity.getFlutterEngine().getDartExecutor().invokeMethod(CHANNEL, new MethodCall(method, arguments), reply)) {
            reply.notImplemented();
        }
        // Dart's invokeMethod has no timeout; here a call still unanswered at the deadline returns
        // its Reply unreplied, printing "no reply".
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Terminal.idle();
            if (reply.replied || System.currentTimeMillis() > deadline) return reply;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return reply;
            }
        }
    }

    /** A JSON text as the arguments Dart's codec would deliver. */
    public static Object arguments(String json) throws JSONException {
        return json == null || json.isBlank() ? null : value(new JSONTokener(json).nextValue());
    }

    private static Object value(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(value(array.get(i)));
            return list;
        }
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) return ((Long) json).intValue();
        return json == JSONObject.NULL ? null : json;
    }
}
