package com.lanbelor.susi.soap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyMimeBodyPartInputStream extends InputStream {
    BufferedInputStream inStream;
    public boolean boundaryFound = false;
    byte[] boundary;
    public boolean finalBoundaryFound = false;

    public MyMimeBodyPartInputStream(BufferedInputStream inStream, byte[] boundary) {
        this.inStream = inStream;
        this.boundary = boundary;
    }

    @Override
    public int read() throws IOException {
        int value;
        if (boundaryFound) {
            return -1;
        }

        int firstChar = inStream.read();

        if (firstChar == -1) {
            boundaryFound = true;
            finalBoundaryFound = true;
            return -1;
        }

        if (firstChar != 13 && firstChar != 10) {
            return firstChar;
        }

        // Found an LF/CR and so now begin the check for the next boundary
        inStream.mark(boundary.length + 1000); // room for boundary + CR +
                                               // 1000 LWSP chars

        value = firstChar;
        if (value == 13) { // Found a CR, look for LF but if not found just
                           // reset and return
            value = inStream.read();
            if (value != 10) {
                inStream.reset();
                return 13;
            }
        }

        // Did we find a LF or CR/LF? Read boundary.
        value = inStream.read();
        if ((byte) value != boundary[0]) {
            inStream.reset();
            return firstChar;
        }

        int boundaryIndex = 0;
        while (boundaryIndex < boundary.length && ((byte) value == boundary[boundaryIndex])) {
            value = inStream.read();
            boundaryIndex++;
        }

        if (boundaryIndex != boundary.length) { // failed somewhere in the
                                                // boundary, so let's reset and
                                                // return payload.
            inStream.reset();
            return firstChar;
        }

        if (value == '-') {
            // Could be the final boundary and check for end of message (two
            // hyphens)
            value = inStream.read();
            if (value != '-') {
                inStream.reset();
                return firstChar;
            }
            // Looks like it might be the final boundary...read it
            value = inStream.read();
            while (value == ' ' || value == 9) {
                value = inStream.read(); // linear whitespace
            }

            if (value == -1) { // might be the end, but...
                finalBoundaryFound = true;
                boundaryFound = true;
                return -1;
            }

            boolean tokenChar = false;
            if (value == 13 || value == 10) {
                if (value == 13) {
                    value = inStream.read();
                    if (value != 10) {
                        inStream.reset();
                        return firstChar;
                    }
                }
            } else {
                tokenChar = true;
            }
            if (!tokenChar) {
                finalBoundaryFound = true;
                boundaryFound = true;
                return -1;
            }
            inStream.reset();
            return firstChar;
        }

        // Looks like the boundary, read until the end of the line (LWSP + CRLF)
        // or some other text appears
        while (value == ' ' || value == 9) {
            value = inStream.read();// linear whitespace
        }

        boolean tokenChar = false;
        if (value == 13 || value == 10) {
            if (value == 13) { // have to reset if we have a CR without LF
                value = inStream.read();
                if (value != 10) {
                    inStream.reset();
                    return firstChar;
                }
            }
        } else {
            tokenChar = true;
        }

        if (!tokenChar) {
            // No token characters found, so the boundary is real and this
            // message ends here.
            boundaryFound = true;
            return -1;
        }
        inStream.reset();
        return firstChar;
    }

}
