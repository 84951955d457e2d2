package com.calbevex.gaussApi5_0;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.StringWriter;

/**
 * Starts each test with the engine down and this thread's output and errors going to out and err.
 */
abstract class EngineTestBase {
    final StringWriter out = new StringWriter();
    final StringWriter err = new StringWriter();

    @BeforeEach
    void startClean() {
        Gauss.shutdown();
        Gauss.enableSystemErrOutput(false);
        GaussWorkspace.addOutputWriter(out);
        GaussWorkspace.addErrorWriter(err);
    }

    @AfterEach
    void cleanUp() {
        Gauss.shutdown();
        GaussWorkspace.removeAllOutputWriters();
        GaussWorkspace.removeAllErrorWriters();
        GaussWorkspace.setGaussReader(null);
    }
}
