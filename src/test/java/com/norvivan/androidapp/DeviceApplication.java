package com.norvivan.androidapp;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import com.norvivan.keystore.AndroidKeyStoreProvider;
import org.robolectric.Robolectric;

/**
 * Stand-in for a piece of the device's process start that Robolectric 4.18 leaves out (robolectric#8461): before the
 * application runs, Android creates the content providers of the manifest (FirebaseInitProvider starts Firebase from
 * the google-services values, FileProvider serves the app's files), and the platform's key store is there. The app has
 * no Application class of its own, so this one (robolectric.properties) only does that.
 */
public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The key store goes in before any provider is created, so providers and the app find it
        // from their first call.
        AndroidKeyStoreProvider.install();
        try {
            // Creates every provider the manifest declares, in the order the package manager lists
            // them.
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers)
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A declared provider that is not in the build stops the start at once, instead of
            // failing later in a test.
            throw new IllegalStateException(e);
        }
    }
}
