/*
 * Holds one content item of a promotion, filled by Gson from the JSON keys named in the
 * annotations and passed between components as a Parcelable. The parcel constructor must read the
 * fields in the same order and with the same types that writeToParcel writes them. The answers
 * list travels as a typed list rebuilt with the Answers CREATOR.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PromotionContent implements Parcelable {

    @SerializedName("contentType")
    public String contentType;
    @SerializedName("contentUrl")
    public String contentUrl;//컨텐츠 주소
    @SerializedName("desc1")
    public String desc1;//타이틀
    @SerializedName("desc2")
    public String desc2;//텍스트

    /**
     * quizType and correctAnswer are plain ints, so when the JSON omits them they stay 0.
     */
    @SerializedName("quizType")
    public int quizType;

    @SerializedName("quiz")
    public String quiz;

    @SerializedName("correctAnswer")
    public int correctAnswer;

    @SerializedName("answers")
    public ArrayList<Answers> answers;



    public PromotionContent() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.contentType);
        dest.writeString(this.contentUrl);
        dest.writeString(this.desc1);
        dest.writeString(this.desc2);
        dest.writeInt(this.quizType);
        dest.writeString(this.quiz);
        dest.writeInt(this.correctAnswer);
        // A null answers list is written as a null marker, and createTypedArrayList returns null
        // for it, so null survives the round trip.
        dest.writeTypedList(this.answers);
    }

    protected PromotionContent(Parcel in) {
        this.contentType = in.readString();
        this.contentUrl = in.readString();
        this.desc1 = in.readString();
        this.desc2 = in.readString();
        this.quizType = in.readInt();
        this.quiz = in.readString();
        this.correctAnswer = in.readInt();
        this.answers = in.createTypedArrayList(Answers.CREATOR);
    }

    public static final Creator<PromotionContent> CREATOR = new Creator<PromotionContent>() {
        @Override
        public PromotionContent createFromParcel(Parcel source) {
            return new PromotionContent(source);
        }

        @Override
        public PromotionContent[] newArray(int size) {
            return new PromotionContent[size];
        }
    };
}
