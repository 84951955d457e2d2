/*
 * Tests GaussReader, which answers the engine's keyboard functions from a Reader. cons returns one
 * line per call without its line end, and key, keyw and keyav give 0 when nothing is waiting. A
 * size limit cuts how much one cons call can return.
 */
package com.calbevex.gaussApi5_0;

import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class GaussReaderTest {
    @Test
    void consReadsALineAtATimeAcrossUnixAndDosLineEnds() throws Exception {
        GaussReader r = new GaussReader(new StringReader("one\ntwo\r\nthree\rfour"));
        assertEquals("one", r.cons(100));
        assertEquals("two", r.cons(100));
        assertEquals("three", r.cons(100));
        // A limit of 2 cuts "four" after two characters, the next call returns the rest, and at
        // end of input cons gives "".
        assertEquals("fo", r.cons(2));
        assertEquals("ur", r.cons(100));
        assertEquals("", r.cons(100));
    }

    @Test
    void keyAndKeyavAnswerZeroWhenNothingWaitsAndKeyavLeavesTheChar() throws Exception {
        GaussReader r = new GaussReader(new StringReader("AB"));
        assertEquals('A', r.keyav());
        // keyav only peeks, so key then takes the same 'A'.
        assertEquals('A', r.key());
        assertEquals('B', r.keyw());
        assertEquals(0, r.key());
        assertEquals(0, r.keyav());
        assertEquals(0, r.keyw());
    }

    @Test
    void consStaysWithinAGivenPushbackBufferSize() throws Exception {
        GaussReader r = new GaussReader(new StringReader("a\nbcdefgh\n"), 4);
        assertEquals("a", r.cons(100));
        // With a buffer of 4, the eight-character line comes back as its first four characters.
        assertEquals("bcde", r.cons(100));
    }

    @Test
    void charsCutForTheirEncodedLengthStayOnTheirOwnLine() throws Exception {
        GaussReader r = new GaussReader(new StringReader("\u00e9\u00e9\u00e9\nxy"));
        // Each é takes two bytes in UTF-8, so a limit of 4 fits two of them, and the third is left
        // for the next call.
        assertEquals("\u00e9\u00e9", r.cons(4));
        assertEquals("\u00e9", r.cons(100));
        assertEquals("xy", r.cons(100));
    }
}
