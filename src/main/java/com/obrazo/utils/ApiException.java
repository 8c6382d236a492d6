/*
 * Unchecked exception that sorts failed API calls into three kinds through its static factories.
 * HTTP errors keep the URL and response and build their message from the status code and reason.
 * Network and unexpected errors wrap the cause as the exception's cause, take its message, and
 * leave url and response null.
 */
package com.obrazo.utils;

import java.io.IOException;

import retrofit2.Response;

public class ApiException extends RuntimeException {

    public static ApiException httpError(String url, Response response) {
        // For a 404 response whose reason is Not Found, the message becomes "404 Not Found".
        String message = response.code() + " " + response.message();
        return new ApiException(message, url, response, Kind.HTTP, null);
    }

    public static ApiException networkError(IOException exception) {
        return new ApiException(exception.getMessage(), null, null, Kind.NETWORK, exception);
    }

    public static ApiException unexpectedError(Throwable exception) {
        return new ApiException(exception.getMessage(), null, null, Kind.UNEXPECTED, exception);
    }

    private final Kind kind;
    private final Response response;

    private final String url;

    private ApiException(String message, String url, Response response,
                         Kind kind, Throwable exception) {
        super(message, exception);
        this.url = url;
        this.response = response;
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    public Response getResponse() {
        return response;
    }

    public String getUrl() {
        return url;
    }

    public enum Kind {
        NETWORK,
        HTTP,
        UNEXPECTED
    }
}
