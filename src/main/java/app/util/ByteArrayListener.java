/*
 * Callback that hands over a received byte array together with an int value.
 */
package app.util;

public interface ByteArrayListener {

    void onBytesReceived(byte[] bytes, int c);
}
