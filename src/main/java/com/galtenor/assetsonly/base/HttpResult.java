/*
 * Plain holder for the status code and body of one NetworkUtil response.
 */
package com.galtenor.assetsonly.base;

/**
 * Result of a NetworkUtil request: the HTTP status (-1 when none was read) and the body of a 200.
 */
public class HttpResult {
    public int code;
    public String content;
}
