/*
 * Runs each line of the calls file by reflection against modules made on first use. Modules are
 * cached by name, so state carries from one line to the next. JSON arguments fill the method's
 * parameters in order. A trailing Promise parameter gets a Settled that prints its outcome, and
 * the loop waits up to five seconds for it before reading the next line, so calls run in file
 * order.
 */
package com.dorderio.zmarx;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The example host: plays React Native's part and runs the calls in the file named by -Dcalls,
 * one a line, "Module.method [JSON arguments]", or "activityResult [requestCode, resultCode, uri]".
 * Each result prints as "Module.method -> resolve VALUE" or "-> reject CODE: MESSAGE".
 */
public class ZmarxHost extends ModuleHarness {

    @Test
    public void run() throws Exception {
        Map<String, Object> modules = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // Blank lines and lines starting with "#" are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String label = space < 0 ? line : line.substring(0, space);
            JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
            if (label.equals("activityResult")) {
                // The URI is optional; with only two numbers the result carries no data intent.
                Intent data = args.length() > 2 ? new Intent().setData(Uri.parse(args.getString(2))) : null;
                context.onActivityResult(activity, args.getInt(0), args.getInt(1), data);
                System.out.println(label + " -> handed on");
                // Nothing settles this Settled, so await serves as a pause of up to 500 ms while
                // the module handles the result.
                new Settled().await(500);
                continue;
            }
            String[] names = label.split("\\.");
            Object module = modules.computeIfAbsent(names[0], this::module);
            Method method = null;
            // The last method with a matching name wins, so overloads are not told apart.
            for (Method candidate : module.getClass().getMethods()) {
                if (candidate.getName().equals(names[1])) {
                    method = candidate;
                }
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < args.length(); i++) {
                // Doubles are read explicitly because JSON 5 would otherwise arrive as an Integer,
                // and JSON null becomes Java null. Parameters with no argument stay null.
                values[i] = types[i] == double.class ? args.getDouble(i) : args.isNull(i) ? null : args.get(i);
            }
            Settled promise = new Settled() {
                @Override
                protected void settled() {
                    System.out.println(label + " -> " + (code == null ? "resolve " + value : "reject " + code + ": " + message));
                }
            };
            boolean takesPromise = types.length > 0 && types[types.length - 1] == Promise.class;
            if (takesPromise) {
                values[types.length - 1] = promise;
            }
            try {
                method.invoke(module, values);
            } catch (InvocationTargetException e) {
                // Only exceptions thrown inside the module are caught; the run still waits on the
                // promise afterwards.
                System.out.println(label + " -> threw " + e.getCause());
            }
            if (takesPromise) {
                promise.await(5000);
            } else {
                System.out.println(label + " -> returned");
            }
        }
    }
}
