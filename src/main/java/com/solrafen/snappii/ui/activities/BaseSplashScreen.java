package com.solrafen.snappii.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrafen.snappii.application.AppLoadRequest;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;

/**
 * A splash screen that starts the app's load once created and hears how it ended from
 * AppLoaderService, which has set the loaded module on the application before.
 */
public abstract class BaseSplashScreen extends AppCompatActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate comes after onCreate and onStart, so a subclass's views exist when the load
        // starts.
        onInitialized();
    }

    public final void appLoaded(SnappiiAppModule appModule) {
        // A result that arrives while the screen is finishing is dropped, so subclasses never act
        // on a closing screen.
        if (!isFinishing()) {
            onAppLoaded(appModule);
        }
    }

    public final void appLoadError(SnappiiAppModule appModule, AppLoadRequest request, Exception e) {
        if (!isFinishing()) {
            onAppLoadError(appModule, request, e);
        }
    }

    protected abstract void onInitialized();

    protected abstract void onAppLoaded(SnappiiAppModule appModule);

    protected abstract void onAppLoadError(SnappiiAppModule appModule, AppLoadRequest request, Exception e);

    /** The server's message in the app's language, else the exception's own. */
    protected String getLoadingErrorMessage(Exception e) {
        if (e instanceof SnappiiApiException) {
            return SnappiiApiExceptionHelper.getLocalizedMessageError((SnappiiApiException) e);
        }
        // Never null: with no message, toString gives at least the exception's class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
