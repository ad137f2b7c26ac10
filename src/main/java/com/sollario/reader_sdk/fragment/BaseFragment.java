package com.sollario.reader_sdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.content.ContentException;
import com.sollario.reader_sdk.util.PSUtils;

/**
 * Base of the SDK's fragments. onCreate hands the arguments to setupArguments and then calls
 * setupComponents; onCreateView inflates getLayout() and hands the view to setupViews.
 */
public abstract class BaseFragment extends Fragment {

    private static final String TAG = "PS_" + BaseFragment.class.getSimpleName();

    /**
     * Static, so static factories can use it; refreshed on attach in case the class loaded before
     * ReaderManager.init.
     */
    protected static ReaderManager mReaderManager = ReaderManager.getInstance();
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * True until the first content load completes; subclasses clear it.
     */
    protected boolean mIsFirstLoad = true;
    protected boolean mOnCreateViewCalled;

    public abstract int getLayout();

    public void setupArguments(Bundle args) {
    }

    public void setupComponents() {
    }

    public void setupViews(View view) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mReaderManager = ReaderManager.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupArguments(getArguments());
        setupComponents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        mOnCreateViewCalled = true;
        setupViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mOnCreateViewCalled = false;
        super.onDestroyView();
    }

    public boolean isFirstLoad() {
        return mIsFirstLoad;
    }

    /**
     * Attached to an activity that is not finishing or destroyed.
     */
    public boolean usable() {
        return isAdded() && getActivity() != null && !PSUtils.isDestroyed(getActivity());
    }

    public boolean usableAndResumed() {
        return usable() && isResumed();
    }

    public void displayToast(String message) {
        if (usable()) {
            PSUtils.displayToast(getActivity(), message);
        }
    }

    /**
     * Reports a content failure to the reader's load listener.
     */
    public void onContentException(ContentException e) {
        Log.e(TAG, "onContentException: " + (e != null ? e.getReason() : null), e);
        if (ReaderManager.sReaderLoadListener != null) {
            ReaderManager.sReaderLoadListener.failed(e);
        }
    }
}
