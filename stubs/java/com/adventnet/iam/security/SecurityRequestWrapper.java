// Stand-in for the host's request security wrapper (outside code, not in this repository): reads
// the request's headers and writes its body to a temporary file.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;

public class SecurityRequestWrapper {
    private final HttpServletRequest request;

    private SecurityRequestWrapper(HttpServletRequest request) {
        this.request = request;
    }

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        return new SecurityRequestWrapper(request);
    }

    public String getContentType() {
        return request.getContentType();
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    public String getRemoteHost() {
        return request.getRemoteHost();
    }

    // The whole body in a new temporary file, removed when the JVM exits.
    public UploadedFileItem getStreamContentAsFile() throws IOException {
        File file = File.createTempFile("upload-", ".tmp");
        file.deleteOnExit();
        try (InputStream in = request.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new UploadedFileItem(file);
    }
}
