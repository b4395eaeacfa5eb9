package com.valdanex.fingerprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

/**
 * Authenticates with the platform fingerprint sensor while a cancellable prompt is shown, and
 * reports each attempt's outcome to its listener under the caller's callback name.
 */
@SuppressWarnings("deprecation")
public class ValdanexFingerprintManager {
    private static final String PROMPT_TAG = "fingerprint_prompt";

    public interface OnAuthCompleteListener {
        void onAuthComplete(String callbackName, boolean success, boolean wasIntentionallyCancelled);
    }

    private final OnAuthCompleteListener listener;
    private final FragmentManager fragmentManager;
    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private PromptFragment prompt;
    private String callbackName;

    public ValdanexFingerprintManager(OnAuthCompleteListener listener, Context context, FragmentManager fragmentManager) {
        this.listener = listener;
        this.fragmentManager = fragmentManager;
        this.fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager != null &&
                fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    public void startAuth(String callbackName) {
        this.callbackName = callbackName;
        this.cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish(true, false);
            }

            @Override
            public void onAuthenticationFailed() {
                finish(false, false);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                finish(false, errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED);
            }
        }, null);

        prompt = new PromptFragment();
        prompt.manager = this;
        prompt.show(fragmentManager, PROMPT_TAG);
    }

    public void cancelAuth() {
        finish(false, true);
    }

    private void finish(boolean success, boolean wasIntentionallyCancelled) {
        if (cancellationSignal == null) {
            return;
        }
        CancellationSignal signal = cancellationSignal;
        cancellationSignal = null;
        signal.cancel();
        if (prompt != null) {
            prompt.dismissAllowingStateLoss();
            prompt = null;
        }
        listener.onAuthComplete(callbackName, success, wasIntentionallyCancelled);
    }

    public static class PromptFragment extends DialogFragment {
        ValdanexFingerprintManager manager;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage("Touch the fingerprint sensor")
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (manager != null) {
                manager.cancelAuth();
            }
        }
    }
}
