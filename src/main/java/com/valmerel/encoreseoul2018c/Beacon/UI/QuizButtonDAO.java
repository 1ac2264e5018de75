/*
 * Carries a quiz's text, its answers and the tegId string between Android components as a
 * Parcelable. writeToParcel writes the three strings in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so both must change together.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.os.Parcel;
import android.os.Parcelable;

public class QuizButtonDAO implements Parcelable {
    String quizText;
    String answers;
    String tegId;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.quizText);
        dest.writeString(this.answers);
        dest.writeString(this.tegId);
    }


    public QuizButtonDAO() {
    }

    protected QuizButtonDAO(Parcel in) {
        this.quizText = in.readString();
        this.answers = in.readString();
        this.tegId = in.readString();


    }

    public static final Parcelable.Creator<QuizButtonDAO> CREATOR = new Parcelable.Creator<QuizButtonDAO>() {
        @Override
        public QuizButtonDAO createFromParcel(Parcel source) {
            return new QuizButtonDAO(source);
        }

        @Override
        public QuizButtonDAO[] newArray(int size) {
            return new QuizButtonDAO[size];
        }
    };
}
