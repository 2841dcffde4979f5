package com.velverix.skibidi.rusian.musica;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test host: does what the device does for the app under Robolectric. It opens media (a WAV file,
 * asset, local or fetched over http, plays as long as its header says; a station has no end),
 * keeps the media store, connects the bound services, and runs the services the app starts: an
 * IntentService once per intent, any other service as one instance. It also holds the tests'
 * shared steps: opening a screen, laying out its window, a row's long-press menu.
 */
final class Host {

    static final String P = "com.velverix.skibidi.rusian.musica.";

    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** The asset file descriptors handed to the player, by their name "asset@offset". */
    private static final Map<String, FileDescriptor> assets = new HashMap<String, FileDescriptor>();
    private static final List<Intent> bindIntents = new ArrayList<Intent>();
    private static int startId;
    static MediaStoreStandIn media;

    /** The device's media store: keeps the inserted rows, answers their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) {
            ContentValues row = row(uri);
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int n = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    n++;
                }
            }
            return n;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        ContentValues row(Uri uri) {
            int id = uri == null ? 0 : (int) ContentUris.parseId(uri);
            return id > 0 && id <= rows.size() ? rows.get(id - 1) : null;
        }
    }

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up the host for one test: media decoding, the media store and the two bound services. */
    static void start() throws Exception {
        services.clear();
        assets.clear();
        bindIntents.clear();
        // A new test is a new process: forget the registered cache maps and, as LocalBroadcastManager
        // is a process-wide singleton, the receivers of the screens and services left open
        for (String name : new String[] {"audio_cache.dat", "Audio476717_cache.dat", "Audio476724_cache.dat",
                "Audio476728_cache.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            assets.put("asset@" + offset, fd);
            return "asset@" + offset;
        });
        final Field name = DataSource.class.getDeclaredField("dataSource");
        name.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                return new ShadowMediaPlayer.MediaInfo(length((String) name.get(source)), 0);
            } catch (IOException | ReflectiveOperationException e) {
                return null;
            }
        });
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowContentResolver.registerProviderInternal("0@media", media); // the user-qualified form RingtoneManager uses
        bindable(new Intent(P + "audio.action.START", null, app(), AudioService.class));
        bindable(new Intent(app(), AudioCacheService.class));
    }

    /** Lays the screen's window out at 480 x height pixels and returns its track list. */
    static RecyclerView list(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** How long the player plays a source, in ms; IOException where it can't open it. */
    private static int length(String source) throws IOException {
        if (assets.containsKey(source)) {
            // the app's descriptor: the app closes it
            FileChannel apk = new FileInputStream(assets.get(source)).getChannel();
            return wavLength(Channels.newInputStream(apk.position(Long.parseLong(source.substring(6)))));
        }
        if (!source.contains("://")) {
            try (InputStream in = new FileInputStream(source)) {
                return wavLength(in);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage());
            }
            // A station sends no length: it has no end.
            return connection.getHeaderField("Content-Length") == null ? Integer.MAX_VALUE
                    : wavLength(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /** Milliseconds of sound in a WAV file: its data chunk's size over the fmt chunk's byte rate. */
    private static int wavLength(InputStream in) throws IOException {
        DataInputStream wav = new DataInputStream(in);
        byte[] id = new byte[4];
        wav.readFully(new byte[8]);
        wav.readFully(id);
        if (!new String(id, "US-ASCII").equals("WAVE")) {
            throw new IOException("not a WAV file");
        }
        int byteRate = 0;
        while (true) {
            wav.readFully(id);
            int size = Integer.reverseBytes(wav.readInt());
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("data")) {
                return (int) (size * 1000L / byteRate);
            }
            byte[] body = new byte[size];
            wav.readFully(body);
            if (chunk.equals("fmt ")) {
                byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
            }
        }
    }

    /** Opens a screen as a device would and waits until its list shows its tracks. */
    static Activity open(Class<? extends Activity> screen) throws Exception {
        final Activity a = Robolectric.buildActivity(screen).setup().get();
        pumpUntil(() -> list(a, 800).getAdapter() != null && list(a, 800).getAdapter().getItemCount() > 1);
        return a;
    }

    /** The row's long-press menu as the window builds it: its item of that group, or null. */
    static MenuItem menuItem(Activity a, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list(a, 800).getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses the row and chooses its menu item of that group. */
    static void choose(Activity a, int row, int group) {
        MenuItem item = menuItem(a, row, group);
        assertNotNull("no menu item of group " + group, item);
        a.onContextItemSelected(item);
        pump();
    }

    /** "WxH" of an AspectRatioImageView of a 200x100 image, offered w x h, in a 400x400 reference view. */
    static String measure(Activity a, String adjust, String widthRatio, int w, int h, boolean padded) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            b.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/recycler");
        }
        AspectRatioImageView v = new AspectRatioImageView(a, b.build());
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        if (padded) {
            v.setPadding(10, 10, 10, 10);
        }
        FrameLayout ref = new FrameLayout(a);
        ref.setId(R.id.recycler);
        ref.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(a);
        ref.addView(inner);
        inner.addView(v);
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        T service = (T) services.get(cls);
        if (service == null) {
            service = Robolectric.setupService(cls);
            services.put(cls, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private static void bindable(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        bindIntents.add(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
    }

    /** Idles the main looper and runs started services until nothing is left to do. */
    static void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** Pumps until the condition holds, for work that runs on background threads. */
    static void pumpUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void run(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return; // Robolectric lists a bind among the started services
            }
        }
        Class cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        } else {
            service(cls).onStartCommand(intent, 0, ++startId);
        }
    }
}
