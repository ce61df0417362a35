package com.pellaTia.apptc20.utils;

import java.io.File;

/**
 * Turns a key (a section name or a subject id) into the remote url to download and the local
 * file to keep it in. Used by FileFinder.
 */
public interface UrlCreator {

	String getRemoteUrl(String sezione);

	File getFileForSezione(String sezione);
}
