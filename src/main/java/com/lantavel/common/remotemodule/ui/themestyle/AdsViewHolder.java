/*
 * Looks up the image and title views once from an inflated ads row, and the list hands them to the
 * host's onCompatBindAds.
 */
package com.lantavel.common.remotemodule.ui.themestyle;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.common.remotemodule.ui.R;

/** The ads row's views, which the host fills. */
public class AdsViewHolder {
    public final ImageView mImageView;
    public final TextView mTitleView;

    public AdsViewHolder(View row) {
        mImageView = row.findViewById(R.id.remote_ads_image);
        mTitleView = row.findViewById(R.id.remote_ads_title);
    }
}
