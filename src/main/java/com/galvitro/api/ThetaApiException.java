package com.galvitro.api;

/**
 * Failure of a call to the web API. When the server answered with an error, the HTTP status and
 * the error code of its body ({"error": {"code": ...}}) are kept; when the request itself failed,
 * the cause is kept and the status is 0 and the code null.
 */
public class ThetaApiException extends Exception {

    private int status;

    private String code;

    /**
     * @param cause the exception that stopped the request
     */
    public ThetaApiException(Throwable cause) {
        super(cause);
    }

    /**
     * @param status HTTP status of a response without an error code
     */
    public ThetaApiException(int status) {
        this(status, null);
    }

    /**
     * @param status HTTP status of the response
     * @param code   error code of the response body
     */
    public ThetaApiException(int status, String code) {
        super("status : " + status + ", code : " + code);
        this.status = status;
        this.code = code;
    }

    /**
     * get HTTP status
     *
     * @return HTTP status, 0 when no response was received
     */
    public int getStatus() {
        return status;
    }

    /**
     * get error code
     *
     * @return error code of the response body, or null
     */
    public String getCode() {
        return code;
    }
}
