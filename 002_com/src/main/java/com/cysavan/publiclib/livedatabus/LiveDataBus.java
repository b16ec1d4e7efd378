package com.cysavan.publiclib.livedatabus;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * One MutableLiveData per key, created on first use. Raw, so each caller observes and posts its
 * own type under a key.
 */
public class LiveDataBus {

    private static final Map<String, MutableLiveData> BUS = new HashMap<>();

    @SuppressWarnings("rawtypes")
    public static synchronized MutableLiveData get(String key) {
        MutableLiveData liveData = BUS.get(key);
        if (liveData == null) {
            liveData = new MutableLiveData();
            BUS.put(key, liveData);
        }
        return liveData;
    }
}
