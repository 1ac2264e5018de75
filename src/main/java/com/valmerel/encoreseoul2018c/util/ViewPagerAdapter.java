package com.valmerel.encoreseoul2018c.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valmerel.encoreseoul2018c.R;

/**
 * Renders each PDF page into an ImageView when the pager creates it. The PdfRenderer belongs to
 * the caller, and this adapter never closes it.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private PdfRenderer.Page mCurrentPage;

    private PdfRenderer mRenderer;

    private LayoutInflater mInflater;
    private int resourceId;
    public ViewPagerAdapter(Context context, int resourceId, PdfRenderer mRenderer) {
        this.mRenderer = mRenderer;
        this.resourceId = resourceId;
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int getCount() {

        return mRenderer.getPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The layout root must be the ImageView with id iv. The container receives iv while
        // destroyItem and isViewFromObject use v, and a view that already has a parent cannot be
        // added.
        View v = mInflater.inflate( resourceId, null );

        ImageView iv = (ImageView)v.findViewById(R.id.iv);

        showPage(iv, position);

        container.addView( iv, 0 );

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView( ( View ) object);

    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        return view == o;
    }

    /**
     * No state is restored. Pages are rendered again when recreated.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showPage(ImageView imageView, int index) {

        // An index past the last page leaves the ImageView empty.
        if (mRenderer.getPageCount() <= index) {
            return;
        }
        // Use `openPage` to open a specific page in PDF.

        mCurrentPage = mRenderer.openPage(index);
        // Important: the destination bitmap must be ARGB (not RGB).

        Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(),
                mCurrentPage.getHeight(),  Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Set the rendered bitmap to the ImageView.

        mCurrentPage.close();

        imageView.setImageBitmap(bitmap);

    }

}
