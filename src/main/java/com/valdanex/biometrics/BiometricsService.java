/*
 * Shows a biometric prompt on the current FragmentActivity and reports the outcome to a
 * caller-supplied listener as (succeeded, canceled). updateActivity must be called first, because
 * the availability check, prompt creation and the retry toast all use the stored activity. Each
 * startAuth builds a fresh prompt and replaces the listener. cancelAuth clears the listener so
 * that any later callback is ignored.
 */
package com.valdanex.biometrics;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

public class BiometricsService {
    /**
     * Weak (class 2) biometrics are accepted by both the availability check and the prompt, so the
     * two agree.
     */
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK;
    private FragmentActivity currentActivity;
    private BiConsumer<Boolean, Boolean> listener;
    private BiometricPrompt biometricPrompt;

    public void updateActivity(FragmentActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public boolean isBiometricAuthAvailable() {
        var biometricManager = BiometricManager.from(this.currentActivity);
        // Only BIOMETRIC_SUCCESS yields true. Missing hardware, unavailable hardware, no enrolled
        // biometrics and any other status all give false.
        switch (biometricManager.canAuthenticate(AUTHENTICATORS)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
            default:
                return false;
        }
    }

    public void startAuth(BiConsumer<Boolean, Boolean> listener, String prompt, String negative) {
        Executor executor = ContextCompat.getMainExecutor(this.currentActivity);
        this.biometricPrompt = new BiometricPrompt(this.currentActivity, executor, buildAuthCallbacks());
        // A negative button label is required when device credentials are not among the allowed
        // authenticators. Turning confirmation off lets passive methods such as face unlock finish
        // without an extra tap.
        var promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(prompt)
                .setNegativeButtonText(negative)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .setConfirmationRequired(false)
                .build();

        // The listener is set before authenticate is posted to the UI thread, so no callback can
        // arrive before it is in place.
        this.listener = listener;
        this.currentActivity.runOnUiThread(() -> {
            this.biometricPrompt.authenticate(promptInfo);
        });
    }

    public void cancelAuth() {
        if (this.biometricPrompt != null) {
            this.biometricPrompt.cancelAuthentication();
        }
        this.listener = null;
    }

    private BiometricPrompt.AuthenticationCallback buildAuthCallbacks() {
        var self = this;
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                if (self.listener != null) {
                    // Pressing the negative button or a system cancel is reported as canceled. Any
                    // other error, such as a lockout or timeout, is reported as a plain failure
                    // (false, false).
                    boolean isCanceled = (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                            || errorCode == BiometricPrompt.ERROR_CANCELED);
                    self.listener.accept(false, isCanceled);
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                if (self.listener != null) {
                    self.listener.accept(true, false);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                Toast.makeText(
                        self.currentActivity,
                        "Authentication failed. Please try again.",
                        Toast.LENGTH_SHORT)
                    .show();
            }
        };
    }
}
