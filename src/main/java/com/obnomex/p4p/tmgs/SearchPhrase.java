package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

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

    public SearchPhrase(JsonReader json){
        this.readFromJson(json);
    }

    public String getCleanPhrase() {
        return cleanPhrase;
    }

    public void readFromJson(JsonReader reader){
        reader.b();
        while (reader.g()){
            String key = reader.B();
            boolean isNull = reader.E() == JsonToken.NULL;

            if(key.equals("id")){
                this.id = reader.E() == JsonToken.NULL? null : reader.D();
                this.idHash = this.id.hashCode();
            }else if(key.equals("appId")){
                this.appId = isNull? null : reader.D();
            }else if(key.equals("ssoId")){
                this.ssoId = isNull? null : reader.D();
            }else if(key.equals("phrase")){
                this.phrase = isNull? null : reader.D();
            }else if(key.equals("cleanPhrase")){
                this.cleanPhrase = isNull? null : reader.D();
            }else if(key.equals("active")){
                this.active = isNull? true : reader.j();
            }else if(key.equals("created")){
                this.created = isNull? 0 : reader.m();
            }else{
                reader.F();
            }

            if(isNull)
                reader.C();
        }
        reader.e();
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
        if (obj == null || obj.getClass() != SearchPhrase.class){
            return false;
        }
        final SearchPhrase other = (SearchPhrase) obj;
        return this.active != other.active
                || this.idHash != other.idHash
                || this.created != other.created
                || !this.phrase.equals(other.phrase)
                || !this.cleanPhrase.equals(other.cleanPhrase)
                || !Hashing.equalsSafe(this.appId, other.appId)
                || !Hashing.equalsSafe(this.ssoId, other.ssoId)
                || !this.id.equals(other.id) ? false : true;
    }

    @Override
    public int hashCode() {
        return Hashing.hashObjects(new Object[]{this.active, this.phrase, this.cleanPhrase, this.appId, this.ssoId, this.id, this.idHash, this.created});
    }
}
