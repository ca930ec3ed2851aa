/*
 * Fixes the database contract used through the content provider. It holds each table's name,
 * content URI under the provider authority, MIME types and column names for messages,
 * conversations, devices, identities, groups and members. Column names live in package-private
 * interfaces, and public table classes implement them, so callers read names through the table
 * class. Messages also packs direction, channel, type and status into one integer flags column.
 * Its masks and helpers decode that value.
 */
package com.dalroren.sdk.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Contract {

    /**
     * Column names for the messages table. FLAGS holds the packed bit field decoded by Messages.
     */
    interface MessageColumns extends BaseColumns {
        String _ID = BaseColumns._ID;
        String ID = "id";
        String ME = "me";
        String OTHER = "other";
        String CONVERSATION_ID = "conversation_id";
        String FLAGS = "flags";
        String CONTENT = "content";
        String DATA = "data";
        String CREATED = "created";
        String UPDATED = "updated";

        String THUMB_URI = "thumb_uri";
    }

    public static final class Messages implements MessageColumns {

        public static final String TABLE_NAME = "messages";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Bit6ContentProvider.AUTHORITY + '/' + TABLE_NAME);
        protected static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bit6.message";
        protected static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bit6.message";

        private Messages() {
        }

        /**
         * Bit layout of flags: bits 0–3 status, bits 4–7 channel, bits 8–11 type, and bit 12
         * incoming. Each mask selects one of these ranges.
         */
        public static final int CHANNEL_MASK = 0xF0;
        public static final int TYPE_MASK = 0xF00;
        public static final int STATUS_MASK = 0xF;

        /**
         * Bit 12 lies outside all three masks. getStatus and getType therefore return the same
         * value for an incoming or outgoing message.
         */
        public static final int INCOMING = 1 << 12;

        // use 1<<4 through 1 <<7 for channel
        public static final int CHANNEL_SMS = 1 << 4;
        public static final int CHANNEL_PUSH = 1 << 5;
        public static final int CHANNEL_AUDIO = 1 << 7;
        /**
         * 0x80 | 0x10 = 0x90, so a video flag also has the audio and SMS bits set. Test a channel
         * by comparing (flags & CHANNEL_MASK) to the constant, not by testing single bits.
         */
        public static final int CHANNEL_VIDEO = (1 << 7) | (1 << 4);

        // use 1<<8 through 1<<11 for msg type
        public static final int TYPE_TEXT = 1 << 8;
        public static final int TYPE_ATTACH = 1 << 9;
        /**
         * TYPE_TEXT repeats bit 8, so the value is 0x300 (768). That is the text and attach bits
         * together.
         */
        public static final int TYPE_GEOLOC = (1 << 9) | (1 << 8) | TYPE_TEXT;
        public static final int TYPE_CUSTOM = 1 << 10;

        /**
         * Incoming call is 0x500 and missed call is 0x600. Both contain the TYPE_CUSTOM bit 0x400,
         * so type checks must compare the whole masked value.
         */
        public static final int TYPE_INC_CALL = (1 << 10) | (1 << 8);
        public static final int TYPE_MISSED_CALL = (1 << 10) | (1 << 9);

        // use low 4 bits for status
        public static final int STATUS_SENDING = 1;
        public static final int STATUS_SENT = 2;
        public static final int STATUS_FAILED = 3;
        public static final int STATUS_DELIVERED = 4;
        public static final int STATUS_READ = 5;

        /**
         * These codes sit above STATUS_READ (5). isUnread returns false for them.
         */
        public static final int STATUS_PREPARING = 13;
        public static final int STATUS_UPLOADED = 14;

        /**
         * Worked example: INCOMING | TYPE_TEXT | STATUS_DELIVERED = 0x1000 | 0x100 | 0x4 = 0x1104.
         * getStatus gives 4, getType gives 0x100, isIncoming is true, and isUnread is true.
         */
        public static int getStatus(int flags) {
            return (flags & STATUS_MASK);
        }

        public static int getType(int flags) {
            return (flags & TYPE_MASK);
        }

        public static boolean isIncoming(int flags) {
            return (flags & INCOMING) != 0;
        }

        /**
         * Any status 0–4 counts as unread, including SENDING, SENT and FAILED. Direction is not
         * checked.
         */
        public static boolean isUnread(int flags) {
            return getStatus(flags) < STATUS_READ;
        }

        /**
         * Equality on the masked type, so only an exact 0x200 matches. A geolocation (0x300) does
         * not count as an attachment.
         */
        public static boolean hasAttachment(int flags) {
            return (flags & TYPE_MASK) == TYPE_ATTACH;
        }

        public static boolean hasGeoLocation(int flags) {
            return (flags & TYPE_MASK) == TYPE_GEOLOC;
        }

        /**
         * 0x600 matches. An incoming call (0x500) does not, even though both share the 0x400 bit.
         */
        public static boolean isMissedCall(int flags) {
            return (flags & TYPE_MASK) == TYPE_MISSED_CALL;
        }
    }

    interface ConversationColumns extends BaseColumns {
        String _ID = BaseColumns._ID;
        String ID = "id";
        String UPDATED = "updated";
        String UNREAD_MESSAGE_COUNT = "unread_maessage_count";
        String LAST_MESSAGE_ID = "last_message_id";
    }


    public static final class Conversations implements ConversationColumns {

        public static final String TABLE_NAME = "conversations";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Bit6ContentProvider.AUTHORITY + '/' + TABLE_NAME);
        /**
         * A second path under the same authority: the table name followed by "-with-last-message".
         * It is separate from CONTENT_URI.
         */
        public static final Uri CONTENT_URI_WITH_LAST_MESSAGE = Uri.parse("content://" + Bit6ContentProvider.AUTHORITY + '/' + TABLE_NAME + "-with-last-message");
        protected static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bit6.conversation";
        protected static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bit6.conversation";

        /**
         * The private constructor keeps this class a holder of constants only.
         */
        private Conversations() {
        }
    }

    interface DeviceColumns extends BaseColumns {
        String _ID = BaseColumns._ID;
        String ID = "id";
        String SDK_VERSION = "sdkv";
        String PLATFORM = "platform";
        String PUSH_KEY = "pushkey";
        String UPDATED = "updated";
        String CREATED = "created";
    }

    public static final class Devices implements DeviceColumns {
        public static final String TABLE_NAME = "devices";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Bit6ContentProvider.AUTHORITY + '/' + TABLE_NAME);
        protected static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bit6.device";
        protected static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bit6.device";
    }


    interface IdentityColumns extends BaseColumns {
        String _ID = BaseColumns._ID;
        String ID = "id";
        String URI = "uri";

        String UPDATED = "updated";
        String CREATED = "created";
    }

    public static final class Identities implements IdentityColumns {
        public static final String TABLE_NAME = "identities";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Bit6ContentProvider.AUTHORITY + '/' + TABLE_NAME);
        protected static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bit6.identity";
        protected static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bit6.identity";
    }

    interface GroupColumns extends BaseColumns {
        String _ID = BaseColumns._ID;
        String ID = "id";
        String META = "meta";
        String INFO = "info";
        String PERMISSIONS = "permissions";

        String UPDATED = "updated";
        String CREATED = "created";
    }

    public static final class Groups implements GroupColumns {
        public static final String TABLE_NAME = "groups";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Bit6ContentProvider.AUTHORITY + '/' + TABLE_NAME);
        protected static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bit6.group";
        protected static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bit6.group";
    }

    interface MemberColumns extends BaseColumns {
        String _ID = BaseColumns._ID;
        String ID = "id";
        String GROUP_ID = "group_id";
        String ROLE = "role";
        String STATUS = "status";

        String PROFILE = "profile";
        String SEEN = "seen";
    }

    public static final class Members implements MemberColumns {
        public static final String TABLE_NAME = "members";
        public static final Uri CONTENT_URI = Uri.parse("content://" + Bit6ContentProvider.AUTHORITY + '/' + TABLE_NAME);
        protected static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bit6.member";
        protected static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bit6.member";
    }
}
