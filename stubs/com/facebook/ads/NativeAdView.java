/* Stand-in for the Facebook Audience Network's native ad template: a frame with the ad's title. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeAdView {
    public enum Type {
        HEIGHT_100(100);

        private final int heightDp;

        Type(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    /**
     * Shows only the title, unlike the Audience Network template's icon, texts and button.
     */
    public static View render(Context context, NativeAd ad, Type type) {
        FrameLayout view = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setText(ad.getAdTitle());
        view.addView(title);
        float density = context.getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(type.heightDp * density)));
        return view;
    }
}
