/*
 * Holds one key/value pair with its sync and deletion flags and converts it to and from the JSON
 * form used by the manager. Equality and hashing use only the key and value, so two entries that
 * differ only in their flags compare equal.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

public class CloudKeyValue {
	protected final String key;
	protected String value;
	protected boolean synced;
	protected boolean deleted;
	protected Long cachedLong;


	public CloudKeyValue(CloudManager manager,String key,String value)
	{
		this(manager,key,value,false);
	}

	public static CloudKeyValue fromJson(JSONObject object)
	{
		if(object==null)
			return null;
		try {
			CloudKeyValue value = new CloudKeyValue(CloudManager.getInstance(), object.getString("key"),
					object.getString("val"), object.getBoolean("isSync"));
			if (object.getBoolean("isDeleted"))
			{
				value.markDeleted();
			}
			return value;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	public long getLongValue(long def)
	{
		// The first successful parse is cached and returned on later calls; a value that does not
		// parse as a long, such as "12a", yields def and is parsed again on the next call.
		if(cachedLong!=null)
			return cachedLong;
		else
			try {
				cachedLong=Long.parseLong(getValue());
				return cachedLong;
			}
			catch(Throwable t) {}

		return def;
	}

	public synchronized void markDeleted() {
		// Deleting also clears synced, so a deleted entry always reports isUnsynced() until
		// setSynced is called.
		this.deleted=true;
		this.synced=false;
	}

	public void setSynced(boolean val)
	{
		this.synced=val;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isSynced() {
		return synced;
	}

	public CloudKeyValue(CloudManager manager,String key,String value,boolean synced)
	{
		this.key=key;
		this.value=value;
		this.synced=synced;
	}


	@Override
	public boolean equals(Object o)
	{
		if(this==o)
			return true;
		// The exact class check means an instance of a subclass never equals a CloudKeyValue.
		if(o==null || o.getClass()!=CloudKeyValue.class)
			return false;
		CloudKeyValue kv=(CloudKeyValue)o;
		if(!this.key.equals(kv.key))
			return false;
		if(this.value!=null? !this.value.equals(kv.value):kv.value!=null)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int code=key.hashCode();
		code=code*31+(this.value!=null?value.hashCode():0);
		return code;
	}

	public String getKey() {
		return key;
	}

	public boolean isUnsynced()
	{
		return !synced;
	}

	public JSONObject toJson()
	{
		JSONObject obj=new JSONObject();
		try
		{
			obj.put("key",this.key);
			obj.put("val",this.value);
			obj.put("isSync",this.synced);
			obj.put("isDeleted",this.deleted);
			return obj;
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			return null;
		}
	}

	public synchronized String getValue()
	{
		return this.value;
	}


}
