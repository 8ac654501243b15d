package com.obnomex.p4p.model;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The server settings taken from the app config and kept in the data cache: the CDN base for
 * issue zips and the company id in the published paths.
 */
public class ServerConfig implements DataCache.BinaryWritable {

	private String akamaiUrl = "";
	private int companyId;

	public ServerConfig() {
	}

	public ServerConfig(AppConfig config) {
		this.akamaiUrl = config.getAkamaiUrl();
		this.companyId = config.getCompanyId();
	}

	public void readFrom(DataInputStream in) throws IOException {
		akamaiUrl = in.readUTF();
		companyId = in.readInt();
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeUTF(akamaiUrl);
		out.writeInt(companyId);
	}

	public String getAkamaiUrl() {
		return akamaiUrl;
	}

	public int getCompanyId() {
		return companyId;
	}
}
