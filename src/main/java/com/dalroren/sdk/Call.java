/*
 * Wraps a call's JSON payload, exposes its sender and video flag, and travels as a Parcelable by
 * writing the JSON as one string and parsing it back.
 */
package com.dalroren.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Call implements Parcelable {

  private static final String TAG = "Call";

  private JSONObject callData;

  public Call(JSONObject callData) {
    this.callData = callData;
  }

  private Call(Parcel in) {
    try {
      // Reads the single string written by writeToParcel, so the two must keep the same format.
      callData = new JSONObject(in.readString());
    } catch (JSONException e) {
      Log.e(TAG, String.valueOf(e.getMessage()));
    }
  }

  public String getSender() {
    // Yields an empty string when the payload has no sender key.
    return callData.optString("sender");
  }

  public boolean isVideo() {
    return callData.optBoolean("video");
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(callData.toString());
  }

  public static final Creator CREATOR = new Creator() {
    public Call createFromParcel(Parcel in) {
      return new Call(in);
    }

    public Call[] newArray(int size) {
      return new Call[size];
    }
  };
}
