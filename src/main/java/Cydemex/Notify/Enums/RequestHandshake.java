/*
 * Enumerates request handshake results: identifier 0 means success, and the error identifiers are
 * grouped in blocks 1101–1102, 1201–1205, 1401–1411, 1501–1507 and 1801–1808. fromInt maps a
 * numeric identifier back to its constant through a map filled when the class loads.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum RequestHandshake {
    HSHK_OK(0),
    /**
     * Identifiers inside the gaps between blocks, such as 1103 or 1300, belong to no constant, so
     * fromInt throws for them.
     */
    HSHK_ERR_RH_HTTP_ACCEPT(1101),
    HSHK_ERR_RH_CONTENT_TYPE(1102),
    HSHK_ERR_UA_MODEL(1201),
    HSHK_ERR_UA_PID(1202),
    HSHK_ERR_UA_AUTH(1203),
    HSHK_ERR_UA_API_NO_ACCESS(1204),
    HSHK_ERR_UA_API_NO_PPASS(1205),
    HSHK_ERR_DATA(1401),
    HSHK_ERR_BAD_REQUEST(1402),
    HSHK_ERR_INTERNAL(1403),
    HSHK_ERR_UNKNOWN(1404),
    HSHK_ERR_ACCESS_DENIED(1405),
    HSHK_ERR_API_RETIRED(1406),
    HSHK_ERR_SERVICE(1407),
    HSHK_ERR_ACCT_INACTIVE(1408),
    HSHK_ERR_ACCT_SUSPENDED(1409),
    HSHK_ERR_IDEMPOTENCY_KEY(1410),
    HSHK_ERR_API_VERSION(1411),
    HSHK_ERR_MR_BATCH_ID(1501),
    HSHK_ERR_MR_DESTINATIONS(1502),
    HSHK_ERR_MR_PARAMETER(1503),
    HSHK_ERR_MR_QUERY_TIME(1504),
    HSHK_ERR_MR_VOICE_FILE(1505),
    HSHK_ERR_MR_VOICE_SIZE(1506),
    HSHK_ERR_MR_STATUS_FILTER(1507),
    HSHK_ERR_SM_PROCESSED(1801),
    HSHK_ERR_SM_CANCELLED(1802),
    HSHK_ERR_SM_NOT_SCHEDULED(1803),
    HSHK_ERR_SM_REFERENCE_ID(1804),
    HSHK_ERR_SM_MESSAGE_ID(1805),
    HSHK_ERR_SM_CATEGORY(1806),
    HSHK_ERR_SM_DATETIME(1807),
    HSHK_ERR_SM_UTC_OFFSET(1808);

    int _id = 0;

    private static final HashMap<Integer, RequestHandshake> _handShakeFromInt;

    static {
        _handShakeFromInt = new HashMap<>();

        for (RequestHandshake hs : RequestHandshake.values())
            _handShakeFromInt.put(hs.getId(), hs);
    }

    RequestHandshake(int id){
        _id = id;
    }

    public int getId(){
        return _id;
    }

    /**
     * For example, fromInt(1808) returns HSHK_ERR_SM_UTC_OFFSET, while fromInt(1809) throws.
     */
    public static RequestHandshake fromInt(int id) throws Exception {
        RequestHandshake hs = _handShakeFromInt.get(id);
        if(hs == null) throw new Exception("Invalid request handshake identifier.");
        return hs;
    }
}
