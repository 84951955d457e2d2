/*
 * Tests moving values between Java and a workspace. Real and complex matrices, character matrices,
 * strings and string arrays are set as globals, used by programs and read back, and procedures are
 * called with Java arguments. It also checks symbol-type queries, matrix info, copying a global
 * between workspaces, refused calls and sets, and the memory layout of GaussMatrix and
 * GaussStringArray.
 */
package com.calbevex.gaussApi5_0;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GlobalsTest extends EngineTestBase {
    /**
     * Shared 2x3 fixture. matrixInfoAndSymbolTypesDescribeEachKind also uses it as both the real
     * and the imaginary part.
     */
    private static final double[][] REAL = { { 1, 2, 3 }, { 4, 5, 6 } };

    @Test
    void everyKindOfValueCrossesBothWaysAndProgramsComputeFromIt() {
        GaussWorkspace ws = new GaussWorkspace("w");
        GaussMatrix chars = new GaussMatrix(1, 2, false);
        chars.setString(0, 0, "abc");
        chars.setString(0, 1, "12345678");
        ws.setGlobal("m", new GaussMatrix(REAL));
        ws.setGlobal("c", new GaussMatrix(new double[][] { { 1, -2 } }, new double[][] { { 3, -4 } }));
        ws.setGlobal("ch", chars);
        ws.setGlobal("s", "text u");
        ws.setGlobal("sa", new GaussStringArray(new String[][] { { "a", "" }, { "cc", "d d" } }));
        // Each statement builds a new global from the ones set above, so the asserts below check
        // both the values passed in and the results computed from them.
        ws.run("m2 = m * 2; c2 = c * c; s2 = s $+ \"!\"; sa2 = sa $+ \"-\" $| \"x\"; e = {1} - m2;");

        assertArrayEquals(REAL, ((GaussMatrix) ws.getGlobal("m")).getReals());
        // m2 is m * 2, so element (1,2) is 6 * 2 = 12.
        assertEquals(12.0, ((GaussMatrix) ws.getGlobal("m2")).getReal(1, 2));
        GaussMatrix c2 = (GaussMatrix) ws.getGlobal("c2");
        assertTrue(c2.isComplex());
        // The product works element by element: (1+3i)² = 1 + 6i - 9 = -8+6i, and (-2-4i)² = 4 +
        // 16i - 16 = -12+16i.
        assertEquals(-8.0, c2.getReal(0, 0));
        assertEquals(6.0, c2.getImag(0, 0));
        assertEquals(-12.0, c2.getReal(0, 1));
        assertEquals(16.0, c2.getImag(0, 1));
        GaussMatrix ch = (GaussMatrix) ws.getGlobal("ch");
        assertEquals("abc", ch.getString(0, 0));
        // Eight characters fit in one character element. The layout test shows a ninth is cut off.
        assertEquals("12345678", ch.getString(0, 1));
        assertEquals("text u", ws.getGlobal("s"));
        assertEquals("text u!", ws.getGlobal("s2"));
        GaussStringArray sa2 = (GaussStringArray) ws.getGlobal("sa2");
        // $+ appends "-" to every element, and $| stacks a row below. The single string "x"
        // spreads across both columns of that row.
        assertArrayEquals(new String[][] { { "a-", "-" }, { "cc-", "d d-" }, { "x", "x" } }, sa2.getStrings());
        // e is 1 minus m2, so element (1,2) is 1 - 12 = -11.
        assertEquals(-11.0, ((GaussMatrix) ws.getGlobal("e")).getReal(1, 2));
        assertEquals("1+3i -2-4i\n", run(ws, "print c;"));
        assertEquals("a \ncc d d\n", run(ws, "print sa;"));
    }

    private String run(GaussWorkspace ws, String program) {
        // Clears out first, so the returned text covers only this program's output.
        out.getBuffer().setLength(0);
        ws.run(program);
        return out.toString();
    }

    @Test
    void matrixInfoAndSymbolTypesDescribeEachKind() {
        GaussWorkspace ws = new GaussWorkspace("w");
        ws.setGlobal("c", new GaussMatrix(REAL, REAL));
        ws.run("s = \"s\"; sa = s $| s; proc p; retp(1); endp;");
        GaussMatrixInfo info = ws.getMatrixInfo("c");
        assertEquals(2, info.getRows());
        assertEquals(3, info.getCols());
        assertTrue(info.isComplex());
        // getMatrixInfo gives null for a string and for a name that does not exist.
        assertNull(ws.getMatrixInfo("s"));
        assertNull(ws.getMatrixInfo("unknown"));
        assertEquals(Gauss.MATRIX, ws.getSymbolType("c"));
        assertEquals(Gauss.STRING, ws.getSymbolType("s"));
        assertEquals(Gauss.STRING_ARRAY, ws.getSymbolType("sa"));
        assertEquals(Gauss.PROCEDURE, ws.getSymbolType("p"));
        assertEquals(Gauss.SYMBOL_NOT_FOUND, ws.getSymbolType("unknown"));
        // A name starting with a digit is reported as invalid rather than as not found.
        assertEquals(Gauss.INVALID_SYMBOL, ws.getSymbolType("1x"));
        // getGlobal gives null both for a procedure and for an unknown name.
        assertNull(ws.getGlobal("p"));
        assertNull(ws.getGlobal("unknown"));
    }

    @Test
    void aGlobalIsCopiedFromOneWorkspaceToAnother() {
        GaussWorkspace from = new GaussWorkspace("from");
        GaussWorkspace to = new GaussWorkspace("to");
        from.setGlobal("m", new GaussMatrix(REAL));
        // Copies into the other workspace under a new name, and from gains no n.
        from.copyGlobal("m", to, "n");
        assertArrayEquals(REAL, ((GaussMatrix) to.getGlobal("n")).getReals());
        assertNull(from.getGlobal("n"));
        assertEquals("Undefined symbol: nothing\n", assertThrows(GaussErrorLogException.class,
                () -> from.copyGlobal("nothing", to, "n")).getMessage());
        // Even after the refused copy, no call is left counted as active.
        assertEquals(0, to.getNumberOfActiveCalls());
    }

    @Test
    void aProcedureIsCalledWithArgumentsAndHandsBackItsValues() {
        GaussWorkspace ws = new GaussWorkspace("w");
        ws.run("proc (2) = label(m, names); retp(m * 10, names $+ \":\"); endp;\n"
                + "proc (0) = remember(v); kept = v; endp;");
        Object[] values = ws.call("label", new Object[] { new GaussMatrix(REAL),
                new GaussStringArray(new String[][] { { "a" }, { "b" } }) });
        assertEquals(2, values.length);
        // label returns m * 10, so element (1,2) is 6 * 10 = 60, and its second value is each name
        // with ":" appended.
        assertEquals(60.0, ((GaussMatrix) values[0]).getReal(1, 2));
        assertEquals("b:", ((GaussStringArray) values[1]).getString(1, 0));

        // A proc (0) call returns an empty array, but its assignment to kept is still visible as a
        // global afterwards.
        assertEquals(0, ws.call("remember", new Object[] { "s" }).length);
        assertEquals("s", ws.getGlobal("kept"));
    }

    @Test
    void callsAndSetsWithTheWrongNameArgumentsOrValueAreRefused() {
        GaussWorkspace ws = new GaussWorkspace("w");
        ws.run("proc (1) = one(a); retp(a); endp; notproc = 1;");
        assertEquals("Undefined symbol: none\n", assertThrows(GaussErrorLogException.class,
                () -> ws.call("none", new Object[0])).getMessage());
        assertEquals("Not a procedure: notproc\n", assertThrows(GaussErrorLogException.class,
                () -> ws.call("notproc", new Object[0])).getMessage());
        assertEquals("Wrong number of arguments: one\n", assertThrows(GaussErrorLogException.class,
                () -> ws.call("one", new Object[] { "a", "b" })).getMessage());
        // An Integer is refused as a procedure argument and as a global value.
        assertThrows(IllegalArgumentException.class, () -> ws.call("one", new Object[] { 1 }));
        assertThrows(IllegalArgumentException.class, () -> ws.setGlobal("i", Integer.valueOf(1)));
        assertThrows(GaussErrorLogException.class, () -> ws.setGlobal("1x", "s"));
        assertEquals(0, ws.getNumberOfActiveCalls());
    }

    @Test
    void valueClassesKeepTheLayoutThatCrossesToTheEngine() {
        GaussMatrix m = new GaussMatrix(new double[][] { { 1, 2, 3 }, { 4, 5, 6 } },
                new double[][] { { 7, 8, 9 }, { 10, 11, 12 } });
        // The reals fill indexes 0 to 5 row by row and the imaginary parts fill 6 to 11, so index
        // 10 is the imaginary part of element (1,1), 11.
        assertEquals(11.0, m.doubleBuffer.get(10), "the whole real part comes first, then the imaginary");
        m.setImag(0, 1, -1);
        // Splitting on Gauss.nl puts the first matrix row at index 1. Its second element now reads
        // 2.0-1.0i.
        assertEquals("1.0+7.0i 2.0-1.0i 3.0+9.0i ", m.toString().split(Gauss.nl)[1]);
        m.setString(1, 0, "123456789");
        assertEquals("12345678", m.getString(1, 0));
        // setString writes only the real slot, so the imaginary part 10 at (1,0) stays.
        assertEquals(10.0, m.getImag(1, 0), "a character element only takes the real slot");
        // A matrix built with false holds no imaginary parts, so setImag is refused.
        assertThrows(IllegalStateException.class, () -> new GaussMatrix(1, 1, false).setImag(0, 0, 1));

        GaussStringArray sa = new GaussStringArray(new String[][] { { "ab", "c" } });
        sa.setString(0, 0, "xyz");
        assertArrayEquals(new String[][] { { "xyz", "c" } }, sa.getStrings());
        // A string array with no elements is refused.
        assertThrows(IllegalArgumentException.class, () -> new GaussStringArray(new String[0][0]));
    }
}
