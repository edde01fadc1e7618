/*
 * Stands in for the Android system in Robolectric tests. The constructor resets the
 * LocalBroadcastManager singleton, makes ShadowMediaPlayer report TRACK_DURATION for any source,
 * and registers AudioService's own binder for bindService. service() creates each service class
 * once and keeps its controller in a map. deliverStarted takes Intents from the shadow
 * application's started-service queue and calls startCommand on the matching controller. settle
 * repeats delivering Intents, idling IntentService loopers and waiting on AsyncTask pools until a
 * round finds nothing to do and the main looper is idle.
 */
package com.NorsaVel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the system's part for tests and the start example: each started Intent reaches its own
 * service class (created once and kept alive, as the system would), bindService is answered with
 * that service's own binder, and the media player gets media info for every data source.
 */
public class PhoneHost
{
    /** Length the phone's decoder reports for every track, in ms. */
    public static final int TRACK_DURATION = 3000;

    /**
     * The Robolectric application of the running test; every started Intent and every binding goes
     * through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers keyed by service class. The LinkedHashMap keeps first-use order, so settle idles
     * workers in the order services were first requested.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * One counter shared by all service classes; it is incremented before each delivery, so the
     * first started Intent gets startId 1.
     */
    private int startId;

    public PhoneHost()
    {
        // A new process: screens and services that earlier tests left behind hear nothing of this one
        try
        {
            // Clearing this static field makes the next getInstance build a fresh manager, so
            // receivers registered against the old one never hear this test's broadcasts.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            // Turns a reflection failure into an unchecked exception, so the test fails while it
            // is being built.
            throw new IllegalStateException(e);
        }
        // The second argument is the preparation delay; with 0, prepare completes without
        // simulated waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        // The screens bind AudioService alone
        AudioService audio = service(AudioService.class);
        // onBind is called on the same instance service() returns, so a screen's binding and a
        // test's host.service(AudioService.class) reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null)
        {
            // create() runs only onCreate; onStartCommand runs only when deliver hands the service
            // an Intent.
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        // The cast holds because every controller in the map was built from the class it is keyed
        // by.
        return (T) controller.get();
    }

    /** Hands each started Intent to its service and waits until the app has nothing left to do. */
    public void settle()
    {
        // Gives up silently after 200 rounds, so a test that never settles goes on to its asserts
        // with whatever state it reached.
        for (int round = 0; round < 200; ++round)
        {
            // Any delivery, worker run or AsyncTask wait may post more work, so each one makes the
            // loop go another round.
            boolean busy = deliverStarted();
            for (ServiceController<? extends Service> controller : services.values())
                busy |= idleWorker(controller.get());
            busy |= waitForAsyncTasks();
            // The main looper is checked last because the steps above can post to it.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
                return;
        }
    }

    /**
     * Hands each started Intent to its service without waiting for the work it starts; true when
     * there was one.
     */
    public boolean deliverStarted()
    {
        // Runs pending main-thread work first, so startService calls made by that work are queued
        // before the drain below.
        shadowOf(Looper.getMainLooper()).idle();
        boolean delivered = false;
        Intent intent;
        // Takes queued Intents in the order they were started until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            deliver(intent);
            delivered = true;
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent)
    {
        try
        {
            // The service class is read from the Intent's explicit component, so every started
            // Intent must name one, as Intents built with a class do.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Called only to make sure the controller exists; the typed controller is then read
            // back from the map.
            service(cls);
            ServiceController<Service> controller = (ServiceController<Service>) services.get(cls);
            // For an IntentService this only queues the Intent on its worker looper; that work
            // runs when idleWorker idles the looper.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // An IntentService works on its own looper: run what it has queued
    private static boolean idleWorker(Service service)
    {
        // Other services have no worker looper of their own to run.
        if (!(service instanceof IntentService))
            return false;
        try
        {
            // Reads IntentService's private looper field; it is null until the service has created
            // its looper.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            // A missing or idle looper counts as not busy, which lets settle finish.
            if (looper == null || shadowOf(looper).isIdle())
                return false;
            shadowOf(looper).idle();
            return true;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static boolean waitForAsyncTasks()
    {
        // The cast relies on AsyncTask's shared pool being a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean waited = false;
        // Each call waits at most 10 seconds; after that it returns even if tasks are still
        // running.
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTaskPending()) && System.currentTimeMillis() < end)
        {
            waited = true;
            try
            {
                // Polls every 10 ms rather than blocking on the pool.
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and stops waiting, reporting whether any wait
                // happened.
                Thread.currentThread().interrupt();
                return waited;
            }
        }
        return waited;
    }

    // A task handed to an idle pool thread shows in no pool count until that thread wakes; the
    // serial executor of execute() holds it from execute until it has run
    private static boolean serialTaskPending()
    {
        try
        {
            // Reads the serial executor's private field that holds the runnable handed to the
            // pool.
            Field field = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
            field.setAccessible(true);
            // Reads under the executor's own monitor so a value written during the hand-off is
            // visible here.
            synchronized (AsyncTask.SERIAL_EXECUTOR)
            {
                return field.get(AsyncTask.SERIAL_EXECUTOR) != null;
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
