/*
 * Runs the same four playlist scenarios against three playlist-manager services, each driven
 * through its own intent actions and extra keys. The Manager record holds what differs: the action
 * prefix, the six extra keys, the handler call, and static accessors for the current playlist,
 * status and busy flag. Each test body is therefore written once, and forEachManager runs it for
 * every manager on a freshly created service. handle calls onHandleIntent directly on the test
 * thread, idles the main looper so local broadcasts arrive, and returns what the shared receiver
 * collected. Playlists are compared by reflection over their public instance fields, so a newly
 * added public field is compared too.
 */
package com.welleVio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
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
import java.util.stream.Collectors;

/** Jobs 10-14 of DESIGN.md, run through each of the three playlist managers by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /** What differs between the managers; keys: filename, files, titles, descriptions, types, save. */
    private record Manager(Class<? extends Service> cls, String prefix, String[] keys,
            BiConsumer<Service, Intent> handle, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
            Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loadingOrExpanding,
            BiFunction<Context, String, Intent> loadIntent) {

        /**
         * Broadcast actions are the prefix plus "broadcast." plus the name, so PLAYLIST_SAVED
         * becomes prefix + "broadcast.PLAYLIST_SAVED". The filter in forEachManager and every
         * expected action list build their names this way.
         */
        String broadcast(String name) { return prefix + "broadcast." + name; }

        /**
         * Builds an explicit intent to the manager's own class, with action prefix + "action." +
         * name and the filename under keys[0]. CANCEL passes a null filename, which is stored as a
         * null extra.
         */
        Intent action(Context context, String name, String filename) {
            return new Intent(prefix + "action." + name, null, context, cls).putExtra(keys[0], filename);
        }

        /**
         * Serves as the manager's label in failure messages and as the filename stem, so each
         * manager saves to its own "<SimpleName>.json".
         */
        @Override public String toString() { return cls.getSimpleName(); }
    }

    /**
     * Key order matters: index 0 is the filename, indices 1 to 4 are the files, titles,
     * descriptions and types resource ids in the order expandIntent fills them, and index 5 is the
     * save-after-expanding flag. The third manager's setPlaylist and getPlaylist fill the same
     * roles as the others' current-playlist accessors.
     */
    private static final List<Manager> MANAGERS = List.of(
            new Manager(PlaylistManager.class, PlaylistManager.getActionPrefix(), new String[] {
                PlaylistManager.EXTRA_PLAYLIST_FILENAME, PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID,
                PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING},
                (s, i) -> ((PlaylistManager) s).onHandleIntent(i),
                PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist,
                PlaylistManager::getStatus, PlaylistManager::isLoadingOrExpanding, PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1590082808_a1442938a0_PlaylistManager.class,
                Audioplayer_1590082808_a1442938a0_PlaylistManager.getActionPrefix(), new String[] {
                Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILENAME,
                Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_FILES_RES_ID,
                Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audioplayer_1590082808_a1442938a0_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING},
                (s, i) -> ((Audioplayer_1590082808_a1442938a0_PlaylistManager) s).onHandleIntent(i),
                Audioplayer_1590082808_a1442938a0_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1590082808_a1442938a0_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1590082808_a1442938a0_PlaylistManager::readStatus,
                Audioplayer_1590082808_a1442938a0_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1590082808_a1442938a0_PlaylistManager::createLoadIntent),
            new Manager(Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.class,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.getActionPrefix(), new String[] {
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_FILENAME,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_FILES_RESID,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_TITLES_RESID,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_DESCRIPTIONS_RESID,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_TRACK_TYPES_RESID,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING},
                (s, i) -> ((Audioplayer_1590082808_3a9f3e91c3_PlaylistManager) s).onHandleIntent(i),
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::setPlaylist,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::getPlaylist,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::readStatus,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::isLoadingOrExpanding,
                Audioplayer_1590082808_3a9f3e91c3_PlaylistManager::createLoadIntent));

    /**
     * One test body, run once per manager; it throws Exception so bodies can use reflection and
     * file I/O without wrapping them.
     */
    private interface Body {
        void run(Manager m, Service service) throws Exception;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver on the main looper and cleared at the start of each handle call, so it
     * holds only the broadcasts caused by one intent.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { received.add(intent); }
    };
    /**
     * Every service created by forEachManager, kept so tearDown can destroy them.
     */
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controllers.forEach(ServiceController::destroy);
        // The current playlist is set through static accessors, so it outlives the service
        // instance; it is reset to null for every manager so one test's playlist cannot leak into
        // the next.
        MANAGERS.forEach(m -> m.setCurrent().accept(null));
    }

    /**
     * Expanding with the save flag must broadcast EXPANDED and then SAVED, in that order, and
     * leave the status SAVED and the manager idle. The id and name must be kept, but the old track
     * must be replaced by the tracks from the resource arrays. A LOAD must then restore every
     * public field.
     */
    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        forEachManager((m, service) -> {
            Playlist current = samplePlaylist();
            m.setCurrent().accept(current);

            List<Intent> got = handle(m, service, expandIntent(m, m + ".json"));
            assertEquals(List.of(m.broadcast("PLAYLIST_EXPANDED"), m.broadcast("PLAYLIST_SAVED")), actions(got));
            assertEquals(PlaylistStatus.SAVED, m.status().apply(app));
            assertFalse(m.loadingOrExpanding().test(app));
            Playlist expanded = m.current().get();
            assertEquals(current.id, expanded.id);
            assertEquals(current.name, expanded.name);
            // The "old" item from samplePlaylist must be gone: the items must equal exactly the
            // tracks built from the shipped arrays, element by element.
            assertEquals(shippedItems(), fields(expanded).get("items"));

            // Clearing the current playlist makes the LOAD observable, since anything in current()
            // afterwards came from the file.
            m.setCurrent().accept(null);
            got = handle(m, service, m.loadIntent().apply(app, m + ".json"));
            assertEquals(List.of(m.broadcast("PLAYLIST_LOADED")), actions(got));
            assertEquals(PlaylistStatus.FRESH, m.status().apply(app));
            // Each manager copies its own share of the properties; together they cover all of them.
            assertEquals(fields(expanded), fields(m.current().get()));
        });
    }

    /**
     * The test saves, then ages the file past the default maximum age, then asks for a missing
     * file, then corrupts the file. Each of these LOADs must send only PLAYLIST_NOT_LOADED with
     * the matching status and leave the earlier playlist in place.
     */
    @Test
    public void staleMissingAndMalformedFilesAreNotLoaded() throws Exception {
        forEachManager((m, service) -> {
            Playlist current = samplePlaylist();
            m.setCurrent().accept(current);
            assertEquals(List.of(m.broadcast("PLAYLIST_SAVED")),
                    actions(handle(m, service, m.action(app, "SAVE", m + ".json"))));

            // Saved 25 hours ago (the save time is kept in the file, in Playlist's own format);
            // a LOAD without a max age applies the 24 h default.
            Path file = app.getFileStreamPath(m + ".json").toPath();
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file), UTF_8));
            json.put("lastModified", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
            Files.write(file, json.toString().getBytes(UTF_8));
            Intent stale = m.loadIntent().apply(app, m + ".json");
            // Every extra whose key ends in MAX_AGE_MILLISECS is removed, whatever the manager's
            // prefix, so the load uses its default age limit.
            stale.getExtras().keySet().stream().filter(key -> key.endsWith("MAX_AGE_MILLISECS"))
                    .forEach(stale::removeExtra);
            assertNotLoaded(m, handle(m, service, stale), PlaylistStatus.STALE);
            // "missing.json" is never written, so this LOAD finds no file.
            assertNotLoaded(m, handle(m, service, m.loadIntent().apply(app, "missing.json")), PlaylistStatus.NOT_FOUND);

            // An opened array that is never closed makes parsing fail, which gives ERROR_LOADING
            // rather than NOT_FOUND.
            Files.write(file, "{\"items\": [".getBytes(UTF_8));
            assertNotLoaded(m, handle(m, service, m.loadIntent().apply(app, m + ".json")), PlaylistStatus.ERROR_LOADING);
            assertFalse(m.loadingOrExpanding().test(app));
            // assertSame, not assertEquals: none of the failed loads may have replaced the object
            // set at the start.
            assertSame(current, m.current().get());
        });
    }

    /**
     * With no current playlist, SAVE sends exactly one ERROR broadcast whose status extra is
     * ERROR_SAVING, stores that status, and writes no file.
     */
    @Test
    public void saveWithoutCurrentPlaylistIsAnError() throws Exception {
        forEachManager((m, service) -> {
            m.setCurrent().accept(null);

            List<Intent> got = handle(m, service, m.action(app, "SAVE", m + ".json"));
            assertEquals(List.of(m.broadcast("ERROR")), actions(got));
            assertEquals(PlaylistStatus.ERROR_SAVING.name(), statusExtra(got.get(0)));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status().apply(app));
            assertFalse(app.getFileStreamPath(m + ".json").exists());
        });
    }

    /**
     * A CANCEL makes the following EXPAND and LOAD end in cancelled statuses. No file is written,
     * and the current playlist stays the same object.
     */
    @Test
    public void cancelStopsLaterExpandAndLoad() throws Exception {
        forEachManager((m, service) -> {
            Playlist current = samplePlaylist();
            m.setCurrent().accept(current);

            // CANCEL goes through onStartCommand (flags 0, startId 1) rather than the
            // onHandleIntent path that handle uses, and it carries a null filename.
            service.onStartCommand(m.action(app, "CANCEL", null), 0, 1);
            List<Intent> got = handle(m, service, expandIntent(m, m + ".json"));
            // Only errors, the first one the cancel's.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), statusExtra(got.get(0)));
            // The cancelled expand may send several broadcasts, so only the first one's status is
            // pinned, and every one must be ERROR.
            for (Intent intent : got) {
                assertEquals(m.broadcast("ERROR"), intent.getAction());
            }

            got = handle(m, service, m.loadIntent().apply(app, m + ".json"));
            assertEquals(List.of(m.broadcast("ERROR")), actions(got));
            assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), statusExtra(got.get(0)));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status().apply(app));
            assertSame(current, m.current().get());
            // No file exists, even though the expand intent carried the save flag.
            assertFalse(app.getFileStreamPath(m + ".json").exists());
        });
    }

    /** Runs body on a new instance of each manager, naming the manager in a failure. */
    private void forEachManager(Body body) throws Exception {
        for (Manager m : MANAGERS) {
            // A freshly created service is used for each manager. Its controller is recorded
            // before the body runs, so tearDown destroys it even if the body fails.
            ServiceController<? extends Service> controller = Robolectric.buildService(m.cls()).create();
            controllers.add(controller);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT); // the managers' broadcasts carry it
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(m.broadcast(name));
            }
            // The one receiver gains a filter per manager, each holding only that manager's
            // prefixed actions; a single unregisterReceiver call in tearDown removes all of them.
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
            try {
                body.run(m, controller.get());
            } catch (AssertionError e) {
                // The error is rethrown with the manager's name in front and the original as its
                // cause, so a failure says which manager broke; other exceptions pass through
                // unchanged.
                throw new AssertionError(m + ": " + e.getMessage(), e);
            }
        }
    }

    /** Runs one intent on the manager and returns the broadcasts it sent. */
    private List<Intent> handle(Manager m, Service service, Intent intent) {
        received.clear();
        // The handler runs synchronously on the test thread. LocalBroadcastManager delivers its
        // broadcasts through the main looper, so idling that looper hands them to receiver before
        // the copy is taken.
        m.handle().accept(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned because the next handle call clears received.
        return new ArrayList<>(received);
    }

    private Intent expandIntent(Manager m, String filename) {
        int[] ids = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};
        // keys[5] set to true asks the manager to save after expanding. Then ids[i] goes under
        // keys[i + 1], so files, titles, descriptions and types take keys 1 to 4.
        Intent intent = m.action(app, "EXPAND", filename).putExtra(m.keys()[5], true);
        for (int i = 0; i < ids.length; i++) {
            intent.putExtra(m.keys()[i + 1], ids[i]);
        }
        return intent;
    }

    private void assertNotLoaded(Manager m, List<Intent> got, PlaylistStatus status) {
        // Exactly one PLAYLIST_NOT_LOADED broadcast is expected, and both its status extra and the
        // manager's stored status must equal status.
        assertEquals(List.of(m.broadcast("PLAYLIST_NOT_LOADED")), actions(got));
        assertEquals(status.name(), statusExtra(got.get(0)));
        assertEquals(status, m.status().apply(app));
    }

    private static List<String> actions(List<Intent> intents) {
        return intents.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /** The managers' status extras differ in prefix, and one is private; all end in "extra.STATUS". */
    private static String statusExtra(Intent intent) {
        // Takes the first key ending in ".extra.STATUS". When the extras hold no such key the
        // result is null, so a comparison with a status name fails as an assertion.
        return intent.getExtras().keySet().stream().filter(key -> key.endsWith(".extra.STATUS")).findFirst()
                .map(intent::getStringExtra).orElse(null);
    }

    /** Every property set, and a track that expanding replaces. */
    private static Playlist samplePlaylist() throws IllegalAccessException {
        Playlist playlist = new Playlist();
        // Every public String field gets its own name plus "-value"; for example, a field called
        // name gets "name-value". Each such property then differs from a blank one, and fields()
        // shows it if a save or load drops it.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(playlist, field.getName() + "-value");
            }
        }
        // currentIndex is set to 1 so that this value is also carried through save and load.
        playlist.currentIndex = 1;
        // This track is not in the resource arrays, so the expand test can tell that the items
        // were replaced rather than appended to.
        playlist.items.add(new AudioItem("old", "old.mp3", "an old track", "file"));
        return playlist;
    }

    private List<Map<String, Object>> shippedItems() throws IllegalAccessException {
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.track_files), titles = res.getStringArray(R.array.track_titles),
                descriptions = res.getStringArray(R.array.track_descriptions),
                types = res.getStringArray(R.array.track_types);
        List<Map<String, Object>> items = new ArrayList<>();
        // The expected items are built from the same four arrays that EXPAND receives, index by
        // index. The loop runs over the length of files, so the other three arrays must be at
        // least as long.
        for (int i = 0; i < files.length; i++) {
            items.add(fields(new AudioItem(titles[i], files[i], descriptions[i], types[i])));
        }
        return items;
    }

    /** The public instance fields of a Playlist or AudioItem, items included. */
    private static Map<String, Object> fields(Object object) throws IllegalAccessException {
        // A TreeMap keeps the keys sorted, so a failed comparison prints both maps in the same
        // order.
        Map<String, Object> map = new TreeMap<>();
        for (Field field : object.getClass().getFields()) {
            // Static fields are skipped so that only per-instance state is compared.
            if (!Modifier.isStatic(field.getModifiers())) {
                Object value = field.get(object);
                // A List value, such as items, becomes a list of field maps, so its elements are
                // compared by their public fields rather than by equals; two AudioItems become a
                // list of two maps.
                if (value instanceof List) {
                    List<Object> list = new ArrayList<>();
                    for (Object element : (List<?>) value) {
                        list.add(fields(element));
                    }
                    value = list;
                }
                map.put(field.getName(), value);
            }
        }
        return map;
    }
}
