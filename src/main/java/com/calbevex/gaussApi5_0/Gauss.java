/*
 * Loads a native library and exposes its engine through static methods: settings that may only
 * change before the engine starts, lazy engine start-up on the first workspace creation or
 * data-loop translation, a name-keyed registry of live workspaces, and a shutdown that tears them
 * all down. Strings cross to native code as NUL-terminated byte arrays in the platform default
 * charset, capped at MAX_PATH_BYTES. createWorkspace and translateDataLoop hold the read side of
 * createShutdownLock and shutdown holds its write side. initializeLock guards the initialized flag
 * and the settings, the map's own monitor guards the registry, and workspaceHandleLock serializes
 * native handle allocation. Most calls that reach native code end with GaussWorkspace.flushOutput
 * in a finally block.
 */
package com.calbevex.gaussApi5_0;

import au.com.ralmefen.utils.ReadWriteOrderedLock;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

public class Gauss {
    public static final String VERSION = "1.0.10";
    public static final String DATE = "2004/04/09";

    public static final int INVALID_SYMBOL = -1;
    public static final int SYMBOL_NOT_FOUND = 0;
    public static final int MATRIX = 6;
    public static final int PROCEDURE = 8;
    public static final int STRING = 13;
    public static final int STRING_ARRAY = 15;

    public static final int OTHER = 99;

//-----------------------------------
//  Private members
//-----------------------------------
	private static final byte[] TERMINATION_CHARS = {
		(byte)0 
	};

//-----------------------------------
//  Package private members
//-----------------------------------
	static final String STRING_TERMINATION = 
    	new String(TERMINATION_CHARS);

    /**
     * The limit counts the encoded bytes including the appended NUL, so a 1023-character ASCII
     * path (1024 bytes with NUL) passes and a 1024-character one is rejected.
     */
    static final int MAX_PATH_BYTES = 1024;  // maximum path size for log file or workspace name
	static final int MAX_EXPRESSION_BYTES = 20475;  // maximum expression size in bytes
	/**
	 * Sentinel for a workspace with no native handle; releaseWorkspaceHandle ignores it, and
	 * createWorkspace uses it to detect that creation did not finish.
	 */
	static final int NULL_HANDLE = -1;

    /**
     * Assigned once in the static initializer, inside AccessController.doPrivileged, so the
     * property permission check applies to this class rather than to its callers.
     */
    public static final String nl;

	static {
    	// Loads the native library before any native method can run; since this runs at class
    	// initialization, GaussLibrary.setName only has an effect if called before Gauss is first
    	// used.
    	load();

		nl = (String) AccessController.doPrivileged(
			    new PrivilegedAction() {
			        public Object run() {
			            String result = "\r\n";  // default to DOS format.
			            try {
			                result = System.getProperty("line.separator");
			            } catch (Throwable t) {
							// Leaves result defaulted to "\r\n".
			            }
			            return result;
			        }
			    });

    	// Assigned here, so the later declaration of byteOrderBIG_ENDIAN must keep no initializer:
    	// static initializers run in textual order and one there would overwrite this value.
    	byteOrderBIG_ENDIAN = JNI_GetByteOrder();
	}
	/**
	 * Enables trace lines around lock steps; its value is passed once when createShutdownLock is
	 * constructed, so later changes only affect the printlns in this class.
	 */
	static boolean DEBUG_THREADS = false;
	
    private static boolean byteOrderBIG_ENDIAN;

	/**
	 * Passed to JNI_Initialize when the engine first starts; changing it only matters before then.
	 */
	private static int maximumNumberOfWorkspaces = 100;

	/**
	 * Registry of live workspaces keyed by name; every access synchronizes on the map itself.
	 */
	private static HashMap<String, GaussWorkspace> workspaces = 
    	new HashMap<String, GaussWorkspace>(50);

	/**
	 * Set true only under initializeLock by the lazy start-up in createWorkspace and
	 * translateDataLoop, and reset only by shutdown.
	 */
	private static boolean initialized = false;

	/**
	 * Remembers the last value given to enableSystemErrOutput so the previous setting can be
	 * returned.
	 */
	private static Boolean systemErrEnabled = Boolean.TRUE;
	private static Object workspaceHandleLock = new Object();
	private static Object initializeLock = new Object();
	private static ReadWriteOrderedLock createShutdownLock = new ReadWriteOrderedLock(DEBUG_THREADS);

    private static final GaussException gaussException = new GaussException();
    private static final GaussMatrix gaussMatrix = new GaussMatrix();
    private static final GaussMatrixInfo gaussMatrixInfo = new GaussMatrixInfo();
    private static final GaussStringArray gaussStringArray = new GaussStringArray();
    private static final GaussWorkspace gaussWorkspace = new GaussWorkspace();
	    
	private Gauss() { }

	public static boolean isByteOrderBIG_ENDIAN() {
		return byteOrderBIG_ENDIAN;
	}

	public static void setLogFileName(String logFileName) {
		setLogFileName(logFileName, false);
	}
	
	/**
	 * Only allowed before the engine starts; the check and the native call both run under
	 * initializeLock so a concurrent start-up cannot slip between them.
	 */
	public static void setLogFileName(String logFileName, boolean append) {
		synchronized (initializeLock) {
			if (initialized) {
				throw new java.lang.IllegalStateException("Tried to setLogFileName after GAUSS was initialized.  Call GAUSS.shutdown() first.");
			}
			// A null name is allowed and reaches native code as a null array; any other name is
			// trimmed, rejected if blank, and NUL-terminated.
			if (logFileName != null) {
				logFileName = checkForEmptyString(logFileName, "logFileName");
				logFileName += STRING_TERMINATION;
			}
			// "a" appends to an existing log and "w" overwrites it; the mode string is
			// NUL-terminated too.
			String mode = (append ? "a" : "w");
			mode += STRING_TERMINATION;
			byte[] logFileNameBytes = null;
			try {
				if (logFileName != null) {
					logFileNameBytes = logFileName.getBytes();
					if (logFileNameBytes.length > MAX_PATH_BYTES) 
						throw new IllegalArgumentException("New log file name exceeds " + 
							MAX_PATH_BYTES + " bytes.  '" +	
							logFileName.substring(0, 256) + "....'");
				}
				JNI_SetLogFile(logFileNameBytes, mode.getBytes());
			}
			finally {
				// Output is flushed even when the length check or the native call throws.
				GaussWorkspace.flushOutput();
			}
		}
	}

	/**
	 * Same pre-start and length rules as setLogFileName, except that null is rejected with a
	 * NullPointerException by checkForEmptyString.
	 */
	public static void setHome(String homeDir) {
		synchronized (initializeLock) {
			if (initialized) {
				throw new java.lang.IllegalStateException("Tried to setHome after GAUSS was initialized.  Call GAUSS.shutdown() first.");
			}
			homeDir = checkForEmptyString(homeDir, "homeDir");
			homeDir += STRING_TERMINATION;
			try {
				byte[] homeDirBytes = homeDir.getBytes();
				if (homeDirBytes.length > MAX_PATH_BYTES) 
					throw new IllegalArgumentException("New GAUSS Home dir exceeds " + 
						MAX_PATH_BYTES + " bytes '" +
						homeDir.substring(0, 256) + "....'");
				JNI_SetHome(homeDirBytes);
			}
			finally {
				GaussWorkspace.flushOutput();
			}
		}
	}

	/**
	 * Sends the name of an environment variable rather than a directory, under the same rules as
	 * setHome.
	 */
	public static void setHomeVar(String environmentalVariableName) {
		synchronized (initializeLock) {
			if (initialized) {
				throw new java.lang.IllegalStateException("Tried to setHomeVar after GAUSS was initialized.  Call GAUSS.shutdown() first.");
			}
			environmentalVariableName = checkForEmptyString(environmentalVariableName, 
				"environmentalVariableName");
			environmentalVariableName += STRING_TERMINATION;
			try {
				byte[] homeVarNameBytes = environmentalVariableName.getBytes();
				if (homeVarNameBytes.length > MAX_PATH_BYTES) 
					throw new IllegalArgumentException("New GAUSS Home environmental variable exceeds " + 
						MAX_PATH_BYTES + " bytes '" +
						environmentalVariableName.substring(0, 256) + "....'");
				JNI_SetHomeVar(homeVarNameBytes);
			}
			finally {
				GaussWorkspace.flushOutput();
			}
		}
	}

	/**
	 * The key is trimmed first, so "  ws " finds a workspace registered as "ws"; returns null when
	 * the name is not registered, and never starts the engine.
	 */
	public static GaussWorkspace getWorkspace(String workspaceName) {
		workspaceName = checkForEmptyString(workspaceName, "workspaceName");
		GaussWorkspace workspace = null;
        synchronized(workspaces) {
			workspace = workspaces.get(workspaceName);
		}
		return workspace;
	}

	/**
	 * Returns null when native code reports no log file, whereas getHome throws and getHomeVar
	 * returns an empty string in the same case.
	 */
	public static String getLogFileName() {
        synchronized(initializeLock) {
    		try {
    			byte[] bytes = JNI_GetLogFile();
				if (bytes == null) {
					return null;
				}
				return new String(bytes);
    		}
    		finally {
				GaussWorkspace.flushOutput();
    		}
    	}
	}

	public static String getJNIVersion() {
        synchronized (initializeLock) {
    		try {
				byte[] bytes = JNI_GetJNIVersion();
				return GaussLibrary.getName() + " " + new String(bytes);
    		}
    		finally {
				GaussWorkspace.flushOutput();
    		}
    	}
	}

	public static String getHome() {
        synchronized(initializeLock) {
    		try {
    			byte[] bytes = JNI_GetHome();
				if (bytes == null) {
					throw new GaussException("getHome() returned null");
				}
				return new String(bytes);
    		}
    		finally {
				GaussWorkspace.flushOutput();
    		}
    	}
	}

	public static String getHomeVar() {
        synchronized(initializeLock) {
    		try {
    			byte[] bytes = JNI_GetHomeVar();
				if (bytes == null) {
					return "";
				}
				return new String(bytes);
    		}
    		finally {
				GaussWorkspace.flushOutput();
    		}
    	}
	}

	/**
	 * Returns the setting in effect before the call; the native call runs first, so if it throws,
	 * systemErrEnabled keeps its old value.
	 */
	public static boolean enableSystemErrOutput(boolean enable) {
        synchronized(initializeLock) {
			if (initialized) {
				throw new java.lang.IllegalStateException("Tried to enableSystemErrOutput after GAUSS was initialized.  Call GAUSS.shutdown() first.");
			}
    		try {
    			JNI_SetSystemErrOutput(enable);
    			boolean oldVal = systemErrEnabled.booleanValue();
    			systemErrEnabled = Boolean.valueOf(enable);
    			return oldVal;
    		}
    		finally {
				GaussWorkspace.flushOutput();
    		}
    	}
	}

    /**
	 * Shuts down and disposes all GaussWorkspaces, then shuts down the GAUSS engine.
	 */
    public static void shutdown() {
    	if (DEBUG_THREADS) {
    		System.out.println("in shutdown request ShutDown WriteLock() on thread:" + 
        		Thread.currentThread().getName());
    	}

    	try {
    		createShutdownLock.requestWriteLock();
    	}
    	catch (InterruptedException e) {
    		throw new GaussException("Call to shutdown() interrupted.", e, 0);
    	}
		
		// All createWorkspace, translateDataLoop,initialization 
		//  requests will be blocked as soon as shutdown() executes the following.
		//  Any related remaining work in the pipeline is completed prior to 
		//  the following executing.  shutdown() is cleared to execute and all 
		//  processes catching up wait until it is done.
		try {
			// Returns early if the engine never started; the finally block still releases the
			// write lock.
			if (!initialized) return;
			synchronized (initializeLock) {
				if (initialized) {
					GaussWorkspace[] archive = null;
					synchronized (workspaces) {
						// Copied to an array so the map lock is not held while each workspace
						// shuts down and is disposed.
						archive = workspaces.values().toArray(new GaussWorkspace[0]);
					}
					// Every workspace is shut down before any is disposed.
					for (int i = 0; i < archive.length; i++) {
						archive[i].shutdown();
					}
					for (int i = 0; i < archive.length; i++) {
						archive[i].dispose();
					}
					synchronized (workspaces) {
						workspaces.clear();
					}
					JNI_Shutdown();
					// Resetting the flag lets a later create or translate call start the engine
					// again and lets the pre-start setters work again.
					initialized = false;
				}
			}
		}
		finally {
			if (DEBUG_THREADS) {
				System.out.println("exiting shutdown release ShutDown WriteLock() on thread:" + 
            		Thread.currentThread().getName());
			}
			createShutdownLock.releaseLock();
			GaussWorkspace.flushOutput();
		}
	}

	/**
	 * Writes into a new temporary file whose name starts with "jdl" and takes the default ".tmp"
	 * suffix, marked for deletion when the JVM exits.
	 */
	public static File translateDataLoop(File srcFile) {
		File dstFile = null;
		try {
			dstFile = File.createTempFile("jdl", null);
		}
		catch (java.io.IOException e) {
			throw new GaussException("Could not create temporary file.", e);
		}
		dstFile.deleteOnExit();
		return translateDataLoop(srcFile, dstFile);
	}

	/**
	 * Both paths are NUL-terminated and length-checked before any lock is taken, so an over-long
	 * path fails without starting the engine.
	 */
	public static File translateDataLoop(File srcFile, File dstFile) {
		int errorCode = 0;
    
		String srcFileName = srcFile.getPath();
		String dstFileName = dstFile.getPath();

		srcFileName += STRING_TERMINATION;
		byte[] srcFileNameBytes = srcFileName.getBytes();
		if (srcFileNameBytes.length > MAX_PATH_BYTES) 
			throw new IllegalArgumentException("srcFileName exceeds " + 
				MAX_PATH_BYTES + " bytes.  '" +
				srcFileName.substring(0, 256) + "....'");
				
		dstFileName += STRING_TERMINATION;
		byte[] dstFileNameBytes = dstFileName.getBytes();
		if (dstFileNameBytes.length > MAX_PATH_BYTES) 
			throw new IllegalArgumentException("srcFileName exceeds " + 
				MAX_PATH_BYTES + " bytes.  '" +
				dstFileName.substring(0, 256) + "....'");

    	if (DEBUG_THREADS) {
    		System.out.println("in translateDataLoop request GAUSS ReadLock() on thread:" + 
        		Thread.currentThread().getName());
    	}

    	try {
    		createShutdownLock.requestReadLock();
    	}
    	catch (InterruptedException e) {
    		throw new GaussException(" translateDataLoop() interrupted while waiting for GAUSS Engine to " +
    					"shutdown()/initialize().", e, 0);
    	}

		try {
			// Starts the engine on first use; the second check under initializeLock keeps two
			// threads from both calling JNI_Initialize.
			if (!initialized) {
				synchronized (initializeLock) {
					if (!initialized) {
						JNI_Initialize(maximumNumberOfWorkspaces);
						initialized = true;
					}
				}
			}
			errorCode = JNI_TranslateDataLoop(srcFileNameBytes, dstFileNameBytes);
			// A positive result is an error count and becomes an exception, e.g. 3 gives
			// "translateDataLoop had 3 errors."; zero or a negative result returns dstFile.
			if (errorCode > 0) {
				throw new GaussException("translateDataLoop had " + errorCode + " errors.");
			}
		}
		finally {
    		if (DEBUG_THREADS) {
    			System.out.println("exiting translateDataLoop release GAUSS ReadLock() on thread:" + 
            		Thread.currentThread().getName());
    		}
    		createShutdownLock.releaseLock();
			GaussWorkspace.flushOutput();
		}
		return dstFile;
	}

    /**
     * Reads the flag without taking initializeLock.
     */
    static boolean initialized() {
		return initialized;
	}

    /**
     * Registers the workspace by name, obtains a native handle, loads the workspace from its load
     * file or creates it empty, and stores the handle last, so a stored handle marks success for
     * the finally block.
     */
    static void createWorkspace( GaussWorkspace workspace ) {
		int workspaceHandle = Gauss.NULL_HANDLE;
    	if (DEBUG_THREADS) {
    		System.out.println("in createWorkspace for " + workspace.getName() +
    			" request GAUSS ReadLock() on thread:" + 
        		Thread.currentThread().getName());
    	}

    	try {
    		createShutdownLock.requestReadLock();
    	}
    	catch (InterruptedException e) {
    		throw new GaussException("createWorkspace() interrupted while waiting for GAUSS Engine to " +
    					"shutdown()/initialize().", e, 0);
    	}

		try {
			if (!initialized) {
				synchronized (initializeLock) {
					if (!initialized) {
						JNI_Initialize(maximumNumberOfWorkspaces);
						initialized = true;
					}
				}
			}
			String workspaceName = workspace.getName();
			synchronized(workspaces) {
				// Both checks and the put happen under one map lock, so two threads cannot
				// register the same name.
				if (!workspace.hasBeenDisposed()) {
					throw new IllegalArgumentException("GaussWorkspace '" + 
							workspaceName +  "' is already active.");
				}
				if (workspaces.containsKey(workspace.getName())) {
					throw new IllegalArgumentException("GaussWorkspace '" + 
							workspaceName +  "' already exists.");
				}
				workspaces.put(workspace.getName(), workspace);
			}
			workspaceName += STRING_TERMINATION;
			byte[] workspaceNameBytes = workspaceName.getBytes();
			byte[] workspaceLoadFileNameBytes = null;
			String workspaceLoadFileName = null;

			if ((workspaceLoadFileName = workspace.getLoadFileName()) != null) {
				workspaceLoadFileName += STRING_TERMINATION;
				workspaceLoadFileNameBytes = workspaceLoadFileName.getBytes();
			}

			// The name length is checked after the name is registered; a throw here is undone by
			// the finally block.
			if (workspaceNameBytes.length > MAX_PATH_BYTES) 
				throw new IllegalArgumentException("New workspace name exceeds " + 
					MAX_PATH_BYTES + " bytes '" +
					workspaceName.substring(0, 256) + "....'");
			workspaceHandle = getFreeWorkspaceHandle();
			if (workspaceLoadFileName != null) {
				JNI_LoadWorkspace(workspaceNameBytes, workspaceLoadFileNameBytes, workspaceHandle);
			}
			else {
				JNI_CreateWorkspace(workspaceNameBytes, workspaceHandle);
			}
			workspace.setGaussWorkspaceHandle(workspaceHandle);
		}
		finally {
			// A handle still at NULL_HANDLE means a step failed. Example: if a second workspace
			// named "ws" is rejected as a duplicate, the map still holds the first object, so the
			// identity check leaves it registered; releaseWorkspaceHandle does nothing when no
			// handle was obtained.
			if (workspace.getGaussWorkspaceHandle() == Gauss.NULL_HANDLE) {
            	synchronized(workspaces) {
					// Only unregister the entry this call added.
					if (workspaces.get(workspace.getName()) == workspace) {
						workspaces.remove(workspace.getName());
					}
            	}
				releaseWorkspaceHandle(workspaceHandle);
			}
    		if (DEBUG_THREADS) {
    			System.out.println("exiting createWorkspace for " + workspace.getName() + 
    				" release GAUSS ReadLock() on thread:" + 
            		Thread.currentThread().getName());
    		}
    		createShutdownLock.releaseLock();
			GaussWorkspace.flushOutput();
		}
	}

    /**
     * Does nothing when the engine is not running or the workspace is already disposed. The handle
     * is swapped to NULL_HANDLE and the name removed under one map lock, then the previous handle
     * returned by the swap is freed natively outside that lock.
     */
    static void disposeWorkspace( GaussWorkspace workspace ) {
    	int workspaceHandle = Gauss.NULL_HANDLE;
    	if (DEBUG_THREADS) {
    		System.out.println("in disposeWorkspace for " + workspace.getName() +
    			" on thread:" + 
        		Thread.currentThread().getName());
    	}
		try {
			if (!initialized) {
				return;
			}
			synchronized(workspaces) {
				if (workspace.hasBeenDisposed()) {
					return;
				}

				// Clears GaussWorkspace handle.
				workspaceHandle = workspace.setGaussWorkspaceHandle(Gauss.NULL_HANDLE);

				workspaces.remove(workspace.getName());
			}
			JNI_FreeWorkspace(workspaceHandle);
		}
		finally {
			// Returns the handle to the pool even when JNI_FreeWorkspace throws; on the early
			// returns the handle is still NULL_HANDLE, so nothing is released.
			releaseWorkspaceHandle(workspaceHandle);
			GaussWorkspace.flushOutput();
    		if (DEBUG_THREADS) {
    			System.out.println("exiting disposeWorkspace for " + workspace.getName() + 
    				" on thread:" + 
            		Thread.currentThread().getName());
    		}
		}
	}

//----------------------------------------------------------------------
//    package private methods.
//----------------------------------------------------------------------
	static String checkForEmptyString(String value,
		                                 String valueName) {
		// Null gives a NullPointerException whose message is valueName; otherwise the trimmed
		// value is returned, e.g. "  ws1 " becomes "ws1", and all-whitespace input is rejected.
		if (value == null) {
			throw new NullPointerException(valueName);
		}
		value = value.trim();
		if (value.length() == 0) {
			throw new IllegalArgumentException(valueName + " is an empty string");
		}
		return value;
	}


//----------------------------------------------------------------------
//    Private methods.
//----------------------------------------------------------------------
    private static int getFreeWorkspaceHandle() throws GaussException {
		// Requires a started engine; allocation is serialized on workspaceHandleLock.
		if (!initialized) {
			throw new java.lang.IllegalStateException("Tried to getFreeWorkspaceHandle before GAUSS Engine initialized.");
		}
    	synchronized(workspaceHandleLock) {
    		return JNI_GetFreeWorkspaceHandle();
    	}
	}

    private static void releaseWorkspaceHandle(int workspaceHandle) throws GaussException {
		// NULL_HANDLE is ignored so callers may pass a handle that was never obtained. The locks
		// are taken as initializeLock then workspaceHandleLock; code taking both should keep that
		// order.
		if (workspaceHandle != Gauss.NULL_HANDLE) {
    		synchronized(initializeLock) {
				if (!initialized) {
					throw new java.lang.IllegalStateException("Tried to releaseWorkspaceHandle before GAUSS Engine initialized.");
				}
	    		synchronized(workspaceHandleLock) {
	    			JNI_ReleaseWorkspaceHandle(workspaceHandle);
	    		}
    		}
    	}
	}

//-----------------------------------
//  Native methods that interface to GAUSS C API
//-----------------------------------
    private native static boolean JNI_GetByteOrder();

    private native static void JNI_Initialize( int maxWorkspaces );
    
    private native static void JNI_Shutdown();

    private native static byte[] JNI_GetJNIVersion();

    private native static void JNI_SetSystemErrOutput( boolean val );

    private native static void JNI_SetLogFile(byte[] logFileNameBytes, byte[] mode);
    private native static void JNI_SetHome(byte[] homeDirBytes);
    private native static void JNI_SetHomeVar(byte[] homeVarNameBytes);
    private native static byte[] JNI_GetLogFile();
    private native static byte[] JNI_GetHome();
    private native static byte[] JNI_GetHomeVar();


//-----------------------------------
//  Native workspace methods that interface to GAUSS C API
//-----------------------------------
    private native static void JNI_FreeWorkspace( int workspaceHandle );
    private native static void JNI_ReleaseWorkspaceHandle( int workspaceHandle );

    private native static int JNI_GetFreeWorkspaceHandle();

    private native static void JNI_CreateWorkspace(byte[] workspaceNameBytes, int gaussHandle);
    private native static void JNI_LoadWorkspace(byte[] workspaceNameBytes, byte[] loadFileNameBytes, int gaussHandle);
    private native static int JNI_TranslateDataLoop(byte[] srcFileNameBytes, byte[] dstFileNameBytes);

	/**
	 * Resolves jgrte/<library name> against the working directory, using .dll when os.name
	 * contains "Win" and .so otherwise, and passes the absolute path as System.load requires. The
	 * loaded flag is set only after System.load returns, so a failed load leaves it false.
	 */
	private synchronized static void load() {
		if (GaussLibrary.isLoaded()) return;

		String defaultSuffix = 
			((System.getProperty("os.name").indexOf("Win") > -1) ? ".dll" : ".so");
		System.load(new File("jgrte/" + GaussLibrary.getName() + defaultSuffix).getAbsolutePath());
		GaussLibrary.setLoaded();
	}

    /**
     * Rejects zero and negative counts, and only works before the engine starts because the value
     * is read by JNI_Initialize at that point.
     */
    public static void setMaximumNumberOfWorkspaces(int maximumNumberOfWorkspaces) {
    	if (maximumNumberOfWorkspaces <= 0) {
    		throw new IllegalArgumentException("maxWorkspaces must be > 0");
    	}

        synchronized(initializeLock) {
			if (initialized) {
				throw new java.lang.IllegalStateException("Tried to setMaximumNumberOfWorkspaces after GAUSS was initialized.  Call GAUSS.shutdown() first.");
			}
			Gauss.maximumNumberOfWorkspaces = maximumNumberOfWorkspaces;
    	}
    }

    /**
     * Read without initializeLock.
     */
    public static int getMaximumNumberOfWorkspaces() {
    	return Gauss.maximumNumberOfWorkspaces;
    }
}
