/*
 * Holds the description of one call: its id, the other party, the flag bits and rdest; the call's
 * direction and video use are read from the flags. The class is Parcelable so it can be passed in
 * an Intent extra, and writeToParcel and the Parcel constructor must keep the same field order:
 * callId, other, rdest, flags. An outgoing call created without an id gets a random UUID, while an
 * incoming call keeps a null id until setCallId supplies one.
 */
package com.dalroren.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalroren.sdk.db.Contract;

import java.util.UUID;

public final class RtcDialogInfo implements Parcelable {
    private int flags;
    private String callId;
    private String other;
    private String rdest;

    RtcDialogInfo(String other, boolean hasVideo) {
        // CHANNEL_VIDEO is a pair of bits; hasVideo needs both set.
        this(null, other, hasVideo ? Contract.Messages.CHANNEL_VIDEO : 0, null);
    }

    RtcDialogInfo(String callId, String other, int flags, String rdest) {
        this.callId = callId;
        this.other = other;
        this.flags = flags;
        this.rdest = rdest;

        // Generate UUID as call id for outgoing calls
        if (callId == null && isOutgoing()) {
            this.callId = UUID.randomUUID().toString();
        }
    }

    boolean isOutgoing() {
        // For example, flags 0x1090 have the INCOMING bit (0x1000) set, so the call is incoming;
        // 0x90 alone is outgoing.
        return (flags & Contract.Messages.INCOMING) == 0;
    }

    String getCallId() {
        return callId;
    }

    void setCallId(String id) {
        callId = id;
    }

    String getOther() {
        return other;
    }

    boolean hasVideo() {
        // Both bits of CHANNEL_VIDEO must be set; flags holding only one of them give false.
        return (flags & Contract.Messages.CHANNEL_VIDEO) == Contract.Messages.CHANNEL_VIDEO;
    }

    boolean hasAudio() {
        return true;
    }

    String getRdest() {
        return rdest;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(callId);
        out.writeString(other);
        out.writeString(rdest);
        // The parameter named flags hides the field, so the field is written through this.flags.
        out.writeInt(this.flags);
    }

    private RtcDialogInfo(Parcel in) {
        callId = in.readString();
        other = in.readString();
        rdest = in.readString();
        flags = in.readInt();
    }

    public static final Parcelable.Creator<RtcDialogInfo> CREATOR
        = new Parcelable.Creator<RtcDialogInfo>() {

            public RtcDialogInfo createFromParcel(Parcel in) {
                return new RtcDialogInfo(in);
            }

            public RtcDialogInfo[] newArray(int size) {
                return new RtcDialogInfo[size];
            }
        };
}
