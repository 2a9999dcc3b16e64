/*
 * Carries the identity of one command request (a sender id, a command id and an int request
 * number) as a Parcelable, so it can travel inside an Intent extra between services and receivers.
 * The private Parcel constructor reads the fields back in exactly the order writeToParcel writes
 * them.
 */
package uk.co.galdanor.alertme.dal.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CommandDescriptor implements Parcelable {

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel, and it
     * delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<CommandDescriptor> CREATOR = new Parcelable.Creator<CommandDescriptor>() {

        @Override
        public CommandDescriptor createFromParcel(Parcel source) {
            return new CommandDescriptor(source);
        }

        @Override
        public CommandDescriptor[] newArray(int size) {
            return new CommandDescriptor[size];
        }
    };

    private String senderId;

    private String commandId;

    private int requestId;

    public CommandDescriptor() {
    }

    public CommandDescriptor(String senderId, String commandId, int requestId) {
        this.senderId = senderId;
        this.commandId = commandId;
        this.requestId = requestId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay the request id first, then the sender id, then the command id,
        // matching the Parcel constructor; swapping the two string writes would silently swap
        // senderId and commandId on the reading side.
        dest.writeInt(requestId);
        dest.writeString(senderId);
        dest.writeString(commandId);
    }

    private CommandDescriptor(Parcel source) {
        requestId = source.readInt();
        senderId = source.readString();
        commandId = source.readString();
    }
}
