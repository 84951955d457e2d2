/*
 * Tests saving compiled programs and loading them, saving a whole workspace and reopening it from
 * the file, and translating dataloop sources into plain programs. write creates each input file in
 * the JUnit temporary directory. Engine output lands in the out writer registered by
 * EngineTestBase, so assertions on out show exactly what was printed and in which order.
 */
package com.calbevex.gaussApi5_0;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class FilesTest extends EngineTestBase {
    @TempDir
    File dir;

    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    @Test
    void aSavedProgramLoadsAndRunsInAnotherWorkspace() throws Exception {
        GaussWorkspace a = new GaussWorkspace("a");
        GaussWorkspace b = new GaussWorkspace("b");
        File compiled = new File(dir, "text.gcg");
        // save compiles program text, or a source file, into the target file without running it.
        // The next two asserts check that nothing was printed and that k is still undefined in a.
        a.save("k = 5;\nprint k * 3;", compiled);
        File fromSource = new File(dir, "source.gcg");
        a.save(write("source.g", "proc (1) = sq(v); retp(v * v); endp;\nprint sq(4);\n"), fromSource);
        assertEquals("", out.toString(), "saving runs nothing");
        assertEquals(Gauss.SYMBOL_NOT_FOUND, a.getSymbolType("k"));

        // Loading runs each saved program in b, in load order: k * 3 prints 15, then sq(4) prints
        // 16.
        b.load(compiled);
        b.load(fromSource);
        assertEquals("15\n16\n", out.toString());
        assertEquals(5.0, ((GaussMatrix) b.getGlobal("k")).getReal(0, 0));
        assertEquals(Gauss.PROCEDURE, b.getSymbolType("sq"));
    }

    @Test
    void aProgramThatDoesNotParseIsNotSavedAndAPlainFileIsNotLoaded() throws Exception {
        GaussWorkspace ws = new GaussWorkspace("w");
        File target = new File(dir, "bad.gcg");
        // The unclosed brace fails to parse, and the message the engine reports carries a trailing
        // newline.
        assertEquals("Syntax error near: ;\n", assertThrows(GaussErrorLogException.class,
                () -> ws.save("x = {1 2;", target)).getMessage());
        // The procedure is declared with one return but retp gives two, so compiling fails before
        // anything is written.
        assertEquals("Wrong number of returns: f\n", assertThrows(GaussErrorLogException.class,
                () -> ws.save("proc (1) = f(a);\nretp(a, a);\nendp;", target)).getMessage());
        // Neither failed save leaves a file behind.
        assertFalse(target.exists());
        File plain = write("plain.g", "print 1;");
        assertEquals("Not a compiled program file: " + plain.getPath() + "\n",
                assertThrows(GaussErrorLogException.class, () -> ws.load(plain)).getMessage());
        assertEquals("", out.toString());
    }

    @Test
    void aSavedWorkspaceLoadsIntoANewWorkspaceWithEveryGlobal() {
        GaussWorkspace a = new GaussWorkspace("a");
        GaussMatrix chars = new GaussMatrix(1, 1, false);
        chars.setString(0, 0, "chars");
        // One complex matrix, given as a real part and an imaginary part. It is followed by a
        // character matrix, a string containing a newline and a string array with an empty
        // element, so the round trip covers each value kind and these edge cases.
        a.setGlobal("c", new GaussMatrix(new double[][] { { 1.5, -2 } }, new double[][] { { 0.1, 3 } }));
        a.setGlobal("ch", chars);
        a.setGlobal("s", "two\nlines");
        a.setGlobal("sa", new GaussStringArray(new String[][] { { "x y", "" } }));
        a.run("proc (1) = twice(v); local t; t = v * 2; retp(t); endp;");
        File file = new File(dir, "a.gws");
        a.saveWorkspace(file);

        // Opening from the file keeps the new name b, while getLoadGaussName reports the name the
        // workspace was saved under.
        GaussWorkspace b = new GaussWorkspace("b", file);
        assertEquals("a", b.getLoadGaussName());
        assertEquals("b", b.getGaussName());
        assertEquals(file.getPath(), b.getLoadFileName());
        GaussMatrix c = (GaussMatrix) b.getGlobal("c");
        assertArrayEquals(new double[][] { { 1.5, -2 } }, c.getReals());
        assertArrayEquals(new double[][] { { 0.1, 3 } }, c.getImags());
        assertEquals("chars", ((GaussMatrix) b.getGlobal("ch")).getString(0, 0));
        assertEquals("two\nlines", b.getGlobal("s"));
        assertArrayEquals(new String[][] { { "x y", "" } }, ((GaussStringArray) b.getGlobal("sa")).getStrings());
        // Procedures survive the save too: twice(1.5) gives 1.5 * 2 = 3.
        assertEquals(3.0, ((GaussMatrix) b.execute("twice(1.5)")[0]).getReal(0, 0));
    }

    @Test
    void aMissingWorkspaceFileIsRefused() throws Exception {
        GaussException e = assertThrows(GaussException.class,
                () -> new GaussWorkspace("w", new File(dir, "missing.gws")));
        assertTrue(e.getMessage().contains("missing.gws"));
        assertThrows(GaussException.class, () -> new GaussWorkspace("w", write("plain.g", "x = 1;")));
        // The failed constructors register nothing under w, so the name can be used again on the
        // next line.
        assertNull(Gauss.getWorkspace("w"));
        assertEquals("w", new GaussWorkspace("w").getGaussName());
    }

    @Test
    void aDataLoopIsTranslatedIntoAProgramThatRuns() throws Exception {
        File src = write("loop.g", "a = 1;\n  dataloop in out;\n  make y = a + 1;\n make z = y * 2;\nendata;\nprint z;\n");
        File dst = new File(dir, "loop.out");
        assertEquals(dst, Gauss.translateDataLoop(src, dst));
        // The expected text shows the dataloop and endata lines and the make keywords removed and
        // the indentation stripped. Running it sets a = 1, y = 2 and z = 4, so it prints 4.
        assertEquals("a = 1;\ny = a + 1;\nz = y * 2;\nprint z;\n", new String(Files.readAllBytes(dst.toPath())));
        GaussWorkspace ws = new GaussWorkspace("w");
        ws.run(Gauss.translateDataLoop(src));
        assertEquals("4\n", out.toString());
    }

    @Test
    void untranslatableStatementsAndAMissingEndataAreCounted() throws Exception {
        File src = write("bad.g", "dataloop in out;\n  extern x;\n  make y = 1;\n  code z = 2;\n");
        GaussException e = assertThrows(GaussException.class, () -> Gauss.translateDataLoop(src));
        // The two untranslatable statements, extern and code, plus the missing endata make the
        // three counted errors.
        assertEquals("GaussException: translateDataLoop had 3 errors.", e.getMessage());
        // A source file that does not exist is refused with a GaussException.
        assertThrows(GaussException.class, () -> Gauss.translateDataLoop(new File(dir, "missing.g")));
    }
}
