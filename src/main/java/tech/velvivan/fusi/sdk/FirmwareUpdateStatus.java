/*
 * Describes one step of a firmware update as a stage code, a text message and a progress number,
 * all fixed at construction. Constants 0 to 4 name the stages in order and negative constants name
 * failures; FusiOTAMessageFactory maps both sets to messages.
 */
package tech.velvivan.fusi.sdk;

public class FirmwareUpdateStatus {

    public static final int OTA_BEGIN = 0;
    public static final int OTA_PREPARING = 1;
    public static final int OTA_CHECKING_FIRMWARE_INFO = 2;
    public static final int OTA_TRANSMITTING_FIRMWARE_DATA = 3;
    public static final int OTA_COMPLETE = 4;

    /**
     * Error codes run from -1 to -13; FusiOTAMessageFactory has no message for -13, so that code
     * gets its unknown-error default.
     */
    public static final int ERROR_OTA_AP_NOT_ALLOWED = -4;
    public static final int ERROR_CONNECTION_TIMEOUT = -1;
    public static final int ERROR_BATTERY_LOW = -2;
    public static final int ERROR_OTA_DISABLED = -3;
    public static final int ERROR_OTA_CMD = -5;
    public static final int ERROR_OTA_CRC = -7;
    public static final int ERROR_OTA_PARAM = -6;
    public static final int ERROR_PACKET_PARSING = -8;
    public static final int ERROR_FW_INFO = -10;
    public static final int ERROR_FW_INFO_OTHER = -9;
    public static final int ERROR_FW_DATA = -12;
    public static final int ERROR_FW_DATA_OTHER = -11;
    public static final int ERROR_FW_GENERAL = -13;

    public final int stage;
    public final String message;
    public final int progress;

    /**
     * The first argument is stored as stage without being checked against the constants above.
     */
    public FirmwareUpdateStatus(int status, String message, int progress) {
        this.stage = status;
        this.message = message;
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }

    public int getStage() {
        return stage;
    }

}
