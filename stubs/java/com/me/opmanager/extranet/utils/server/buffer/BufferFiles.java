// Part of the stand-in for the host server's file-backed buffers (outside code, not in this
// repository): the file layout shared by Buffer and BatchBuffer.
package com.me.opmanager.extranet.utils.server.buffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BufferFiles {
    private static final String SUFFIX = ".buf";

    private BufferFiles() {
    }

    static File file(File dir, long number) {
        return new File(dir, String.format("%019d", number) + SUFFIX);
    }

    // The numbers of the stored files, oldest first.
    static List<Long> numbers(File dir) {
        List<Long> numbers = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(SUFFIX)) {
                    try {
                        numbers.add(Long.parseLong(name.substring(0, name.length() - SUFFIX.length())));
                    } catch (NumberFormatException e) {
                        // not one of ours
                    }
                }
            }
        }
        Collections.sort(numbers);
        return numbers;
    }

    // Written to a temporary name and then renamed, so a crash never leaves half a file under a
    // stored name.
    static void write(File dir, long number, Serializable data) throws IOException {
        dir.mkdirs();
        File tmp = new File(dir, String.format("%019d", number) + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(data);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        Files.move(tmp.toPath(), file(dir, number).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static Object copy(Object data) throws IOException, ClassNotFoundException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(data);
        }
        try (ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    static Object read(File file) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return in.readObject();
        }
    }
}
