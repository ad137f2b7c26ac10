package com.sollario.reader_sdk.component.courier;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands objects between screens in memory, so they need not be parcelled: the object stays here
 * and only its key travels in the intent or bundle. A key keeps its object until it is passed
 * again, so a recreated screen can read it again.
 */
public class PSCourierManager {
    private static final String ARG_COURIER_KEY = "arg_courier_key";
    private final Map<String, Object> mObjects = new ConcurrentHashMap<>();

    public void passObjectViaIntent(Intent intent, Object object) {
        String key = store(object, null);
        if (intent != null && key != null) intent.putExtra(ARG_COURIER_KEY, key);
    }

    public Object obtainObjectFromIntent(Intent intent) {
        return intent == null ? null : obtainObjectFromBundle(intent.getExtras());
    }

    public void passObjectViaBundle(Bundle bundle, Object object, String key) {
        key = store(object, key);
        if (bundle != null && key != null) bundle.putString(ARG_COURIER_KEY, key);
    }

    public Object obtainObjectFromBundle(Bundle bundle) {
        String key = bundle == null ? null : bundle.getString(ARG_COURIER_KEY);
        return key == null ? null : mObjects.get(key);
    }

    private String store(Object object, String key) {
        if (object == null) return null;
        if (key == null) key = UUID.randomUUID().toString();
        mObjects.put(key, object);
        return key;
    }
}
