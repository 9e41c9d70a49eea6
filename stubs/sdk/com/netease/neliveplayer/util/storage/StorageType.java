/*
 * Stand-in for the NetEase live player SDK's StorageType (the SDK is not served): the kinds of
 * folder the SDK keeps files in; MediaDecryptor names only TYPE_FILE.
 */
package com.netease.neliveplayer.util.storage;

public enum StorageType {
    TYPE_FILE
}
