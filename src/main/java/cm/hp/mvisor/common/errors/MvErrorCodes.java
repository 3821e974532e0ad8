/*
 * Fixed message texts for the failures a capture destination can report when a capture session
 * operation does not succeed. The class only holds static string constants, so callers use these
 * fields instead of repeating the wording.
 */
package cm.hp.mvisor.common.errors;

/**
 * Messages of the errors that a capture destination reports for a capture
 * session operation.
 */
public final class MvErrorCodes {

    /**
     * The values are complete sentences rather than numeric codes, so editing a text changes the
     * message everywhere this constant is used.
     */
    public static final String TIMEOUT_ERROR = "Capture destination did not answer in time";
    public static final String FAILURE = "Capture destination failed the operation";
    public static final String INVALID_OPERATION_REQUEST = "Invalid operation request";
    public static final String INVALID_SESSION = "Capture session is not known to the destination";
    public static final String SESSION_EXISTS = "Capture session already exists on the destination";
    public static final String PORT_INUSE = "UDP port is already in use on the destination";
    public static final String VERSION_MISMATCH = "Capture destination version mismatch";
    public static final String DECODE_ERROR = "Capture destination could not decode the request";
    public static final String INVALID_USER = "Invalid user";
    public static final String INVALID_FILE_LOCATION = "Invalid capture file location";
    public static final String FILE_EXISTS_ERROR = "Capture file already exists";
    public static final String CAPFILE_CREATION_FAILED = "Capture file could not be created";
    public static final String LIVE_SESSION_CREATE_ERROR = "Live capture session could not be created";
    public static final String MAX_TAPS_ERROR = "Maximum number of capture sessions reached";
    public static final String TSHARK_ERROR = "tshark failed on the destination";
    public static final String CURL_ERROR = "Capture file transfer failed";
    public static final String NO_PACKETS_ERROR = "No packets captured";
    public static final String ZIP_ERROR = "Capture file could not be compressed";
    /**
     * This differs from FAILURE above: FAILURE says the destination failed the operation, while
     * this one only says the session operation failed and names no cause.
     */
    public static final String FAILED = "Capture session operation failed";

    /**
     * The constructor is private and the class is final, so the class cannot be created or
     * extended and only the static fields can be used.
     */
    private MvErrorCodes() {
    }
}
