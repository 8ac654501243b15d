/*
 * Configures Glide at setup: a ".gthumbs" disk cache in the app's internal cache directory and
 * four-bytes-per-pixel bitmap decoding.
 */
package com.obnomex.util.thumbs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

/*
 *  Glide module that sets up the ".gthumbs" disk cache
 *  and ARGB_8888 decoding.
 */
public class GlideConfigurationModul implements com.bumptech.glide.module.GlideModule  {	
	
	@Override
	public void registerComponents(Context context, Glide glide) {
		
	} 
	
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// Multiplies by 1000, not by 1024 as ThumbsManager does, so 100000 kb gives 100,000,000
		// bytes.
		builder.setDiskCache(new InternalCacheDiskCacheFactory(context, ".gthumbs", ThumbsManager.defaultDiskLimitKb * 1000));
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888); 
	}	 
 
}
