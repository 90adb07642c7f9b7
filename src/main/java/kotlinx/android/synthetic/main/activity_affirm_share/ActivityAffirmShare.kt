package kotlinx.android.synthetic.main.activity_affirm_share

import android.app.Activity
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.utils.ui.view.CircleImageView

/*
 * The views of layout activity_affirm_share by id, as the Kotlin Android Extensions plugin (no
 * longer available) generated them for `import kotlinx.android.synthetic.main.activity_affirm_share.*`.
 */

val Activity.iconView: CircleImageView get() = findViewById(R.id.iconView)
val Activity.nameView: AppCompatTextView get() = findViewById(R.id.nameView)
val Activity.phoneView: AppCompatTextView get() = findViewById(R.id.phoneView)
val Activity.shareView: MaterialButton get() = findViewById(R.id.shareView)
val Activity.cancelView: MaterialButton get() = findViewById(R.id.cancelView)
