/*
 * Serves byte ranges of a file as shared sub-streams and also satisfies SAAJ's SharedInputStream
 * contract. It keeps the File it was opened from. newStream logs each requested range before
 * returning the parent's sub-stream, and writeTo buffers a range in memory before copying it to an
 * output.
 */
package com.lanbelor.susi.soap.stream;

import com.sun.xml.messaging.saaj.packaging.mime.internet.SharedInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jakarta.mail.util.SharedFileInputStream;

public class MySharedFileInputStream extends SharedFileInputStream
        implements SharedInputStream {

    private final File file;

    public MySharedFileInputStream(File file) throws IOException {
        super(file);
        this.file = file;
    }

    @Override
    public InputStream newStream(long start, long end) {
        InputStream in = super.newStream(start, end);
        System.out.println("MySharedFileInputStream1.newStream: start:" + start + " end:" + end);
        return in;
    }

    public File getFile() {
        return file;
    }

    public void writeTo(long start, long end, OutputStream out) {
        try {
            // The range must fit in an int: start 100, end 612 gives a 512-byte buffer.
            int len = (int) (end - start);
            byte[] data = new byte[len];
            // read the requested range through a sub-stream positioned relative to this stream's start
            int total = 0;
            try (InputStream in = super.newStream(start, end)) {
                // A single read may return fewer bytes than asked for, so the loop repeats until
                // len bytes are read.
                while (total < len) {
                    int count = in.read(data, total, len - total);
                    // A negative count means the stream ended early, so only the total bytes
                    // actually read are written.
                    if (count < 0) {
                        break;
                    }
                    total += count;
                }
            }
            out.write(data, 0, total);
        } catch (Exception e) {
            e.printStackTrace();
            // SharedInputStream.writeTo declares no checked exception: the failure goes up unchecked
            throw new RuntimeException(e);
        }
    }

}
