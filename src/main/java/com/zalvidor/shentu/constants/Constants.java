/*
 * Holds the result codes of dealDownFile; MainActivity treats any value but NULL as a failed file.
 */
package com.zalvidor.shentu.constants;

public class Constants {
    /**
     * The result of checking a fetched extra file; NULL means it passed.
     */
    public enum ErrorCode {
        NULL,
        EXTRA_NOT_EXIST,
        EXTRA_SIZE_SERVER_NOT_EQUAL_LIST,
        EXTRA_SIZE_SERVER_NOT_EQUAL_DOWN,
        EXTRA_MD5,
        UNZIP
    }
}
