/*
 * Receives each read sample with its time and flags, then end-of-stream.
 */
package com.elvovia.ad;

interface SampleCallback {
    void onData(byte[] data, int offset, int size, long writeHead, int flags);
    void onEndOfStream();
}
