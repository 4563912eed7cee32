/*
 * A checked exception that keeps a message and its underlying cause.
 */
package com.elvovia.ad;

final class AudioException extends Exception {
    AudioException(String message, Throwable cause) {
        super(message, cause);
    }
}
