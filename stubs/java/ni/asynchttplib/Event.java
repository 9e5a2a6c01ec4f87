// Stand-in for the Redfish client library, which cannot be had here: one record of a Redfish event, read by Gson.
package ni.asynchttplib;

public class Event {
    private String MemberId;
    private String MessageId;
    private String EventTimestamp;
    private String Severity;
    private String Message;

    public String getMemberId() {
        return MemberId;
    }

    public String getMessageId() {
        return MessageId;
    }

    public String getEventTimestamp() {
        return EventTimestamp;
    }

    public String getSeverity() {
        return Severity;
    }

    public String getMessage() {
        return Message;
    }
}
