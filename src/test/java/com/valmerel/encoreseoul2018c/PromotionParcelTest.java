/*
 * Checks that every promotion in the stub data survives a trip through a Parcel. Each JSON entry
 * is read into PromotionServer with Gson, written with writeParcelable and read back. Both objects
 * are then compared as Gson JSON, which covers every field Gson serializes without PromotionServer
 * needing an equals method.
 */
package com.valmerel.encoreseoul2018c;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.valmerel.encoreseoul2018c.Beacon.UI.PromotionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class PromotionParcelTest {

    @Test
    public void promotionsCrossScreensThroughTheParcelUnchanged() throws Exception {
        Gson gson = new Gson();
        try (FileReader data = new FileReader("stubs/data.json")) {
            for (JsonElement json : new JsonParser().parse(data).getAsJsonObject().getAsJsonArray("promotions")) {
                PromotionServer sent = gson.fromJson(json, PromotionServer.class);
                // Sets visit so that a non-default value of that field must cross the parcel too.
                sent.visit = true;
                Parcel parcel = Parcel.obtain();
                parcel.writeParcelable(sent, 0);
                // Rewinds to the start before reading; otherwise readParcelable would begin after
                // the written data.
                parcel.setDataPosition(0);
                PromotionServer received = parcel.readParcelable(PromotionServer.class.getClassLoader());
                assertEquals(gson.toJson(sent), gson.toJson(received));
            }
        }
    }
}
