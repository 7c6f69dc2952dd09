// Stand-in for the host server's batching file buffer (outside code, not in this repository):
// add queues a copy in memory (what the caller changes later is not queued); transferData writes the queue to disk as batch files of at most batchSize
// objects, named by an increasing number so that the order survives a restart; the oldest batch is
// read with getNextBatch and removed with deleteFirst.
package com.me.opmanager.extranet.utils.server.buffer;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BatchBuffer {
    private final File dir;
    private final int batchSize;
    private final List<Object> queued = new ArrayList<>();
    private final ArrayDeque<Long> batches = new ArrayDeque<>();
    private long nextNumber;

    public BatchBuffer(String dirPath, int batchSize) {
        this.dir = new File(dirPath);
        this.batchSize = Math.max(1, batchSize);
        dir.mkdirs();
        batches.addAll(BufferFiles.numbers(dir));
        nextNumber = batches.isEmpty() ? 1 : batches.getLast() + 1;
    }

    public synchronized void add(Object data) {
        try {
            queued.add(BufferFiles.copy(data));
        } catch (IOException | ClassNotFoundException e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Dropping an object that cannot be serialized: " + data, e);
        }
    }

    // A batch that fails to write stays queued for the next call, unless its objects cannot be
    // serialized at all: such a batch would never be written, so it is dropped.
    public synchronized void transferData() {
        while (!queued.isEmpty()) {
            int n = Math.min(batchSize, queued.size());
            Vector<Object> batch = new Vector<>(queued.subList(0, n));
            try {
                BufferFiles.write(dir, nextNumber, batch);
            } catch (ObjectStreamException e) {
                Logger.getLogger("rcerr").log(Level.SEVERE, "Dropping a batch that cannot be serialized: " + batch, e);
                queued.subList(0, n).clear();
                continue;
            } catch (IOException e) {
                Logger.getLogger("rcerr").log(Level.SEVERE, "Could not write a batch to " + dir, e);
                return;
            }
            batches.add(nextNumber++);
            queued.subList(0, n).clear();
        }
    }

    // The oldest batch on disk, left in place; null when there is none. A batch file that cannot
    // be read is dropped so that it does not block the ones behind it.
    public synchronized Vector getNextBatch() {
        while (!batches.isEmpty()) {
            File file = BufferFiles.file(dir, batches.peek());
            try {
                return (Vector) BufferFiles.read(file);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                Logger.getLogger("rcerr").log(Level.SEVERE, "Dropping unreadable batch file " + file, e);
                file.delete();
                batches.poll();
            }
        }
        return null;
    }

    public synchronized void deleteFirst() {
        Long number = batches.poll();
        if (number != null) {
            BufferFiles.file(dir, number).delete();
        }
    }
}
