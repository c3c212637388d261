/*
 * String constants used as keys by notification code: a key for the notification set, an L_ group
 * for type id, type, message, sound and title, a P_ group of short keys, and keys for raw payload
 * JSON and a server id. Each value must match the key under which data was written, so changing
 * one makes data stored or sent under the old key unreadable.
 */
package com.cymeza.notifications;

public class NotificationKeys {
    public final static String NOTIFICATION_SET_KEY = "notification_set";

    public final static String L_TYPE_ID_KEY = "typeid_key";
    public final static String L_TYPE_KEY = "type_key";
    public final static String L_MESSAGE_KEY = "message_key";
    public final static String L_SOUND_KEY = "sound_key";
    public final static String L_TITLE_KEY = "title_key";

    /**
     * The P_ values are short, one- or two-letter strings except message and sound, so they must
     * match the incoming keys exactly.
     */
    public final static String P_SUPPORT_TICKET = "ti";
    public final static String P_EXTRA_CAMPAIGN = "c";
    public final static String P_EXTRA_CAMPAIGN_RUN = "cr";
    public final static String P_EXTRA_CAMPAIGN_REVISION = "re";
    public final static String P_EXTRA_GROUP_ID = "gi";
    public final static String P_EXTRA_GROUP_LABEL = "ab";
    public final static String P_EXTRA_ID = "t";
    public final static String P_EXTRA_DATE = "d";
    public final static String P_EXTRA_MESSAGE = "message";
    public final static String P_EXTRA_SOUND = "sound";

    public final static String RP_EXTRA_JSON = "rp_json";

    public final static String C_SERVER_ID = "cli";
}
