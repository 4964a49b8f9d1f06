// Stand-in for the Fyber SDK: request errors.
package com.fyber.requesters;

public enum RequestError {
    UNKNOWN_ERROR
}
