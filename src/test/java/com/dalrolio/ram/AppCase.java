/*
 * Base for tests that run the app under Robolectric. A static block, run once per JVM, copies
 * every byte written to System.err into natives, and installs a security manager that turns a
 * System.exit with DeviceHelper on the stack into a counted ExitTrapped error. Before each test,
 * launch clears the static update state, builds BattleAlert through create, start and resume, and
 * then empties natives. awaitNative, expectExit and awaitExit read that shared output and exit
 * count, and poll where the app may answer from another thread.
 */
package com.dalrolio.ram;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dalrolio.ext.UpdateHelper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the app as Android does before each test. What the native stand-in prints is kept, and
 * System.exit called from the app is trapped, so that the test JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Thrown in place of the exit; as an Error it is not caught by catch (Exception) blocks on its
     * way up.
     */
    static class ExitTrapped extends Error {
    }

    /**
     * Counts trapped exits; tests compare it before and after an action, and the atomic type lets
     * other threads raise it.
     */
    static final AtomicInteger exits = new AtomicInteger();
    static final ByteArrayOutputStream natives = new ByteArrayOutputStream();

    static {
        // Keeps the real stream so each byte still reaches the console as well as natives; the
        // wrapping PrintStream flushes automatically.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                natives.write(b);
                err.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // Allows every permission check, so installing the manager changes only how exits are
        // handled.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Only exits with DeviceHelper on the current thread's stack are trapped; any
                // other System.exit goes ahead.
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().equals("com.dalrolio.ext.DeviceHelper")) {
                        exits.incrementAndGet();
                        throw new ExitTrapped();
                    }
                }
            }
        });
    }

    ActivityController<BattleAlert> controller;
    BattleAlert activity;

    @Before
    public void launch() {
        UpdateHelper.isUpdating = false;
        BattleAlert.m_updateHelper = null;
        controller = Robolectric.buildActivity(BattleAlert.class).setup();
        activity = controller.get();
        // Cleared after setup, so output printed while launching is not seen by the test.
        natives.reset();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String natives() {
        return natives.toString(StandardCharsets.UTF_8);
    }

    /** Waits for the native stand-in's line "name(arguments)", which may come from another thread. */
    static void awaitNative(String call) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, for the line with the battlealert:
        // prefix.
        for (int i = 0; i < 250 && !natives().contains("battlealert: " + call); i++) {
            Thread.sleep(20);
        }
        assertTrue("no native " + call + " in:\n" + natives(), natives().contains("battlealert: " + call));
    }

    /**
     * The action counts as exiting once the counter rose, whether ExitTrapped reached here,
     * arrived wrapped in another throwable or was swallowed on the way. A throwable with no new
     * exit is rethrown; that compiles without a throws clause because Runnable.run can only throw
     * unchecked throwables.
     */
    static void expectExit(Runnable action) {
        int before = exits.get();
        try {
            action.run();
        } catch (Throwable t) {
            if (exits.get() == before) {
                throw t;
            }
        }
        assertTrue("the app did not exit", exits.get() > before);
    }

    /**
     * For exits on other threads: the caller reads exits before starting the action, passes that
     * count in, and this waits about five seconds for it to rise.
     */
    static void awaitExit(int before) throws InterruptedException {
        for (int i = 0; i < 250 && exits.get() == before; i++) {
            Thread.sleep(20);
        }
        if (exits.get() == before) {
            fail("the app did not exit");
        }
    }

    /**
     * A Class owner reads a static field of that class; any other object reads a field of its own
     * class. Only fields declared on that exact class are found, not inherited ones.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sets a static field only, since the target object passed is null.
     */
    static void setField(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Puts the test's own answers in place of the Xiaomi SDK stand-in's. */
    static void useSdk(MiCommplatform sdk) throws ReflectiveOperationException {
        setField(MiCommplatform.class, "instance", sdk);
    }
}
