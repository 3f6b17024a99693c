/*
 * Each test runs once for each of the three screen classes listed by screens(), and every run is
 * named after its class. One helper clicks a track, runs the audio service start it queued, and
 * waits for the shadow player to reach STARTED. Another long-presses a track, joins the info
 * worker, and then runs the main looper before it reads the latest dialog. Playback is checked
 * through the shadow player's data source, and track info through metadata registered on the
 * shadow retriever.
 */
package com.welleVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The three player screens, each started as its launcher starts it, with the test playing the
 * system's part of running the services they start.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest
{
    /**
     * "{0}" labels each run with the screen class it uses.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1590082808_eb677fb0f1.class},
                {Audioplayer_1590082808_a1442938a0.class},
                {AudioPlayerActivity.class}});
    }

    private final Class<? extends TrackListActivity> screenClass;
    private final Context context = RuntimeEnvironment.getApplication();

    public PlayerScreenTest(Class<? extends TrackListActivity> screenClass)
    {
        this.screenClass = screenClass;
    }

    @After
    public void tearDown()
    {
        TestSupport.cleanUp();
    }

    private static AudioService play(View track) throws InterruptedException
    {
        // The click queues an audio service start, which the next line runs.
        track.performClick();
        // The player is read from the service, so the helper returns the service itself.
        final AudioService service = (AudioService) TestSupport.startNext(AudioService.class).get();
        TestSupport.waitFor(() -> shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED);
        return service;
    }

    /**
     * Long-presses the track and waits for its info worker and what it hands to the UI thread.
     */
    private static AlertDialog showInfo(TrackListActivity activity, int position) throws InterruptedException
    {
        TestSupport.trackView(activity, position).performLongClick();
        // Waits at most 10 seconds for the worker that reads the track's info.
        activity.infoLoader.join(10000);
        // The worker hands its result to the main thread, so the looper has to run before the
        // dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void expandsTheShippedTracksThenPlaysFromTheLoadedPlaylist() throws Exception
    {
        // Gives every data source a 1000 ms duration and no preparation delay, so the shadow
        // player can play any track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TrackListActivity first = TestSupport.startScreen(screenClass);
        // The shipped playlist has two tracks.
        assertEquals(2, ((RecyclerView) first.findViewById(R.id.tracks)).getAdapter().getItemCount());
        AudioService service = play(TestSupport.trackView(first, 0));
        // The first track is a raw resource within the app.
        assertEquals(DataSource.toDataSource(context, Uri.parse("android.resource://com.welleVio/raw/track1")),
                shadowOf(service.player).getDataSource());
        Playlist expanded = first.getCurrentPlaylist();

        // The saved playlist loads on the next start; playing records the track's index in it
        TrackListActivity second = TestSupport.startScreen(screenClass);
        Playlist loaded = second.getCurrentPlaylist();
        // The second start reads the saved playlist into a new object.
        assertFalse(loaded == expanded);
        service = play(TestSupport.trackView(second, 1));
        assertEquals(DataSource.toDataSource(context, Uri.parse("http://localhost:8080/audio/live.mp3")),
                shadowOf(service.player).getDataSource());
        // Playing index 1 is recorded in the loaded playlist.
        assertEquals(1, loaded.currentIndex);
    }

    @Test
    public void anItemWithoutUriStoresTheErrorAndPlaysNothing() throws Exception
    {
        TrackListActivity activity = TestSupport.startScreen(screenClass);
        // An item with a null URI cannot be resolved.
        activity.onTrackClick(new AudioItem("No uri", null, null, "file"));
        // The screen's errorMessage field is read through reflection and must hold the failure.
        assertNotNull(screenClass.getDeclaredField("errorMessage").get(activity));
        // Nothing was played, so no service start is queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void longPressShowsTrackInfoOrTheError() throws Exception
    {
        TrackListActivity activity = TestSupport.startScreen(screenClass);
        Playlist playlist = activity.getCurrentPlaylist();
        // The data source is built from the first track's URI, so the metadata below matches what
        // the worker reads.
        DataSource file = DataSource.toDataSource(context, Uri.parse(playlist.items.get(0).uri));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        AlertDialog dialog = showInfo(activity, 0);
        assertEquals("Track One", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // The message is passed as the failure text, so a failed check shows it.
        assertTrue(message, message.contains("The Artist") && message.contains("The Album") && message.contains("Jazz"));

        // A stream is not read: the dialog names its title alone
        dialog = showInfo(activity, 1);
        assertEquals("Live Stream", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).getMessage().toString().contains("The Artist"));

        // From now on, reading this file's metadata throws.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        showInfo(activity, 0);
        // A failed read shows a toast instead of a dialog.
        assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
