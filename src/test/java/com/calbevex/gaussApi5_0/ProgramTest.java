/*
 * Tests running programs in a workspace: program text and files, expressions evaluated with
 * execute, and keyboard input from the thread's GaussReader. It also covers errors reported to
 * error writers and a log file, refusal of empty input, and clearing globals. Output and errors
 * are read back from the out and err writers that EngineTestBase registers for this thread.
 */
package com.calbevex.gaussApi5_0;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class ProgramTest extends EngineTestBase {
    @TempDir
    File dir;

    private static double value(Object o) {
        // Reads element (0,0) of a result, which must be a GaussMatrix.
        return ((GaussMatrix) o).getReal(0, 0);
    }

    @Test
    void aProgramRunsWithItsOutputSentToTheThreadsWritersOrTheDefaultOutput() {
        GaussWorkspace ws = new GaussWorkspace("w");
        // x - x + 1 is a 2x2 matrix of ones, so y is -1.5 + 0.002 = -1.498 in each element. The
        // bare string on the last line prints "done".
        ws.run("x = {1 2, 3 4};\nprint x * 2;\ny = -1.5 + 2e-3 / (x - x + 1);\nprint y;\n\"done\"");
        // Text written from Java goes through the same writers as engine output, after it.
        GaussWorkspace.output("from java" + Gauss.nl);
        GaussWorkspace.error("java error" + Gauss.nl);
        assertEquals("2 4\n6 8\n-1.498 -1.498\n-1.498 -1.498\ndone\nfrom java" + Gauss.nl,
                out.toString());
        assertEquals("java error" + Gauss.nl, err.toString());

        // The default output is kept so the finally block can restore it for later tests.
        Writer previous = GaussWorkspace.getDefaultOutput();
        StringWriter defaultOutput = new StringWriter();
        GaussWorkspace.setDefaultOutput(defaultOutput);
        try {
            // With out removed this thread has no writer, so output falls to the default writer
            // under a "Thread:<name> -- " header line. {1 -2} + {0 3} prints 1 1.
            GaussWorkspace.removeOutputWriter(out);
            ws.run("print {1 -2} + {0 1} * 3;");
            GaussWorkspace.flushOutputs();
        } finally {
            GaussWorkspace.setDefaultOutput(previous);
        }
        assertTrue(defaultOutput.toString().endsWith("Thread:" + Thread.currentThread().getName()
                + " -- " + Gauss.nl + "1 1\n"), defaultOutput.toString());
    }

    @Test
    void aProgramFileRuns() throws Exception {
        File program = new File(dir, "program.g");
        Files.write(program.toPath(), "a = 6;\nb = a / 4;\nprint b;\n".getBytes());
        GaussWorkspace ws = new GaussWorkspace("w");
        ws.run(program);
        // a / 4 is 6 / 4 = 1.5.
        assertEquals("1.5\n", out.toString());
        // A missing program file throws, and the error text names the file.
        assertThrows(GaussErrorLogException.class, () -> ws.run(new File(dir, "missing.g")));
        assertTrue(err.toString().contains("missing.g"));
    }

    @Test
    void anExpressionHandsBackOneValueOrEveryValueOfAProcedure() {
        GaussWorkspace ws = new GaussWorkspace("w");
        assertEquals(7.0, value(ws.execute("3 + 4")[0]));
        ws.run("x = {1 2, 3 4};\nproc (2) = both(a, b);\n  local s;\n  s = a + b;\n  retp(s, a * b);\nendp;\n"
                + "proc (1) = twice(v); retp(v * 2); endp;\nproc (0) = quiet; print \"called\"; endp;");
        GaussMatrix x = (GaussMatrix) ws.execute("x")[0];
        assertEquals(2, x.getRows());
        assertEquals(4.0, x.getReal(1, 1));

        // twice(2) gives 4, so both(3, 4) returns 3 + 4 = 7 and 3 * 4 = 12.
        Object[] values = ws.execute("both(3, twice(2))");
        assertEquals(2, values.length);
        assertEquals(7.0, value(values[0]));
        assertEquals(12.0, value(values[1]));
        // A proc (0) call yields no values, but its print still runs.
        assertEquals(0, ws.execute("quiet").length);
        assertEquals("called\n", out.toString());
        assertEquals("Undefined symbol: s\n", assertThrows(GaussErrorLogException.class,
                () -> ws.execute("s")).getMessage(), "a local stays in its procedure");
        // Both are refused: a procedure with two results used inside an expression, and a call
        // with too many arguments.
        assertThrows(GaussErrorLogException.class, () -> ws.execute("both(1, 2) + 1"));
        assertThrows(GaussErrorLogException.class, () -> ws.execute("twice(1, 2)"));
    }

    @Test
    void keyboardInputComesFromTheThreadsGaussReader() {
        GaussWorkspace ws = new GaussWorkspace("w");
        GaussWorkspace.setGaussReader(new GaussReader(new StringReader("Ann\r\nQ")));
        ws.run("n = cons; print \"Hello \" $+ n; k = keyw; print k; k = key; print k;");
        // cons reads "Ann" without its \r\n, and keyw takes 'Q', whose character code is 81. key
        // then finds nothing waiting and gives 0.
        assertEquals("Hello Ann\n81\n0\n", out.toString());
    }

    @Test
    void withNoReaderTheProgramGetsTheFallbackRepliesAndTheCallFails() {
        GaussWorkspace ws = new GaussWorkspace("w");
        GaussException e = assertThrows(GaussException.class,
                () -> ws.run("n = cons; m = cons; k = keyav; print \"[\" $+ n $+ m $+ \"]\"; print k;"));
        assertTrue(e.getMessage().contains("no input IGaussReader set"), e.getMessage());
        assertEquals("[x]\n0\n", out.toString());
        // Shows the error does not carry over into the next call.
        assertEquals(7.0, value(ws.execute("3 + 4")[0]), "the next call starts without the error");
    }

    @Test
    void programErrorsAreReportedToTheErrorWritersAndTheLogFile() throws Exception {
        File log = new File(dir, "errors.log");
        // The log starts with "old" in it. The final assert shows it ends up holding only the
        // errors logged here.
        Files.write(log.toPath(), "old\n".getBytes());
        Gauss.setLogFileName(log.getPath());
        try {
            GaussWorkspace ws = new GaussWorkspace("w");
            ws.run("x = 1;");
            GaussErrorLogException e = assertThrows(GaussErrorLogException.class,
                    () -> ws.run("print 1;\ny = q + 1;"));
            assertEquals("Undefined symbol: q\n", e.getMessage());
            // The print before the failing line still ran.
            assertEquals("1\n", out.toString());
            e = assertThrows(GaussErrorLogException.class, () -> ws.run("x = 2;\nprint x;\ny = (1;"));
            assertEquals("Syntax error near: ;\n", e.getMessage());
            // x keeps the value 1 from the first program, because the program with the syntax
            // error ran none of its lines.
            assertEquals(1.0, value(ws.execute("x")[0]), "a program that does not parse runs nothing");
            assertEquals("Nonconformable operands: +\n", assertThrows(GaussErrorLogException.class,
                    () -> ws.run("y = {1 2} + {1 2 3};")).getMessage());
            assertEquals("Wrong type for operator: *\n", assertThrows(GaussErrorLogException.class,
                    () -> ws.run("y = \"a\" * 2;")).getMessage());
            // Each error message is appended to err in the order the errors happened.
            assertEquals("Undefined symbol: q\nSyntax error near: ;\nNonconformable operands: +\n"
                    + "Wrong type for operator: *\n", err.toString());
            assertEquals(err.toString(), new String(Files.readAllBytes(log.toPath())));
        } finally {
            Gauss.shutdown();
            Gauss.setLogFileName(null);
        }
    }

    @Test
    void anEmptyProgramOrExpressionIsRefused() {
        GaussWorkspace ws = new GaussWorkspace("w");
        assertThrows(IllegalArgumentException.class, () -> ws.run(" \n "));
        assertThrows(IllegalArgumentException.class, () -> ws.execute(""));
        // Refused input leaves no call counted as active.
        assertEquals(0, ws.getNumberOfActiveCalls());
    }

    @Test
    void clearGlobalZeroesAGlobalAndClearEmptiesTheWorkspace() {
        GaussWorkspace ws = new GaussWorkspace("w");
        ws.run("x = {1 2}; s = \"text\"; proc f; retp(1); endp;");
        // clearGlobal leaves x as a 1x1 zero, while the other globals keep their values.
        ws.clearGlobal("x");
        GaussMatrix x = (GaussMatrix) ws.execute("x")[0];
        assertEquals(1, x.getCols());
        assertEquals(0.0, x.getReal(0, 0));
        assertEquals(Gauss.STRING, ws.getSymbolType("s"));

        // clear removes every symbol, including procedures.
        ws.clear();
        assertThrows(GaussErrorLogException.class, () -> ws.execute("x"));
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("s"));
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("f"));
    }
}
