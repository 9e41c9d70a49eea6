/*
 * Stand-in for ExoPlayer's ExoPlaybackException (ExoPlayer is not served): the checked
 * exception that renderer methods declare.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
