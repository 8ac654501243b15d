/*
 * Holds categories built from a JSON array or from a binary stream, and keeps the same Category
 * objects in three views: insertion order, lookup by integer id and lookup by name. Both parse and
 * readFrom fill all three views together for each category. The write method emits the version 1,
 * a count, then each category in list order, which is the layout readFrom expects back.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryList implements DataCache.BinaryWritable {
	private List<Category> entries = new ArrayList<>();
	/**
	 * If two categories share an id or a name, the later one replaces the earlier in these maps,
	 * but both stay in entries.
	 */
	private SparseArray<Category> entriesById = new SparseArray<>();
	private HashMap<String, Category> entriesByName = new HashMap<>();

	public static class Category implements DataCache.BinaryWritable {
		private int categoryId;
		private String name;
		private int[] documentIds;

		protected Category() {
		}

		protected Category(JSONObject json) throws JSONException {
			categoryId = json.getInt("id");
			name = json.getString("name");
			// A missing "pdfDocuments" key gives an empty array, so documentIds is never null once
			// built from JSON and write can always take its length.
			JSONArray docIds = json.optJSONArray("pdfDocuments");
			if (docIds != null) {
				documentIds = new int[docIds.length()];
				for (int i = 0; i < docIds.length(); i++) {
					documentIds[i] = docIds.getInt(i);
				}
			} else {
				documentIds = new int[0];
			}
		}

		public int getCategoryId() {
			return categoryId;
		}

		/**
		 * Reads fields in the same order write emits them: id, UTF name, document count, then that
		 * many ids.
		 */
		public void readFrom(DataInput in) throws IOException {
			categoryId = in.readInt();
			name = in.readUTF();
			int docCount = in.readInt();
			documentIds = new int[docCount];
			for (int i = 0; i < docCount; i++)
				documentIds[i] = in.readInt();
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(categoryId);
			// writeUTF throws if the name's modified UTF-8 form exceeds 65535 bytes.
			out.writeUTF(name);
			out.writeInt(documentIds.length);
			for (int docId : documentIds)
				out.writeInt(docId);
		}
	}

	public static CategoryList parse(String data) throws JSONException {
		CategoryList result = new CategoryList();
		JSONArray list = new JSONArray(data);
		for (int i = 0; i < list.length(); i++) {
			Category category = new Category(list.getJSONObject(i));
			result.entries.add(category);
			result.entriesById.put(category.categoryId, category);
			result.entriesByName.put(category.name, category);
		}
		return result;
	}

	/**
	 * Appends to whatever the lists already hold, so calling this on a filled instance adds to its
	 * contents.
	 */
	public void readFrom(DataInput in) throws Throwable {
		int v = in.readInt();
		// A stream with any version stamp other than 1 is rejected before any entry is read.
		if (v != 1)
			throw DataCache.olderVersionError;
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			Category category = new Category();
			category.readFrom(in);
			entries.add(category);
			entriesById.put(category.getCategoryId(), category);
			entriesByName.put(category.name, category);
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(1);
		out.writeInt(entries.size());
		for (int i = 0; i < entries.size(); i++)
			entries.get(i).write(out);
	}
}
