/*
 * Turns numeric firmware update codes into objects carrying readable text: stage codes become
 * FirmwareUpdateStatus values and error codes become FusiHeadbandError values. Both methods are
 * static, keep no state, and match codes against the constants in FirmwareUpdateStatus.
 */
package tech.velvivan.fusi.sdk;

public class FusiOTAMessageFactory {
    /**
     * Picks a fixed message for stages 0 to 4 and passes stage and progress through unchanged; for
     * example stage 3 with progress 40 yields a status reading "Transmitting firmware data" with
     * progress 40.
     */
    public static FirmwareUpdateStatus getFirmwareUpdateStatus(int stage, int progress) {
        String status;
        switch (stage) {
            case FirmwareUpdateStatus.OTA_BEGIN:
                status = "Firmware update begin:";
                break;
            case FirmwareUpdateStatus.OTA_PREPARING:
                status = "Firmware update entering OTA mode";
                break;
            case FirmwareUpdateStatus.OTA_CHECKING_FIRMWARE_INFO:
                status = "Validating new firmware information";
                break;
            case FirmwareUpdateStatus.OTA_TRANSMITTING_FIRMWARE_DATA:
                status = "Transmitting firmware data";
                break;
            case FirmwareUpdateStatus.OTA_COMPLETE:
                status = "Complete";
                break;
            // Any other stage, including an error code such as -1, returns null rather than a
            // status, so callers must check for null.
            default:
                return null;
        }
        return new FirmwareUpdateStatus(stage, status, progress);
    }

    /**
     * Maps error codes -1 through -12 to fixed messages; the code itself is kept in the result in
     * every case.
     */
    public static FusiHeadbandError getFirmwareUpdateError(int code) {
        String message;
        switch (code) {
            case FirmwareUpdateStatus.ERROR_CONNECTION_TIMEOUT:
                message = "OTA update connection timeout";
                break;
            case FirmwareUpdateStatus.ERROR_BATTERY_LOW:
                message = "Battery is too low";
                break;
            case FirmwareUpdateStatus.ERROR_OTA_DISABLED:
                message = "OTA mode is disabled";
                break;
            case FirmwareUpdateStatus.ERROR_OTA_AP_NOT_ALLOWED:
                message = "OTA update is not allowed under AP mode";
                break;
            case FirmwareUpdateStatus.ERROR_OTA_CMD:
                message = "OTA command error";
                break;
            case FirmwareUpdateStatus.ERROR_OTA_PARAM:
                message = "OTA parameter error";
                break;
            case FirmwareUpdateStatus.ERROR_OTA_CRC:
                message = "OTA crc validation error";
                break;
            case FirmwareUpdateStatus.ERROR_PACKET_PARSING:
                message = "OTA packet parsing error";
                break;
            case FirmwareUpdateStatus.ERROR_FW_INFO_OTHER:
                message = "Firmware information unknown error";
                break;
            case FirmwareUpdateStatus.ERROR_FW_INFO:
                message = "Firmware information error";
                break;
            case FirmwareUpdateStatus.ERROR_FW_DATA_OTHER:
                message = "Firmware data unknown error";
                break;
            case FirmwareUpdateStatus.ERROR_FW_DATA:
                message = "Firmware data error";
                break;
            // Unlisted codes, including ERROR_FW_GENERAL (-13) and any positive value, still
            // produce an error object with a generic message instead of null.
            default:
                return new FusiHeadbandError(code, "FusiHeadbandUnknownError");
        }
        return new FusiHeadbandError(code, message);
    }
}
