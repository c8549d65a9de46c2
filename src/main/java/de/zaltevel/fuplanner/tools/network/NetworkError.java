package de.zaltevel.fuplanner.tools.network;

/**
 * An error of a request chain. code names the place it came from, httpStatus the answer's status
 * (-1 when there was no answer).
 */
public class NetworkError {
    private final int code;
    private final int httpStatus;
    private final String message;

    public NetworkError(int code, int httpStatus, String message) {
        this.code = code;
        this.httpStatus = httpStatus;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String toString() {
        return "Error " + code + " (HTTP " + httpStatus + "): " + message;
    }
}
