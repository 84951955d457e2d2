/*
 * Holds the native library's base name and whether it has been loaded; the name can change only
 * until Gauss marks the library loaded.
 */
package com.calbevex.gaussApi5_0;

public class GaussLibrary {
	private static String sharedLibraryName = "GaussJavaApi5_0RT";
	private static boolean loaded = false;

    private GaussLibrary() {
    }

	/**
	 * The name is trimmed; null and blank names are rejected.
	 */
	public synchronized static void setName(String libraryName) {
		if (isLoaded()) {
			throw new IllegalStateException("Tried to set JNI Library Name after library '" + 
					sharedLibraryName + "' was loaded.");
		}
		if (libraryName == null) {
			throw new NullPointerException("libraryName is null");
		}
		libraryName = libraryName.trim();
		if (libraryName.length() == 0) {
			throw new IllegalArgumentException("libraryName is an empty string");
		}
		sharedLibraryName = libraryName;
	}

	public static synchronized String getName() {
		return sharedLibraryName;
	}

	public synchronized static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Package-private so only code in this package, such as Gauss.load, can mark the library
	 * loaded.
	 */
	synchronized static void setLoaded() {
		loaded = true;
	}
}
