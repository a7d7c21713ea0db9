// Stand-in for the Taobao sign-in SDK's session: who is signed in, under which session id.
package com.ali.auth.third.core.model;

public class Session {

    public String openId;
    public String openSid;
    public String nick;
    public String avatarUrl;
}
