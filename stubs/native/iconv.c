/* Stand-in for libiconv: MainActivity loads the library and calls nothing of it, so an empty
 * library lets System.loadLibrary("iconv") pass. */
