package com.calrorel.imyorder.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * The app's settings in a SharedPreferences file whose values are stored encrypted (MCrypt keyed
 * on the package name), so the file holds no plain values. Only strings are stored this way; a
 * value that does not decrypt reads as missing.
 */
public class ObscuredSharedPreferences {

    private final SharedPreferences prefs;
    private final MCrypt mcrypt;

    private ObscuredSharedPreferences(SharedPreferences prefs, MCrypt mcrypt) {
        this.prefs = prefs;
        this.mcrypt = mcrypt;
    }

    public static ObscuredSharedPreferences getPrefs(Context context, String name, int mode) {
        return new ObscuredSharedPreferences(context.getSharedPreferences(name, mode), new MCrypt(context.getPackageName()));
    }

    public String getString(String key, String defValue) {
        String v = prefs.getString(key, null);
        if (v == null) return defValue;
        try {
            return mcrypt.decrypt(v);
        } catch (Exception e) {
            return defValue;
        }
    }

    public SharedPreferences.Editor edit() {
        return new Editor(prefs.edit());
    }

    private class Editor implements SharedPreferences.Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            try {
                editor.putString(key, mcrypt.encrypt(value));
            } catch (Exception e) {
                editor.remove(key);
            }
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
