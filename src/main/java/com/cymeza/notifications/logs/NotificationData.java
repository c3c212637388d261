/*
 * A record of one notification event, saved to and read from JSON under the K_ keys. A new
 * instance gets a random UUID id and no deeplink source. The two FromJson overloads rebuild a
 * record from stored JSON: one takes action and failure flag from the caller and deeplink fields
 * from the JSON, the other the reverse. ToJson always writes every field either overload requires
 * and writes optional ones only when set, so its output can be read back by both; parse or write
 * errors are logged and give null.
 */
package com.cymeza.notifications.logs;

import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class NotificationData {
    private final static String TAG = "NotificationData";

    // Properties keys
    private final static String K_ID = "Id";
    private final static String K_IS_LOCAL = "IsLocal";
    private final static String K_TYPE_ID = "TypeId";
    private final static String K_ACTION = "Action";
    private final static String K_RECEIVING_DATE = "ReceivingDate";
    private final static String K_SENDING_DATE = "SendingDate";
    private final static String K_GROUP_ID = "GroupId";
    private final static String K_IS_FAILED = "IsFailed";
    private final static String K_DEEPLINK_TARGET = "TargetForm";
    private final static String K_DEEPLINK_SOURCE = "Source";
    private final static String K_CAMPAIGN_ID= "CampaignId";
    private final static String K_CAMPAIGN_REVISION_ID= "RevisionId";
    private final static String K_CAMPAIGN_RUN_ID= "RunId";
    private final static String K_GROUP_LABEL= "GroupLabel";

    // Actions enumeration
    public static final int NotEffective = 0;
    public static final int LaunchAfterNotificationClick = 1;
    public static final int OpenAfterNotificationClick = 2;
    public static final int InGame = 3;
    public static final int LaunchAfterIconClick = 4;

    // Deeplink source enumeration
    public static final int DeeplinkSourceNone = -1;
    public static final int DeeplinkSourceNotification = 0;
    public static final int DeeplinkSourceButton = 1;

    // Properties
    public String Id;
    public boolean IsLocal;
    public int TypeId;
    public int Action;
    public long ReceivingDate;
    public boolean IsFailed;
    public String SendingDate;
    public String GroupId;
    /**
     * 0 means no target: ToJson omits it, and FromJson's optInt reads a missing field back as 0.
     */
    public int DeeplinkTarget;
    public int DeeplinkSource = DeeplinkSourceNone;
    public String CampaignId;
    public String CampaignRevisionId;
    public String CampaignRunId;
    public String GroupLabel;

    // Constructor
    public NotificationData() {
        // FromJson overwrites this random id with the stored one.
        Id = UUID.randomUUID().toString();
        DeeplinkSource = DeeplinkSourceNone;
    }

    /**
     * Returns null if the key is absent; a stored long comes back as its decimal text, e.g. 1500
     * gives "1500".
     */
    public static String GetReceivingDate(JSONObject json) {
        return json.optString(K_RECEIVING_DATE, null);
    }

    /**
     * Id, IsLocal, ReceivingDate and TypeId are required, and a missing or mistyped one throws and
     * yields null; any Action or IsFailed in the JSON is ignored in favour of the arguments.
     */
    public static NotificationData FromJson(JSONObject json, int action, boolean isOpenFailed) {
        try {
            NotificationData data = new NotificationData();
            data.Id = json.getString(K_ID);
            data.Action = action;
            data.IsFailed = isOpenFailed;
            data.IsLocal = json.getBoolean(K_IS_LOCAL);
            data.ReceivingDate = json.getLong(K_RECEIVING_DATE);
            data.TypeId = json.getInt(K_TYPE_ID);
            data.SendingDate = json.optString(K_SENDING_DATE, null);
            data.GroupId = json.optString(K_GROUP_ID, null);
            data.DeeplinkTarget = json.optInt(K_DEEPLINK_TARGET);
            data.DeeplinkSource = json.optInt(K_DEEPLINK_SOURCE, DeeplinkSourceNone);
            // optString without a default gives "" for missing campaign keys, so these fields
            // become empty rather than null; ToJson skips them when empty.
            data.CampaignId = json.optString(K_CAMPAIGN_ID);
            data.CampaignRevisionId = json.optString(K_CAMPAIGN_REVISION_ID);
            data.CampaignRunId = json.optString(K_CAMPAIGN_RUN_ID);
            data.GroupLabel = json.optString(K_GROUP_LABEL);

            return data;
        }

        catch (Exception ex) {
            // Any parse failure gives null, never a half-filled object.
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Here Action and IsFailed are required keys as well, and the stored deeplink fields are
     * replaced by the arguments. Passing a boolean third argument picks the other overload, an int
     * picks this one.
     */
    public static NotificationData FromJson(JSONObject json, int deeplinkTarget, int deeplinkSource) {
        try {
            NotificationData data = new NotificationData();
            data.Id = json.getString(K_ID);
            data.Action = json.getInt(K_ACTION);
            data.IsFailed = json.getBoolean(K_IS_FAILED);
            data.IsLocal = json.getBoolean(K_IS_LOCAL);
            data.ReceivingDate = json.getLong(K_RECEIVING_DATE);
            data.TypeId = json.getInt(K_TYPE_ID);
            data.SendingDate = json.optString(K_SENDING_DATE, null);
            data.GroupId = json.optString(K_GROUP_ID, null);
            data.DeeplinkTarget = deeplinkTarget;
            data.DeeplinkSource = deeplinkSource;
            data.CampaignId = json.optString(K_CAMPAIGN_ID);
            data.CampaignRevisionId = json.optString(K_CAMPAIGN_REVISION_ID);
            data.CampaignRunId = json.optString(K_CAMPAIGN_RUN_ID);
            data.GroupLabel = json.optString(K_GROUP_LABEL);

            return data;
        }

        catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * A fresh instance gives Id, IsLocal false, TypeId 0, Action 0, ReceivingDate 0 and IsFailed
     * false. GroupId is written even when empty, unlike SendingDate and the campaign fields.
     */
    public String ToJson() {
        try {
            JSONObject json = new JSONObject();
            json.put(K_ID, Id);
            json.put(K_IS_LOCAL, IsLocal);
            json.put(K_TYPE_ID, TypeId);
            json.put(K_ACTION, Action);
            json.put(K_RECEIVING_DATE, ReceivingDate);
            json.put(K_IS_FAILED, IsFailed);
            if (SendingDate != null && !SendingDate.isEmpty()) json.put(K_SENDING_DATE, SendingDate);
            if (GroupId != null) json.put(K_GROUP_ID, GroupId);
            if (DeeplinkTarget != 0) json.put(K_DEEPLINK_TARGET, DeeplinkTarget);
            if (DeeplinkSource != DeeplinkSourceNone) json.put(K_DEEPLINK_SOURCE, DeeplinkSource);
            if (CampaignId != null && !CampaignId.isEmpty())
                json.put(K_CAMPAIGN_ID, CampaignId);
            if (CampaignRevisionId != null && !CampaignRevisionId.isEmpty())
                json.put(K_CAMPAIGN_REVISION_ID, CampaignRevisionId);
            if (CampaignRunId != null && !CampaignRunId.isEmpty())
                json.put(K_CAMPAIGN_RUN_ID, CampaignRunId);
            if (GroupLabel != null && !GroupLabel.isEmpty())
                json.put(K_GROUP_LABEL, GroupLabel);

            return json.toString();
        }

        catch (Exception ex) {
            // A failed write is logged only as a warning, and the caller gets null instead of a
            // string.
            Log.w(TAG, ex.getMessage());
            return null;
        }
    }
}
