/*
 * Compound view that renders a link preview card from a DBPageMetaData row: the title, the base
 * address of the link and an optional preview image. init inflates the layout into this view and
 * binds the four fields. bind then fills them and can be called again for new data, replacing the
 * click listener each time. show and hide toggle only the inner container, so the outer frame
 * stays in the layout.
 */
package com.app.rcn.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.app.rcn.R;
import com.app.rcn.database.DBPageMetaData;
import com.app.rcn.utils.StringUtils;
import com.app.rcn.utils.ValidationUtilities;
import com.squareup.picasso.Picasso;

public class LinkView extends FrameLayout {
    @BindView(R.id.linkContainer)
    ViewGroup linkContainer;
    @BindView(R.id.imgPreview)
    AspectRatioImageView imgPreview;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.txtSource)
    TextView txtSource;
    private LinkViewCallback callback;

    public LinkView(Context context) {
        super(context);
        init();
    }

    public LinkView(Context context, LinkViewCallback callback) {
        super(context);
        this.callback = callback;
        init();
    }

    public LinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Must run in every constructor before bind, because the fields stay null until ButterKnife
     * binds them to the inflated children.
     */
    private void init() {
        inflate(getContext(), R.layout.link_view, this);
        ButterKnife.bind(this);
    }

    /**
     * Looks the link up through DBPageMetaData.getPageMetadata; this view keeps no cache.
     */
    public DBPageMetaData getPageMetadata(String link) {
        return DBPageMetaData.getPageMetadata(link);
    }

    public void bind(final DBPageMetaData metaData, boolean removePreview) {
        // Empty titles and links clear the text, so a reused view does not keep an earlier bind's
        // value.
        if (!TextUtils.isEmpty(metaData.getTitle()))
            txtTitle.setText(metaData.getTitle());
        else txtTitle.setText("");
        if (!TextUtils.isEmpty(metaData.getLink()))
            txtSource.setText(StringUtils.getBaseUrl(metaData.getLink()));
        else txtSource.setText("");
        txtSource.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the source opens the whole link, not just the base address shown, in
                // TermsAndPoliciesActivity through its "url" extra.
                Intent intent = new Intent(getContext(), TermsAndPoliciesActivity.class);
                intent.putExtra("url", "" + Uri.parse(ValidationUtilities.getUrlFromString(metaData.getLink())));
                getContext().startActivity(intent);
            }
        });
        if (!TextUtils.isEmpty(metaData.getImage())) {
            String previewImage = metaData.getImage();

            // relative image paths are resolved against the page link
            if (!StringUtils.isValidLink(previewImage)) {
                previewImage = metaData.getLink() + previewImage;
            }


            try {
                // When a load fails, Picasso shows the no_image_found drawable; exceptions thrown
                // synchronously by load are ignored.
                Picasso.get().load(previewImage).error(R.drawable.no_image_found).into(imgPreview);
            } catch (Exception ignored) {
            }
            // removePreview hides the image even when one exists; the load above still runs.
            imgPreview.setVisibility(removePreview ? GONE : VISIBLE);
        } else {
            imgPreview.setVisibility(GONE);
        }
    }

    /**
     * Sets the preview's dominant measurement before applying the ratio, which is narrowed from
     * double to float.
     */
    public void setAspectRatio(double aspectratio) {
        imgPreview.setDominantMeasurement(2);
        imgPreview.setAspectRatio((float) aspectratio);

    }

    public void show() {
        linkContainer.setVisibility(VISIBLE);
    }

    public void hide() {
        linkContainer.setVisibility(GONE);
    }

    public View getLinkContainer() {
        return linkContainer;
    }

    /**
     * Replaces the container that show and hide act on.
     */
    public void setLinkContainer(ViewGroup linkContainer) {
        this.linkContainer = linkContainer;
    }

    private LinkViewCallback getCallback() {
        return callback;
    }

    public void setCallback(LinkViewCallback callback) {
        this.callback = callback;
    }

    public interface LinkViewCallback {
        void onClick();
    }
}
