package com.ralnevio.common.http;

/**
 * Stand-in for the HTTP client library's response type: only named as a parameter type here.
 */
public class RequestResponseData {
}
