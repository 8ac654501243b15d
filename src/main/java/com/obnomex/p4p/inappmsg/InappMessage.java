/*
 * Holds one in-app message and moves it between the network, local storage and Android parcels. It
 * can be built from fetched JSON, from a DataInput record or from a Parcel. writeToStream and
 * writeToParcel write id, text-or-JSON, format, type and the confirmed and synced flags in the
 * same order the matching constructors read them. When JSON is present it is stored in place of
 * the text, and the text is recovered from its "msg" field on reading. Identity is the numeric id
 * alone, and the id also names the message's directory under InappMessageManager2's folder.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {
    private int id;
    private String text;
    private String format;
    private JSONObject json;
    private String type;
    private boolean confirmed;
    private boolean synced;
    /**
     * Set lazily by getIndexUrl and reused on later calls.
     */
    private File indexFile;

    /**
     * Constructor
     *
     * @param id         Message-Id
     * @param msgText    Message content
     * @param format     Message format
     * @param type       Message type
     * @param jsonObject Message as JSON-object
     */
    InappMessage(int id, String msgText, String format, String type, JSONObject jsonObject) {
        this.id = id;
        this.text = msgText;
        this.format = format;
        this.type = type;
        // New messages start unconfirmed and unsynced; the send task sets both later.
        confirmed = false;
        synced = false;
        json = jsonObject;
    }

    /**
     * Constructor
     *
     * @param in Message InputStream
     * @throws IOException
     */
    InappMessage(DataInput in) throws IOException {
        id = in.readInt();
        text = in.readUTF();
        // The stored string is JSON whenever json was present at write time. If it does not parse,
        // json stays null and text keeps the raw string, so plain-text records still load.
        try {
            json = new JSONObject(text);
            text = json.getString("msg");
        } catch (Throwable e) {
            // failed
        }
        // Must follow the order of writeToStream exactly; any change to one needs the same change
        // to the other.
        format = in.readUTF();
        type = in.readUTF();
        confirmed = in.readBoolean();
        synced = in.readBoolean();
    }

    /**
     * Constructor
     *
     * @param in Message Parcel
     */
    InappMessage(Parcel in) {
        id = in.readInt();
        text = in.readString();
        try {
            json = new JSONObject(text);
            text = json.getString("msg");
        } catch (Throwable e) {
            // failed
        }
        format = in.readString();
        type = in.readString();
        // Flags travel as single bytes, 1 for true, matching writeToParcel.
        confirmed = in.readByte() == 1;
        synced = in.readByte() == 1;
    }

    public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>() {
        public InappMessage createFromParcel(Parcel in) {
            return new InappMessage(in);
        }

        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };

    /**
     * @param name
     * @param defaultString
     * @return Message JSON values
     */
    public String getJsonString(String name, String defaultString) {
        // Messages without JSON always return the default.
        if (json == null) {
            return defaultString;
        } else {
            return json.optString(name, defaultString);
        }
    }

    /**
     * Write the Message in an OutputStream
     *
     * @param out Message OutputStream
     * @throws IOException
     */
    void writeToStream(DataOutput out) throws IOException {
        out.writeInt(id);
        // When present, the full JSON is saved, including fields such as resend, and readers turn
        // it back into json and text. writeUTF limits the encoded string to 65535 bytes and throws
        // beyond that.
        out.writeUTF(json != null ? json.toString() : text);
        out.writeUTF(format);
        out.writeUTF(type);
        out.writeBoolean(confirmed);
        out.writeBoolean(synced);
    }

    /**
     * Set Message Type
     *
     * @param type Message Type
     */
    void setType(String type) {
        this.type = type;
    }

    /**
     * Set Message Confirmation State
     *
     * @param b Message Confirmation State
     */
    void setConfirmed(boolean b) {
        confirmed = b;
    }

    public void setResend(boolean resend) {
        try {
            // On a message without JSON the put throws and the failure is swallowed, so the resend
            // flag is kept only for JSON-backed messages.
            json.put("resend", resend);
        } catch (Throwable t) {
            // failed
        }
    }

    /**
     * Set Message Sync State
     *
     * @param b - (true) synced, (false) not synced
     */
    void setSynced(boolean b) {
        synced = b;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (InappMessage.class != obj.getClass())
            return false;
        InappMessage other = (InappMessage) obj;
        // Equality rests on the id only, so a refetched message with changed content still counts
        // as the same entry.
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: id 5 gives 31 * 1 + 5 = 36; equal ids always hash alike.
        result = prime * result + id;
        return result;
    }

    public File getMessageDir() {
        // Example: a directory /x and id 7 give /x/7/.
        return new File(InappMessageManager2.getInstance().getDirectory().getAbsolutePath() + "/" + id + "/");
    }

    public String getIndexUrl() {
        if (indexFile == null) {
            indexFile = new File(InappMessageManager2.getInstance().getDirectory().getAbsolutePath() + "/" + id + "/index.html");
        }
        // Returns a file URL when the page exists. For an HTML message without one, it starts a
        // background download and returns null, so callers get the URL only on a later call made
        // after the download has written the file.
        if (indexFile.exists()) {
            return "file://" + indexFile.getAbsolutePath();
        } else if (getType().equals("HTML")) {
            new InappMessageDownloadThread(this).startDownload(true);
        }
        return null;
    }

    /**
     * @return Message-ID
     */
    public Integer getId() {
        return id;
    }

    /**
     * @return Message-Text
     */
    public String getText() {
        return text;
    }

    /**
     * @return Message-ResendAfterHours
     */
    public int getResendAfterHours() {
        // -1 means no value, both when json is missing and when the field is absent.
        if (json == null) {
            return -1;
        } else {
            return json.optInt("resendAfterHours", -1);
        }
    }

    /**
     * @return Message-Type
     */
    public String getType() {
        return type;
    }

    /**
     * @return Message-ConfirmationState
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public String toString() {
        return "InappMessage [mId=" + id + ", mMessgeText=" + text + ", mFormat=" + format
                + ", mType=" + type + ", mConfirmed=" + confirmed + ", mSync=" + synced + "]";
    }

    /**
     * @return Message-synced
     */
    public boolean isSynced() {
        return synced;
    }

    public boolean shouldResend() {
        if (json == null) {
            return false;
        } else {
            // Reads the flag set by setResend; returns false for a message without JSON.
            return json.optBoolean("resend", false);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(json != null ? json.toString() : text);
        out.writeString(format);
        out.writeString(type);
        out.writeByte((byte) (confirmed ? 1 : 0));
        out.writeByte((byte) (synced ? 1 : 0));
    }
}
