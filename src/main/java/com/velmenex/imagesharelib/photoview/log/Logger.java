/*
 * Logging abstraction with debug and info levels, each taking a tag and a message and returning an
 * int.
 */
package com.velmenex.imagesharelib.photoview.log;

public interface Logger {
    int debug(String tag, String msg);
    int info(String tag, String msg);
}
