/*
 * Sets up app-wide state once per process: it installs a Timber tree, creates the shared BLE
 * client, routes that client's log output through Timber, and builds the two models that screens
 * later fetch through the getters. The client sits in a static field, so getRxBleClient returns
 * null until onCreate has run.
 */
package com.elmevia.compactbtle;

import android.app.Application;

import com.elmevia.compactbtle.helpers.COModel;
import com.elmevia.compactbtle.helpers.DisconnectModel;
import com.polidea.rxandroidble2.LogConstants;
import com.polidea.rxandroidble2.LogOptions;
import com.polidea.rxandroidble2.RxBleClient;
import com.normetec.threadposter.BackgroundThreadPoster;
import com.normetec.threadposter.UiThreadPoster;

import java.security.Provider;
import java.security.Security;

import timber.log.Timber;

public class CompactBTLE extends Application {

    private final BackgroundThreadPoster mBackgroundThreadPoster = new BackgroundThreadPoster();
    private final UiThreadPoster mUiThreadPoster = new UiThreadPoster();
    private COModel model;
    private DisconnectModel disconnectModel;
    /**
     * Static so that code without this Application instance can reach it through getRxBleClient.
     */
    private static RxBleClient rxBleClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Planted before any other Timber call so that every later log goes through it; because
        // ReleaseTree drops all messages, the debug lines below produce no output.
        Timber.plant(new ReleaseTree());
        Timber.d("Tree planted");

        rxBleClient = RxBleClient.create(this);
        // Writes each installed security provider's description at debug level.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            Timber.d(provider.getInfo());
        }
        // Feeds the client's own INFO-level logs into Timber under their original tag, so they
        // pass through the same planted tree.
        RxBleClient.updateLogOptions(new LogOptions.Builder()
                .setLogLevel(LogConstants.INFO)
                .setLogger(
                        (level, tag, msg) -> {
                            Timber.tag(tag).log(level, msg);
                        }
                ).setMacAddressLogSetting(LogConstants.MAC_ADDRESS_FULL)
                .setUuidsLogSetting(LogConstants.UUIDS_FULL)
                .setShouldLogScannedPeripherals(true)
                .build());
        // Each model is created once here and shared through the getters below.
        model = new COModel();
        disconnectModel = new DisconnectModel();

    }

    public COModel getCOModel() {
        return model;
    }

    public DisconnectModel getDisconnectModel() {
        return disconnectModel;
    }

    // Discards all log output
    private static class ReleaseTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag,  String message, Throwable t) {
        }
    }

    public static RxBleClient getRxBleClient() {return rxBleClient;}

}
