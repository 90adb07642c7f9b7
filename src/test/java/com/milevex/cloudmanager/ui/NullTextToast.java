package com.milevex.cloudmanager.ui;

import android.content.Context;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's toast() makes its Toast with null text and sets the text after (fine on a device);
 * Robolectric's makeText dereferences the text, so this one lets a null through. (Java: Kotlin
 * can't redeclare the static method of the shadow it extends.)
 */
@Implements(Toast.class)
public class NullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setText(text == null ? "" : text);
        return toast;
    }
}
