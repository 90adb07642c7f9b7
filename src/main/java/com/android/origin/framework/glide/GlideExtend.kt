package com.android.origin.framework.glide

import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide

/**
 * Image loading through Glide: a URL, a drawable or a content Uri into an ImageView.
 */
class GlideExtend private constructor() {

    companion object {
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { GlideExtend() }

        fun create(): GlideExtend = instance

        fun load(view: ImageView, url: String) {
            Glide.with(view).load(url).into(view)
        }

        fun load(view: ImageView, @DrawableRes res: Int) {
            Glide.with(view).load(res).into(view)
        }

        fun load(view: ImageView, uri: Uri) {
            Glide.with(view).load(uri).into(view)
        }
    }
}
