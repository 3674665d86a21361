/*
 * Payload of one push notification: its FCM type code, the sender's id, name and photo, the
 * message text, and the media it refers to.
 */
package com.branofen.android.structures;

public class PushInfo {

    public int fcm_type = 0;
    public String sender_id = "";
    public String sender_name = "";
    public String profile_photo_url = "";
    public String message = "";
    public String media_id = "";
    public String media_url = "";
    public float media_ratio = 0;
    public boolean is_event = false;

}
