/*
 * Each test checks one piece on its own. The resolver is called with a playlist and a listener
 * that turns each result or error code into a string. The track list is detached from an
 * activity's layout. Layouts are drawn on fake canvases, and the texture limits they record are
 * static and shared, so the test resets them first. Glide's decode format is read through
 * reflection, and a screen is long-pressed to load artwork.
 */
package com.welleVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the player screens rest on: resolving a track, the track list, the root layout, and Glide
 * as the app configures it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest
{
    /**
     * The Robolectric application, used to build views and to reach Glide.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown()
    {
        TestSupport.cleanUp();
    }

    @Test
    public void relativeUrisResolveAgainstThePlaylistOrFail()
    {
        Playlist playlist = new Playlist();
        playlist.rootPath = "/music";
        playlist.baseUri = "http://localhost:8080/audio/";
        final List<String> results = new ArrayList<>();
        // Both outcomes go into one list, in the order the calls resolve.
        ItemResolver.ItemListener listener = new ItemResolver.ItemListener()
        {
            @Override
            public void onResolved(ResolvedItem item)
            {
                results.add(item.uri);
            }

            @Override
            public void onError(String message, int errorCode)
            {
                results.add(String.valueOf(errorCode));
            }
        };
        ItemResolver.resolve(playlist, new AudioItem("a", "a.mp3", null, "file"), listener);
        ItemResolver.resolve(playlist, new AudioItem("b", "live/b.mp3", null, "stream"), listener);
        // A URI that already has a scheme is passed through unchanged.
        ItemResolver.resolve(playlist, new AudioItem("c", "content://tracks/c", null, "stream"), listener);
        // An item with no URI fails with error code -1.
        ItemResolver.resolve(playlist, new AudioItem("d", null, null, "file"), listener);
        // A relative stream with no baseUri in the playlist also fails with -1.
        ItemResolver.resolve(new Playlist(), new AudioItem("e", "e.mp3", null, "stream"), listener);
        assertEquals(Arrays.asList("file:///music/a.mp3", "http://localhost:8080/audio/live/b.mp3", "content://tracks/c", "-1", "-1"),
                results);
    }

    @Test
    public void theTrackListDropsItsAdapterWhenDetached()
    {
        // setup() takes the activity through create, start and resume, so its list view is
        // attached with an adapter.
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        ((ViewGroup) tracks.getParent()).removeView(tracks);
        assertNull(tracks.getAdapter());
    }

    @Test
    public void textureLimitsComeFromTheFirstHardwareAcceleratedDrawOnly()
    {
        // The limits are static and shared across tests, so they are reset before the first draw.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
        FrameLayout software = inParent(new MaxTextureSizeLinearLayout(context, null));
        software.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // This view drew in software first, so a later hardware draw on it records nothing.
        software.draw(hardwareCanvas(2048));
        assertEquals(0, TextureLimits.maxWidth);

        FrameLayout hardware = inParent(new MaxTextureSizeLinearLayout(context, null));
        hardware.draw(hardwareCanvas(4096));
        // A fresh view records 4096 from its first hardware draw and ignores 8192 from the second.
        hardware.draw(hardwareCanvas(8192));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
    }

    /**
     * The layout as a window draws it: through its parent, which skips a view that will not draw.
     */
    private FrameLayout inParent(View layout)
    {
        // Measured and laid out at 100 by 100, so that the parent draws the child.
        FrameLayout parent = new FrameLayout(context);
        parent.addView(layout, new FrameLayout.LayoutParams(100, 100));
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);
        return parent;
    }

    @Test
    public void glideDecodesArgb8888() throws Exception
    {
        // The field is private, so it is read through reflection from the Glide instance the app
        // configured.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
    }

    @Test
    public void aLongPressOnTheA1442938a0ScreenShowsThePlaylistArtwork() throws Exception
    {
        Audioplayer_1590082808_a1442938a0 activity = TestSupport.startScreen(Audioplayer_1590082808_a1442938a0.class);
        // Long-presses the second track, index 1.
        TestSupport.trackView(activity, 1).performLongClick();
        final ImageView artwork = activity.findViewById(R.id.artwork);
        // The artwork loads asynchronously, so the test waits for a drawable to appear.
        TestSupport.waitFor(() -> artwork.getDrawable() != null);
        assertTrue(artwork.getDrawable() instanceof GlideBitmapDrawable);
    }

    /**
     * A bitmap-backed canvas that reports itself as hardware accelerated, with maxSize as the
     * largest bitmap in both dimensions.
     */
    private static Canvas hardwareCanvas(final int maxSize)
    {
        return new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        {
            @Override
            public boolean isHardwareAccelerated()
            {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth()
            {
                return maxSize;
            }

            @Override
            public int getMaximumBitmapHeight()
            {
                return maxSize;
            }
        };
    }
}
