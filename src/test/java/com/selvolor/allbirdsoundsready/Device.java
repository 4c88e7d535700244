package com.selvolor.allbirdsoundsready;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part under Robolectric and no more: runs the app's real services, hands their
 * binders to bindService, delivers each startService intent to the onStartCommand of the service
 * it names (IntentServices work on their own thread, as on a device), lets broadcasts arrive, and
 * tells Robolectric's MediaPlayer each track's real length, read from its WAV header.
 */
final class Device {

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;
    ActivityController<Audio250999> screen;

    Device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "wav:" + wavMillis(new FileInputStream(fd).getChannel(), offset);
            } catch (IOException e) {
                return "unreadable:" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String key = ReflectionHelpers.getField(source, "dataSource");
            try {
                if (key.startsWith("wav:")) {
                    return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(key.substring(4)), 0);
                }
                try (RandomAccessFile file = new RandomAccessFile(AudioItem.normalize(key), "r")) {
                    return new ShadowMediaPlayer.MediaInfo(wavMillis(file.getChannel(), 0), 0);
                }
            } catch (IOException | RuntimeException e) {
                return null; // the device cannot decode it
            }
        });
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    /** Length of the WAV data at offset: data bytes over bytes per second. */
    private static int wavMillis(FileChannel channel, long offset) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(header, offset);
        if (header.getInt(0) != 0x46464952) { // "RIFF"
            throw new IOException("not a WAV file");
        }
        return (int)(header.getInt(40) * 1000L / header.getInt(28));
    }

    /** The player answers every bind of the app; the cache service its own plain intent. */
    private void bindable(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        ComponentName name = new ComponentName(app, type);
        if (type == AudioService.class) {
            shadowApp.setComponentNameAndServiceForBindService(name, service(type).onBind(intent));
        } else {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service(type).onBind(intent));
        }
    }

    /** The running instance of the service, created when it is not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            running.put(type, controller);
        }
        return (T)controller.get();
    }

    /** Destroys the service and starts a new instance in its place. */
    <T extends Service> T restart(Class<T> type) {
        running.remove(type).destroy();
        if (type == AudioService.class || type == AudioCacheService.class) {
            bindable(type);
        }
        return service(type);
    }

    /** Starts the screen from the launcher intent; the helpers below act on it. */
    Audio250999 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(Audio250999.class, launcher).setup();
        idle();
        return screen.get();
    }

    /** Row i after a layout pass, as the next frame would draw it. */
    View row(int i) {
        RecyclerView list = (RecyclerView)screen.get().findViewById(R.id.recycler);
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    String text(int id) {
        return ((TextView)screen.get().findViewById(id)).getText().toString();
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    void click(int id) {
        click(screen.get().findViewById(id));
    }

    /** Long-presses row i and returns the entries of the track menu that opens. */
    List<String> trackMenu(int i) {
        row(i).performLongClick();
        idle();
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < entries.getAdapter().getCount(); n++) {
            titles.add(String.valueOf(((MenuItem)entries.getAdapter().getItem(n)).getTitle()));
        }
        return titles;
    }

    /** Chooses the entry of the open track menu, leaving what it starts to the next idle. */
    void chooseInTrackMenu(String entry) {
        ListView entries = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int n = 0; n < entries.getAdapter().getCount(); n++) {
            if (entry.equals(String.valueOf(((MenuItem)entries.getAdapter().getItem(n)).getTitle()))) {
                entries.performItemClick(entries.getChildAt(n), n, n);
            }
        }
    }

    /** Chooses the options menu's entry. */
    void choose(int id) {
        Menu menu = ((Toolbar)screen.get().findViewById(R.id.toolbar)).getMenu();
        screen.get().onOptionsItemSelected(menu.findItem(id));
        idle();
    }

    /** Runs everything that is due: started services, their workers, broadcasts. */
    void idle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                deliver(intent);
                continue;
            }
            boolean stopped = false;
            for (ServiceController<? extends Service> c : running.values().toArray(new ServiceController[0])) {
                if (c.get() instanceof IntentService) {
                    idleWorker((Looper)ReflectionHelpers.getField(c.get(), "mServiceLooper"));
                    shadowOf(Looper.getMainLooper()).idle();
                    if (shadowOf(c.get()).isStoppedBySelf()) {
                        running.values().remove(c);
                        c.destroy();
                        stopped = true;
                    }
                }
            }
            if (!stopped && shadowApp.peekNextStartedService() == null) {
                return;
            }
        }
    }

    /**
     * Lets the worker finish what it was given; one still busy after 2 s (a download waiting for
     * its server, say) goes on by itself.
     */
    private static void idleWorker(Looper worker) {
        if (shadowOf(worker).isPaused()) {
            shadowOf(worker).idle();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        new Handler(worker).post(done::countDown);
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void deliver(Intent intent) {
        // Robolectric records each bindService as a start too: the screen binds the player with
        // its START action and the cache service with a plain intent, neither of which is a start.
        if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                ? intent.getAction() == null
                : "com.selvolor.allbirdsoundsready.audio.action.START".equals(intent.getAction())) {
            return;
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HTTP server on 127.0.0.1 that answers path with the handler; stopped after the test. */
    HttpServer serve(String path, HttpHandler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext(path, handler);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static HttpHandler answer(int code, String type, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    /** Collects every broadcast of the given actions from now on. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Idles until the condition holds, while work on other threads goes on; fails after 10 s. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
