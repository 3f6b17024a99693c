package com.welleVio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Jobs 10-14 of DESIGN.md, run through each of the three playlist managers by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /** What differs between the managers: names, extras and static accessors. */
    private static final class Manager {
        final Class<? extends Service> cls;
        final String prefix, filenameKey, saveKey;
        final String[] resIdKeys; // files, titles, descriptions, track types
        final BiConsumer<Service, Intent> handle;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loadingOrExpanding;
        final BiFunction<Context, String, Intent> loadIntent;

        Manager(Class<? extends Service> cls, String prefix, String filenameKey, String saveKey, String[] resIdKeys,
                BiConsumer<Service, Intent> handle, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loadingOrExpanding,
                BiFunction<Context, String, Intent> loadIntent) {
            this.cls = cls; this.prefix = prefix; this.filenameKey = filenameKey; this.saveKey = saveKey;
            this.resIdKeys = resIdKeys; this.handle = handle; this.setCurrent = setCurrent; this.current = current;
            this.status = status; this.loadingOrExpanding = loadingOrExpanding; this.loadIntent = loadIntent;
        }

        String broadcast(String name) { return prefix + "broadcast." + name; }

        Intent action(Context context, String name, String filename) {
            return new Intent(prefix + "action." + name, null, context, cls).putExtra(filenameKey, filename);
        }

        @Override public String toString() { return cls.getSimpleName(); }
    }

    private static final List<Manager> MANAGERS = List.of(
            new Manager(PlaylistManager.class, PlaylistManager.getActionPrefix(),
                    PlaylistManager.EXTRA_PLAYLIST_FILENAME, PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                    new String[] {PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID,
                            PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID},
                    (s, i) -> ((PlaylistManager) s).onHandleIntent(i),
                    PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist,
                    PlaylistManager::getStatus, PlaylistManager::isLoadingOrExpanding, PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1590082808_a1442938a0_PlaylistManager.class,
                    Audioplayer_1590082808_a1442938a0_PlaylistManager.getActionPrefix(),
                    Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME,
                    Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                    new String[] {Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILES_RES_ID,
                            Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TITLES_RES_ID,
                            Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                            Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID},
                    (s, i) -> ((Audioplayer_1590082808_a1442938a0_PlaylistManager) s).onHandleIntent(i),
                    Audioplayer_1590082808_a1442938a0_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1590082808_a1442938a0_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1590082808_a1442938a0_PlaylistManager::readStatus,
                    Audioplayer_1590082808_a1442938a0_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1590082808_a1442938a0_PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.class,
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.getActionPrefix(),
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_FILENAME,
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                    new String[] {Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_FILES_RESID,
                            Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_TITLES_RESID,
                            Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_DESCRIPTIONS_RESID,
                            Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_TRACK_TYPES_RESID},
                    (s, i) -> ((Audioplayer_1590082808_3a9f3e91c3_PlaylistManager) s).onHandleIntent(i),
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::setPlaylist,
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::getPlaylist,
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::readStatus,
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::createLoadIntent));

    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(null);
        }
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        for (Manager m : MANAGERS) {
            Service service = start(m);
            Playlist current = samplePlaylist();
            m.setCurrent.accept(current);

            List<Intent> got = handle(m, service, expandIntent(m, m + ".json"));
            assertEquals(m.toString(), List.of(m.broadcast("PLAYLIST_EXPANDED"), m.broadcast("PLAYLIST_SAVED")),
                    actions(got));
            assertEquals(m.toString(), PlaylistStatus.SAVED, m.status.apply(app));
            assertFalse(m.toString(), m.loadingOrExpanding.test(app));
            Playlist expanded = m.current.get();
            assertNotSame(m.toString(), current, expanded);
            assertEquals(m.toString(), current.id, expanded.id);
            assertEquals(m.toString(), current.name, expanded.name);
            assertEquals(m.toString(), shippedItems(), fields(expanded).get("items"));

            m.setCurrent.accept(null);
            got = handle(m, service, m.loadIntent.apply(app, m + ".json"));
            assertEquals(m.toString(), List.of(m.broadcast("PLAYLIST_LOADED")), actions(got));
            assertEquals(m.toString(), PlaylistStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.current.get();
            assertNotSame(m.toString(), expanded, loaded);
            assertEquals(m.toString(), fields(expanded), fields(loaded));
        }
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        for (Manager m : MANAGERS) {
            Service service = start(m);
            m.setCurrent.accept(samplePlaylist());
            assertEquals(m.toString(), List.of(m.broadcast("PLAYLIST_SAVED")),
                    actions(handle(m, service, m.action(app, "SAVE", m + ".json"))));

            // Saved 25 hours ago (the save time is kept in the file, in Playlist's own format);
            // a LOAD without a max age applies the 24 h default.
            File file = app.getFileStreamPath(m + ".json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
            json.put("lastModified", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
            Files.write(file.toPath(), json.toString().getBytes(UTF_8));
            Intent stale = m.loadIntent.apply(app, m + ".json");
            for (String key : new ArrayList<>(stale.getExtras().keySet())) {
                if (key.endsWith("MAX_AGE_MILLISECS")) {
                    stale.removeExtra(key);
                }
            }
            assertNotLoaded(m, handle(m, service, stale), PlaylistStatus.STALE);
            assertNotLoaded(m, handle(m, service, m.loadIntent.apply(app, "missing.json")), PlaylistStatus.NOT_FOUND);
        }
    }

    @Test
    public void malformedFileGivesNoPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            Service service = start(m);
            Playlist current = samplePlaylist();
            m.setCurrent.accept(current);
            try (OutputStream out = app.openFileOutput(m + ".json", Context.MODE_PRIVATE)) {
                out.write("{\"items\": [".getBytes(UTF_8));
            }

            List<Intent> got = handle(m, service, m.loadIntent.apply(app, m + ".json"));
            assertEquals(m.toString(), List.of(m.broadcast("PLAYLIST_NOT_LOADED")), actions(got));
            assertSame(m.toString(), current, m.current.get());
            // The loader's error leaves the manager at LOADING, as its code says.
            assertTrue(m.toString(), m.loadingOrExpanding.test(app));
        }
    }

    @Test
    public void saveWithoutCurrentPlaylistIsAnError() {
        for (Manager m : MANAGERS) {
            Service service = start(m);
            m.setCurrent.accept(null);

            List<Intent> got = handle(m, service, m.action(app, "SAVE", m + ".json"));
            assertEquals(m.toString(), List.of(m.broadcast("ERROR")), actions(got));
            assertEquals(m.toString(), PlaylistStatus.ERROR_SAVING.name(), statusExtra(got.get(0)));
            assertEquals(m.toString(), PlaylistStatus.ERROR_SAVING, m.status.apply(app));
            assertFalse(m.toString(), app.getFileStreamPath(m + ".json").exists());
        }
    }

    @Test
    public void cancelStopsLaterExpandAndLoad() {
        for (Manager m : MANAGERS) {
            Service service = start(m);
            Playlist current = samplePlaylist();
            m.setCurrent.accept(current);

            service.onStartCommand(m.action(app, "CANCEL", null), 0, 1);
            List<Intent> got = handle(m, service, expandIntent(m, m + ".json"));
            // Only errors, the first one the cancel's (the managers follow it with ERROR_EXPANDING).
            assertEquals(m.toString(), m.broadcast("ERROR"), got.get(0).getAction());
            assertEquals(m.toString(), PlaylistStatus.CANCELLED_EXPANDING.name(), statusExtra(got.get(0)));
            for (Intent intent : got) {
                assertEquals(m.toString(), m.broadcast("ERROR"), intent.getAction());
            }

            got = handle(m, service, m.loadIntent.apply(app, m + ".json"));
            assertEquals(m.toString(), List.of(m.broadcast("ERROR")), actions(got));
            assertEquals(m.toString(), PlaylistStatus.CANCELLED_LOADING.name(), statusExtra(got.get(0)));
            assertEquals(m.toString(), PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));
            assertSame(m.toString(), current, m.current.get());
            assertFalse(m.toString(), app.getFileStreamPath(m + ".json").exists());
        }
    }

    private Service start(Manager m) {
        ServiceController<? extends Service> controller = Robolectric.buildService(m.cls).create();
        controllers.add(controller);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT); // the managers' broadcasts carry it
        for (String name : BROADCASTS) {
            filter.addAction(m.broadcast(name));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return controller.get();
    }

    /** Runs one intent on the manager and returns the broadcasts it sent. */
    private List<Intent> handle(Manager m, Service service, Intent intent) {
        received.clear();
        m.handle.accept(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    private Intent expandIntent(Manager m, String filename) {
        int[] ids = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};
        Intent intent = m.action(app, "EXPAND", filename).putExtra(m.saveKey, true);
        for (int i = 0; i < ids.length; i++) {
            intent.putExtra(m.resIdKeys[i], ids[i]);
        }
        return intent;
    }

    private void assertNotLoaded(Manager m, List<Intent> got, PlaylistStatus status) {
        assertEquals(m.toString(), List.of(m.broadcast("PLAYLIST_NOT_LOADED")), actions(got));
        assertEquals(m.toString(), status.name(), statusExtra(got.get(0)));
        assertEquals(m.toString(), status, m.status.apply(app));
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The managers' status extras differ in prefix, and one is private; all end in "extra.STATUS". */
    private static String statusExtra(Intent intent) {
        for (String key : intent.getExtras().keySet()) {
            if (key.endsWith(".extra.STATUS")) {
                return intent.getStringExtra(key);
            }
        }
        return null;
    }

    /** A playlist with every property set; each manager copies its own share of them on expanding. */
    private static Playlist samplePlaylist() {
        Playlist playlist = new Playlist();
        try {
            for (Field field : Playlist.class.getFields()) {
                if (field.getType() == String.class) {
                    field.set(playlist, field.getName() + "-value");
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        playlist.currentIndex = 1;
        playlist.items.add(new AudioItem("old", "old.mp3", "an old track", "file"));
        return playlist;
    }

    private List<Map<String, Object>> shippedItems() {
        String[] files = app.getResources().getStringArray(R.array.track_files);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.track_descriptions);
        String[] types = app.getResources().getStringArray(R.array.track_types);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(fields(new AudioItem(titles[i], files[i], descriptions[i], types[i])));
        }
        return items;
    }

    /** The public instance fields of a Playlist or AudioItem, items included, for comparing. */
    private static Map<String, Object> fields(Object object) {
        Map<String, Object> map = new TreeMap<>();
        try {
            for (Field field : object.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value = field.get(object);
                if (value instanceof List) {
                    List<Object> list = new ArrayList<>();
                    for (Object element : (List<?>) value) {
                        list.add(fields(element));
                    }
                    value = list;
                }
                map.put(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return map;
    }
}
