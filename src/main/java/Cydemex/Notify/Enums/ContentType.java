/*
 * Lists the content types with numeric identifiers 0 to 6 and indexes them by identifier in a
 * private map filled when the class loads.
 */
package Cydemex.Notify.Enums;

import java.util.HashMap;

public enum ContentType {
    XML(0),
    JSON(1),
    WWW_URL_ENCODED(2),
    MULTIPART_FORM_DATA(3),
    GZBIN_XML(4),
    GZBIN_JSON(5),
    GZBIN_WWW_URL_ENCODED(6);

    private int _id;

    ContentType(int id){ _id = id; }
    private int getId(){ return _id; }

    /**
     * Populated in the static block because enum constants are created before static initializers
     * run.
     */
    private final static HashMap<Integer, ContentType> _typeIdMap;

    static {

        _typeIdMap = new HashMap<>();

        for(ContentType ct :ContentType.values())
            _typeIdMap.put(ct.getId(), ct);
    }
}
