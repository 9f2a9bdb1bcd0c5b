package com.torrotro.deployit.io;

import java.io.File;

/** A file whose content is (made) available as a file on this machine. */
public interface LocalFileBased {
    File getLocalFile();
}
