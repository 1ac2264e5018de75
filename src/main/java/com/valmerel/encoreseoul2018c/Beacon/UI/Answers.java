/*
 * A Gson-mapped quiz answer with a string answer and a string number, made Parcelable so it can be
 * passed in intents and bundles.
 */
package com.valmerel.encoreseoul2018c.Beacon.UI;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Answers implements Parcelable{
    @SerializedName("answer")
    String answer;

    @SerializedName("number")
    String number;

    public Answers() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes answer and then number; the Parcel constructor must read them back in the same
        // order, or the values swap.
        dest.writeString(this.answer);
        dest.writeString(this.number);
    }

    public static final Creator<Answers> CREATOR = new Creator<Answers>() {
        public Answers createFromParcel(Parcel in) {
            return new Answers(in);
        }

        public Answers[] newArray(int size) {
            return new Answers[size];
        }
    };

    protected Answers(Parcel in) {
        this.answer = in.readString();
        this.number = in.readString();
    }
}
