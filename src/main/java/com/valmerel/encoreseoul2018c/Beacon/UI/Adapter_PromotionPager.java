/*
 * Pages through one promotion's content list by creating a fragment for each item, chosen by its
 * contentType. Each fragment gets the whole promotion plus its position.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class Adapter_PromotionPager extends FragmentPagerAdapter {

    private PromotionServer mPromotionDAO;

    public Adapter_PromotionPager(FragmentManager fm, PromotionServer mPromotionDAO) {
        super(fm);
        this.mPromotionDAO = mPromotionDAO;
    }

    @Override
    public Fragment getItem(int position) {
        return typeToFragment(mPromotionDAO, position);
    }

    @Override
    public int getCount() {
        // A null content list counts as one page, which typeToFragment fills with an empty
        // Fragment.
        try {
            return mPromotionDAO.content.size();
        } catch (NullPointerException ne) {
            return 1;
        }
    }

    private Fragment typeToFragment(PromotionServer mPromotionDAO, int position) {

        // "img", "quiz", "pdf", "html" and "mov" map to their fragments. A null list, a null item
        // or any other type gives a blank Fragment.
        if (mPromotionDAO.content != null && mPromotionDAO.content.get(position) != null) {
            switch (mPromotionDAO.content.get(position).contentType) {
                case "img":
                    return Frag_ImagePromotion.newInstance(mPromotionDAO, position);
                case "quiz":
                    return Frag_QuizPromotion.newInstance(mPromotionDAO, position);
                case "pdf":
                    return Frag_PDFPromotion.newInstance(mPromotionDAO, position);
                case "html":
                    return Frag_HtmlPromotion.newInstance(mPromotionDAO, position);
                case "mov":
                    return Frag_VideoPromotion.newInstance(mPromotionDAO, position);
                default:
                    break;
            }
        }

        return new Fragment();
    }
}
