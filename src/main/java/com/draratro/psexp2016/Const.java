/*
 * Holds the server endpoints for version queries, plus fixed names for the version file, folders
 * and the app archive.
 */
package com.draratro.psexp2016;

public class Const
{
    public static final String URL_ZIP_QUERY = "https://cdn.example/multieventapp/version.json";
    /**
     * checkForUpdatedContent reads version and url from this endpoint's JSON.
     */
    public static final String DECK_ZIP_QUERY = "https://cdn.example/multieventapp/deck-version.json";
    public static final String vsnFileName = "psx_vsn.txt";
    public static final String assetPath = "tmp";
    public static final String assetAppName = "multieventapp1";
    public static final String assetZipName = "app.zip";
}
