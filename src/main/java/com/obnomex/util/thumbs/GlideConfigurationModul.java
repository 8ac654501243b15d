package com.obnomex.util.thumbs;

import android.content.Context;

import c.b.a.j;
import c.b.a.k;
import c.b.a.q.i.n.f_2;

/*
 *  Glide module that sets up the ".gthumbs" disk cache
 *  and ARGB_8888 decoding.
 */
public class GlideConfigurationModul implements c.b.a.s.a_2  {	
	
	@Override
	public void a(Context context, j glide) {
		
	} 
	
	@Override
	public void a(Context context, k builder) {
		// The limit is in bytes and uses 1000 per kb, so the default 100000 kb gives 100,000,000
		// bytes, while ThumbsManager uses 1024.
		builder.a(new f_2(context, ".gthumbs", ThumbsManager.defaultDiskLimitKb * 1000));
		builder.a(c.b.a.q.a_2.PREFER_ARGB_8888); 
	}	 
 
}
