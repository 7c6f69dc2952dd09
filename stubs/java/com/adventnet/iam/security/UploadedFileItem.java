// Stand-in for the host's uploaded-file holder (outside code, not in this repository).
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final File file;

    public UploadedFileItem(File file) {
        this.file = file;
    }

    public File getUploadedFile() {
        return file;
    }
}
