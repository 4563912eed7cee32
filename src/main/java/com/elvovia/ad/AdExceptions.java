package com.elvovia.ad;

final class AdExceptions {
    /**
     * A code that has no constant in the given type.
     */
    static final class UnknownCodeException extends Exception {
        UnknownCodeException(Class<?> type, int code) {
            super("Unknown code " + code + " for " + type.getName());
        }
    }
}
