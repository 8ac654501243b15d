/*
 * A search phrase record read field by field from a Gson JsonReader stream, with value equality
 * over all its fields. Apart from readFromJson, only setActive changes a field after construction.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import java.io.IOException;

import com.obnomex.util.Hashing;

public class SearchPhrase{

    protected String id;
    protected long idHash;
    protected boolean active;
    protected String cleanPhrase;
    protected String phrase;
    protected String appId;
    protected String ssoId;
    protected long created;

    public SearchPhrase(JsonReader json) throws IOException {
        this.readFromJson(json);
    }

    public String getCleanPhrase() {
        return cleanPhrase;
    }

    /**
     * Expects the reader at the start of an object and leaves it just past its end. Unknown keys
     * are skipped.
     */
    public void readFromJson(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()){
            String key = reader.nextName();
            // Null is checked once per key. The branches leave a null value unread and the
            // nextNull call below consumes it, so every branch must keep that split.
            boolean isNull = reader.peek() == JsonToken.NULL;

            if(key.equals("id")){
                this.id = reader.peek() == JsonToken.NULL? null : reader.nextString();
                // idHash is the String hash widened to long, or 0 when the id is null.
                this.idHash = this.id == null ? 0 : this.id.hashCode();
            }else if(key.equals("appId")){
                this.appId = isNull? null : reader.nextString();
            }else if(key.equals("ssoId")){
                this.ssoId = isNull? null : reader.nextString();
            }else if(key.equals("phrase")){
                this.phrase = isNull? null : reader.nextString();
            }else if(key.equals("cleanPhrase")){
                this.cleanPhrase = isNull? null : reader.nextString();
            }else if(key.equals("active")){
                // An explicit null counts as active, while an absent key leaves the field false.
                this.active = isNull? true : reader.nextBoolean();
            }else if(key.equals("created")){
                this.created = isNull? 0 : reader.nextLong();
            }else{
                if(!isNull)
                    reader.skipValue();
            }

            if(isNull)
                reader.nextNull();
        }
        reader.endObject();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCleanPhraseText() {
        return cleanPhrase;
    }

    public String getId() {
        return this.id;
    }

    public long getIdHash() {
        return idHash;
    }

    public boolean isActive() {
        return this.active;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        // The exact class must match, so subclasses never equal a SearchPhrase.
        if (obj == null || obj.getClass() != SearchPhrase.class){
            return false;
        }
        final SearchPhrase other = (SearchPhrase) obj;
        // True only when active, idHash, created and all four strings match, the strings compared
        // with Hashing.equalsSafe.
        return this.active != other.active
                || this.idHash != other.idHash
                || this.created != other.created
                || !Hashing.equalsSafe(this.phrase, other.phrase)
                || !Hashing.equalsSafe(this.cleanPhrase, other.cleanPhrase)
                || !Hashing.equalsSafe(this.appId, other.appId)
                || !Hashing.equalsSafe(this.ssoId, other.ssoId)
                || !Hashing.equalsSafe(this.id, other.id) ? false : true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares.
        return Hashing.hashObjects(new Object[]{this.active, this.phrase, this.cleanPhrase, this.appId, this.ssoId, this.id, this.idHash, this.created});
    }
}
