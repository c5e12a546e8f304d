// Stand-in for the FastSharedPreferences library (com.jeremy.fastsharedpreferences), which no registry
// reachable here serves. It wraps the platform SharedPreferences of the same name, so values the web
// side stores there are read back, and serializable values are stored as Base64 strings.
package com.jeremy.fastsharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FastSharedPreferences {
    private static Context appContext;
    private final SharedPreferences prefs;

    private FastSharedPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Needs init first. */
    public static FastSharedPreferences get(String name) {
        return new FastSharedPreferences(appContext.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public Editor edit() {
        return new Editor(prefs.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /** Stores the Java-serialized value as a Base64 string. */
        public Editor putSerializable(String key, Serializable value) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                throw new IllegalStateException("putSerializable " + key, e);
            }
            editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
