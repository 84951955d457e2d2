package com.calbevex.gaussApi5_0;

import au.com.ralmefen.utils.ReadWriteOrderedLock;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Represents an instance of a GAUSS engine available for use from GAUSS For Java
 *
 */
public class GaussWorkspace {

    /**
     * Actions performed by compileExecuteSaveProgram and setObject.
     */
    private static final int COMPILE_EXECUTE = 1;
    /**
     * The action codes are consecutive, 1 through 9 from COMPILE_EXECUTE. They serve as switch
     * labels in compileExecuteSaveProgram and setObject, so they must stay distinct.
     */
    private static final int COMPILE_EXECUTE_FILE = COMPILE_EXECUTE + 1;
    private static final int COMPILE_SAVE = COMPILE_EXECUTE_FILE + 1;
    private static final int COMPILE_SAVE_FILE = COMPILE_SAVE + 1;
    private static final int LOAD_EXECUTE_FILE = COMPILE_SAVE_FILE + 1;
    private static final int SAVE_WORKSPACE = LOAD_EXECUTE_FILE + 1;
    private static final int SET_MATRIX = SAVE_WORKSPACE + 1;
    private static final int SET_STRING = SET_MATRIX + 1;
    private static final int SET_STRING_ARRAY = SET_STRING + 1;
    /**
     * The maximum number of error messages collected during a call to the
     * GAUSS Engine.
     */
    public static int MAX_NUMBER_OF_ERROR_MESSAGES = 6;
    // Writers used when the current thread has no user output or error writers.
    private static Writer defaultOutput = new java.io.PrintWriter(System.out);
    private static Writer defaultError = new java.io.PrintWriter(System.err);
    /**
     * Contains name of thread associated with last default output
     */
    private static String lastDefaultOutputThread = "";
    /**
     * Contains name of thread associated with last default error
     */
    private static String lastDefaultErrorThread = "";
    /**
     * ThreadLocal for user output writers
     */
    private static ThreadLocal<ArrayList<Writer>> outputList = new ThreadLocal<ArrayList<Writer>>() {

        @Override
        protected ArrayList<Writer> initialValue() {
            // Each thread gets its own list, so writers added on one thread never receive output
            // from calls made on another.
            return new ArrayList<Writer>(1);
        }
    };
    /**
     * ThreadLocal for user error writers
     */
    private static ThreadLocal<ArrayList<Writer>> errorList = new ThreadLocal<ArrayList<Writer>>() {

        @Override
        protected ArrayList<Writer> initialValue() {
            return new ArrayList<Writer>(1);
        }
    };
    /**
     * ThreadLocal for readers providing responses to programs in directory cons
     */
    private static ThreadLocal<IGaussReader> input = new ThreadLocal<IGaussReader>() {

        @Override
        protected IGaussReader initialValue() {
            // Null until setGaussReader is called on this thread. A reader set on one thread is
            // not seen by calls made from another, which use the fallback replies.
            return null;
        }
    };
    /**
     * ThreadLocal for storing error messages displayed.
     */
    private static ThreadLocal<String> errorMsg = new ThreadLocal<String>() {

        @Override
        protected String initialValue() {
            return null;
        }
    };
    /**
     * ThreadLocal to log IOExceptions. Need to trap asynchronous IO exeptions
     * on write and flush and throw on exit of JNI call.
     */
    private static ThreadLocal<Exception> writeException = new ThreadLocal<Exception>() {

        @Override
        protected Exception initialValue() {
            return null;
        }
    };
    /**
     * ThreadLocal used to count number of error messages returned to avoid too
     * many. Reset when starting to flush
     */
    private static ThreadLocal<Integer> errorMsgNo = new ThreadLocal<Integer>() {

        @Override
        protected Integer initialValue() {
            return 0;
        }
    };
    /**
     * Alternating fallback value (0 or -1) returned to key and cons requests
     * when no reader is set or the reader fails.
     */
    private static ThreadLocal<Integer> nextKey = new ThreadLocal<Integer>() {

        @Override
        protected Integer initialValue() {
            return 0;
        }
    };
    /**
     * The call lock is read acquired when a public call to the GaussWorkspace
     * is made. If a dispose is called using a write lock it will wait until
     * there are no other calls then cleanly dispose the GAUSS Engine. It is
     * ordered so that if a thread has one or more read locks it will be granted
     * read locks to that thread. This alllows nested calls and prevents a
     * dispose being called by any child thread of a nested set of calls.
     *
     */
    private ReadWriteOrderedLock callDisposeLock = new ReadWriteOrderedLock(
            Gauss.DEBUG_THREADS);
    /**
     * The workspace lock is acquired on each public call to the GAUSS Engine.
     * It is ordered so that read requests are granted to threads which have
     * performed read actions previously. The setObject action performs a write
     * lock which waits until all other threads relinquish the lock before it
     * locks out all other threads.
     *
     */
    ReadWriteOrderedLock workspaceLock = new ReadWriteOrderedLock(
            Gauss.DEBUG_THREADS);
    private String name = null;
    private String fileName = null;
    private String loadedGaussName = null;
    /**
     * Handle of the GAUSS Engine workspace, -1 when disposed. Only accessed
     * by synchronised methods.
     */
    private int gaussWorkspaceHandle = Gauss.NULL_HANDLE;
    /**
     * Number of calls to this workspace
     */
    private int activeCalls = 0;
    private boolean shutdownCalled = false;

    /**
     * Create a new GaussWorkspace with the specified name
     *
     * @param workspaceName name of the workspace
     */
    public GaussWorkspace(String workspaceName) {
        // The name is checked before the engine workspace is created, so an empty name throws
        // without creating anything.
        this.name = Gauss.checkForEmptyString(workspaceName, "workspaceName");
        Gauss.createWorkspace(this);
    }

    /**
     *
     * Create a GaussWorkspace from the specified file, save it with the
     * specified name.
     *
     * @param workspaceName name of the workspace
     * @param loadFile the file to be loaded.
     */
    public GaussWorkspace(String workspaceName, File loadFile) {
        String name = Gauss.checkForEmptyString(workspaceName, "workspaceName");
        this.name = name;
        this.fileName = loadFile.getPath();
        Gauss.createWorkspace(this);
        // The name is read before setGaussName renames the workspace, so loadedGaussName keeps the
        // name the engine gave the loaded file. Afterwards getGaussName returns workspaceName.
        loadedGaussName = getGaussName();
        setGaussName(name);
    }

    /**
     *
     * Create a GaussWorkspace without a name.
     */
    GaussWorkspace() {
    }

    /**
     * Set the default output for GaussWorkspaces. This is where engine output
     * is sent when no user output is specified using addOutputWriter.
     *
     * @param output the default output writer
     */
    public static void setDefaultOutput(Writer output) {
        // Null is rejected because the default writer is used whenever a thread has no writers of
        // its own.
        if (output == null) {
            throw new java.lang.NullPointerException("Cannot set a null defaultOut");
        }
        synchronized (defaultOutput) {
            defaultOutput = output;
        }
    }

    /**
     * Set the default error stream. This is where error messages are sent
     * when no user error writer is specified using addErrorWriter.
     *
     * @param error The Writer to set as default error stream.
     */
    public static void setDefaultError(Writer error) {
        if (error == null) {
            throw new java.lang.NullPointerException(
                    "Cannot set a null defaultError");
        }
        synchronized (defaultError) {
            defaultError = error;
        }
    }

    /**
     * Sets an input stream for responses to directory cons calls encountered in
     * any workspace executed from the current thread.
     *
     * @param gaussReader Reader containing responses
     */
    public static void setGaussReader(IGaussReader gaussReader) {
        // Passing null removes the reader, so later requests get the fallback replies and record
        // an error.
        input.set(gaussReader);
    }

    /**
     * Returns the default output writer, used when the current thread has no
     * user output writers. Output is prefixed with a header indicating the
     * thread that outputed it.
     *
     * @return the defaultOuput.
     *
     */
    public static Writer getDefaultOutput() {
        synchronized (defaultOutput) {
            return defaultOutput;
        }
    }

    /**
     * Return the default error stream, used when the current thread has no
     * user error writers.
     *
     * @return The defaultError writer.
     *
     */
    public static Writer getDefaultError() {
        synchronized (defaultError) {
            return defaultError;
        }
    }

    /**
     * Returns reader used (if set) used to provide responses to directory con
     * calls.
     *
     * @return null or the reader previously used to access responses.
     *
     */
    public static IGaussReader getGaussReader() {
        return input.get();
    }

    /**
     * Get the type of a calling object
     *
     * @param o the object to check
     * @return the gauss type of the object, or -1 for null or any other type
     * of object.
     */
    public static int getSymbolType(Object o) {
        // These codes must match the cases accepted in call(). Every other object, and null, gives
        // -1, which call() rejects.
        if (o == null) {
            return Gauss.INVALID_SYMBOL;
        } else if (o instanceof GaussMatrix) {
            return Gauss.MATRIX;
        } else if (o instanceof String) {
            return Gauss.STRING;
        } else if (o instanceof GaussStringArray) {
            return Gauss.STRING_ARRAY;
        }
        return Gauss.INVALID_SYMBOL;
    }

    /**
     * Send output to the current thread's error writer(s). Flushes the output
     * writers prior to writing the message and flushes the error writers
     * afterwards. If no user error writers are defined the message is sent to
     * defaultError with a header indicating the thread that output it
     *
     * @param message Message to be output. If message contains embeded "\n"
     * does nothing with these.
     *
     */
    public static void error(String message) {
        // writeException is cleared first so only failures of this flush and write are thrown
        // here. Output is flushed before the message so that earlier output appears ahead of it.
        writeException.set(null);
        flushOutput();
        outputIoString(message, errorList.get(), true, true);
        Exception e = writeException.get();
        writeException.set(null);
        if (e != null) {
            throw new GaussException(e);
        }
    }

    /**
     * Send output to the current thread's writer(s) without flushing them.
     * Does not add to errorMsg.
     *
     * @param message Message to output. Does nothing with embeded "\n"
     * characters.
     */
    public static void output(String message) {
        output(message, false);
    }

    /**
     * Send output to the current thread's writer(s). Does not add to errorMsg.
     *
     * @param message Message to output. Does nothing with embeded "\n"
     * characters.
     * @param flush If true the message will be flushed
     */
    public static void output(String message, boolean flush) {
        // As in error(), only failures of this write are thrown. Nothing is added to errorMsg.
        writeException.set(null);
        outputIoString(message, outputList.get(), false, flush);
        Exception e = writeException.get();
        writeException.set(null);
        if (e != null) {
            throw new GaussException(e);
        }
    }

    /**
     * Add an output Writer for the current thread.
     *
     * @param output The Writer to add to output stream
     *
     */
    public static void addOutputWriter(Writer output) {
        // Writers are per thread. A writer added twice receives every message twice.
        // removeOutputWriter removes one occurrence per call, and removing a writer that is absent
        // does nothing.
        if (output == null) {
            throw new java.lang.NullPointerException("Cannot add a null Writer");
        }
        ArrayList<Writer> al = outputList.get();
        al.add(output);
        outputList.set(al);
    }

    /**
     * Remove an output Writer.
     *
     * @param output The Writer to remove from output stream
     *
     */
    public static void removeOutputWriter(Writer output) {
        if (output == null) {
            throw new java.lang.NullPointerException(
                    "Cannot remove a null Writer");
        }
        ArrayList<Writer> al = outputList.get();
        int index = al.indexOf(output);
        if (index >= 0) {
            al.remove(index);
        }
        outputList.set(al);
    }

    /**
     * Remove all output Writers.
     */
    public static void removeAllOutputWriters() {
        ArrayList<Writer> al = outputList.get();
        al.clear();
        outputList.set(al);
    }

    /**
     * Add an error Writer.
     *
     * @param w The Writer to add to Error stream
     *
     */
    public static void addErrorWriter(Writer w) {
        if (w == null) {
            throw new java.lang.NullPointerException("Cannot add a null Writer");
        }
        ArrayList<Writer> al = errorList.get();
        al.add(w);
        errorList.set(al);
    }

    /**
     * Remove an error Writer.
     *
     * @param w The Writer to remove from error stream
     *
     */
    public static void removeErrorWriter(Writer w) {
        if (w == null) {
            throw new java.lang.NullPointerException(
                    "Cannot remove a null Writer");
        }
        ArrayList<Writer> al = errorList.get();
        int index = al.indexOf(w);
        if (index >= 0) {
            al.remove(index);
        }
        errorList.set(al);
    }

    /**
     * Remove all error Writers.
     */
    public static void removeAllErrorWriters() {
        ArrayList<Writer> al = errorList.get();
        al.clear();
        errorList.set(al);
    }

    /**
     * Flushes the current thread's output writers, or the default output if
     * none are set. Throws any exception raised while flushing.
     *
     */
    public static void flushOutputs() {
        writeException.set(null);
        flushOutput();
        Exception e = writeException.get();
        writeException.set(null);
        if (e != null) {
            throw new GaussException(e);
        }
    }

    /**
     * Flushes the current thread's output writers, or the default output if
     * none are set. Exceptions are recorded in writeException.
     *
     */
    static void flushOutput() {
        ArrayList<Writer> al = outputList.get();
        // A thread with no writers of its own flushes the default output. A failing writer does
        // not stop the others from being flushed.
        if (al.isEmpty()) {
            try {
                synchronized (defaultOutput) {
                    defaultOutput.flush();
                }
            } catch (Exception e) {
                if (writeException.get() == null) {
                    writeException.set(e);
                }
            }
        } else {
            for (int i = 0; i < al.size(); i++) {
                try {
                    al.get(i).flush();
                } catch (Exception e) {
                    if (writeException.get() == null) {
                        writeException.set(e);
                    }
                }
            }
        }
    }

    /**
     * Method called from the GAUSS Engine to get a String from the input Reader
     * (if set) to use during cons directory calls. Records an error if the
     * returned String exceeds maxBytesToRead bytes.
     *
     * @param maxBytesToRead The maximum number of bytes to read for this call.
     * @return A byte[] containing the characters to be sent back to the GAUSS
     * Engine.
     *
     */
    private static byte[] getBytes(int maxBytesToRead) {
        // Called from native code, which finds it by name and signature. Renaming it or changing
        // its parameters or return type breaks the engine's callback. The same holds for the other
        // private static byte and key methods here.
        IGaussReader r = input.get();
        // The default reply is a single zero byte, an empty terminated string.
        byte[] ret = new byte[1];
        ret[0] = 0;// null string termination
        if (r == null) {
            if (writeException.get() == null) {
                writeException.set(new GaussException(
                        "con or cons called but no input IGaussReader set."));
            }
            // With no reader, replies alternate within a call according to nextKey. The first
            // request gets the zero byte, the next the bytes of "x", then the zero byte again. The
            // "x" reply carries no terminator.
            Integer key = nextKey.get();
            if (key != 0) {
                ret = "x".getBytes();
            }
            updateNextKey(key);
            return ret;
        } else {
            try {
                String s = r.cons(maxBytesToRead);
                // getBytes uses the platform default charset, so maxBytesToRead limits encoded
                // bytes, not characters. A reply that is too long is still returned after the
                // error is recorded.
                ret = s.getBytes();
                if (ret.length > maxBytesToRead) {
                    if (writeException.get() == null) {
                        writeException.set(new GaussException(
                                "String returned by call to IGaussReader.cons()"
                                + " exceeded " + maxBytesToRead
                                + " maxBytesToRead. String:'" + s + "'"));
                    }
                }
                return ret;
            } catch (Exception e) {
                if (writeException.get() == null) {
                    writeException.set(e);
                }
                // A failing reader gets the same alternating fallback reply as a missing one.
                Integer key = nextKey.get();
                if (key != 0) {
                    ret = "x".getBytes();
                }
                updateNextKey(key);
                return ret;
            }

        }
    }

    /**
     * Method called from the GAUSS Engine to send a byte array of error
     * characters.
     *
     * @param errMsgBytes byte[] to output to the errorWriter(s);
     */
    private static void outputErrorGaussBytes(byte[] errMsgBytes) {
        // Pending output is flushed first, so text the program printed before the error appears
        // ahead of it.
        flushOutput();
        String s = new String(errMsgBytes);
        // errorMsgNo counts chunks received during this call, not lines. With the default limit of
        // 6, chunks 7 and later are still written to the error writers below but are left out of
        // errorMsg, and so out of the GaussErrorLogException.
        int no = errorMsgNo.get();// add the error message to the errorMsg
        // string if we haven't got too many
        // errors
        if (no < MAX_NUMBER_OF_ERROR_MESSAGES) {
            String currentError = errorMsg.get();
            if (currentError != null) {
                errorMsg.set(currentError + s);
            } else {
                errorMsg.set(s);
            }
            errorMsgNo.set(no + 1);
        }
        outputIoString(s, errorList.get(), true, true);
    }

    /**
     * Method called from the GAUSS Engine to send a byte array of output
     * characters to the output writer(s).
     *
     * @param outBytes byte array to output
     */
    private static void outputGaussBytes(byte[] outBytes) {
        String s = new String(outBytes);
        outputIoString(s, outputList.get(), false, false);
    }

    /**
     * Method to send a String to a set of output streams. If streams is empty
     * sends to the default error or output writer and prefixes it with thread
     * info to track multithreaded output.
     *
     * @param s String to write to zero or more streams
     * @param streams The set of Writers.
     * @param isError True to use the default error writer when streams is
     * empty, otherwise the default output writer
     * @param flush If true will flush the Writer with performance penalty
     *
     */
    private static void outputIoString(String s, ArrayList<Writer> streams,
            boolean isError, boolean flush) {
        if (streams.isEmpty()) {
            // Always get the lock on defaultError before we get if first or you
            // will throw deadlocks.
            synchronized (defaultError) {
                synchronized (defaultOutput) {
                    // A header is written only when the thread changes, per writer. For example,
                    // thread A writing three messages gets one header. B then writes and gets a
                    // header, and A's next message gets a new one.
                    String currentThread = Thread.currentThread().getName();
                    String add = Gauss.nl + "Thread:"
                            + Thread.currentThread().getName() + " -- " + Gauss.nl;
                    try {
                        Writer w;
                        if (isError) {
                            w = defaultError;
                            if (!lastDefaultErrorThread.equals(currentThread)) {
                                // The writer is flushed before the header, so text still buffered
                                // from the previous thread goes out ahead of the new thread's
                                // header.
                                w.flush();
                                w.write(add);
                                lastDefaultErrorThread = currentThread;
                            }
                        } else {
                            w = defaultOutput;
                            if (!lastDefaultOutputThread.equals(currentThread)) {
                                w.flush();
                                w.write(add);
                                lastDefaultOutputThread = currentThread;
                            }
                        }
                        // This write happens while both default-writer monitors are held, so a
                        // message and its header are never split by another thread's default
                        // output or error.
                        w.write(s);
                        if (flush) {
                            w.flush();
                        }
                    } catch (Exception e) {
                        // Only the first exception of a call is kept; later ones are dropped, so
                        // the caller sees the earliest failure. Every catch in this class follows
                        // the same rule.
                        if (writeException.get() == null) {
                            writeException.set(e);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < streams.size(); i++) {
                try {
                    Writer w = streams.get(i);
                    w.write(s);
                    if (flush) {
                        w.flush();
                    }
                } catch (Exception e) {
                    if (writeException.get() == null) {
                        writeException.set(e);
                    }
                }
            }
        }

    }

    /**
     * Update the next key
     */
    private static void updateNextKey(int key) {
        // Toggles 0 to -1 and any other value to 0, giving the sequence 0, -1, 0, -1.
        if (key == 0) {
            nextKey.set(-1);
        } else {
            nextKey.set(0);
        }
    }

    /**
     * Get the current threads key (if set) from keyboard.
     */
    private static int key() {
        IGaussReader r = input.get();
        if (r == null) {
            if (writeException.get() == null) {
                writeException.set(new GaussException(
                        "key() called but no input IGaussReader set."));
            }
            // With no reader, key requests return nextKey and advance it. Three requests in one
            // call give 0, -1, 0. The cons fallback in getBytes advances the same sequence, so
            // mixing the two within a call shifts both.
            int key = nextKey.get();
            updateNextKey(key);
            return key;
        }
        try {
            return r.key();
        } catch (Exception e) {
            if (writeException.get() == null) {
                writeException.set(e);
            }
            int key = nextKey.get();
            updateNextKey(key);
            return key;
        }
    }

    /**
     * Get a key from the current thread's reader for keyw or show calls.
     *
     * @return The key code.
     */
    private static int keyw() {
        IGaussReader r = input.get();
        if (r == null) {
            if (writeException.get() == null) {
                writeException.set(new GaussException(
                        "keyw or show called but "
                        + "no input IGaussReader set."));
            }
            int key = nextKey.get();
            updateNextKey(key);
            return key;
        }
        try {
            return r.keyw();
        } catch (Exception e) {
            if (writeException.get() == null) {
                writeException.set(e);
            }
            int key = nextKey.get();
            updateNextKey(key);
            return key;
        }
    }

    /**
     * Get a possibly unprintable character value specifided at the keyboard.
     *
     * @return A character code specified by a user at the keyboard.
     *
     */
    private static int keyav() {
        IGaussReader r = input.get();
        if (r == null) {
            if (writeException.get() == null) {
                writeException.set(new GaussException(
                        "keyav() called but " + "no input IGaussReader set"));
            }
            int key = nextKey.get();
            updateNextKey(key);
            return key;
        }
        try {
            return r.keyav();
        } catch (Exception e) {
            if (writeException.get() == null) {
                writeException.set(e);
            }
            int key = nextKey.get();
            updateNextKey(key);
            return key;
        }
    }

    /**
     * Set a String, GaussStringArray or GaussMatrix, global variable in the
     * GAUSS Engine.
     *
     * @param global Name of the global variable in the GAUSS Engine
     * @param value Object containing the String, GaussMatrix or
     * GaussStringArray to set
     */
    public void setGlobal(String global, Object value) {
        global = Gauss.checkForEmptyString(global, "globalName");
        if (value == null) {
            throw new java.lang.NullPointerException(
                    "Cannot set a null global");
        }
        // String values go over as bytes in the platform default charset with no terminator
        // appended; only the global name is terminated.
        if (value instanceof String) {
            setObject(global, ((String) value).getBytes(), SET_STRING);
        } else if (value instanceof GaussMatrix) {
            setObject(global, value, SET_MATRIX);
        } else if (value instanceof GaussStringArray) {
            setObject(global, value, SET_STRING_ARRAY);
        } else {
            throw new IllegalArgumentException(
                    "global is not a String, GaussMatrix or GaussStringArray");
        }
    }

    /**
     *
     * Get the name associated with this GaussWorkspace. Note this is NOT the
     * same name as that returned by getGaussName() which refers to the name of
     * the workspace symbol in the Gauss Engine
     *
     * @return The name of the workspace
     */
    public String getName() {
        return name;
    }

    /**
     * Get the name of the file that was loaded to create this GaussWorkspace.
     * It is null if the workspace was not created via a file load.
     *
     * @return The file name associated with the GaussWorkspace creation
     */
    public String getLoadFileName() {
        return fileName;
    }

    /**
     * Get the GAUSS name of the GAUSS structure that was loaded if this
     * GaussWorkspace gaussWorkspace was loaded in via a file load. Returns null
     * if it was not loaded.
     *
     * @return The gauss name
     */
    public String getLoadGaussName() {
        return loadedGaussName;
    }

    /**
     * Set the GAUSS name of this gaussWorkspace instance.
     *
     * @param name The new GAUSS name
     *
     * @throws NullPointerException if 'name' is null.
     */
    protected void setGaussName(String name) {
        if (name == null) {
            throw new java.lang.NullPointerException(
                    "Gauss name cannot be null.");
        }
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has beed disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in setGaussName for " + this.getName()
                    + " requestReadLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            workspaceLock.requestReadLock();
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException("setGaussName() "
                    + "interrupted while waiting to access the GAUSS Engine.",
                    ie, 0);
        }
        try {
            JNI_SetGaussName(callNo,
                    (name + Gauss.STRING_TERMINATION).getBytes());
        } catch (RuntimeException re) {
            // If the engine logged messages during this call, they are thrown as a
            // GaussErrorLogException in place of re; otherwise re is rethrown. An exception thrown
            // by removeCall in the finally block replaces whichever one is propagating.
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in setGaussName for " + this.getName()
                        + " releaseReadLock() on thread:"
                        + Thread.currentThread().getName());
            }
            removeCall(true);
        }

    }

    /**
     * Get the GAUSS name of this GaussWorkspace. Note this is different name
     * from that returned by getName() which refers to the name of the Java
     * GaussWorkspace object. An empty string is returned if the GAUSS Engine
     * returns no name.
     *
     * @return The gauss name
     */
    public String getGaussName() {
        byte[] byteName = null;
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has beed disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in getGaussName for " + this.getName()
                    + " requestReadLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            workspaceLock.requestReadLock();
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException("getGaussName() "
                    + "interrupted while waiting to access the GAUSS Engine.",
                    ie, 0);
        }
        try {
            byteName = JNI_GetGaussName(callNo);
            if (byteName == null) {
                return "";
            }
            return new String(byteName);
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in getGaussName for " + this.getName()
                        + " releaseReadLock() on thread:"
                        + Thread.currentThread().getName());
            }
            removeCall(true);
        }
    }

    /**
     * Get a set a String, GaussStringArray or GaussMatrix, global variable from
     * the GAUSS Engine.
     *
     * @param global The global variable name
     *
     * @throws GaussErrorLogException when GDL errors encountered
     *
     * @return Object The requested String, GaussStringArray or GaussMatrix or
     * null if if could not be accessed.
     *
     */
    public Object getGlobal(String global) {
        global = Gauss.checkForEmptyString(global, "globalName");
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has been disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in getGlobal for " + this.getName()
                    + " requestReadLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            workspaceLock.requestReadLock();
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException("getGlobal() interrupted "
                    + "while waiting for access to GAUSS Engine.", ie, 0);
        }
        try {
            return JNI_GetGlobal(callNo,
                    (global + Gauss.STRING_TERMINATION).getBytes());
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in getGlobal for " + this.getName()
                        + " releaseReadLock() on thread:"
                        + Thread.currentThread().getName());
            }
            // removeCall(true) also runs after a normal return. If the engine logged messages
            // while the native call still returned a value, a GaussErrorLogException is thrown and
            // the value is not returned.
            removeCall(true);
        }
    }

    /**
     * The method that gets information about a GAUSS matrix. Note that it just
     * gives access to the matrix, and no data is returned.
     *
     * @param globalMatrixName The name of matrix variable
     * @return matrix information for the global whose name was passed in,
     * unless it is not a matrix in which case null
     *
     */
    public GaussMatrixInfo getMatrixInfo(String globalMatrixName) {
        globalMatrixName = Gauss.checkForEmptyString(globalMatrixName,
                "globalMatrixName");
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has beed disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in getMatrixInfo for " + this.getName()
                    + " requestReadLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            workspaceLock.requestReadLock();
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException("getMatrixInfo() "
                    + "interrupted while waiting for access to GAUSS Engine.",
                    ie, 0);
        }
        try {
            return (GaussMatrixInfo) JNI_GetMatrixInfo(callNo,
                    (globalMatrixName + Gauss.STRING_TERMINATION).getBytes());
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in getMatrixInfo for " + this.getName()
                        + " releaseReadLock() on thread:"
                        + Thread.currentThread().getName());
            }
            removeCall(true);
        }
    }

    /**
     * The method that gets the symbol type of a GAUSS global in this
     * workspace.
     *
     * @param globalName The name of the GAUSS global
     * @return The GAUSS symbol type number
     *
     */
    public int getSymbolType(String globalName) {
        globalName = Gauss.checkForEmptyString(globalName, "globalName");
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has beed disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in getSymbolType for " + this.getName()
                    + " requestReadLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            workspaceLock.requestReadLock();
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException("getSymbolType() "
                    + "interrupted while waiting for access to GAUSS Engine.",
                    ie, 0);
        }
        try {
            return JNI_GetSymbolType(callNo,
                    (globalName + Gauss.STRING_TERMINATION).getBytes());
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in getSymbolType for " + this.getName()
                        + " releaseReadLock() on thread:"
                        + Thread.currentThread().getName());
            }
            removeCall(true);
        }
    }

    /**
     * Get the total number of workspace access actions that are occuring for
     * this workspace.
     *
     * @return The number of actions
     */
    public synchronized int getNumberOfActiveCalls() {
        return activeCalls;
    }

    /**
     * Clear a global variable in the GAUSS Engine.
     *
     * @param variable The name of the variable to clear.
     *
     */
    public void clearGlobal(String variable) {
        variable = Gauss.checkForEmptyString(variable, "globalName");
        // The variable name is inserted into GAUSS program text exactly as given.
        run("clearg " + variable + ";", false, false);
    }

    /**
     *
     * Copy a global from this workspace to the toWorkspace.
     *
     * @param fromGlobalName The name of the global to copy
     * @param toWorkspace The workspace to be copied to
     * @param toGlobalName The name of the global in the target workspace
     *
     */
    public void copyGlobal(String fromGlobalName, GaussWorkspace toWorkspace,
            String toGlobalName) {
        fromGlobalName = Gauss.checkForEmptyString(fromGlobalName,
                "fromGlobalName");
        toGlobalName = Gauss.checkForEmptyString(toGlobalName, "toGlobalName");
        // Names and target are checked before either workspace's addCall, so a bad argument leaves
        // both workspaces' counters and locks untouched.
        if (toWorkspace == null) {
            throw new java.lang.NullPointerException("toWorkspace");
        }
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has beed disposed.");
        }
        // If the target cannot accept a call, this workspace's call, already counted, is ended
        // again with removeCall(false).
        int toCallNo = toWorkspace.addCall();
        if (toCallNo < 0) {
            removeCall(false);
            throw new IllegalStateException("GaussWorkspace "
                    + toWorkspace.getName() + " has beed disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in copyGlobal for " + this.getName()
                    + " requestReadLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            workspaceLock.requestReadLock();
        } catch (InterruptedException ie) {
            toWorkspace.removeCall(false);
            removeCall(false);
            throw new GaussException("getGlobal() interrupted "
                    + "while waiting for access to GAUSS Engine.", ie, 0);
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in copyGlobal for " + toWorkspace.getName()
                    + " requestWriteLock() on thread:"
                    + Thread.currentThread().getName());
        }
        // The source read lock is already held while the target write lock is requested, so both
        // are held for the native copy.
        try {
            toWorkspace.workspaceLock.requestWriteLock();
        } catch (InterruptedException ie) {
            workspaceLock.releaseLock();
            toWorkspace.removeCall(false);
            removeCall(false);
            throw new GaussException("copyGlobal()"
                    + " interrupted while waiting for access to GAUSS"
                    + " Engine.", ie, 0);
        }
        try {
            JNI_CopyGlobal(callNo,
                    (fromGlobalName + Gauss.STRING_TERMINATION).getBytes(),
                    toCallNo,
                    (toGlobalName + Gauss.STRING_TERMINATION).getBytes());
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            // Locks are released in the reverse order of acquisition, target first.
            toWorkspace.workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in copyGlobal for " + toWorkspace.getName()
                        + " releaseWriteLock() on thread:"
                        + Thread.currentThread().getName());
            }
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in copyGlobal for " + this.getName()
                        + " releaseReadLock() on thread:"
                        + Thread.currentThread().getName());
            }
            toWorkspace.removeCall(false);
            removeCall(true);
        }
    }

    /**
     *
     * Use with Gauss procedures. Call a procedure in this workspace, that
     * accepts and/or returns arguments, including matrices, strings and string
     * arrays. The request is made with the procedure name (procedureName) and
     * arguments argsToPass may contain Objects of type GaussMatrix, String or
     * GaussStringArray.
     *
     * @param procedureName Name of the procedure.
     * @param argsToPass Array containing the arguments to pass.
     *
     * @return Object[] The return values.
     */
    public Object[] call(String procedureName, Object[] argsToPass) {
        return call(procedureName, argsToPass, false);
    }

    /**
     *
     * Use with Gauss procedures. Call a procedure in this workspace, that
     * accepts and/or returns arguments, including matrices, strings and string
     * arrays. The request is made with the procedure name (procedureName) and
     * arguments argsToPass may contain Objects of type GaussMatrix, String or
     * GaussStringArray.
     *
     * @param procedureName Name of the procedure.
     * @param argsToPass Array containing the arguments to pass.
     * @param readOnly true if it is a redOnly operation, i.e. not calling any
     * function or operation which may modify the Gauss Engine.
     *
     * @return Object[] The return values.
     */
    public Object[] call(String procedureName, Object[] argsToPass,
            boolean readOnly) {
        procedureName = Gauss.checkForEmptyString(procedureName,
                "procedureName");
        if (argsToPass == null) {
            throw new java.lang.NullPointerException("args.  "
                    + "Use new Object[0] if the procedure takes no arguments");
        }
        // Arguments are checked before addCall, so an invalid or null element throws without
        // taking a lock or counting a call.
        for (int i = 0; i < argsToPass.length; i++) {
            switch (getSymbolType(argsToPass[i])) {
                case Gauss.MATRIX:
                case Gauss.STRING:
                case Gauss.STRING_ARRAY:
                    break;
                default:
                    throw new IllegalArgumentException(
                            "args[" + i + "] is not a GaussMatrix or String or"
                            + " GaussStringArray");
            }
        }
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has beed disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in call for " + this.getName() + " "
                    + (readOnly ? "requestReadLock()" : "requestWriteLock()")
                    + " on thread:" + Thread.currentThread().getName());
        }
        try {
            // readOnly calls take the shared read lock and may run alongside other readers. All
            // other calls take the exclusive write lock.
            if (readOnly) {
                workspaceLock.requestReadLock();
            } else {
                workspaceLock.requestWriteLock();
            }
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException(
                    "call() interrupted while waiting for access to GAUSS Engine.", ie, 0);
        }

        try {
            return JNI_CallProcedure(callNo,
                    (procedureName + Gauss.STRING_TERMINATION).getBytes(),
                    argsToPass, readOnly);
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in call for " + this.getName() + " "
                        + (readOnly ? "releaseReadLock()" : "releaseWriteLock()")
                        + " on thread:" + Thread.currentThread().getName());
            }
            removeCall(true);
        }
    }

    /**
     * Run the API command in program using the GAUSS compiler. The program can
     * contain multiline programs with newline characters '\n'. The program
     * always has echo set off and its trace set off. Any output is returned to
     * the current user output stream
     *
     * @param program The program to compile
     *
     */
    public void run(String program) {
        run(program, false, false);
    }

    /**
     * Run the API program using the GAUSS compiler. Any output is returned to
     * the current user's Writer
     *
     * @param program The program as a string
     * @param echo The ECHO state
     * @param trace The TRACE state
     *
     */
    public void run(String program, boolean echo, boolean trace) {
        compileExecuteSaveProgram(program, echo, trace, COMPILE_EXECUTE, null);
    }

    /**
     * Run the API program in file using the GAUSS compiler. The program always
     * has echo set off and its trace set off. Any output is returned to the
     * current user output stream
     *
     * @param file The file to run
     *
     */
    public void run(File file) {
        run(file, false, false);
    }

    /**
     * Run the API program in file using the GAUSS compiler. Any output is
     * returned to the current user's Writer
     *
     * @param file The file to compile and execute
     * @param echo The ECHO state
     * @param trace The TRACE state
     *
     */
    public void run(File file, boolean echo, boolean trace) {
        compileExecuteSaveProgram(file.getPath(), echo, trace,
                COMPILE_EXECUTE_FILE, null);
    }

    /**
     * Reinitialize this current Gauss Engine instance
     */
    public void clear() {// reinitialize the GAUSS process
        // The GAUSS "new" command is run with echo and trace off, so it takes the write lock.
        run("new", false, false);
    }

    /**
     * Load and execute a gauss program file, loaded from the specified file.
     *
     * @param fileName the file to load
     *
     */
    public void load(File fileName) {
        compileExecuteSaveProgram(fileName.getPath(), false, false,
                LOAD_EXECUTE_FILE, null);
    }

    /**
     * Save program derived from specified program to the specified file. Echo
     * is set off and trace off.
     *
     * @param program The program as a string
     * @param saveFileName The name of the file to use
     */
    public void save(String program, File saveFileName) {
        save(program, false, false, saveFileName);
    }

    /**
     * Save program derived from specified program to the specified file.
     *
     * @param program The program as a string
     * @param echo The ECHO state
     * @param trace The TRACE state
     *
     * @param saveFileName The name of the file to use
     */
    public void save(String program, boolean echo, boolean trace,
            File saveFileName) {
        compileExecuteSaveProgram(program, echo, trace, COMPILE_SAVE,
                saveFileName.getPath());
    }

    /**
     * Save program derived from program loaded from progFileNameIn to the file
     * named by progFileNameOut. Echo is set off and trace is off.
     *
     * @param progFileNameIn The program file to be loaded
     * @param progFileNameOut The program file to be saved to
     *
     */
    public void save(File progFileNameIn, File progFileNameOut) {
        save(progFileNameIn, false, false, progFileNameOut);
    }

    /**
     * Save program derived from program loaded from progFileNameIn to the file
     * named by progFileNameOut.
     *
     * @param echo the ECHO state
     * @param trace the TRACE state
     * @param progFileNameIn The program file to be loaded
     * @param progFileNameOut The program file to be saved to
     *
     */
    public void save(File progFileNameIn, boolean echo, boolean trace,
            File progFileNameOut) {
        compileExecuteSaveProgram(progFileNameIn.getPath(), echo, trace,
                COMPILE_SAVE_FILE, progFileNameOut.getPath());
    }

    /**
     * Save the current gaussWorkspace to the specified file.
     *
     * @param saveFileName the file to save the gaussWorkspace to
     *
     */
    public void saveWorkspace(File saveFileName) {
        compileExecuteSaveProgram(saveFileName.getPath(), true, true,
                SAVE_WORKSPACE, null);
    }

    /**
     *
     * @param expression A single GAUSS expression eg "2*2" can be sent to
     * execute(). Compiled and executed with ECHO and TRACE state initially off.
     *
     * @return the results of the single expression.
     */
    public Object[] execute(String expression) {
        return execute(expression, false, false);
    }

    /**
     * Execute a single GAUSS Expression.
     *
     * @param expression A single GAUSS expression eg "2*2" can be sent to
     * execute().
     *
     * @param echo the initial state of echo for executing expression
     * @param trace the initial state of trace for executing expression
     *
     * @return the results of the single expression.
     */
    public Object[] execute(String expression, boolean echo, boolean trace) {
        Object[] ret = null;
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has been disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in execute for " + this.getName() + " "
                    + (trace ? "requestReadLock()" : "requestWriteLock()")
                    + " on thread:" + Thread.currentThread().getName());
        }
        try {
            // Here the lock choice follows trace: true takes the shared read lock, false the
            // exclusive write lock.
            if (trace) {
                workspaceLock.requestReadLock();
            } else {
                workspaceLock.requestWriteLock();
            }
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException("execute() "
                    + "interrupted while waiting for access to GAUSS Engine.", ie, 0);
        }
        try {
            // The expression is checked inside the locked region. An empty or oversized expression
            // therefore throws through the catch and finally blocks, which release the lock and
            // end the call.
            expression = Gauss.checkForEmptyString(expression, "expression");
            expression = expression + Gauss.STRING_TERMINATION;//null string terminate
            byte[] termExpression = expression.getBytes();
            // The limit applies to encoded bytes, including those of Gauss.STRING_TERMINATION, not
            // to characters.
            if (termExpression.length > Gauss.MAX_EXPRESSION_BYTES) {
                throw new IllegalArgumentException(
                        "Expression exceeds " + Gauss.MAX_EXPRESSION_BYTES + " bytes.&nbsp;  '"
                        + expression.substring(0, 256) + "....'");
            }
            ret = JNI_CompileExecuteExpression(callNo, termExpression,
                    echo, trace);
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in execute for " + this.getName() + " "
                        + (trace ? "releaseReadLock()" : "releaseWriteLock()")
                        + " on thread:" + Thread.currentThread().getName());
            }
            removeCall(true);
        }
        return ret;
    }

    /**
     * Query the disposed state.
     *
     * @return true if this workspace has been disposed
     */
    public boolean hasBeenDisposed() {
        // Any handle of -1 counts as disposed, including an instance made with the no-argument
        // constructor that has not yet been given a handle.
        return getGaussWorkspaceHandle() == Gauss.NULL_HANDLE;
    }

    /**
     * Marks this GaussWorkspace as shut down. Later calls to the workspace
     * fail as if it had been disposed.
     */
    public void shutdown() {
        shutdownCalled = true;
    }

    /**
     * Dispose resources accocited with this GaussWorkspace instance. If there
     * are calls currently being made to the Workspace the call that created the
     * workspace waits until the others are completed. It then returns once this
     * instance is disposed
     *
     */
    public void dispose() {
        // Returns without locking when the handle is already -1. Otherwise the write lock is
        // granted only after every read lock taken in addCall has been released in removeCall.
        if (hasBeenDisposed()) {
            return;
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("In dispose for " + this.getName()
                    + " requestWriteLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            // Nested calls on one thread are given further read locks, so a dispose waiting here
            // cannot take the lock from between them.
            this.callDisposeLock.requestWriteLock();
        } catch (InterruptedException ie) {
            throw new GaussException("dispose() "
                    + "interrupted while waiting for calls to workspace to complete.",
                    ie, 0);
        }
        try {
            Gauss.disposeWorkspace(this);
        } finally {
            if (Gauss.DEBUG_THREADS) {
                System.out.println("Exiting dispose for " + this.getName()
                        + " releaseWriteLock() on thread:"
                        + Thread.currentThread().getName());
            }
            callDisposeLock.releaseLock();
        }
    }

    /**
     * Return the status of the GaussWorkspace object as a string.
     *
     * @return The string returned as <br>GaussWorkspace 'name' <br> loaded from
     * fileName <br> disposed or <br> active (gaussWorkspaceHandle
     * this.gaussWorkspaceHandle)
     */
    @Override
    public String toString() {
        String ret = "GaussWorkspace '" + getName() + "'";
        if (fileName != null) {
            ret += Gauss.nl + " loaded from " + fileName + Gauss.nl;
        }
        if (hasBeenDisposed()) {
            ret += " disposed ";
        } else {
            ret += " active (gaussWorkspaceHandle "
                    + getGaussWorkspaceHandle() + ")";
        }
        return ret;
    }

    /**
     * Sets the gaussWorkspaceHandle value and returns the previous one.
     *
     * @param ptr New value for gaussWorkspaceHandle
     * @return the old gaussWorkspaceHandle value
     */
    synchronized int setGaussWorkspaceHandle(int ptr) {
        // The read and the write happen under this object's monitor, so the swap is atomic with
        // respect to getGaussWorkspaceHandle.
        int ret = gaussWorkspaceHandle;
        gaussWorkspaceHandle = ptr;
        return ret;
    }

    /**
     * Gets the gaussWorkspaceHandle value.
     *
     * @return the gaussWorkspaceHandle value
     */
    synchronized int getGaussWorkspaceHandle() {
        return gaussWorkspaceHandle;
    }

    /**
     * Registers the start of a call to this workspace. Tries to take a read
     * lock on callDisposeLock, which is held until removeCall(), and resets
     * the current thread's error state.
     *
     * @return the workspace handle, or -1 if the workspace has been disposed
     * or shut down or the call lock could not be taken.
     */
    synchronized int addCall() {
        int gaussWorkspaceHandle = Gauss.NULL_HANDLE;
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in addCall for " + this.getName()
                    + " requestReadTryLock() on thread:"
                    + Thread.currentThread().getName());
        }
        // A try-lock rather than a blocking request. While dispose holds the write lock, the try
        // fails and this method returns -1 at once instead of waiting. The local handle starts at
        // -1, so a failed try falls through to that value.
        if (callDisposeLock.requestReadTryLock()) {
            // A workspace that has been shut down reports -1 like a disposed one, so every public
            // caller throws the same "has been disposed" IllegalStateException. As in the disposed
            // branch below, the read lock just taken is released first.
            if (shutdownCalled) {
                callDisposeLock.releaseLock();
                return Gauss.NULL_HANDLE;
            }
            gaussWorkspaceHandle = getGaussWorkspaceHandle();
            if (gaussWorkspaceHandle == Gauss.NULL_HANDLE) {
                if (Gauss.DEBUG_THREADS) {
                    System.out.println("Error workspace disposed in addCall for "
                            + this.getName() + " releaseReadLock() on thread:"
                            + Thread.currentThread().getName());
                }
                // The caller never reaches removeCall after a failed addCall, so the read lock
                // just taken must be released here.
                callDisposeLock.releaseLock();
                return gaussWorkspaceHandle;
            } else {
                // activeCalls counts only calls that passed both checks, since only those are
                // paired with a removeCall.
                activeCalls++;
            }
            // All per-thread call state is reset at the start of each call. Write failures and
            // engine messages are therefore reported by the call in which they arose, and the
            // nextKey fallback sequence restarts at 0 for every call.
            writeException.set(null);
            errorMsg.set(null);
            errorMsgNo.set(0);
            nextKey.set(0);
        }
        return gaussWorkspaceHandle;
    }

    /**
     * This method should always be called when a public call ends. It flushes
     * the output streams, releases the call lock and throws any collected
     * error messages or write exceptions.
     */
    synchronized void removeCall(boolean throwExceptionIfErrors) {
        // Output is flushed before the call lock is released, so a flush failure is recorded in
        // writeException and thrown below as part of this call.
        flushOutput();
        nextKey.set(0);
        activeCalls--;
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in removeCall for " + this.getName()
                    + " releaseReadLock() on thread:"
                    + Thread.currentThread().getName());
        }
        // The call lock is released before any exception below is thrown, so a failed call never
        // leaves dispose waiting on it.
        callDisposeLock.releaseLock();
        // A negative count means removeCall ran more often than addCall succeeded. The lock has
        // already been released by then.
        if (activeCalls < 0) {
            throw new IllegalStateException(
                    "Too many workspace access completed on workspace "
                    + getName());
        }
        // The error state is read and cleared before anything is thrown, so it never carries over
        // into the next call on this thread. If both an error log and a write exception exist,
        // only the GaussErrorLogException is thrown and the write exception is dropped.
        String currentError = errorMsg.get();
        errorMsg.set(null);
        errorMsgNo.set(0);
        Exception e = writeException.get();
        writeException.set(null);
        // With throwExceptionIfErrors false, as on interrupted lock waits, collected engine
        // messages are cleared without being thrown.
        if (throwExceptionIfErrors && currentError != null) {
            throw new GaussErrorLogException(currentError);
        }
        if (e != null) {
            throw new GaussException(e);
        }
    }

    /**
     * Implementation method implementing the calls to add a String, GaussMatrix
     * or GaussStringArray global to the GAUSS Engine workspace.
     *
     * @param global The name of the global variable to be set
     * @param value The byte[] of a String, a GaussMatrix or a GaussStringArray
     * containing the values to be set
     * @param action SET_MATRIX, SET_STRING or SET_STRING_ARRAY
     */
    private void setObject(String global, Object value, int action) {
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has been disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in setObject for " + this.getName()
                    + " requestWriteLock() on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            workspaceLock.requestWriteLock();
        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException("setObject() "
                    + "interrupted while waiting for access to GAUSS Engine.", ie, 0);
        }
        try {
            global = global + Gauss.STRING_TERMINATION;
            switch (action) {
                case (SET_MATRIX):
                    JNI_SetMatrix(callNo, global.getBytes(), (GaussMatrix) value);
                    break;
                case (SET_STRING):
                    JNI_SetString(callNo, global.getBytes(), (byte[]) value);
                    break;
                case (SET_STRING_ARRAY):
                    JNI_SetStringArray(callNo, global.getBytes(),
                            (GaussStringArray) value);
                    break;
                default:
                    throw new RuntimeException(" Invalid action:" + action);
            }
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in setObject for " + this.getName()
                        + " releaseWriteLock() on thread:"
                        + Thread.currentThread().getName());
            }
            removeCall(true);
        }

    }

    /**
     * Throws a GaussErrorLogException if error messages were collected during
     * the current call, clearing them.
     */
    private void throwErrorMsgException() {
        String currentError = errorMsg.get();
        errorMsg.set(null);
        errorMsgNo.set(0);
        if (currentError != null) {
            throw new GaussErrorLogException(currentError);
        }
    }

    /**
     * Implementation method for compile, execute and save methods. Calls
     * appropriate JNI method
     *
     * @param programOrFileName Program or source file name to load depending on representing
     * a program as a single string.
     * @param echo state ECHO
     * @param trace state TRACE
     * @param action defines the action to be done.
     * @param saveFileName file name to save to, or null
     */
    private void compileExecuteSaveProgram(String programOrFileName, boolean echo,
            boolean trace, int action, String saveFileName) {
        int startExecuteLine = 0;
        int callNo = addCall();
        if (callNo < 0) {
            throw new IllegalStateException(
                    "GaussWorkspace " + getName() + " has been disposed.");
        }
        if (Gauss.DEBUG_THREADS) {
            System.out.println("in compileExecuteSaveProgram for "
                    + this.getName() + " " + (trace ? "requestReadLock()"
                    : "requestWriteLock()") + " on thread:"
                    + Thread.currentThread().getName());
        }
        try {
            // Save actions take the read lock whenever echo is set; other actions only when both
            // echo and trace are set. For example, saveWorkspace passes true, true and gets the
            // read lock, while run(program) passes false, false and gets the write lock.
            switch (action) {
                case COMPILE_SAVE:
                case COMPILE_SAVE_FILE:
                    if (echo) {
                        workspaceLock.requestReadLock();
                    } else {
                        workspaceLock.requestWriteLock();
                    }
                    break;
                default:
                    if (echo && trace) {
                        workspaceLock.requestReadLock();
                    } else {
                        workspaceLock.requestWriteLock();
                    }
                    break;
            }

        } catch (InterruptedException ie) {
            removeCall(false);
            throw new GaussException(
                    "Interrupted while waiting for access to GAUSS Engine.", ie, 0);
        }
        try {
            // The program or file name is checked after the lock is taken, so an empty value
            // throws inside the try and the lock and call are still released.
            String progName = Gauss.checkForEmptyString(programOrFileName, "program or file name");
            // A newline marks the string as program text. A one-line program is passed with
            // isProgram false; for example, clear() runs "new" that way.
            boolean isProgram = progName.indexOf("\n") >= 0;
            progName = progName + Gauss.STRING_TERMINATION;//null string terminate progName
            byte[] termProgName = progName.getBytes();
            // termSaveFileName stays null for actions with no save target; only the save actions
            // pass it on.
            byte[] termSaveFileName = null;// Allow this for saveFileName==null
            if (saveFileName != null) {
                saveFileName = saveFileName + Gauss.STRING_TERMINATION;//null string terminate saveFileName
                termSaveFileName = saveFileName.getBytes();
            }
            switch (action) {
                case COMPILE_EXECUTE:
                    JNI_CompileExecuteProgram(callNo, termProgName, echo, trace,
                            isProgram);
                    break;

                case COMPILE_EXECUTE_FILE:
                    JNI_CompileExecuteProgramFile(callNo, termProgName, echo,
                            trace);
                    break;

                case COMPILE_SAVE:
                    JNI_CompileSaveProgram(callNo, termProgName, echo, trace,
                            isProgram, termSaveFileName);
                    break;

                case COMPILE_SAVE_FILE:
                    JNI_CompileSaveProgramFile(callNo, termProgName, echo, trace,
                            termSaveFileName);
                    break;

                case LOAD_EXECUTE_FILE:
                    JNI_LoadExecuteProgramFile(callNo, termProgName);
                    break;

                case SAVE_WORKSPACE:
                    JNI_SaveWorkspace(callNo, termProgName);
                    break;

                default:
                    throw new RuntimeException(" Invalid action:" + action);
            }
        } catch (RuntimeException re) {
            throwErrorMsgException();
            throw re;
        } finally {
            workspaceLock.releaseLock();
            if (Gauss.DEBUG_THREADS) {
                System.out.println("in compileExecuteSaveProgram for "
                        + this.getName() + " "
                        + (trace ? "releaseReadLock()" : "releaseWriteLock()")
                        + " on thread:" + Thread.currentThread().getName());
            }
            removeCall(true);
        }
    }

    /**
     * Swap the workspace write lock to a read lock. This method is not used.
     */
    private void swapLock() {
        workspaceLock.swapWriteToReadLock();
    }

    /**
     * The int argument receives the handle returned by addCall, and every byte[] name or program
     * carries Gauss.STRING_TERMINATION appended.
     */
    private native Object[] JNI_CompileExecuteExpression(int workSpace,
            byte[] initProgramName, boolean echoIsOn, boolean traceIsOn);

    private native void JNI_CompileExecuteProgram(int workSpace,
            byte[] initProgramName, boolean echoIsOn, boolean traceIsOn,
            boolean isProgram);

    private native void JNI_CompileExecuteProgramFile(int workSpace,
            byte[] initProgramName, boolean echoIsOn, boolean traceIsOn);

    private native void JNI_CompileSaveProgram(int workSpace,
            byte[] initProgramName, boolean echoIsOn, boolean traceIsOn,
            boolean isProgram, byte[] saveProgramName);

    private native void JNI_CompileSaveProgramFile(int workSpace,
            byte[] myFileName, boolean echoIsOn, boolean traceIsOn,
            byte[] saveProgramName);

    private native void JNI_LoadExecuteProgramFile(int workspace,
            byte[] progName);

    private native void JNI_SaveWorkspace(int workSpace, byte[] saveProgramName);

    private native void JNI_SetMatrix(int callNumber, byte[] global,
            GaussMatrix m);

    private native void JNI_SetString(int callNumber, byte[] global,
            byte[] s);

    private native void JNI_SetStringArray(int callNumber, byte[] global,
            GaussStringArray m);

    private native Object JNI_GetGlobal(int callNumber, byte[] global);

    private native void JNI_CopyGlobal(int workspaceFrom, byte[] globalFrom,
            int workspaceTo, byte[] globalTo);

    private native Object JNI_GetMatrixInfo(int callNumber, byte[] globalName);

    private native int JNI_GetSymbolType(int callNumber, byte[] globalName);

    private native Object[] JNI_CallProcedure(int workspace, byte[] procName,
            Object[] arguments, boolean readOnly);

    private static native byte[] JNI_GetGaussName(int callNumber);

    private native void JNI_SetGaussName(int callNumber, byte[] name);
}
