package com.sollario.reader_sdk.component.livedata;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

/**
 * Wraps the LiveData returned by load() and passes a value on only when it differs from the last
 * one passed, as decided by equals(current, previous). The first value is always passed. load()
 * runs once, when the wrapper first gets an active observer.
 */
public abstract class DistinctLiveData<T> {
    private final MediatorLiveData<T> mLiveData = new MediatorLiveData<T>() {
        private boolean mLoaded;
        private boolean mHasValue;
        private T mLast;

        @Override
        protected void onActive() {
            if (!mLoaded) {
                mLoaded = true;
                LiveData<T> source = load();
                if (source != null) {
                    addSource(source, value -> {
                        if (!mHasValue || !DistinctLiveData.this.equals(value, mLast)) {
                            mHasValue = true;
                            mLast = value;
                            setValue(value);
                        }
                    });
                }
            }
            super.onActive();
        }
    };

    /** True when current and previous count as the same value (nothing is emitted). */
    protected abstract boolean equals(T current, T previous);

    protected abstract LiveData<T> load();

    public LiveData<T> asLiveData() {
        return mLiveData;
    }
}
