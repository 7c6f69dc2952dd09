// Stand-in for the host server's file-backed data buffer (outside code, not in this repository):
// a FIFO of serializable objects, one file per object under a folder, named by an increasing
// number so that the order survives a restart. One buffer per folder.
package com.me.opmanager.extranet.utils.server.buffer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Buffer {
    private static final Map<String, Buffer> BUFFERS = new HashMap<>();

    private final File dir;
    private final ArrayDeque<Long> items = new ArrayDeque<>();
    private long nextNumber;

    private Buffer(File dir) {
        this.dir = dir;
        dir.mkdirs();
        for (long number : BufferFiles.numbers(dir)) {
            items.add(number);
        }
        nextNumber = items.isEmpty() ? 1 : items.getLast() + 1;
    }

    // The two numbers are the host's tuning settings; they do not change what is kept here.
    public static synchronized Buffer createBuffer(String dirPath, int size, int mode) {
        File dir = new File(dirPath).getAbsoluteFile().toPath().normalize().toFile();
        return BUFFERS.computeIfAbsent(dir.getPath(), k -> new Buffer(dir));
    }

    public synchronized boolean add(Object data) {
        try {
            BufferFiles.write(dir, nextNumber, (Serializable) data);
            items.add(nextNumber++);
            return true;
        } catch (IOException | ClassCastException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Could not store data in " + dir, e);
            return false;
        }
    }

    // Removes and returns the head; null when empty or when the head file cannot be read (it is
    // dropped then, so one bad file does not block the rest).
    public synchronized Object get() {
        Long number = items.poll();
        if (number == null) {
            return null;
        }
        File file = BufferFiles.file(dir, number);
        try {
            return BufferFiles.read(file);
        } catch (IOException | ClassNotFoundException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Dropping unreadable buffer file " + file, e);
            return null;
        } finally {
            file.delete();
        }
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }
}
