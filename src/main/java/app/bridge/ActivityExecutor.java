/*
 * Keeps a MainActivity, a single-thread executor and a volatile map that starts empty. On
 * construction it hands a ChannelDispatcher tagged 3 to the given host.
 */
package app.bridge;

import B.ActivityHost;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import dev.ralvira.masterskaya_network.MainActivity;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ActivityExecutor {
    public static final Object LOCK = new Object();
    public final MainActivity activity;
    public final ExecutorService executor;
    /**
     * Volatile, so a map assigned on one thread is seen by readers on other threads. It starts as
     * the empty map and is not changed in this class.
     */
    public volatile Map cache;

    public ActivityExecutor(MainActivity mainActivity, ActivityHost activityHost) {
        Intrinsics.checkNotNullParameter(mainActivity, "activity");
        this.activity = mainActivity;
        // A single worker thread runs submitted jobs one at a time, in the order they were
        // submitted.
        this.executor = Executors.newSingleThreadExecutor();
        this.cache = MapsKt.emptyMap();
        // Registers itself with the host. CameraCaptureHelper registers with 4 through the same
        // ChannelDispatcher type.
        activityHost.addListener(new ChannelDispatcher(3, this));
    }
}
