/*
 * Tests the engine-wide Gauss settings and the life cycle of workspaces. Settings may change only
 * while no workspace runs. Workspaces are found by name and end through dispose or shutdown, a
 * limit caps how many may exist, and the engine starts again after a shutdown. Tests that change
 * the limit set it back to 100 before they end.
 */
package com.calbevex.gaussApi5_0;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.*;

class GaussTest extends EngineTestBase {
    @TempDir
    File dir;

    @Test
    void libraryLoadsAndReportsItsVersionAndByteOrder() {
        // The reported version is the native library name followed by Gauss.VERSION.
        assertEquals("GaussJavaApi5_0RT " + Gauss.VERSION, Gauss.getJNIVersion());
        assertEquals(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, Gauss.isByteOrderBIG_ENDIAN());
    }

    @Test
    void settingsAreKeptBeforeStartAndRefusedWhileTheEngineRuns() {
        String log = new File(dir, "gauss.log").getPath();
        Gauss.setHome(" /opt/gauss ");
        Gauss.setHomeVar("GAUSS_TEST_HOME");
        Gauss.setLogFileName(log, true);
        // The call returns the previous setting. EngineTestBase switched it off, so the first call
        // returns false and the second returns true.
        assertFalse(Gauss.enableSystemErrOutput(true));
        assertTrue(Gauss.enableSystemErrOutput(false));
        Gauss.setMaximumNumberOfWorkspaces(2);
        // The home set with surrounding spaces comes back trimmed.
        assertEquals("/opt/gauss", Gauss.getHome());
        assertEquals("GAUSS_TEST_HOME", Gauss.getHomeVar());
        assertEquals(log, Gauss.getLogFileName());
        assertEquals(2, Gauss.getMaximumNumberOfWorkspaces());

        // Creating a workspace starts the engine, and from then on every setter throws
        // IllegalStateException.
        new GaussWorkspace("running");
        assertThrows(IllegalStateException.class, () -> Gauss.setHome("/x"));
        assertThrows(IllegalStateException.class, () -> Gauss.setHomeVar("X"));
        assertThrows(IllegalStateException.class, () -> Gauss.setLogFileName(null));
        assertThrows(IllegalStateException.class, () -> Gauss.enableSystemErrOutput(true));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Gauss.setMaximumNumberOfWorkspaces(5));
        assertTrue(e.getMessage().contains("setMaximumNumberOfWorkspaces"));

        // Once the engine is shut down, settings can be changed again.
        Gauss.shutdown();
        Gauss.setLogFileName(null);
        Gauss.setMaximumNumberOfWorkspaces(100);
        assertNull(Gauss.getLogFileName());
    }

    @Test
    void workspacesAreCreatedFoundDisposedAndShutDownThenTheEngineRestarts() {
        // Names are trimmed, so " a " is registered and found as "a".
        GaussWorkspace a = new GaussWorkspace(" a ");
        GaussWorkspace b = new GaussWorkspace("b");
        assertSame(a, Gauss.getWorkspace("a"));
        assertEquals("a", a.getGaussName());
        assertTrue(a.toString().contains("active"));

        a.dispose();
        assertTrue(a.hasBeenDisposed());
        assertNull(Gauss.getWorkspace("a"));
        assertTrue(a.toString().contains("disposed"));
        assertThrows(IllegalStateException.class, a::getGaussName);

        // Shutting the engine down disposes every workspace still open, and b's name is freed for
        // reuse below.
        Gauss.shutdown();
        assertTrue(b.hasBeenDisposed());
        assertNull(Gauss.getWorkspace("b"));

        Gauss.setMaximumNumberOfWorkspaces(1);
        GaussWorkspace c = new GaussWorkspace("b");
        assertEquals("b", c.getGaussName());
        // The limit of 1 is already used by c, so creating d fails.
        assertThrows(GaussException.class, () -> new GaussWorkspace("d"));
        Gauss.shutdown();
        Gauss.setMaximumNumberOfWorkspaces(100);
    }

    @Test
    void aDuplicateNameOrAWorkspaceTooManyIsRefusedAndLeavesNothingBehind() {
        Gauss.setMaximumNumberOfWorkspaces(2);
        GaussWorkspace a = new GaussWorkspace("a");
        // A duplicate name throws IllegalArgumentException, while going over the limit throws
        // GaussException. Neither refused workspace is registered.
        assertThrows(IllegalArgumentException.class, () -> new GaussWorkspace("a"));
        new GaussWorkspace("b");
        assertThrows(GaussException.class, () -> new GaussWorkspace("c"));
        assertNull(Gauss.getWorkspace("c"));

        a.dispose();
        // Disposing a frees a slot under the limit of 2, so c can now be created.
        assertEquals("c", new GaussWorkspace("c").getGaussName());
        Gauss.shutdown();
        Gauss.setMaximumNumberOfWorkspaces(100);
    }

    @Test
    void aShutDownWorkspaceRefusesCallsButCanStillBeDisposed() throws Exception {
        GaussWorkspace a = new GaussWorkspace("a");
        // After a workspace's own shutdown it refuses calls, but dispose still works, and the
        // second case shows dispose also works from another thread.
        a.shutdown();
        assertThrows(IllegalStateException.class, a::getGaussName);
        a.dispose();
        assertTrue(a.hasBeenDisposed());

        GaussWorkspace b = new GaussWorkspace("b");
        b.shutdown();
        assertThrows(IllegalStateException.class, b::getGaussName);
        Thread other = new Thread(b::dispose);
        other.start();
        other.join(5000);
        assertTrue(b.hasBeenDisposed());
    }
}
