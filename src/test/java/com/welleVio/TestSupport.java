/*
 * Static helpers stand in for the Android system in Robolectric tests. They start the services the
 * code asked for, collect local broadcasts, run the main looper until a condition holds, and serve
 * HTTP on loopback. start and record add to the static lists started and receivers, and cleanUp
 * destroys and unregisters what those lists hold, so it belongs after each test.
 */
package com.welleVio;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system for the tests: starts the services the code asked for, delivers local
 * broadcasts, and serves downloads on loopback.
 */
final class TestSupport
{
    /**
     * These lists are static, so they keep their contents across test instances until cleanUp
     * empties them.
     */
    private static final List<ServiceController<?>> started = new ArrayList<>();
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until condition holds. Workers and FileDeleter run on real threads, so
     * this also waits, for at most 10 s.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The deadline is 10,000 ms from now. Each round idles the main looper, checks the
        // condition, and otherwise sleeps 10 ms so work on real threads can progress and post
        // results for the next idle.
        long end = System.currentTimeMillis() + 10000;

        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();

            if (condition.getAsBoolean())
            {
                return;
            }

            // This fails with "timed out" only when the condition is still false after the
            // deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void idle() throws InterruptedException
    {
        // A condition that is already true returns after one idle, so this drains the main looper
        // once without sleeping.
        waitFor(() -> true);
    }

    /**
     * The next service the code started, which must be of class cls.
     */
    static Intent nextStarted(Class<?> cls)
    {
        // Takes the oldest recorded start request and consumes it, so two calls check two separate
        // starts.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Creates the service and delivers its start, as the system would; an IntentService then works
     * on its own thread.
     */
    static <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent)
    {
        // The service is created and then started with flags 0 and startId 1, matching the order
        // the system uses. The controller is recorded so cleanUp destroys it.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        started.add(controller);
        return controller;
    }

    static <T extends Service> ServiceController<T> startNext(Class<T> cls)
    {
        return start(cls, nextStarted(cls));
    }

    /**
     * Starts the screen as its launcher does, then each service it asks for, as the system would,
     * until its tracks are listed.
     */
    static <T extends TrackListActivity> T startScreen(Class<T> screenClass) throws InterruptedException
    {
        final T activity = Robolectric.buildActivity(screenClass).setup().get();
        waitFor(() ->
        {
            Intent intent;
            // Each round drains every pending start request, including any the just-started
            // services made, and starts each one by its component class name. A class that cannot
            // be found fails the test.
            while ((intent = shadowOf(app()).getNextStartedService()) != null)
            {
                try
                {
                    start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
            RecyclerView tracks = activity.findViewById(R.id.tracks);
            // The wait ends once the list shows two tracks; otherwise waitFor times out after 10
            // s.
            return tracks.getAdapter().getItemCount() == 2;
        });
        return activity;
    }

    static View trackView(TrackListActivity activity, int position)
    {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        // The list is measured and laid out at exactly 480 by 800 px. Without a layout pass the
        // RecyclerView has bound no view holders, and findViewHolderForAdapterPosition would
        // return null.
        tracks.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 480, 800);
        return tracks.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static List<Intent> record(String... actions)
    {
        // The returned list fills as broadcasts are delivered on the main looper, so callers read
        // it after idle or waitFor.
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String action : actions)
        {
            filter.addAction(action);
        }

        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // the default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                intents.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        // The receiver is kept so cleanUp can unregister it.
        receivers.add(receiver);
        return intents;
    }

    static long count(List<Intent> intents, String action)
    {
        return intents.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    static Intent last(List<Intent> intents, String action)
    {
        Intent found = null;

        // Later matches overwrite earlier ones, so the last matching intent is returned; when none
        // matches, the test fails with the action as its message.
        for (Intent intent : intents)
        {
            if (action.equals(intent.getAction()))
            {
                found = intent;
            }
        }

        assertNotNull(action, found);
        return found;
    }

    /**
     * Destroys what the test started, so nothing of it reacts in the next test.
     */
    static void cleanUp()
    {
        for (ServiceController<?> controller : started)
        {
            controller.destroy();
        }

        // Both lists are emptied so the next test starts with nothing recorded.
        started.clear();

        for (BroadcastReceiver receiver : receivers)
        {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        }

        receivers.clear();
    }

    static byte[] bytes(int length)
    {
        byte[] bytes = new byte[length];
        // The generator is seeded with the length, so equal lengths give equal bytes and a test
        // can rebuild the expected content.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /**
     * An HTTP server on loopback only; unknown paths answer 404.
     */
    static final class Server
    {
        private final HttpServer http;

        Server() throws IOException
        {
            // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0
            // means the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
        }

        String url(String path)
        {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        String handle(String path, HttpHandler handler)
        {
            // Contexts match by path prefix, so a handler for "/a" also answers "/a/b"; paths that
            // no context covers get 404.
            http.createContext(path, handler);
            return url(path);
        }

        String serve(String path, final String contentType, final byte[] body)
        {
            return handle(path, exchange ->
            {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The header announces exactly body.length bytes, and closing the stream in the
                // try block ends the exchange.
                exchange.sendResponseHeaders(200, body.length);

                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            });
        }

        void stop()
        {
            http.stop(0);
        }
    }
}
