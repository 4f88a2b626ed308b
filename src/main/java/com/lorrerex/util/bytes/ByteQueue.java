package com.lorrerex.util.bytes;

/**
 * First-in, first-out byte buffer. The capacity is the starting size: writing more makes it grow.
 */
public final class ByteQueue {
    private byte[] data;
    private int head = 0;
    private int count = 0;

    public ByteQueue(int capacity) {
        this.data = new byte[Math.max(capacity, 1)];
    }

    public void write(byte[] b, int len) {
        if (this.count + len > this.data.length) {
            int kept = this.count;
            byte[] bigger = new byte[Math.max(this.data.length * 2, kept + len)];
            read(bigger, kept);
            this.data = bigger;
            this.head = 0;
            this.count = kept;
        }
        for (int i = 0; i < len; i++) {
            this.data[(this.head + this.count + i) % this.data.length] = b[i];
        }
        this.count += len;
    }

    /**
     * Takes up to len bytes from the front into b and returns how many it took.
     */
    public int read(byte[] b, int len) {
        int n = Math.min(len, this.count);
        for (int i = 0; i < n; i++) {
            b[i] = this.data[(this.head + i) % this.data.length];
        }
        this.head = (this.head + n) % this.data.length;
        this.count -= n;
        return n;
    }

    public int available() {
        return this.count;
    }
}
