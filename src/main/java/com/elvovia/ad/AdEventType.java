/*
 * Gives each ad event kind a fixed integer code; fromCode scans values() for a match and throws
 * UnknownCodeException for any code not listed, such as 6, 12 or 13.
 */
package com.elvovia.ad;

enum AdEventType {
    IMPRESSION(1),
    VIEW_THROUGH(2),
    REDIRECT(3),
    PLAY_TIME(4),
    QUESTIONNAIRE(5),
    LOAD(7),
    CLOSE(8),
    PAUSE(9),
    RESUME(10),
    REPLAY(11),
    PROXY_SEND(14),
    ENTER_FULL_SCREEN(15),
    EXIT_FULL_SCREEN(16),
    SEEK(17),
    VIMP(18),
    OPEN_URL(19),
    READY(20),
    STALLED(21),
    RECOVERED(22),
    ;

    /**
     * Codes are unique in the list, so the first match fromCode finds is the only one.
     */
    final int code;
    AdEventType(int code) {
        this.code = code;
    }
    static AdEventType fromCode(int code) throws AdExceptions.UnknownCodeException {
        for (AdEventType a : AdEventType.values()) {
            if (a.code == code) {
                return a;
            }
        }
        throw new AdExceptions.UnknownCodeException(AdEventType.class, code);
    }
}
