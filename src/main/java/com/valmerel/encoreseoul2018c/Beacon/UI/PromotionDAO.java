/*
 * Local promotion model with a title, a subtitle, image numbers, visit and reward flags, a video
 * address and quiz data, passed between components as a Parcelable. The fields are
 * package-private, so only classes in this package can fill them.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PromotionDAO implements Parcelable {
    String title = null;//기본 타이틀
    String subTitle = null;//기본 소타이틀
    int imageProfile;//기본 프로필 이미지
    boolean isPromotion = false;//기본 프로모션 visit 정보
    boolean isDone = false;//기본 프로모션 reward 정보

    int type = 0;
    String videoUrl = null;//동영상

    String quizTitle = null;//퀴즈 타이틀
    int quizImage;//퀴즈 이미지
    int quizCnt = 0;//퀴즈 갯수
    ArrayList<QuizButtonDAO> mQuizButtonDAOs = null;

    public PromotionDAO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeInt(this.imageProfile);
        // Each boolean goes through the parcel as one byte, 1 for true and 0 for false; reading
        // treats any nonzero byte as true.
        dest.writeByte(this.isPromotion ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDone ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type);
        dest.writeString(this.videoUrl);
        dest.writeString(this.quizTitle);
        dest.writeInt(this.quizImage);
        dest.writeInt(this.quizCnt);
        // mQuizButtonDAOs defaults to null, and a null list is read back as null by
        // createTypedArrayList.
        dest.writeTypedList(this.mQuizButtonDAOs);
    }

    /**
     * Reads in exactly the write order: two strings, an int, two flag bytes, an int, two strings,
     * two ints and the list; changing one method without the other shifts every later field.
     */
    protected PromotionDAO(Parcel in) {
        this.title = in.readString();
        this.subTitle = in.readString();
        this.imageProfile = in.readInt();
        this.isPromotion = in.readByte() != 0;
        this.isDone = in.readByte() != 0;
        this.type = in.readInt();
        this.videoUrl = in.readString();
        this.quizTitle = in.readString();
        this.quizImage = in.readInt();
        this.quizCnt = in.readInt();
        this.mQuizButtonDAOs = in.createTypedArrayList(QuizButtonDAO.CREATOR);
    }

    public static final Parcelable.Creator<PromotionDAO> CREATOR = new Parcelable.Creator<PromotionDAO>() {
        @Override
        public PromotionDAO createFromParcel(Parcel source) {
            return new PromotionDAO(source);
        }

        @Override
        public PromotionDAO[] newArray(int size) {
            return new PromotionDAO[size];
        }
    };
}
