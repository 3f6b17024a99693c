/*
 * Runs the file downloader service on its own against a local HTTP server, starting it with an
 * intent the way a caller would. The tests check the broadcasts it sends, the bytes it writes, and
 * which files remain at the target path and at the same path with ".part" added. Each call of the
 * download helper waits for a DOWNLOADED or ERROR beyond the errors counted before it, so in the
 * failure test, which has no DOWNLOADED, three calls can follow one another.
 */
package com.welleVio;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welleVio.TestSupport.app;
import static com.welleVio.TestSupport.count;
import static com.welleVio.TestSupport.last;
import static com.welleVio.TestSupport.startNext;
import static com.welleVio.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String PREFIX = "com.welleVio.FileDownloader.broadcast.";

    private TestSupport.Server server;
    private List<Intent> broadcasts;
    /**
     * The target file; an unfinished download goes to this path with ".part" added.
     */
    private File file;

    @Before
    public void setUp() throws Exception
    {
        server = new TestSupport.Server();
        // Each test reads this list in arrival order to check the sequence of actions.
        broadcasts = TestSupport.record(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "ERROR");
        file = new File(app().getFilesDir(), "track.mp3");
    }

    @After
    public void tearDown()
    {
        TestSupport.cleanUp();
        server.stop();
    }

    private void download(String fromUri) throws InterruptedException
    {
        final long errors = count(broadcasts, PREFIX + "ERROR");
        Intent intent = new Intent(app(), FileDownloader.class);
        intent.putExtra("com.welleVio.extra.FROM_URI", fromUri);
        intent.putExtra("com.welleVio.extra.TO_PATH", file.getPath());
        // Any response whose type is text/html must be refused.
        intent.putStringArrayListExtra("com.welleVio.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // The start is queued first; startNext then runs the downloader on it.
        app().startService(intent);
        startNext(FileDownloader.class);
        waitFor(() -> count(broadcasts, PREFIX + "DOWNLOADED") + count(broadcasts, PREFIX + "ERROR") > errors);
    }

    @Test
    public void downloadsTheFileWithProgressEveryChunk() throws Exception
    {
        // 5 MiB: the chunk is FileDownloader's least, 2 MiB, so progress comes at 2, 4 and 5 MiB
        byte[] body = TestSupport.bytes(5 << 20);
        download(server.serve("/track.mp3", "audio/mpeg", body));

        List<String> actions = new ArrayList<>();
        List<Long> progress = new ArrayList<>();

        for (Intent intent : broadcasts)
        {
            // Keeps only the action suffix, for example "PROGRESS".
            actions.add(intent.getAction().substring(PREFIX.length()));

            // Only the progress broadcasts carry byte counts, and each one must also give the full
            // body length as the total.
            if (intent.hasExtra("com.welleVio.extra.PROGRESS_BYTES"))
            {
                progress.add(intent.getLongExtra("com.welleVio.extra.PROGRESS_BYTES", 0));
                assertEquals(body.length, intent.getLongExtra("com.welleVio.extra.TOTAL_BYTES", 0));
            }
        }

        // One DOWNLOADING, then one PROGRESS for each boundary at 2 and 4 MiB and one for the end
        // at 5 MiB, then DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions);
        assertEquals(Arrays.asList(2L << 20, 4L << 20, 5L << 20), progress);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // Once the download is complete, the partial file is gone.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void failuresGiveErrorAndNoFile() throws Exception
    {
        // The type carries a charset parameter but is still refused as text/html, and the message
        // names it.
        download(server.serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes()));
        assertTrue(last(broadcasts, PREFIX + "ERROR").getStringExtra("com.welleVio.extra.ERROR_MESSAGE").contains("text/html"));

        download(server.url("/missing.mp3"));
        assertTrue(last(broadcasts, PREFIX + "ERROR").getStringExtra("com.welleVio.extra.ERROR_MESSAGE").contains("404"));

        // With no source URI, the error message is the app's invalid-parameters string.
        download(null);
        assertEquals(app().getString(R.string.error_invalid_parameters), last(broadcasts, PREFIX + "ERROR").getStringExtra("com.welleVio.extra.ERROR_MESSAGE"));

        assertEquals(3, count(broadcasts, PREFIX + "ERROR"));
        assertEquals(0, count(broadcasts, PREFIX + "DOWNLOADED"));
        // None of the three failures leaves a final or a partial file.
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void cancelsThatFindNoDownloadGiveNoError() throws Exception
    {
        List<Intent> cancels = TestSupport.record(PREFIX + "CANCELLED");
        String cancel = "com.welleVio.FileDownloader.action.CANCEL";
        // One for a download that isn't running, then one with no extras, which cancels any
        Intent[] intents = {new Intent(cancel).putExtra("com.welleVio.extra.FROM_URI", server.url("/other.mp3")), new Intent(cancel)};

        for (Intent intent : intents)
        {
            // Each cancel goes to a newly started downloader.
            final FileDownloader downloader = TestSupport.start(FileDownloader.class, intent).get();
            // The worker stops the service once it has handled the intent
            waitFor(() -> shadowOf(downloader).isStoppedBySelf());
        }

        TestSupport.idle();
        // The two cancels give one CANCELLED between them and no ERROR.
        assertEquals(1, cancels.size());
        assertEquals(0, count(broadcasts, PREFIX + "ERROR"));
    }
}
