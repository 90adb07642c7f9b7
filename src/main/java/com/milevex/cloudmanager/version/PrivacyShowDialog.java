/*
 * Shows a consent dialog with a message whose two bracketed document titles can be tapped, plus
 * cancel and confirm buttons. onCreate converts the message to full-width characters and finds
 * both titles in the converted text. It gives each title a click span that opens a PrivacyDialog
 * with flag 1 or 2, and a styling span that colours it. Confirm records acceptance under the key
 * "sp_privacy" through SPUtil and cancels the dialog. Cancel only dismisses it.
 */
package com.milevex.cloudmanager.version;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.milevex.cloudmanager.R;
import com.milevex.cloudmanager.utils.ui.extend.ViewExtendKt;
import com.milevex.cloudmanager.version.utils.SPUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class PrivacyShowDialog extends Dialog {
    /**
     * onCreate finds the titles by an opening 《 plus their first character, so both titles must
     * stay in this text. Otherwise indexOf returns -1 and setSpan gets a negative start.
     */
    private String message="在您使用云店长之前,请认真阅读并了解《用户服务协议》和《隐私政策》点击同意即表示您已阅读并同意全部条款";
    private Context context;

    public PrivacyShowDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * 半角转全角
     *
     * @param input String.
     * @return 全角字符串.
     */
    public String transport(String input) {
        // Each char is handled in turn. A space (32) becomes 12288, the ideographic space U+3000.
        // Every other char below 127 is shifted by 65248 into the full-width block, e.g. 'A' 65
        // becomes 65313 (U+FF21) and ',' 44 becomes 65292. Chars from 127 up, including Chinese
        // and 《》, are unchanged.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 32) {
                c[i] = (char) 12288;
                continue;
            }
            if (c[i] < 127) {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
        TextView desc = findViewById(R.id.privacy);
        // The conversion runs before the indices are computed, so the indices refer to the text
        // actually shown. The brackets and Chinese lie outside the shifted range, so the lookups
        // still match.
        message = transport(message);
        SpannableString spannableString = new SpannableString(message);
        int startIndex = message.indexOf("《用");
        int endIndex = message.indexOf("《隐");
        ClickableSpan click_span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                    PrivacyDialog dialog = new PrivacyDialog(context,R.style.MyDialog,1);
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(true);

            }
        };
        // The span end comes from the length of the literal title, so it covers the whole
        // bracketed title, brackets included.
        spannableString.setSpan(click_span, startIndex, startIndex + "《用户服务协议》".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // This overrides drawing to paint the title in a fixed colour with underlining turned off,
        // so it reads as a coloured, non-underlined link.
        UnderlineSpan underlineSpan = new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#510EFF"));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(underlineSpan, startIndex, startIndex + "《用户服务协议》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan click_span2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyDialog dialog = new PrivacyDialog(context,R.style.MyDialog,2);
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);

            }
        };
        // This span is placed the same way as the first, starting from endIndex with the length of
        // the second bracketed title.
        spannableString.setSpan(click_span2, endIndex, endIndex + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        UnderlineSpan underlineSpan2 = new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#510EFF"));
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(underlineSpan2, endIndex, endIndex + "《隐私政策》".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight hides the background flash when a link is tapped.
        // LinkMovementMethod is what routes taps to the ClickableSpans.
        desc.setHighlightColor(Color.TRANSPARENT);
        desc.setMovementMethod(LinkMovementMethod.getInstance());
        desc.setText(spannableString);
        Button cancelbtn = findViewById(R.id.cancelbtn);
        ViewExtendKt.setOnIntervalClickListener(cancelbtn, 1000,null, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                dismiss();
                return null;
            }
        });
        Button confirmbtn = findViewById(R.id.confirmbtn);
        ViewExtendKt.setOnIntervalClickListener(confirmbtn, 1000,null, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                SPUtil.put(context,"sp_privacy",true);
                // cancel() also fires any OnCancelListener before dismissing. The cancel button
                // uses dismiss(), so only acceptance reaches a cancel listener.
                cancel();
                return null;
            }
        });
    }

    /**
     * Returns true only when the coarse location permission is granted to this context.
     */
    private Boolean voicePermission() {
        int voicePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
          if (voicePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }else return false;
    }
}
