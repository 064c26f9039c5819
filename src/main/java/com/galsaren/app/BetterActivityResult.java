/*
 * Wraps an ActivityResultLauncher so that each launch carries its own callback. The constructor
 * registers onResult with the caller once. launch stores the callback and starts the contract, and
 * onResult hands the result to the stored callback and then clears it. Because registration
 * happens in the constructor, androidx requires registerActivityForResult to be called before the
 * caller reaches the started state, for example during construction or onCreate.
 */
package com.galsaren.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * androidx's ActivityResult API with the callback given at launch time instead of at registration.
 */
public class BetterActivityResult<Input, Result> {
    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }

    private final ActivityResultLauncher<Input> mLauncher;
    private OnActivityResult<Result> mCallback;

    public static BetterActivityResult<Intent, ActivityResult> registerActivityForResult(ActivityResultCaller caller) {
        return new BetterActivityResult<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    private BetterActivityResult(ActivityResultCaller caller, ActivityResultContract<Input, Result> contract) {
        mLauncher = caller.registerForActivityResult(contract, this::onResult);
    }

    public void launch(Input input, OnActivityResult<Result> callback) {
        // Only one callback is held. A second launch before the first result replaces it, so the
        // first result then goes to the later callback.
        mCallback = callback;
        mLauncher.launch(input);
    }

    private void onResult(Result result) {
        OnActivityResult<Result> callback = mCallback;
        // The callback is cleared before it runs, so a result that arrives without a new launch
        // finds no callback and is dropped.
        mCallback = null;
        if (callback != null)
            callback.onActivityResult(result);
    }
}
