package com.elvovia.ad;

/**
 * ScrollTargetHelper names its log tag after this class.
 */
final class FiveAdBounce {
}
