package com.mivedor.beam;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.mivedor.util.BaconInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import libbeam.ShadowBaconInfo;
import libbeam.ShadowContactsHelper;
import libbeam.ShadowSmsHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons, which live for a
 * process on a device, are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BeamTestCase
{
    @After
    public void endProcess() throws Exception
    {
        // Background work that a test started, such as a GCM registration, ends before the next test.
        final CountDownLatch drained = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this one runs only after everything queued
        // before it.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        // Waits at most five seconds; a timeout does not fail the test.
        drained.await(5, TimeUnit.SECONDS);
        for (Class<?> c : new Class<?>[] { BaconInfo.class, GcmInfo.class, MainActivity.class, LocalBroadcastManager.class })
        {
            // LocalBroadcastManager keeps its singleton in mInstance, the other classes in
            // sInstance.
            java.lang.reflect.Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowBaconInfo.reset();
        ShadowContactsHelper.reset();
        ShadowSmsHelper.reset();
    }

    /** Runs the main looper, its clock in step, until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) throws InterruptedException
    {
        // At most 1500 rounds of 10 ms, about 15 seconds, before the assertion fails.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // The real sleep gives background threads time to run.
            Thread.sleep(10);
        }
        // One last idle runs whatever the final change posted.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
