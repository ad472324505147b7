/*
 * Reads a ByteBuffer as a bit stream, most significant bit first. bitOffset counts bits used in
 * the byte at the buffer's position, which moves only after all eight are used, so the wrapped
 * buffer's position reflects whole bytes consumed.
 */
package com.galvitro.movie.mp4;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class BitBuffer {

    private int bitOffset = 0;
    private ByteBuffer buffer;

    static BitBuffer wrap(final ByteBuffer buffer) {
        return new BitBuffer(buffer);
    }

    private BitBuffer(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Example: size 3 over bits 1,0,1 adds 4, 0 and 1 for 5.
     */
    public long getUnsigned(final int size) {
        int r = 0;
        for(int i = size; i > 0; i--) {
            r += get() << (i - 1);
        }
        return r;
    }

    /**
     * Counts leading zeros, then reads them plus the 1 as an unsigned number: bits 00101 give i =
     * 3, read 101 = 5, and return 4.
     */
    public long getGolomb() {
        int i = 1;
        while(peek()!=1) {
            next();
            i++;
        }
        return getUnsigned(i) - 1;
    }

    // signed Exp-Golomb: 1 -> 1, 2 -> -1, 3 -> 2, 4 -> -2, ...
    public long getGolombs() {
        final long g = getGolomb();
        return ((g % 2 == 0) ? -(g/2) : (g + 1)/2);
    }

    private int get() {
        int b = peek();
        next();
        return b;
    }

    private int peek() {
        return (buffer.get(buffer.position()) >> (7 - bitOffset)) & 0x01;
    }

    private void next() {
        bitOffset++;
        if(bitOffset > 7) {
            ((Buffer) buffer).position(buffer.position() + 1);
            bitOffset = 0;
        }
    }
}
